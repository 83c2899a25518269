/*
 * Reports preprocessor directive lines that fall inside an invocation of a function-style macro
 * defined in the same file. detectDefectsForFileModel first collects the names of those macro
 * definitions, splits the file text into lines, and then walks the AST from the translation unit.
 * At each macro-expanded expression or statement whose text starts with a collected name followed
 * by "(", every source line in its span that begins with "#" is reported once. Conditional
 * directives commented out with "//" are restored before that test, so they are reported too. Both
 * lists are per-file instance state that is rebuilt on every call.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorFunctionStyleMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detect pre-processing command issues in function calls.
 * 
 */
public class PreprocessorInFunctionInvocationChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(PreprocessorInFunctionInvocationChecker.class);
    /**
     * Names of the function-style macros defined in the current file; cleared at the start of each
     * file.
     */
    private List<String> macroFunctionNames = new ArrayList<String>();
    /**
     * 1-based line numbers already reported, so overlapping expansions do not report the same line
     * twice.
     */
    private List<Integer> uniqueDefectLines = new ArrayList<Integer>();
    /**
     * Commented-out conditional directives; they match only at column 0, because the raw line is
     * tested with startsWith.
     */
    private static final String CONDITIONAL_COMPILATION_PREFIXES[] = { "//#if", "//#endif",
            "//#elif", "//#else", "////#if", "////#endif",
            "////#elif", "////#else" };

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Needed because the fields outlive a single call; without it, names and reported lines
        // from a previous file would leak in.
        macroFunctionNames.clear();
        uniqueDefectLines.clear();
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();

        IASTPreprocessorStatement[] preprocessorStatements = translationUnit.getAllPreprocessorStatements();
        if (preprocessorStatements != null) {
            for (IASTPreprocessorStatement preprocessorStatement : preprocessorStatements) {
                if (preprocessorStatement instanceof IASTPreprocessorFunctionStyleMacroDefinition) {
                    IASTPreprocessorFunctionStyleMacroDefinition preprocessorFunctionStyleMacroDefinition = (IASTPreprocessorFunctionStyleMacroDefinition) preprocessorStatement;
                    String macroFuncName = preprocessorFunctionStyleMacroDefinition.getName().toString();
                    macroFunctionNames.add(macroFuncName);
                }
            }
        }

        // Normalises CRLF and lone CR to "\n" so that array indices line up with CDT line numbers.
        String[] codeList = fileModel.getFileContent().replaceAll("\r\n", "\n").replaceAll("\r", "\n").split("\n");
        analyzeNode(codeList, translationUnit);

        return getCurrentFileDefectInstances();
    }

    private void analyzeNode(String[] codeList, IASTNode node) {
        // Only the outermost macro-expanded expression or statement is examined; the else branch
        // alone recurses, so its children are never visited.
        if ((node instanceof IASTExpression || node instanceof IASTStatement)
                && CxxCodeUtils.isMacroExpansion(node)) {
            int startingLineNumber = node.getFileLocation().getStartingLineNumber();
            int endingLineNumber = node.getFileLocation().getEndingLineNumber();
            String context = node.getRawSignature();
            // The text before the first "(" is taken as the macro name, e.g. "FOO (a, b)" gives
            // "FOO"; an expansion with no parenthesis is skipped.
            int indexOfBrace = context.indexOf("(");
            if (indexOfBrace == -1) {
                return;
            }
            String funcName = context.substring(0, indexOfBrace).trim();

            if (!macroFunctionNames.contains(funcName)) {
                return;
            }
            // CDT line numbers are 1-based and inclusive, while codeList is 0-based, hence the
            // minus one here and the plus one when reporting.
            for (int lineIndex = startingLineNumber - 1; lineIndex < endingLineNumber; lineIndex++) {
                String line = restoreConditionPreCompileStmt(codeList[lineIndex]);
                // Matches optional leading whitespace, then "#", then a non-space character, so "
                // #ifdef X" is reported but "# if" is not.
                if (Pattern.matches("\\s*#\\S.*", line)
                        && !this.uniqueDefectLines.contains(lineIndex + 1)) {
                    this.saveDefectInstance(lineIndex + 1, getFixerInfo().getDescription());
                    uniqueDefectLines.add(lineIndex + 1);
                }
            }
        } else {
            IASTNode[] childs = node.getChildren();
            for (IASTNode child : childs) {
                analyzeNode(codeList, child);
            }
        }
    }

    private String restoreConditionPreCompileStmt(String line) {
        boolean withPrefix = false;
        for (String prefix : CONDITIONAL_COMPILATION_PREFIXES) {
            if (line.startsWith(prefix)) {
                withPrefix = true;
            }
        }

        if (withPrefix) // Commented-out conditional directive: drop the leading "//".
        {
            // Removes one leading "//", so "//#endif" becomes "#endif" and can then match the
            // directive pattern.
            line = line.substring(2);
        }
        return line;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on first use and cached in the inherited field, so later calls return the same
        // object.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();

            fixerInfo.type = DefectFixerType4C.C_RULE_ID_PREPROCESSOR_IN_FUNCTION_INVOCATION;
            fixerInfo.description = "Preprocessor directive in invocation of macro 'Symbol' at Location.";
        }
        return fixerInfo;
    }
}
