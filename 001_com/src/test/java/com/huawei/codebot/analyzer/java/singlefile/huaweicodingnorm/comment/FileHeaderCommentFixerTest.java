package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.huawei.codebot.dispatcher.helper.ArgParserImpl4Java;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCLI;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codecheck.ide.api.model.param.ToolParameterInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileHeaderComment run with fixing as the check-and-fix entry does.
 */
class FileHeaderCommentFixerTest {
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * JUnit gives each test a fresh temporary directory, which holds the repo, the config file and
     * both output paths.
     */
    @TempDir
    Path dir;

    @AfterEach
    void clearOptions() {
        // the options are static: leave none behind for the other tests of this JVM
        RuleOptions.loadOptions(new ToolParameterInfo());
    }

    @Test
    void descriptionGoesInsideAOneLineHeaderAlsoWithoutPackageOrType() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        write(repo, "A.java", "/* Demo header */\nclass A {\n}\n");
        write(repo, "B.java", "/* Demo header */\nimport java.util.List;\n");
        fix(repo);
        String description = " * Copyright (c) Example Corp. " + YEAR + "-" + YEAR + ". All rights reserved.\n";
        assertEquals("/* Demo header\n" + description + " */\nclass A {\n}\n", fixed(repo, "A.java"));
        assertEquals("/* Demo header\n" + description + " */\nimport java.util.List;\n", fixed(repo, "B.java"));
    }

    @Test
    void configuredCompanyNameIsCheckedAndWrittenAsItIs() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        // A already has a header with the configured name, but with an older year range.
        write(repo, "A.java", "/*\n * Copyright (c) Foo (Asia) Ltd. 2020-2021. All rights reserved.\n */\nclass A {\n}\n");
        write(repo, "B.java", "class B {\n}\n");
        // The config file gives per-rule options under local, here the company name for
        // FileHeaderComment.
        Path config = write(dir, "options.json",
            "{\"local\": [{\"ruleName\": \"FileHeaderComment\", \"CompanyName\": \"Foo (Asia) Ltd.\"}]}");
        fix(repo, "-configfile", config.toString());
        // A file whose header already names the configured company gets no copy in the output
        // folder, even though its years differ from the current year.
        assertFalse(Files.exists(dir.resolve("repo_fixedtmpfolder").resolve("A.java")));
        // B had no header, so a full header is added above a blank line. It carries the configured
        // name unchanged, parentheses and dot included.
        assertEquals("/*\n * Copyright (c) Foo (Asia) Ltd. " + YEAR + "-" + YEAR + ". All rights reserved.\n */\n\nclass B {\n}\n",
            fixed(repo, "B.java"));
    }

    private static Path write(Path folder, String name, String content) throws Exception {
        return Files.write(folder.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends any extra options, such as -configfile and its path, after the fixed arguments, then
     * runs the check-and-fix entry once.
     */
    private void fix(Path repo, String... options) throws Exception {
        String[] args = {"-repoid", "r1", "-repo-path", repo.toString(), "-fixedfilepath",
            dir.resolve("fixed").toString(), "-ruleset", "FileHeaderComment"};
        String[] all = new String[args.length + options.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        new Entry4JavaCLI(new ArgParserImpl4Java(all).getFixBotArguments()).doProcessing();
    }

    private String fixed(Path repo, String name) throws Exception {
        // The output is read from a sibling of the repo named after it, not from the path passed
        // as -fixedfilepath.
        return Files.readString(dir.resolve(repo.getFileName() + "_fixedtmpfolder").resolve(name));
    }
}
