/*
 * Flags assignments whose left side is textually identical to a function-like macro invocation in
 * the same file. check first runs getFuncMacroMap to collect the trimmed raw text of macro
 * expansions containing a parenthesised part. It then runs checkLeftValue, which takes the text
 * before the first '=' of a declarator or of a single child and looks it up among those keys.
 * funcMacroMap and errorLines are instance state, cleared in detectDefectsForFileModel before each
 * file.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroExpansion;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kernel规范55:禁止函数宏用作左值
 */
public class FuncMacroAsLeftValueChecker extends CxxGenericDefectFixer {
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(FuncMacroAsLeftValueChecker.class);

    /**
     * statement/declaration pattern
     */
    private static final String ASSIGN_PATTERN = "[\\s\\S]*[^!=][=](?!=)[\\s\\S]*";

    /**
     * error line numbers.
     */
    private Set<Integer> errorLines = new HashSet<>();

    /**
     * Keeps one report per line; later hits on a line already in errorLines are dropped.
     */
    private void saveViolationItem(final Integer line) {
        if (errorLines.contains(line)) {
            return;
        }
        errorLines.add(line);
        String defectMsg = this.getFixerInfo().getDescription();
        saveDefectInstance(line, defectMsg);
    }

    /**
     * Maps expansion text such as "GET(x)" to the line it starts on. A repeated text keeps the
     * last line put, and lookups read only the keys.
     */
    private HashMap<String, Integer> funcMacroMap = new HashMap<>();

    /**
     * Returns the trimmed text before the first '=', for example "GET(x)" for "GET(x) = 5", or ""
     * when the text is empty or has no '='.
     */
    private String getLeftValue(final String statement) {
        String ret = "";
        if (statement == null || statement.length() == 0) {
            return ret;
        }
        if (!statement.contains("=")) {
            return ret;
        }
        String temp = statement.substring(0, statement.indexOf("="));
        ret = temp.trim();
        return ret;
    }

    private boolean isInFuncMacroMap(final String cast) {
        if (cast != null) {
            if (cast.length() != 0) {
                if (funcMacroMap.containsKey(cast)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A declarator whose text has a lone '=' is checked and not descended into. The pattern
     * rejects "a == b", because its first '=' is followed by '=' and its second follows '='. Other
     * nodes with exactly one child go to dealOneChild, and the rest recurse into every child.
     */
    private void checkLeftValue(IASTNode sta) {
        if (sta.getRawSignature().matches(ASSIGN_PATTERN) && sta instanceof IASTDeclarator) {
            String leftValue = getLeftValue(sta.getRawSignature());
            boolean isIn = isInFuncMacroMap(leftValue);
            if (isIn) {
                saveViolationItem(sta.getFileLocation().getStartingLineNumber());
            }
        } else {
            IASTNode[] children = sta.getChildren();
            if (children.length == 1) {
                dealOneChild(children, sta);
            } else {
                for (IASTNode child : children) {
                    checkLeftValue(child);
                }
            }
        }
    }

    /**
     * Checks the direct child and reports at the parent's line; a child that is not reported is
     * walked recursively.
     * Enumeration specifiers are skipped because their '=' sets enumerator values.
     */
    private void dealOneChild(final IASTNode[] children, final IASTNode sta) {
        for (IASTNode child : children) {
            // Any child type except an enumeration specifier qualifies, so an assignment
            // expression under an expression statement is checked here.
            if (child.getRawSignature().matches(ASSIGN_PATTERN) && !(child instanceof IASTEnumerationSpecifier)) {
                String castRightValue = getLeftValue(child.getRawSignature());
                boolean isIn = isInFuncMacroMap(castRightValue);
                if (isIn) {
                    saveViolationItem(sta.getFileLocation().getStartingLineNumber());
                    // A reported child is not descended into, so it yields no second report.
                    continue;
                }
            }
            checkLeftValue(child);
        }
    }

    private void getFuncMacroMap(IASTTranslationUnit translationUnit) {
        // Requires a '(' with a ')' somewhere after it in the expansion text, so "MAX(a, b)" is
        // kept and an object-like "SIZE" is not.
        String funcMacroPattern = "\\w*.*\\(.*\\w*.*\\).*";
        IASTPreprocessorMacroExpansion[] macroExpansions = translationUnit.getMacroExpansions();
        for (IASTPreprocessorMacroExpansion preMacroDef : macroExpansions) {
            if (preMacroDef.getRawSignature().matches(funcMacroPattern)) {
                funcMacroMap
                        .put(preMacroDef.getRawSignature().trim(), preMacroDef.getFileLocation().getStartingLineNumber());
            }
        }
    }

    /**
     * The map must be filled before the walk, since checkLeftValue only reads it.
     */
    private void check(final IASTTranslationUnit translationUnit) {
        getFuncMacroMap(translationUnit);
        checkLeftValue(translationUnit);
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        errorLines.clear();
        funcMacroMap.clear();
        this.check(fileModel.getAstTranlationUnit());
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FORBID_FUNCMACRO_AS_LEFTVALUE;
            info.description = "kernel规范55:禁止函数宏用作左值";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
