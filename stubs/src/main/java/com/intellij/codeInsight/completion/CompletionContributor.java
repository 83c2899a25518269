// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.CompletionContributor: adds items to code completion.
package com.intellij.codeInsight.completion;

public abstract class CompletionContributor {
    public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
    }
}
