/*
 * Reports every block comment in a C++ source file, one defect at each comment's starting line.
 * Files whose extension is not in CPP_FILE_EXTENSION return the current defect list without being
 * scanned.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTComment;

public class CStyleComment extends CxxGenericDefectFixer {
    /**
     * Extensions are matched exactly and case-sensitively, so main.cpp and a.c++ qualify.
     * main.CPP, x.C, x.c and x.hpp do not.
     */
    public static final Set<String> CPP_FILE_EXTENSION = new HashSet<>(
            Arrays.asList("cpp", "cc", "cxx", "cp", "c++"));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!isCppFile(fileModel.filePath)) {
            return getCurrentFileDefectInstances();
        }

        IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();
        for (IASTComment comment : comments) {
            if (!comment.isBlockComment()) {
                continue;
            }

            // A block comment spanning several lines yields a single defect, on its first line.
            saveDefectInstance(comment.getFileLocation().getStartingLineNumber(), getFixerInfo().description);
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.PCLINT_C_STYLE_COMMENT;
            info.description = "use old-style c comment in C++ file";
            fixerInfo = info;
        }
        return this.fixerInfo;
    }

    private boolean isCppFile(String filePath) {
        // Only the text after the last dot is used, and a path with no dot is treated as not C++.
        // If the only dot is in a directory name, as in src.v2/main, the extension becomes
        // v2/main, which never matches.
        int index = filePath.lastIndexOf(".");
        if (index < 0) {
            return false;
        }
        String extension = filePath.substring(index + 1);
        return CPP_FILE_EXTENSION.contains(extension);
    }
}
