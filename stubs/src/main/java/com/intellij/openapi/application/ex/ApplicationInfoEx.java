// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ex.ApplicationInfoEx: the IDE's extended application info.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.ApplicationInfo;

public abstract class ApplicationInfoEx extends ApplicationInfo {
}
