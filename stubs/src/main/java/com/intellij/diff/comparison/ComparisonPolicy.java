// Stand-in for the IntelliJ Platform's com.intellij.diff.comparison.ComparisonPolicy: how white space counts when comparing.
package com.intellij.diff.comparison;

public enum ComparisonPolicy { DEFAULT, TRIM_WHITESPACES, IGNORE_WHITESPACES }
