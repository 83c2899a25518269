/*
 * Tests of the rule option store. Options given in a JSON config file, with a global object and a
 * per-rule local list, must reach a checker run through the command-line entry. Local values win
 * over global ones, and both win over the caller's default. Parameters loaded from a tool
 * parameter object must still be there after a later config load that gets no file. Because the
 * options are static, each test resets them afterwards.
 */
package com.huawei.codebot.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.codebot.dispatcher.entry.CodeCheckMain4Cxx;
import com.huawei.codecheck.ide.api.model.param.ToolParameterInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleOptionsTest {
    /**
     * Rule id used both as the -ruleset argument and as the ruleName of the local option entries.
     */
    private static final String LINE_LENGTH = "C_RULE_ID_LINE_LENGTH";

    @TempDir
    Path tempDir;

    @AfterEach
    void clearOptions() {
        // the options are static: leave none behind for the other tests of this JVM
        RuleOptions.loadOptions(new ToolParameterInfo());
    }

    /**
     * Writes UTF-8 content under the per-test temp directory and returns its path, so each test's
     * inputs go away with that directory.
     */
    private Path write(String name, String content) throws Exception {
        return Files.write(tempDir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void configFileOptionReachesTheChecker() throws Exception {
        // The second line has 42 characters (4 spaces plus two 19-character statements), which is
        // over the width of 20 set in the config.
        Path source = write("a.c", "int main(void) {\n    int abcdefghij = 1; return abcdefghij;\n}\n");
        // The width is written as the JSON string "20", so the option reader has to accept numbers
        // given as strings.
        Path config = write("cfg.json",
                "{\"global\": {}, \"local\": [{\"ruleName\": \"" + LINE_LENGTH + "\", \"column_width\": \"20\"}]}");
        Path out = tempDir.resolve("out.json");

        CodeCheckMain4Cxx.main(new String[] {"-caller", "codecheck", "-ruleset", LINE_LENGTH, "-outputpath",
                out.toString(), "-filestocheck", source.toString(), "-configfile", config.toString(),
                "-fixbotdir", tempDir.toString()});

        String report = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        // The whole report is the failure message, so a failing run shows what the checker wrote.
        assertTrue(report.contains("more than 20 characters"), report);
    }

    @Test
    void localOptionBeforeGlobalOptionBeforeDefault() throws Exception {
        // The global column_width is the JSON number 30 while the local one is the string "20",
        // and both must be read as integers.
        Path config = write("cfg.json", "{\"global\": {\"column_width\": 30, \"IgnoreCase\": \"true\"},"
                + " \"local\": [{\"ruleName\": \"" + LINE_LENGTH + "\", \"column_width\": \"20\"}]}");
        RuleOptions.loadOptions(config.toString());

        // LINE_LENGTH has a local entry, so 20 wins over the global 30 and the default 120.
        assertEquals(20, RuleOptions.getLocalOrGlobalOptionAsInteger(LINE_LENGTH, "column_width", 120));
        // OTHER_RULE has no local entry, so the lookup falls back to the global 30.
        assertEquals(30, RuleOptions.getLocalOrGlobalOptionAsInteger("OTHER_RULE", "column_width", 120));
        // A local-only lookup ignores the global 30 and returns the default 120.
        assertEquals(120, RuleOptions.getLocalOptionAsInteger("OTHER_RULE", "column_width", 120));
        // The global string "true" is read as a boolean for a rule whose local entry lacks the
        // key.
        assertTrue(RuleOptions.getLocalOrGlobalOptionAsBoolean(LINE_LENGTH, "IgnoreCase", false));
        assertEquals("d", RuleOptions.getLocalOrGlobalOption(LINE_LENGTH, "absent", "d"));
    }

    @Test
    void ideParametersSurviveTheParserLoadingNoConfigFile() {
        ToolParameterInfo info = new ToolParameterInfo();
        info.setParameters(Collections.singletonMap("max_file_length", "5"));
        RuleOptions.loadOptions(info);

        // CodeCheckIDE4Java.analyseCodes loads the parameters, then its parser loads -configfile,
        // which it never passes.
        new FixBotArguments().loadRuleOptions(null);

        // 5 is expected rather than the default 10000, so loading a null config path must not wipe
        // what the parameters set.
        assertEquals(5, RuleOptions.getGlobalOptionAsInteger("max_file_length", 10000));
    }
}
