// Stand-in for the IntelliJ Platform's com.intellij.psi.codeStyle.CodeStyleManager: reformats code (here: trims trailing spaces of the range's lines).
package com.intellij.psi.codeStyle;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class CodeStyleManager {
    private CodeStyleManager() {
    }

    /**
     * A new manager on each call, while the IDE hands back one service per project.
     */
    public static CodeStyleManager getInstance(Project project) {
        return new CodeStyleManager();
    }

    public void reformatText(PsiFile file, int startOffset, int endOffset) {
        Document document = file.getViewProvider().getDocument();
        int first = document.getLineNumber(startOffset);
        int last = document.getLineNumber(Math.min(endOffset, document.getTextLength()));
        for (int line = last; line >= first; line--) {
            int lineStart = document.getLineStartOffset(line);
            int lineEnd = document.getLineEndOffset(line);
            String text = document.getText().substring(lineStart, lineEnd);
            String trimmed = text.replaceAll("[ \\t]+$", "");
            if (!trimmed.equals(text)) {
                document.replaceString(lineStart + trimmed.length(), lineEnd, "");
            }
        }
    }
}
