// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.CompletionResultSet: where completion contributors put their items.
package com.intellij.codeInsight.completion;

public abstract class CompletionResultSet {
}
