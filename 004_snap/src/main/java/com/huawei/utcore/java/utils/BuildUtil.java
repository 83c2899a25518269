package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The build of the module a Java file belongs to: its build file, frameworks and compile errors.
 */
public final class BuildUtil {
    private static final String[] BUILD_FILES = {"pom.xml", "build.gradle", "build.gradle.kts"};

    private BuildUtil() {
    }

    /**
     * The compile errors of the file, one "line N: message" per line; "" when it compiles.
     */
    public static String getErrorMsg(PsiFile psiFile) {
        List<UTErrorMsg> errors = CompileUtil.getErrors(psiFile);
        return errors.stream().map(error -> "line " + error.getLineNum() + ": " + error.getErrorMsg())
                .collect(Collectors.joining("\n"));
    }

    /**
     * The text of the module's build file (Maven or Gradle), or "" when there is none.
     */
    static String readBuildFile(PsiFile psiFile) {
        File root = PreProcessUtil.moduleRoot(psiFile);
        for (File dir = root; dir != null; dir = dir.getParentFile()) {
            for (String name : BUILD_FILES) {
                File file = new File(dir, name);
                if (file.isFile()) {
                    try {
                        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        return "";
                    }
                }
            }
        }
        return "";
    }

    /**
     * JUnit 4 when the build names junit:junit and not JUnit Jupiter, TestNG when it names only
     * TestNG, else JUnit 5.
     */
    static TestFrameworkEnum detectTestFramework(String buildText) {
        boolean jupiter = buildText.contains("junit-jupiter");
        if (!jupiter && buildText.matches("(?s).*<artifactId>junit</artifactId>.*|(?s).*['\"]junit:junit:.*")) {
            return TestFrameworkEnum.JUNIT4;
        }
        if (!jupiter && buildText.contains("testng")) {
            return TestFrameworkEnum.TESTNG;
        }
        return TestFrameworkEnum.JUNIT5;
    }

    /**
     * The mock framework the build names (PowerMock or JMockit), else Mockito.
     */
    static MockFrameworkEnum detectMockFramework(String buildText) {
        if (buildText.contains("powermock")) {
            return MockFrameworkEnum.POWERMOCK;
        }
        if (buildText.contains("jmockit")) {
            return MockFrameworkEnum.JMOCKIT;
        }
        return MockFrameworkEnum.MOCKITO;
    }
}
