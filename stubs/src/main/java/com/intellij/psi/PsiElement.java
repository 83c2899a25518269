// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiElement: an element of a file's syntax tree.
package com.intellij.psi;

import com.intellij.util.IncorrectOperationException;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

/** An element: its text range in its file, its parent and siblings. */
public interface PsiElement {
    Project getProject();

    PsiFile getContainingFile();

    PsiElement getParent();

    TextRange getTextRange();

    default String getText() {
        PsiFile file = getContainingFile();
        TextRange range = getTextRange();
        return file == null || range == null ? "" : file.getText().substring(range.getStartOffset(), range.getEndOffset());
    }

    default int getTextLength() {
        return getTextRange() == null ? 0 : getTextRange().getLength();
    }

    default int getTextOffset() {
        return getTextRange() == null ? 0 : getTextRange().getStartOffset();
    }

    default Language getLanguage() {
        PsiFile file = getContainingFile();
        return file == null || file == this ? Language.of("TEXT", "Plain text") : file.getLanguage();
    }

    default PsiElement[] getChildren() {
        return new PsiElement[0];
    }

    default PsiElement getFirstChild() {
        PsiElement[] children = getChildren();
        return children.length == 0 ? null : children[0];
    }

    default PsiElement getLastChild() {
        PsiElement[] children = getChildren();
        return children.length == 0 ? null : children[children.length - 1];
    }

    default PsiElement getNextSibling() {
        return sibling(1);
    }

    default PsiElement getPrevSibling() {
        return sibling(-1);
    }

    private PsiElement sibling(int step) {
        PsiElement parent = getParent();
        if (parent == null) {
            return null;
        }
        PsiElement[] siblings = parent.getChildren();
        for (int i = 0; i < siblings.length; i++) {
            if (siblings[i].equals(this)) {
                int j = i + step;
                return j >= 0 && j < siblings.length ? siblings[j] : null;
            }
        }
        return null;
    }

    /**
     * Gives the direct child whose range holds the offset, counted from this element's start, not
     * the deepest leaf there as the IDE does.
     */
    default PsiElement findElementAt(int offset) {
        for (PsiElement child : getChildren()) {
            TextRange range = child.getTextRange();
            if (range.getStartOffset() - getTextOffset() <= offset && offset < range.getEndOffset() - getTextOffset()) {
                return child;
            }
        }
        return null;
    }

    default boolean isValid() {
        PsiFile file = getContainingFile();
        return file == null || file.getVirtualFile() == null || file.getVirtualFile().isValid();
    }

    default PsiElement getNavigationElement() {
        return this;
    }

    default ASTNode getNode() {
        return null;
    }

    default void delete() {
        throw new com.intellij.util.IncorrectOperationException("cannot delete " + this);
    }
}
