// Stand-in for the IntelliJ Platform's com.intellij.navigation.NavigationItem: an item of a navigation list.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public interface NavigationItem extends Navigatable {
    String getName();
}
