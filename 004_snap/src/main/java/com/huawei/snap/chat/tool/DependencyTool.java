/*
 * Guesses the project's tech stack from build files in the project root only, not in subfolders.
 * For each file that exists it adds the build tool's name, then every dependency its regex finds.
 * The LinkedHashSet keeps the order of the checks below and drops duplicates, such as a library
 * declared in both Gradle files. A read error is logged and leaves just the tool name.
 */
package com.huawei.snap.chat.tool;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从工程根目录的构建文件中识别技术栈：构建工具及声明的依赖
 */
public class DependencyTool {
    private static final Logger log = LoggerFactory.getLogger(DependencyTool.class);

    /**
     * Matches only when groupId is directly followed by artifactId inside a dependency, giving
     * "group:artifact".
     */
    private static final Pattern MAVEN_DEPENDENCY = Pattern.compile(
        "<dependency>\\s*<groupId>([^<]+)</groupId>\\s*<artifactId>([^<]+)</artifactId>");

    /**
     * String notation only: implementation("org.slf4j:slf4j-api:2.0.0") yields
     * "org.slf4j:slf4j-api", with the version dropped.
     */
    private static final Pattern GRADLE_DEPENDENCY = Pattern.compile(
        "(?:implementation|api|compile|testImplementation|compileOnly|runtimeOnly)\\s*\\(?\\s*['\"]([^:'\"]+:[^:'\"]+)");

    /**
     * After the opening of a dependency block, \G continues from the end of the previous match at
     * the next comma, so {"a": "1", "b": "2"} yields both a and b.
     */
    private static final Pattern NPM_DEPENDENCY = Pattern.compile(
        "(?:\"(?:dependencies|devDependencies|peerDependencies|optionalDependencies)\"\\s*:\\s*\\{|\\G\\s*,)"
            + "\\s*\"([@\\w./-]+)\"\\s*:\\s*\"[^\"]*\"");

    /**
     * Takes module paths followed by a version starting with v, both inside require blocks and on
     * single require lines.
     */
    private static final Pattern GO_DEPENDENCY = Pattern.compile("^\\s*(?:require\\s+)?([\\w.-]+\\.[\\w./-]+)\\s+v\\d",
        Pattern.MULTILINE);

    /**
     * Takes the leading name of each line, so "requests>=2.0" yields "requests".
     */
    private static final Pattern PYTHON_DEPENDENCY = Pattern.compile("^\\s*([A-Za-z0-9_.-]+)", Pattern.MULTILINE);

    /**
     * 识别技术栈
     *
     * @param project 工程
     * @return 如["Maven", "org.slf4j:slf4j-api", ...]，无法识别时为空
     */
    public static List<String> executeTool(Project project) {
        Set<String> stack = new LinkedHashSet<>();
        String basePath = project.getBasePath();
        // Without a base path the result is an empty list.
        if (basePath == null) {
            return new ArrayList<>();
        }
        Path base = Paths.get(basePath);
        collect(base.resolve("pom.xml"), "Maven", MAVEN_DEPENDENCY, stack);
        collect(base.resolve("build.gradle"), "Gradle", GRADLE_DEPENDENCY, stack);
        collect(base.resolve("build.gradle.kts"), "Gradle", GRADLE_DEPENDENCY, stack);
        collect(base.resolve("package.json"), "Node.js", NPM_DEPENDENCY, stack);
        collect(base.resolve("go.mod"), "Go", GO_DEPENDENCY, stack);
        collect(base.resolve("requirements.txt"), "Python", PYTHON_DEPENDENCY, stack);
        // CMake is detected by its presence only; its dependencies are not read.
        if (Files.exists(base.resolve("CMakeLists.txt"))) {
            stack.add("CMake");
        }
        return new ArrayList<>(stack);
    }

    private static void collect(Path file, String buildTool, Pattern pattern, Set<String> stack) {
        if (!Files.isRegularFile(file)) {
            return;
        }
        stack.add(buildTool);
        try {
            Matcher matcher = pattern.matcher(Files.readString(file, StandardCharsets.UTF_8));
            while (matcher.find()) {
                // groupCount depends on the pattern, not on the match: only the Maven pattern has
                // two groups and yields "group:artifact".
                stack.add(matcher.groupCount() == 2 ? matcher.group(1).trim() + ":" + matcher.group(2).trim()
                    : matcher.group(1).trim());
            }
        } catch (IOException e) {
            log.warn("read {} failed", file, e);
        }
    }
}
