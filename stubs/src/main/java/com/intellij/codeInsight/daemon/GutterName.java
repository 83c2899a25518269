// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.GutterName: marks a gutter icon name.
package com.intellij.codeInsight.daemon;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface GutterName {
}
