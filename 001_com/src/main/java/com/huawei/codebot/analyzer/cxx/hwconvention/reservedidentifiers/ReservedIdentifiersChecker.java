/*
 * Reports identifiers that begin with two underscores, or with an underscore and an uppercase
 * letter, in #define and #undef macro names and in declarator names of a C/C++ translation unit.
 * detectDefectsForFileModel runs first for each file: it resets the per-file state, reloads the
 * suppression and header-guard options, and records the header guard. check then walks the
 * preprocessor statements and after them the declarators. Every candidate name passes through
 * checkPattern, and saveViolationItem keeps at most one defect per line. Names that look like
 * header guards are exempt unless the check_headerGuard option is true.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.reservedidentifiers;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorUndefStatement;
import org.eclipse.cdt.core.dom.ast.IASTProblemStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * reserved identifiers checker.
 */
public class ReservedIdentifiersChecker extends CxxGenericDefectFixer {
    /**
     * Matches at the start only: "__x" and "_Foo" match, while "_foo" and "a__b" do not.
     */
    private static Pattern pattern = Pattern.compile("^(__|_[A-Z])");
    /**
     * Lines already reported in the current file; cleared at the start of each run.
     */
    private Set<Integer> errorLines = new HashSet<>();
    private static final Logger logger = LoggerFactory.getLogger(CxxCodeUtils.class);
    /**
     * Set at the start of each detection run and used for column lookups.
     */
    private CxxFileModel cxxFileModel;

    /**
     * Identifier shared by the leading #ifndef/#define pair, or null when the file lacks that
     * shape.
     */
    private String headerGuard = null;
    private Pattern ifndefPattern = Pattern.compile("\\s*#\\s*ifndef(.*)");
    private Pattern definePattern = Pattern.compile("\\s*#\\s*define(.*)");
    private Pattern endifPattern = Pattern.compile("\\s*#\\s*endif.*");

