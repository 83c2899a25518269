// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DataContext: the data an action sees (project, editor, file, ...).
package com.intellij.openapi.actionSystem;

public interface DataContext {
    Object getData(String dataId);

    default <T> T getData(DataKey<T> key) {
        return key.getData(this);
    }
}
