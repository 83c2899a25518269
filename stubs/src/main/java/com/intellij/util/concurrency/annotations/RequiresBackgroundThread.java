// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.annotations.RequiresBackgroundThread: marks a method to run off the Swing thread.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RequiresBackgroundThread {
}
