// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.newui.ListPluginComponent: the plug-in list row's colours.
package com.intellij.ide.plugins.newui;

import java.awt.Color;

import com.intellij.ui.JBColor;

public class ListPluginComponent {
    public static final Color GRAY_COLOR = JBColor.GRAY;
}
