/*
 * Static hook that takes a project, request id, file path and number of accepted lines.
 */
package com.huawei.snap.code.util;

import com.intellij.openapi.project.Project;

public class ScheduledDotting {
    public static void handleScheduledDotting(Project project, String requestId, String filePath, int acceptLines) {
    }
}
