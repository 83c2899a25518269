// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.annotations.RequiresEdt: marks a method to run on the Swing thread.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RequiresEdt {
}
