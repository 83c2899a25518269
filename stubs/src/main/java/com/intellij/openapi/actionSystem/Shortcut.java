// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.Shortcut: a shortcut of an action.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
}
