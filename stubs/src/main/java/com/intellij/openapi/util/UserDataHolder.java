// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.UserDataHolder: something that keeps values under keys.
package com.intellij.openapi.util;

public interface UserDataHolder {
    <T> T getUserData(Key<T> key);

    <T> void putUserData(Key<T> key, T value);
}
