// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.event.DocumentEvent: a change of a document.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

/**
 * Records a change as an offset plus replaced and inserted text, taking the lengths from those
 * texts.
 */
public class DocumentEvent {
    private final Document document;
    private final int offset;
    private final String oldFragment;
    private final String newFragment;

    public DocumentEvent(Document document, int offset, String oldFragment, String newFragment) {
        this.document = document;
        this.offset = offset;
        this.oldFragment = oldFragment;
        this.newFragment = newFragment;
    }

    public Document getDocument() {
        return document;
    }

    public int getOffset() {
        return offset;
    }

    public CharSequence getOldFragment() {
        return oldFragment;
    }

    public CharSequence getNewFragment() {
        return newFragment;
    }

    public int getOldLength() {
        return oldFragment.length();
    }

    public int getNewLength() {
        return newFragment.length();
    }
}
