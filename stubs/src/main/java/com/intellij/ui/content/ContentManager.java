// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentManager: the tabs of a tool window.
package com.intellij.ui.content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.util.Disposer;

/** The tabs in order and the selected one; removing a tab may dispose its disposer. */
public class ContentManager {
    private final List<Content> contents = new CopyOnWriteArrayList<>();
    private final Runnable onChange;
    private volatile Content selected;

    /**
     * The stub runs this runnable after every add or remove call and every accepted selection,
     * whereas the platform's ContentManager is an interface that reports changes to registered
     * listeners.
     */
    public ContentManager(Runnable onChange) {
        this.onChange = onChange;
    }

    public void addContent(Content content) {
        addContent(content, contents.size());
    }

    public void addContent(Content content, int index) {
        contents.add(Math.max(0, Math.min(index, contents.size())), content);
        if (selected == null) {
            selected = content;
        }
        onChange.run();
    }

    public boolean removeContent(Content content, boolean dispose) {
        boolean removed = contents.remove(content);
        if (removed && dispose && content.getDisposer() != null) {
            Disposer.dispose(content.getDisposer());
        }
        if (content == selected) {
            selected = contents.isEmpty() ? null : contents.get(0);
        }
        onChange.run();
        return removed;
    }

    public void removeAllContents(boolean dispose) {
        for (Content content : contents) {
            removeContent(content, dispose);
        }
    }

    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    public Content getSelectedContent() {
        return selected;
    }

    public void setSelectedContent(Content content) {
        if (contents.contains(content)) {
            selected = content;
            onChange.run();
        }
    }
}
