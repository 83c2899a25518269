// Stand-in internals for the IntelliJ Platform: a PSI file over a document without a parser: its elements are the words and white space of the text.
package com.huawei.stubs.ide;

import java.util.ArrayList;
import java.util.List;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;

/**
 * A file element whose children are its words, symbols and white-space runs (no language parser here); SyntaxPsiFile
 * builds its syntax tree on it.
 */
public class PlainPsiFile implements PsiFile, FileViewProvider {
    protected final Project project;
    protected final VirtualFile file;
    protected final Document document;

    public PlainPsiFile(Project project, VirtualFile file, Document document) {
        this.project = project;
        this.file = file;
        this.document = document;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public PsiFile getContainingFile() {
        return this;
    }

    @Override
    public PsiElement getParent() {
        // This stub gives null here, whereas the platform's PSI file returns its containing
        // directory as its parent.
        return null;
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(0, document.getTextLength());
    }

    @Override
    public String getText() {
        return document.getText();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public Language getLanguage() {
        return FileKinds.language(file.getName());
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public FileViewProvider getViewProvider() {
        return this;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public FileType getFileType() {
        return file.getFileType();
    }

    /**
     * Each call builds a fresh, flat list with no parser behind it. For example, "a1 +b" gives
     * [0,2), [2,3), [3,4), [4,5): runs of identifier characters, runs of white space, and every
     * other character alone. The platform's PSI files instead expose the tree that their
     * language's parser built.
     */
    @Override
    public PsiElement[] getChildren() {
        List<PsiElement> children = new ArrayList<>();
        String text = document.getText();
        int i = 0;
        while (i < text.length()) {
            int start = i;
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                children.add(new Space(start, i));
            } else if (Character.isJavaIdentifierPart(c)) {
                while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
                    i++;
                }
                children.add(new Leaf(start, i));
            } else {
                children.add(new Leaf(start, ++i));
            }
        }
        return children.toArray(new PsiElement[0]);
    }

    @Override
    public PsiElement findElementAt(int offset) {
        if (offset < 0 || offset >= document.getTextLength()) {
            return null;
        }
        return PsiFile.super.findElementAt(offset);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((PlainPsiFile) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "PsiFile:" + file.getName();
    }

    /** A word or symbol of the text (and the base of SyntaxPsiFile's tree elements). */
    protected class Leaf implements PsiElement {
        final int start;
        final int end;

        Leaf(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public PsiFile getContainingFile() {
            return PlainPsiFile.this;
        }

        @Override
        public PsiElement getParent() {
            return PlainPsiFile.this;
        }

        @Override
        public TextRange getTextRange() {
            return new TextRange(start, end);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Leaf && o.getClass() == getClass() && ((Leaf) o).start == start && ((Leaf) o).end == end
                && ((Leaf) o).getContainingFile().equals(getContainingFile());
        }

        @Override
        public int hashCode() {
            return start * 31 + end;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + getTextRange();
        }
    }

    /** A run of white space. */
    private final class Space extends Leaf implements PsiWhiteSpace {
        Space(int start, int end) {
            super(start, end);
        }
    }
}
