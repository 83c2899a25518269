package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.codemate.localcore.extension.ExtensionResponse;
import com.huawei.codemate.localcore.extension.ExtensionService;
import com.huawei.snap.chat.ChatTestHost;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generating a C++ unit test, from the editor action with the cpp extension installed or from the gutter, leaves the
 * user's branch-depth coverage setting as it was (in CLion; this test class has a JVM of its own).
 */
class CppUnitTestSettingTest {
    @Test
    void cppUnitTestKeepsTheBranchCoverageSetting(@TempDir Path projectDir) throws Exception {
        System.setProperty("idea.product.code", "CL");
        Files.writeString(projectDir.resolve("calc.cpp"), "int add(int a, int b) {\n    return a + b;\n}\n");
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            chat.runInPlugin(BranchCoverageOnAndCppExtension.class);
            for (String command : new String[] {"action code.chat.generateut calc.cpp 1:6",
                "gutter calc.cpp 1 1 Generate Unit Tests"}) {
                int before = chat.execute(command);
                assertNotNull(chat.awaitPage(before, "TEST(AddTest, Default)"), chat.output().substring(before));
                assertEquals("enabled", chat.runInPlugin(BranchCoverage.class), command);
            }
        }
    }

    /** Runs inside the plug-in's class loader: the user's setting on, the cpp extension registered. */
    public static class BranchCoverageOnAndCppExtension implements Callable<Boolean> {
        @Override
        public Boolean call() {
            UTBotSettingsState.getInstance().setEnableBranchDepthCoverage("enabled");
            ExtensionResponse extension = new ExtensionResponse();
            extension.setExtensionId("com.huawei.snap.ut.cpp");
            extension.setExtensionVersion("1.0.0");
            ExtensionService.getInstance().register("cpp", extension);
            return true;
        }
    }

    /** Runs inside the plug-in's class loader: the stored branch-depth coverage setting. */
    public static class BranchCoverage implements Callable<String> {
        @Override
        public String call() {
            return UTBotSettingsState.getInstance().getEnableBranchDepthCoverage();
        }
    }
}
