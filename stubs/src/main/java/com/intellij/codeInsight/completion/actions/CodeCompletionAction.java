// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.actions.CodeCompletionAction: basic code completion (the IDE's "CodeCompletion" action).
package com.intellij.codeInsight.completion.actions;

import com.huawei.stubs.ide.PluginRegistry;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;

/**
 * Opens the completion popup in the editor: the lookup becomes the active one, then the registered completion
 * contributors (plugin.xml's completion.contributor) fill it, then it is shown.
 */
public class CodeCompletionAction extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent e) {
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        if (editor == null || e.getProject() == null) {
            return;
        }
        LookupImpl lookup = LookupManager.getInstance(e.getProject()).createLookup(editor);
        CompletionParameters parameters = new CompletionParameters(editor);
        CompletionResultSet result = new CompletionResultSet() {
        };
        for (Object contributor : PluginRegistry.getInstance().getExtensionInstances("com.intellij.completion.contributor")) {
            ((CompletionContributor) contributor).fillCompletionVariants(parameters, result);
        }
        lookup.show();
    }
}
