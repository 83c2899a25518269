package com.huawei.codebot.analyzer.java.singlefile;

import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.dispatcher.helper.ArgParserImpl4Java;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCLI;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.io.TempDir;

/**
 * One Java rule run on a file A.java: with fixing, as MainEntry4Java runs it, or one fixer's detection.
 */
public abstract class JavaRuleCase {
    @TempDir
    protected Path dir;

    protected static String lines(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    /** Runs one rule with fixing on a file A.java and returns the fixed copy, or the source if none was written. */
    protected String fixed(String rule, String source) throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        Files.write(repo.resolve("A.java"), source.getBytes(StandardCharsets.UTF_8));
        new Entry4JavaCLI(new ArgParserImpl4Java(new String[] {"-repoid", "r1", "-repo-path", repo.toString(),
            "-fixedfilepath", dir.resolve("fixed").toString(), "-ruleset", rule}).getFixBotArguments()).doProcessing();
        Path out = dir.resolve("repo_fixedtmpfolder").resolve("A.java");
        return Files.exists(out) ? Files.readString(out) : source;
    }

    /** Detects with one fixer in a file A.java. */
    protected List<DefectInstance> defects(JavaGenericDefectFixer fixer, String source) throws Exception {
        Path file = Files.write(Files.createDirectories(dir.resolve("detect")).resolve("A.java"),
            source.getBytes(StandardCharsets.UTF_8));
        fixer.setCurrentFilePath(file.toString());
        fixer.setLineBreak("\n");
        return fixer.detectDefectsForSingleFile(file.toString(), JavaCodeAnalyzer.extractJavaClassInfo(file.toString())
            .get());
    }

    /** Detects with one fixer in a file A.java; returns "line:message" sorted. */
    protected List<String> detected(JavaGenericDefectFixer fixer, String source) throws Exception {
        return defects(fixer, source).stream().map(d -> d.getMainBuggyLineNumber() + ":" + d.getMessage()).sorted()
            .collect(Collectors.toList());
    }
}
