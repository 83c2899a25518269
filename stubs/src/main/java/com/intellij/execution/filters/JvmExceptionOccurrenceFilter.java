// Stand-in for the IntelliJ Platform's com.intellij.execution.filters.JvmExceptionOccurrenceFilter: finds exception lines in JVM console output.
package com.intellij.execution.filters;

import java.util.List;

public interface JvmExceptionOccurrenceFilter {
    Filter.ResultItem applyFilter(String exceptionClassName, List<com.intellij.psi.PsiClass> classes, int exceptionStartOffset);
}
