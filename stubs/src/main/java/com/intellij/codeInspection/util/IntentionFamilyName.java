// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.util.IntentionFamilyName: marks an intention family name.
package com.intellij.codeInspection.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface IntentionFamilyName {
}
