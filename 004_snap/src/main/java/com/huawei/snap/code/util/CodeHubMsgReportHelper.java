/*
 * Passes the accepted content of a completion to the project's telemetry accept service on a
 * pooled background thread, keyed by the requestId field of the message JSON. The file is looked
 * up from its absolute path inside the task, and nothing is reported if it can't be found.
 */
package com.huawei.snap.code.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeHubMsgReportHelper {
    private static final Logger log = LoggerFactory.getLogger(CodeHubMsgReportHelper.class);

    public static void sendCodeHubReport(JSONObject messageObj, Project project, String path, String content) {
        try {
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                VirtualFile file = FileUtil.getFileByAbsolutePath(path, project);
                if (Objects.nonNull(file)) {
                    CodeHubTelemetryAcceptService.getInstance(project).addAcceptContent(
                            messageObj.getString("requestId"), content, file, null);
                }
            });
        } catch (Exception e) {
            // Only exceptions raised while submitting the task reach this catch; the task itself
            // runs later on another thread.
            log.warn("sendCodeHubReport exception, msg: {}", e.getMessage(), e);
        }
    }
}
