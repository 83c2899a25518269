/*
 * Drives ToolkitService's HCS config-file methods the way the settings panel calls them, on one
 * project and in a fixed order. initFilePath shows the stored path in a field, isFilePathModified
 * compares the field with the stored path, setHcsFilePath stores it, and getSystemUserInfo reads
 * the userName from that file. The modified check runs both before and after applying, and a
 * second field shows what was stored.
 */
package com.huawei.codeelf.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codeelf.common.PluginTestHost;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.components.JBTextField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * Settings and login: the HCS edition's general settings page chooses the HCS config file through ToolkitService.
 */
class ToolkitServiceHcsFileTest {
    @Test
    void settingsPageChoosesTheHcsConfigFile() throws Exception {
        Map<String, Object> result = PluginTestHost.run(ChooseFile.class);
        // No path is stored yet in the new project, so the field is empty.
        assertEquals("", result.get("shownBefore"));
        assertEquals(true, result.get("modifiedBeforeApply"));
        assertEquals(false, result.get("modifiedAfterApply"));
        assertEquals("bob", result.get("systemUser"));
        assertEquals(result.get("path"), result.get("shownAfter"));
    }

    /** Runs inside the plug-in's class loader, as GeneralSettingPanel calls the service. */
    public static class ChooseFile implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Project project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("hcs"));
            ToolkitService service = ToolkitService.getInstance(project);
            Path config = Files.createTempFile("hcs-config", ".json");
            // The userName in this JSON is what getSystemUserInfo must return once the path is
            // applied.
            Files.writeString(config, "{\"domain\":\"site-a\",\"tenant\":\"dom\",\"userName\":\"bob\"}");
            Map<String, Object> result = new HashMap<>();
            JBTextField field = new JBTextField();
            service.initFilePath(field);
            result.put("shownBefore", field.getText());
            field.setText(config.toString());
            result.put("modifiedBeforeApply", service.isFilePathModified(field));
            // Applying stores the field's path, so the next modified check sees no difference.
            service.setHcsFilePath(field);
            result.put("modifiedAfterApply", service.isFilePathModified(field));
            result.put("systemUser", service.getSystemUserInfo().get("userName"));
            // A new field, as when the page is reopened, shows the stored path.
            JBTextField reopened = new JBTextField();
            service.initFilePath(reopened);
            result.put("shownAfter", reopened.getText());
            result.put("path", config.toString());
            return result;
        }
    }
}
