// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.intention.impl.BaseIntentionAction: a quick fix offered at the caret.
package com.intellij.codeInsight.intention.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class BaseIntentionAction {
    private String text = "";

    public String getText() {
        return text;
    }

    protected void setText(String text) {
        this.text = text;
    }

    public abstract String getFamilyName();

    public abstract boolean isAvailable(Project project, Editor editor, PsiFile file);

    public abstract void invoke(Project project, Editor editor, PsiFile file);

    public boolean startInWriteAction() {
        return true;
    }
}
