/*
 * Reports inline function definitions and function-style macro definitions whose effective line
 * count exceeds MAX_FUNCTION_SIZE (3), appending the count to the message. Both kinds are measured
 * by getValidFuncCode. checkFuncStyleMacro runs first over the translation unit's macro
 * definitions, then checkInlineFunc walks the tree. Both share errorLines, which is cleared per
 * file, so each starting line is reported at most once.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorFunctionStyleMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kernel规范49:内联函数(和函数式宏)建议不超过3行
 */
public class InlinefuncAndFuncStyleMacroLengthChecker extends CxxGenericDefectFixer {
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(InlinefuncAndFuncStyleMacroLengthChecker.class);

    /**
     * max line count for fun body
     */
    private static final int MAX_FUNCTION_SIZE = 3;

    /**
     * error line numbers.
     */
    private Set<Integer> errorLines = new HashSet<>();

    /**
     * extra is appended directly to the description, for example "( Length:4)".
     */
    private void saveViolationItem(final Integer line, final String extra) {
        if (errorLines.contains(line)) {
            return;
        }
        errorLines.add(line);
        String defectMsg = this.getFixerInfo().getDescription() + extra;
        saveDefectInstance(line, defectMsg);
    }

    private int getValidFuncCode(String codes) {
        //计数函数有效行,不计括号`{`,`}`,`//`,`\`,`;`及注释行('/* */'包括'/*/');
        int validLineCnt = 0;
        boolean blockCommentFlag = false;
        codes = codes.replaceAll("\\{", "");
        codes = codes.replaceAll("\\}", "");
        String lines[] = codes.split("\r?\n");
        for (String line : lines) {
            line = line.replaceAll("\t", "");
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//") || line.equals("\\") || line.equals(";")) {
                continue;
            }
            if (line.contains("/*")) {
                blockCommentFlag = true;
            }
            if (blockCommentFlag && line.contains("*/")) {
                blockCommentFlag = false;
                int openIdx = line.indexOf("/*");
                String before = (openIdx >= 0 && openIdx < line.indexOf("*/"))
                        ? line.substring(0, openIdx).trim() : "";
                line = line.substring(line.indexOf("*/") + 2);
                line = line.trim();
                if ((line.isEmpty() || line.startsWith("//") || line.equals("\\") || line.equals(";"))
                        && (before.isEmpty() || before.equals("\\") || before.equals(";"))) {
                    continue;
                }
            }
            //块注释之外的行,或块注释前有代码的行,计为有效行
            if (!blockCommentFlag || line.indexOf("/*") > 0) {
                validLineCnt++;
            }
        }
        return validLineCnt;
    }

    /**
     * Does not descend into a function definition. Only definitions whose specifier is inline are
     * measured, using the body's raw text, and the report goes on the definition's starting line.
     */
    private void checkInlineFunc(IASTNode node) {
        if (node instanceof IASTFunctionDefinition) {
            IASTFunctionDefinition fun = (IASTFunctionDefinition) node;
            if (fun.getDeclSpecifier().isInline()) {
                String body = fun.getBody().getRawSignature();
                int validLineCnt = getValidFuncCode(body);
                if (validLineCnt > MAX_FUNCTION_SIZE) {
                    String extra = "( Length:" + validLineCnt + ")";
                    saveViolationItem(node.getFileLocation().getStartingLineNumber(), extra);
                }
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                checkInlineFunc(child);
            }
        }
    }


    /**
     * The whole definition text is counted, so the "#define" line counts too. "#define SQ(x) \"
     * followed by "((x)*(x))" counts 2, since only a backslash standing alone is skipped.
     */
    private void checkFuncStyleMacro(IASTTranslationUnit translationUnit) {
        IASTPreprocessorMacroDefinition[] macroDefinitions = translationUnit.getMacroDefinitions();
        for (IASTPreprocessorMacroDefinition macroDefinition : macroDefinitions) {
            if (macroDefinition instanceof IASTPreprocessorFunctionStyleMacroDefinition) {
                String funcStyleMacroName = macroDefinition.getRawSignature();
                int validLineCnt = getValidFuncCode(funcStyleMacroName);
                if (validLineCnt > MAX_FUNCTION_SIZE) {
                    String extra = "( Length:" + validLineCnt + ")";
                    saveViolationItem(macroDefinition.getFileLocation().getStartingLineNumber(), extra);
                }
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        errorLines.clear();
        this.checkFuncStyleMacro(fileModel.getAstTranlationUnit());
        // Runs after the macro pass, so a starting line that pass already reported gets no second
        // report.
        this.checkInlineFunc(fileModel.getAstTranlationUnit());
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_INLINE_FUNC_AND_FUNC_STYLE_MACRO_LENGTH;
            info.description = "kernel规范49:内联函数(和函数式宏)建议不超过3行";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