    /**
     * Comma-separated option values, read at construction and read again at each detection run.
     */
    private String[] suppressionIdentifiers =
            CXXRuleOptions.getLocalOrGlobalOption(
                    DefectFixerType4C.C_RULE_RESERVED_IDENTIFIERS_CHECKER.name(), "suppression_identifiers", "")
                    .split(",");
    /**
     * When true, header guards are reported like any other name; when false, names that look like
     * guards are exempt.
     */
    private boolean checkHeaderGuard =
            CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
                    DefectFixerType4C.C_RULE_RESERVED_IDENTIFIERS_CHECKER.name(), "check_headerGuard", false);

    private static final String HeaderGuardDescription =
            "Do not define reserved identifiers as header guard.";

    /**
     * Macro names are checked in preprocessor statement order, then declarators in tree order.
     * This order decides which name is reported when two share a line.
     */
    private void check(CxxFileModel fileModel) {
        if (fileModel == null) {
            return;
        }
        IASTPreprocessorStatement[] allPreprocessorStatements =
                fileModel.getAstTranlationUnit().getAllPreprocessorStatements();
        for (IASTPreprocessorStatement preprocessorStatement : allPreprocessorStatements) {
            if (preprocessorStatement instanceof IASTPreprocessorUndefStatement) {
                IASTPreprocessorUndefStatement statement =
                        (IASTPreprocessorUndefStatement) preprocessorStatement;
                // The line comes from the whole statement, the column from the macro name alone.
                int line = statement.getFileLocation().getStartingLineNumber();
                int column =
                        cxxFileModel.getColumnNumber(
                                statement.getMacroName().getFileLocation());
                checkPattern(statement.getMacroName().toString(), line, column);
            }

            if (preprocessorStatement instanceof IASTPreprocessorMacroDefinition) {
                IASTPreprocessorMacroDefinition macroDefinition =
                        (IASTPreprocessorMacroDefinition) preprocessorStatement;
                int line = macroDefinition.getFileLocation().getStartingLineNumber();
                int column =
                        cxxFileModel.getColumnNumber(
                                macroDefinition.getName().getFileLocation());
                checkPattern(macroDefinition.getName().toString(), line, column);
            }
        }
        checkDec(fileModel.getAstTranlationUnit());
    }

    private void checkDec(IASTTranslationUnit translationUnit) {
        translationUnit
                .getTranslationUnit()
                .accept(
                        new ASTVisitor() {
                            {
                                // Instance initializer: only declarators are visited.
                                shouldVisitDeclarators = true;
                            }

                            @Override
                            public int visit(IASTDeclarator declarator) {
                                // Declarators inside or just before a parse-problem statement, or
                                // whose parent may have failed to parse, are passed over.
                                if (isProblemStatement(declarator)
                                        || (declarator.getParent() != null
                                        && CxxCodeUtils.mayParseError(declarator.getParent()))) {
                                    return PROCESS_CONTINUE;
                                }

                                String str = "";
                                // Takes the function name for function declarators; other
                                // declarators fall back to their raw text when they have no name.
                                if (declarator instanceof IASTFunctionDeclarator) {
                                    IASTFunctionDeclarator functionDeclarator =
                                            (IASTFunctionDeclarator) declarator;
                                    if (functionDeclarator.getName() != null) {
                                        str = functionDeclarator.getName().toString();
                                    }
                                } else {
                                    if (declarator.getName() != null) {
                                        str = declarator.getName().toString();
                                    } else {
                                        str = declarator.getRawSignature();
                                    }
                                }
                                String lineCode = declarator.getRawSignature();
                                // Blank names are skipped, as are names not found in the
                                // declarator's own text.
                                if (!StringUtils.isBlank(str) && lineCode.contains(str)) {
                                    int column =
                                            cxxFileModel.getColumnNumber(
                                                    declarator.getName().getFileLocation());
                                    checkPattern(
                                            str,
                                            declarator.getFileLocation().getStartingLineNumber(),
                                            column);
                                }
                                return PROCESS_CONTINUE;
                            }
                        });
    }

    private void setHeaderGuard(CxxFileModel fileModel) {
        // Comments are removed and blank lines dropped, so the guard test sees only code lines.
        String[] codesWithComments =
                CxxCodeUtils.removeComment(
                        fileModel.getOriginalFileContent(),
                        fileModel.getAstTranlationUnit(),
                        "");
        List<String> codes =
                Arrays.stream(codesWithComments)
                        .filter(code -> !code.equals(""))
                        .collect(Collectors.toList());
        int codeSize = codes.size();
        // A guard needs at least an #ifndef, a #define and an #endif line.
        if (codeSize < 3) {
            return;
        }

        Matcher ifMatcher = ifndefPattern.matcher(codes.get(0));
        Matcher defMatcher = definePattern.matcher(codes.get(1));
        Matcher endifMatcher = endifPattern.matcher(codes.get(codeSize - 1));

        // Example: "#ifndef _A_H", "#define _A_H", ..., "#endif" passes. Group 1 trimmed gives
        // "_A_H" for both lines, which becomes headerGuard.
        if (!ifMatcher.find() || !defMatcher.find() || !endifMatcher.find()) {
            return;
        }

        String ifIdentifier = ifMatcher.group(1).trim();
        String macroIdentifier = defMatcher.group(1).trim();
        if (!ifIdentifier.equals(macroIdentifier)) {
            return;
        }

        headerGuard = macroIdentifier;
    }

    /**
     * Climbs to the nearest enclosing statement, returning false if the translation unit is
     * reached first. Returns true when that statement, or its next sibling, is a problem
     * statement; a last child has no next sibling.
     */
    boolean isProblemStatement(IASTNode node) {
        while (!(node instanceof IASTStatement)) {
            if (node instanceof IASTTranslationUnit) {
                return false;
            }
            node = node.getParent();
        }
        IASTNode[] brotherNodes = node.getParent().getChildren();
        int index = Arrays.asList(brotherNodes).indexOf(node);
        return node instanceof IASTProblemStatement
                || (index < brotherNodes.length - 1
                && brotherNodes[index + 1] instanceof IASTProblemStatement);
    }

    /**
     * Drops '-', '_' and '.' and lowercases, so "__FOO_BAR_H__" and "foo_bar.h" both become
     * "foobarh".
     */
    private String getCanonicalString(String str) {
        return str.replace("-", "").replace("_", "").replace(".", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * A name counts as a header guard when its canonical form contains the canonical file name or
     * the canonical recorded guard, e.g. "__FOO_BAR_H__" in file "foo_bar.h".
     */
    private boolean isHeaderGuard(String str) {
        String macroStr = getCanonicalString(str);
        String fileName = getCanonicalString(FilenameUtils.getName(getCurrentFilePath()));
        return macroStr.contains(fileName)
                || (headerGuard != null && macroStr.contains(getCanonicalString(headerGuard)));
    }

    private void checkPattern(String str, int lineNo, int column) {
        boolean isInvalidIdentifier = pattern.matcher(str).find() && !isSuppressed(str);

        // Reported when the name matches the reserved pattern and contains no suppression entry.
        // When checkHeaderGuard is false, it must also not look like a header guard.
        if (checkHeaderGuard ? isInvalidIdentifier : isInvalidIdentifier && !isHeaderGuard(str)) {
            saveViolationItem(lineNo, column, str);
        }
    }

    /**
     * Substring test: an entry "_X" suppresses every name containing "_X". Blank entries, as
     * produced by splitting an empty option, are ignored.
     */
    private boolean isSuppressed(String str) {
        for (String identifier : suppressionIdentifiers) {
            if (!StringUtils.isBlank(identifier) && str.contains(identifier)) {
                return true;
            }
        }
        return false;
    }

    private void saveViolationItem(Integer line, int column, String identifier) {
        // Only the first violation per line is saved; a later reserved name on the same line is
        // dropped.
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            // Names that look like header guards get the guard message, which can occur only when
            // checkHeaderGuard is true.
            String defectMsg =
                    isHeaderGuard(identifier)
                            ? HeaderGuardDescription
                            : getFixerInfo().getDescription();
            String extraMsg = " The reserved identifier: " + identifier;
            saveDefectInstance(line, column, defectMsg + extraMsg);
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        // Per-file state is reset here. The header guard must be recorded before check runs,
        // because checkPattern reads it.
        cxxFileModel = fileModel;
        errorLines.clear();
        headerGuard = null;

        suppressionIdentifiers =
                CXXRuleOptions.getLocalOrGlobalOption(
                        DefectFixerType4C.C_RULE_RESERVED_IDENTIFIERS_CHECKER.name(),
                        "suppression_identifiers",
                        "")
                        .split(",");
        checkHeaderGuard =
                CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
                        DefectFixerType4C.C_RULE_RESERVED_IDENTIFIERS_CHECKER.name(), "check_headerGuard", false);

        setHeaderGuard(fileModel);
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached; its description is the default violation message.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_RESERVED_IDENTIFIERS_CHECKER;
            info.description = "Do not declare or define reserved identifiers.";

            fixerInfo = info;
        }
        return fixerInfo;
    }
}
