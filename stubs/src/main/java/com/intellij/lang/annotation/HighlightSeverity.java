// Stand-in for the IntelliJ Platform's com.intellij.lang.annotation.HighlightSeverity: the severity of a highlight.
package com.intellij.lang.annotation;

/**
 * Unlike IntelliJ's class, not Comparable; severities here compare only by identity.
 */
public class HighlightSeverity {
    public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
    public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
    public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

    public final String myName;
    public final int myVal;

    public HighlightSeverity(String name, int val) {
        this.myName = name;
        this.myVal = val;
    }
}
