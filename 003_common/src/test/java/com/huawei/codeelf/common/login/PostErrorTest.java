package com.huawei.codeelf.common.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codeelf.common.PluginTestHost;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.toolkit.impl.BaseToolkitPlatformApi;
import com.huawei.toolkit.service.LoginService;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A signed POST whose server cannot be reached hands the failure to the caller's error handler.
 */
class PostErrorTest {
    @Test
    void unreachableServerReachesTheErrorHandler() throws Exception {
        Map<String, Object> result = PluginTestHost.run(Unreachable.class);
        assertEquals(1, result.get("errors"));
        assertEquals(false, result.get("response"));
    }

    /** Runs inside the plug-in's class loader. */
    public static class Unreachable implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Project project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("p3post"));
            ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(new BaseToolkitPlatformApi(""));
            LoginService.getInstance().setAkSk("AKPOST", "SKPOST");
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            List<SdkException> errors = new CopyOnWriteArrayList<>();
            boolean response = com.huawei.codeelf.common.login.LoginService.getInstance().applySyncPost(project,
                "trace-1", "http://127.0.0.1:" + closedPort + "/review", "{\"code\":\"int a;\"}", errors::add,
                AgentType.AGENT_CHAT).isPresent();
            Map<String, Object> result = new HashMap<>();
            result.put("errors", errors.size());
            result.put("response", response);
            return result;
        }
    }
}
