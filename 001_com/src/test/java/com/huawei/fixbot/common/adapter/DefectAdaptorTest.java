package com.huawei.fixbot.common.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;
import com.huawei.codecheck.ide.api.model.report.FixInfo;
import com.huawei.codecheck.ide.api.model.report.FixType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Defects and their fixes converted to LSP diagnostics and edits.
 */
class DefectAdaptorTest {
    @TempDir
    Path dir;

    /** Ends inferred from the file and MODIFIED fix ranges follow an edit of the file. */
    @Test
    void rangesFollowTheEditedFile() throws Exception {
        Path file = Files.writeString(dir.resolve("a.c"), "foo(x);\n");
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(1, ChronoUnit.HOURS)));
        assertEquals(List.of(3, 7), endColumns(file));

        Files.writeString(file, "longer(x);\n");
        assertEquals(List.of(6, 10), endColumns(file));
    }

    /** The end columns of a defect and of a MODIFIED fix, both at line 1 column 1 without an end. */
    private static List<Integer> endColumns(Path file) {
        BaseDefectInfo defect = new BaseDefectInfo();
        defect.setBuggyFilePath(file.toString());
        defect.setStartRowNumber(1);
        defect.setStartColumnNumber(1);
        FixInfo fix = new FixInfo();
        fix.setFilePath(file.toString());
        fix.setType(FixType.MODIFIED);
        fix.setStartRowNumber(1);
        fix.setStartColumnNumber(1);
        return List.of(DefectAdaptor.defectToDiagnostic(defect).getRange().getEnd().getCharacter(),
            DefectAdaptor.defectFixToTextEdit(fix).getRange().getEnd().getCharacter());
    }
}
