package com.huawei.codebot.analyzer.cxx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.dispatcher.helper.ReleasedFixerSet4CXX;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * One C/C++ rule run as the check entries run it: the fixer its id registers, in check mode, with the
 * rule configuration of src/main/resources/config.
 */
public abstract class CxxRuleCase {
    @TempDir
    protected Path tempDir;

    protected FixBotArguments arguments;

    @BeforeEach
    void setUp() throws IOException {
        arguments = new FixBotArguments();
        arguments.setOnlyCheck(true);
        arguments.setOutputPath(tempDir.resolve("out.json").toString());
        CXXRuleOptions.setFixBotArguments(arguments);
        Path config = Files.createDirectories(tempDir.resolve("resources").resolve("config"));
        try (Stream<Path> files = Files.list(Paths.get("src", "main", "resources", "config"))) {
            for (Path file : files.collect(Collectors.toList())) {
                Files.copy(file, config.resolve(file.getFileName().toString()));
            }
        }
        System.setProperty("user.fixbot.dir", tempDir.toString());
    }

    /** Writes a file of these lines into the temporary folder. */
    protected Path write(String fileName, String... lines) throws IOException {
        return Files.write(tempDir.resolve(fileName), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The fixer the rule id registers, given the arguments of a check run. */
    protected GenericDefectFixer fixer(String rule) throws Exception {
        GenericDefectFixer fixer = ReleasedFixerSet4CXX.createGenericDefectFixer(rule);
        fixer.setArguments(arguments);
        return fixer;
    }

    /** Checks a file of these lines with one rule; the lines of its defects, sorted. */
    protected List<Integer> defectLines(String rule, String fileName, String... lines) throws Exception {
        List<DefectInstance> defects = fixer(rule).detectDefectsForAllFiles(
                Collections.singletonList(write(fileName, lines).toString()));
        defects.forEach(defect -> assertEquals(rule, defect.getDefectType()));
        return defects.stream().map(DefectInstance::getMainBuggyLineNumber).sorted().collect(Collectors.toList());
    }

    /** Checks and fixes a file of these lines with one rule, as a one-click run does; the fixed text. */
    protected String fixedText(String rule, String fileName, String... lines) throws Exception {
        arguments.setOnlyCheck(false);
        arguments.setOneClick(true);
        Path file = write(fileName, lines);
        fixer(rule).detectDefectsForAllFiles(Collections.singletonList(file.toString()));
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** Checks the files in one run of one fixer of the rule, as the entries check a repository; "file:line" of each defect, sorted. */
    protected List<String> defectPlaces(String rule, Path... files) throws Exception {
        return fixer(rule).detectDefectsForAllFiles(Stream.of(files).map(Path::toString).collect(Collectors.toList()))
                .stream().map(defect -> Paths.get(defect.getMainBuggyFilePath()).getFileName() + ":"
                        + defect.getMainBuggyLineNumber())
                .sorted().collect(Collectors.toList());
    }
}
