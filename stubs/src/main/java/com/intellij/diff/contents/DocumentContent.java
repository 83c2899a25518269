// Stand-in for the IntelliJ Platform's com.intellij.diff.contents.DocumentContent: a diff side over a document.
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;

public class DocumentContent implements DiffContent {
    private final Document document;

    public DocumentContent(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
