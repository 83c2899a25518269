/*
 * Offers one static per-project hook, addLoginListener, whose body performs no work.
 */
package com.huawei.snap.code.listener;

import com.intellij.openapi.project.Project;

public class LoginListener {
    public static void addLoginListener(Project project) {
    }
}
