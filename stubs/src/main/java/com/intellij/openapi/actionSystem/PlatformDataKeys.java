// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.PlatformDataKeys: the platform's context data keys.
package com.intellij.openapi.actionSystem;

public class PlatformDataKeys extends CommonDataKeys {
}
