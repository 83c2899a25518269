// Stand-in for the IntelliJ Platform's com.intellij.ui.content.impl.ContentImpl: a tool window tab over a component.
package com.intellij.ui.content.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JComponent;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import com.intellij.ui.content.Content;
import com.intellij.util.keyFMap.KeyFMap;

/** A tab: component, name, user data and the disposable to dispose with it. */
public class ContentImpl implements Content {
    private final JComponent component;
    private final String displayName;
    private final Map<Key<?>, Object> userData = new LinkedHashMap<>();
    private Disposable disposer;

    public ContentImpl(JComponent component, String displayName, boolean isPinnable) {
        this.component = component;
        this.displayName = displayName;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisposer(Disposable disposer) {
        this.disposer = disposer;
    }

    @Override
    public Disposable getDisposer() {
        return disposer;
    }

    /** The user data as a key map (the holder's own storage). */
    public synchronized Object get() {
        return new KeyFMap(userData);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    @Override
    public synchronized <T> void putUserData(Key<T> key, T value) {
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }
}
