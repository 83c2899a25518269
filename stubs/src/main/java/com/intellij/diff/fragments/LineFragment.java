// Stand-in for the IntelliJ Platform's com.intellij.diff.fragments.LineFragment: a changed block of lines between two texts.
package com.intellij.diff.fragments;

/** Lines [startLine1, endLine1) of the first text were changed into lines [startLine2, endLine2) of the second. */
public interface LineFragment {
    int getStartLine1();

    int getEndLine1();

    int getStartLine2();

    int getEndLine2();

    int getStartOffset1();

    int getEndOffset1();

    int getStartOffset2();

    int getEndOffset2();
}
