// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Document: a text held in memory, with lines and change listeners.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;

/** Text with line lookups; each change tells the listeners. */
public class Document {
    private final StringBuilder text;
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private long modificationStamp;
    private long savedStamp;

    public Document(CharSequence text) {
        this.text = new StringBuilder(text);
    }

    public synchronized String getText() {
        return text.toString();
    }

    public synchronized String getText(TextRange range) {
        return text.substring(range.getStartOffset(), range.getEndOffset());
    }

    public CharSequence getCharsSequence() {
        return getText();
    }

    public synchronized int getTextLength() {
        return text.length();
    }

    public synchronized int getLineCount() {
        // Empty text counts as one line here; the platform's document reports 0 lines for empty
        // text.
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    public synchronized int getLineNumber(int offset) {
        int line = 0;
        for (int i = 0; i < Math.min(offset, text.length()); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    public synchronized int getLineStartOffset(int line) {
        if (line < 0 || line >= getLineCount()) {
            throw new IndexOutOfBoundsException("Wrong line: " + line + ". Available lines count: " + getLineCount());
        }
        int offset = 0;
        for (int l = 0; l < line; l++) {
            offset = text.indexOf("\n", offset) + 1;
        }
        return offset;
    }

    public synchronized int getLineEndOffset(int line) {
        int start = getLineStartOffset(line);
        int end = text.indexOf("\n", start);
        return end < 0 ? text.length() : end;
    }

    public void insertString(int offset, CharSequence s) {
        replaceString(offset, offset, s);
    }

    public void deleteString(int startOffset, int endOffset) {
        replaceString(startOffset, endOffset, "");
    }

    /**
     * No write action is needed and '\r' is accepted here; the platform's document rejects a
     * change outside a write action and text containing '\r'.
     */
    public void replaceString(int startOffset, int endOffset, CharSequence s) {
        DocumentEvent event;
        synchronized (this) {
            if (startOffset < 0 || endOffset > text.length() || startOffset > endOffset) {
                throw new IndexOutOfBoundsException("Wrong range: (" + startOffset + "," + endOffset + "), length " + text.length());
            }
            String old = text.substring(startOffset, endOffset);
            event = new DocumentEvent(this, startOffset, old, s.toString());
        }
        for (DocumentListener listener : listeners) {
            listener.beforeDocumentChange(event);
        }
        synchronized (this) {
            text.replace(startOffset, endOffset, s.toString());
            modificationStamp++;
        }
        for (DocumentListener listener : listeners) {
            listener.documentChanged(event);
        }
        com.intellij.openapi.editor.event.EditorEventMulticaster.fireDocumentChanged(event);
    }

    public void setText(CharSequence s) {
        replaceString(0, getTextLength(), s);
    }

    public long getModificationStamp() {
        return modificationStamp;
    }

    public boolean isModifiedSinceSave() {
        return modificationStamp != savedStamp;
    }

    public void markSaved() {
        savedStamp = modificationStamp;
    }

    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    public void addDocumentListener(DocumentListener listener, com.intellij.openapi.Disposable parentDisposable) {
        listeners.add(listener);
        com.intellij.openapi.util.Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    public void removeDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }
}
