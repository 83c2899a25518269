// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffContentFactory: makes diff sides.
package com.intellij.diff;

import com.intellij.diff.contents.DocumentContent;
import com.intellij.openapi.editor.Document;

public class DiffContentFactory {
    private static final DiffContentFactory INSTANCE = new DiffContentFactory();

    public static DiffContentFactory getInstance() {
        return INSTANCE;
    }

    public DocumentContent create(String text) {
        // A null text becomes an empty document here, though the platform declares this parameter
        // @NotNull.
        return new DocumentContent(new Document(text == null ? "" : text));
    }
}
