/*
 * Gives the line where a parsed C/C++ translation unit's content begins, judged by its first
 * include, first preprocessor statement and first top-level node, so head-comment checks can
 * ignore comments below it.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.fileheadcomment;

import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class CxxFileHeadCommentUtil {
    public static int findFirstCodeLine(IASTTranslationUnit tu) {
        int lineOfFirstInclude = -1;
        IASTPreprocessorIncludeStatement[] includes = tu.getIncludeDirectives();
        if (includes.length > 0) {
            lineOfFirstInclude = includes[0].getFileLocation().getStartingLineNumber();
        }

        int lineOfFirstPresent = -1;
        IASTPreprocessorStatement[] preProcesses = tu.getAllPreprocessorStatements();
        if (preProcesses.length > 0) {
            lineOfFirstPresent = preProcesses[0].getFileLocation().getStartingLineNumber();
        }

        int lineOfFirstCode = -1;
        IASTNode[] children = tu.getChildren();
        if (children.length > 0) {
            lineOfFirstCode = children[0].getFileLocation().getStartingLineNumber();
        }
        // Each step lowers the result to an earlier directive line, and -1 marks an absent item
        // that is skipped. Example: first node on 12, first directive on 3 and first include on 5
        // gives 3.
        lineOfFirstCode = lineOfFirstCode > lineOfFirstPresent && lineOfFirstPresent != -1 ? lineOfFirstPresent : lineOfFirstCode;
        lineOfFirstCode = lineOfFirstCode > lineOfFirstInclude && lineOfFirstInclude != -1 ? lineOfFirstInclude : lineOfFirstCode;
        return lineOfFirstCode;
    }
}
