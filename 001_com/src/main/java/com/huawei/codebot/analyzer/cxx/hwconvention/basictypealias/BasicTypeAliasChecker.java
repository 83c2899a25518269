/*
 * Flags #define and typedef lines that give a new name to a primitive or fixed-width integer type.
 * Detection first walks the translation unit's top-level declarations and records the starting
 * lines of typedefs whose declarators are function declarators. It then matches every raw source
 * line against one #define pattern and one typedef pattern per listed type. Lines already reported
 * and lines containing a parenthesis are skipped, and so are the recorded function-typedef lines
 * in the typedef case. Each hit is saved with its line and first non-space column, read from the
 * file model field that detectDefectsForFileModel sets before check runs.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.basictypealias;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicTypeAliasChecker extends CxxGenericDefectFixer {
    /**
     * Type spellings tried one by one: each is placed at the end of a #define pattern and before
     * the alias name in a typedef pattern, optionally preceded by signed or unsigned.
     */
    private static final List<String> MATCH_TYPES =
            Arrays.asList(
                    "short",
                    "int",
                    "long",
                    "long int",
                    "float",
                    "double",
                    "bool",
                    "char",
                    "int8_t",
                    "int16_t",
                    "int32_t",
                    "int64_t",
                    "uint8_t",
                    "uint16_t",
                    "uint32_t",
                    "uint64_t");
    private static final Logger logger = LoggerFactory.getLogger(BasicTypeAliasChecker.class);
    /**
     * Lines already reported in the current scan; cleared at the start of checkAlias so that a
     * line matching several patterns yields one defect.
     */
    private List<Integer> bugLines = new ArrayList<>();
    /**
     * Lines of typedefs that declare function types.
     */
    private List<Integer> needRemove = new ArrayList<>();

    /**
     * Set on each detectDefectsForFileModel call and read only to get the column of a reported
     * line.
     */
    private CxxFileModel cxxFileModel;

    /**
     * @param fileModel CxxFileModel
     */
    private void check(CxxFileModel fileModel) {
        // Cleared before refilling so that typedef lines recorded for a previously checked file do
        // not suppress matches in this one.
        needRemove.clear();
        needRemoveTypedef(fileModel, needRemove);
        checkAlias(fileModel.getFileLines());
    }

    /**
     * check alias for basic type.
     *
     * @param codeList List<String>
     */
    private void checkAlias(final List<String> codeList) {
        bugLines.clear();
        List<String> dPatterns = new ArrayList<>();
        // Pattern.matches needs the whole line to fit, so the line must start with #define and end
        // with the type: '#define MYINT unsigned int' matches, while an indented line or one
        // ending in a semicolon does not.
        MATCH_TYPES.forEach(
                (type) -> dPatterns.add("^#define.+\\s+((signed\\s+)|(unsigned\\s+))?" + type + "$"));
        List<String> tPatterns = new ArrayList<>();
        // Also a whole-line match starting at typedef: for 'typedef unsigned int UINT32;' the
        // prefix, 'unsigned ', 'int', a space and the name 'UINT32' consume the text, and '.*'
        // takes the trailing ';'.
        MATCH_TYPES.forEach(
                (type) ->
                        tPatterns.add("typedef\\s+((signed\\s+)|(unsigned\\s+))?" + type + "\\s+[a-zA-z_\\d]+\\s*.*"));
        for (int i = 0; i < codeList.size(); i++) {
            Integer line = i + 1;
            String value = codeList.get(i);
            patternMache(dPatterns, tPatterns, value, line);
        }
    }

    /**
     * Tries every #define pattern and then every typedef pattern on one line. The bugLines check
     * makes the first matching pattern win, so '#define X long int', which fits both the long int
     * and the int patterns, is reported once.
     */
    private void patternMache(List<String> dPatterns, List<String> tPatterns, String value,
                              Integer line) {
        for (int j = 0; j < dPatterns.size(); j++) {
            if (Pattern.matches(dPatterns.get(j), value)
                    && !bugLines.contains(line)
                    && !value.contains("(")) {
                bugLines.add(line);
                String defectMsg = this.getFixerInfo().getDescription();
                saveDefectInstance(
                        line,
                        cxxFileModel.getNonSpaceStartColumn(line),
                        defectMsg);
            }
        }
        for (int j = 0; j < tPatterns.size(); j++) {
            if (Pattern.matches(tPatterns.get(j), value)
                    && !bugLines.contains(line)
                    && !value.contains("(")
                    && !needRemove.contains(line)) {
                bugLines.add(line);
                String defectMsg = this.getFixerInfo().getDescription();
                saveDefectInstance(
                        line,
                        cxxFileModel.getNonSpaceStartColumn(line),
                        defectMsg);
            }
        }
    }

    /**
     * Collect the lines of typedefs that declare function types.
     *
     * @param fileModel CxxFileModel
     * @param needRemove List<Integer>
     */
    private static void needRemoveTypedef(CxxFileModel fileModel, List<Integer> needRemove) {
        // Only the translation unit's own declaration list is read, so declarations inside
        // function bodies or namespace blocks are not examined.
        IASTDeclaration[] iastDeclarations = fileModel.getAstTranlationUnit().getDeclarations();
        for (IASTDeclaration iastDeclaration : iastDeclarations) {
            if (iastDeclaration instanceof IASTSimpleDeclaration) {
                IASTSimpleDeclaration iastSimpleDeclaration = (IASTSimpleDeclaration) iastDeclaration;
                IASTDeclSpecifier declSpecifier = iastSimpleDeclaration.getDeclSpecifier();
                IASTDeclarator[] declarators = iastSimpleDeclaration.getDeclarators();
                int type = declSpecifier.getStorageClass();
                // type=1 for typedef
                if (type == 1 && declarators.length != 0) {
                    for (IASTDeclarator declarator : declarators) {
                        if (declarator instanceof IASTFunctionDeclarator) {
                            // The declaration's starting line is stored, to be compared with the
                            // 1-based line numbers in patternMache. The break adds that line once
                            // even when several declarators are function declarators.
                            needRemove.add(iastSimpleDeclaration.getFileLocation().getStartingLineNumber());
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        // Stored before check because patternMache reads it for each defect's column.
        cxxFileModel = fileModel;
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_ALIAS_BASIC_TYPE;
            fixerInfo.description = "Do not abuse typedef or #define to set aliases for primitive types.";
        }
        return fixerInfo;
    }
}
