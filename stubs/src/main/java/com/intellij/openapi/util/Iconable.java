// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Iconable: something with an icon.
package com.intellij.openapi.util;

import javax.swing.Icon;

public interface Iconable {
    Icon getIcon(int flags);
}
