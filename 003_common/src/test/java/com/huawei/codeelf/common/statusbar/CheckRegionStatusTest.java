package com.huawei.codeelf.common.statusbar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codeelf.common.PluginTestHost;
import com.huawei.codeelf.common.model.RegionEnum;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The region probe of the start-up when the region stored by an earlier start no longer answers.
 */
class CheckRegionStatusTest {
    @Test
    void storedRegionThatDoesNotAnswerLeavesTheNetworkUnreachable() throws Exception {
        Map<String, Object> result = PluginTestHost.run(StoredRegion.class);
        assertEquals(false, result.get("reachable"));
        assertEquals(RegionEnum.GREEN.getType(), result.get("region"));
    }

    /** Runs inside the plug-in's class loader. */
    public static class StoredRegion implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Project project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("region"));
            CodeElfPersistentState.getInstance().region = RegionEnum.GREEN.getType();
            // the probe hosts of env_common.properties (127.0.0.1) have nothing listening on port 443
            CheckRegionStatus.checkRegion(project);
            Map<String, Object> result = new HashMap<>();
            result.put("reachable", CheckRegionStatus.getReachableState());
            result.put("region", CodeElfPersistentState.getInstance().region);
            return result;
        }
    }
}
