// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.hints.presentation.MouseButton: a mouse button.
package com.intellij.codeInsight.hints.presentation;

public enum MouseButton { Left, Middle, Right }
