// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.PersistentStateComponent: a service whose state the IDE keeps (here in memory).
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);

    default void noStateLoaded() {
    }

    default void initializeComponent() {
    }
}
