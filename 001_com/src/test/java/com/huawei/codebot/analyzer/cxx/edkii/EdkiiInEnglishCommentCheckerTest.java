package com.huawei.codebot.analyzer.cxx.edkii;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.cxx.CxxRuleCase;
import com.huawei.codebot.dispatcher.helper.ReleasedFixerSet4CXX;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.model.DefectInstance;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * One checker instance run over two files, as the entries run it over a repository.
 */
class EdkiiInEnglishCommentCheckerTest extends CxxRuleCase {
    @Test
    void chineseCommentOnSameLineOfSecondFile() throws Exception {
        Path first = Files.write(tempDir.resolve("a.c"), "/* 中文 */\nint a;\n".getBytes(StandardCharsets.UTF_8));
        Path second = Files.write(tempDir.resolve("b.c"), "/* 注释 */\nint b;\n".getBytes(StandardCharsets.UTF_8));
        GenericDefectFixer fixer = ReleasedFixerSet4CXX.createGenericDefectFixer("C_RULE_ID_EDKII_IN_ENGLISH_COMMENT");
        fixer.setArguments(arguments);
        List<DefectInstance> defects = fixer.detectDefectsForAllFiles(List.of(first.toString(), second.toString()));
        assertEquals(Set.of("a.c:1", "b.c:1"), defects.stream()
                .map(d -> Path.of(d.getMainBuggyFilePath()).getFileName() + ":" + d.getMainBuggyLineNumber())
                .collect(Collectors.toSet()));
    }
}
