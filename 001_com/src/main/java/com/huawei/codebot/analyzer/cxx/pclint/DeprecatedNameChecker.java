/*
 * Reports uses of names that the Deprecate option lists for rule C_RULE_ID_DEPRECATED_NAME.
 * detectDefectsForFileModel parses the option into a map from DeprecatedCategory to names. When
 * MACRO is present, checkMarcoName scans macro definitions; visitorSpecificNode then walks the
 * AST, switching on only the visit kinds that the configured categories need. Names are matched
 * according to the kind of their resolved binding, simple decl specifiers by raw text, and goto,
 * break, continue and return statements by keyword. Each match becomes a defect at the node's
 * starting line, with EXTRA_MESSAGE filled in with the matched text.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTContinueStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IParameter;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.internal.core.dom.parser.c.CFunction;
import org.eclipse.cdt.internal.core.dom.parser.c.CVariable;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPFunction;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPFunctionTemplate;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPVariable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeprecatedNameChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(DeprecatedNameChecker.class);
    private static final String EXTRA_MESSAGE = "The use of %s is deprecated by -DDeprecated argument.";

    /**
     * Maps the lowercased category word from the option to a category. OTHERS holds "" and is the
     * fallback for unknown words; names stored under it are never looked up by any check.
     */
    private enum DeprecatedCategory {
        /**
         * function and function template
         */
        FUNCTION(Arrays.asList("function")),

        /**
         * key word
         */
        KEYWORD(Arrays.asList("keyword")),

        /**
         * macro
         */
        MACRO(Arrays.asList("macro")),

        /**
         * local and global variable
         */
        VARIABLE(Arrays.asList("variable")),

        /**
         * base types
         */
        TYPE(Arrays.asList("type", "basetype")),

        /**
         * not support
         */
        OTHERS(Arrays.asList(""));

        List categories;

        DeprecatedCategory(List categories) {
            this.categories = categories;
        }

        /**
         * Searches in declaration order, so both "type" and "basetype" give TYPE, while a word
         * such as "struct" gives OTHERS.
         */
        public static DeprecatedCategory getCategory(String category) {
            for (DeprecatedCategory cat : DeprecatedCategory.values()) {
                if (cat.categories.contains(category)) {
                    return cat;
                }
            }
            return OTHERS;
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // init deprecated names by category
        Map<DeprecatedCategory, List<String>> depreactedNamesMap = new HashMap<>();
        // The value holds entries separated by ";" with fields separated by ",". For example,
        // "function, foo, old api; Keyword, goto, x" yields FUNCTION:[foo] and KEYWORD:[goto].
        String deprecatedInfo = CXXRuleOptions.getLocalOrGlobalOption(
                DefectFixerType4C.C_RULE_ID_DEPRECATED_NAME.name(), "Deprecate");
        if (StringUtils.isBlank(deprecatedInfo)) {
            logger.warn("Please add option Deprecate, in format like: category, name, commentary.");
            return new ArrayList<>();
        }
        // Empty entries, such as those from ";;", are skipped below; an entry that is only spaces
        // is not empty and fails the field count instead.
        String[] deprecateConfigs = deprecatedInfo.split(";");
        for (String oneConfig : deprecateConfigs) {
            if (StringUtils.isEmpty(oneConfig)) {
                continue;
            }
            String[] items = oneConfig.split(",");
            // Three fields are required even though only the category and name are used; "macro,
            // OLD" is logged and skipped.
            if (items.length <= 2) {
                logger.warn("Each -DDeprecate config should be in format like: category, name, commentary."
                        + fileModel.getFilePath());
                continue;
            }
            // Only the category is lowercased, so "Macro" works, but names are trimmed and then
            // matched with exact case.
            String category = items[0].trim().toLowerCase(Locale.ROOT);
            String name = items[1].trim();
            DeprecatedCategory normalCategory = DeprecatedCategory.getCategory(category);
            // Repeated names are simply appended; because the checks use contains, a node is still
            // reported once for each category it matches.
            if (depreactedNamesMap.containsKey(normalCategory)) {
                depreactedNamesMap.get(normalCategory).add(name);
            } else {
                List<String> names = new ArrayList<>();
                names.add(name);
                depreactedNamesMap.put(normalCategory, names);
            }
        }
        // Empty only when every entry was skipped; entries with an unknown category still add an
        // OTHERS key, so the map can be non-empty with nothing to check.
        if (depreactedNamesMap.size() == 0) {
            logger.warn("The value of -DDeprecate should be in format like:"
                + "category, name, commentary [;category, name, commentary]."
                + fileModel.getFilePath());
            return new ArrayList<>();
        }
        // checkMarcoName calls get(MACRO) without a null check, so this guard is its precondition.
        if (depreactedNamesMap.containsKey(DeprecatedCategory.MACRO)) {
            checkMarcoName(fileModel, depreactedNamesMap);
        }
        // Defects from the macro pass and the AST pass go into the same per-file list returned
        // below.
        visitorSpecificNode(fileModel.getAstTranlationUnit(), depreactedNamesMap);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_DEPRECATED_NAME;
            info.description = "string 'name' is deprecated.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Looks only at #define directives in the translation unit, comparing each macro's name
     * exactly with the configured MACRO names.
     */
    private void checkMarcoName(CxxFileModel fileModel,
            Map<DeprecatedCategory, List<String>> depreactedNamesMap) {
        IASTPreprocessorMacroDefinition[] macroDefinitions = fileModel.getAstTranlationUnit().getMacroDefinitions();
        for (IASTPreprocessorMacroDefinition ele : macroDefinitions) {
            int lineNo = ele.getFileLocation().getStartingLineNumber();
            String macroName = ele.getName().toString();
            if (depreactedNamesMap.get(DeprecatedCategory.MACRO).contains(macroName)) {
                saveDefectInstance(lineNo, String.format(Locale.ROOT, EXTRA_MESSAGE, macroName));
            }
        }
    }

    private void visitorSpecificNode(IASTNode tu,
            Map<DeprecatedCategory, List<String>> depreactedNamesMap) {
        // Each flag is enabled only when its category is configured; visitStatement calls
        // get(KEYWORD) directly, so statements must be visited only when KEYWORD is present. TYPE
        // enables name visits as well because typedef names arrive as IASTName nodes.
        tu.accept(new ASTVisitor() {
            {
                if (depreactedNamesMap.containsKey(DeprecatedCategory.VARIABLE)
                        || depreactedNamesMap.containsKey(DeprecatedCategory.FUNCTION)
                        || depreactedNamesMap.containsKey(DeprecatedCategory.TYPE)) {
                    shouldVisitNames = true;
                }
                if (depreactedNamesMap.containsKey(DeprecatedCategory.TYPE)) {
                    shouldVisitDeclSpecifiers = true;
                }
                if (depreactedNamesMap.containsKey(DeprecatedCategory.KEYWORD)) {
                    shouldVisitStatements = true;
                }
            }

            @Override
            public int visit(IASTName name) {
                visitSimpleName(name, depreactedNamesMap);
                return PROCESS_CONTINUE;
            }

            @Override
            public int visit(IASTDeclSpecifier declSpecifier) {
                // Only simple specifiers such as "int" or "unsigned long" are checked; their raw
                // text must match the configured name exactly, spacing included.
                if (!(declSpecifier instanceof IASTSimpleDeclSpecifier)) {
                    return PROCESS_CONTINUE;
                }
                visitSimpleDeclSpecifier((IASTSimpleDeclSpecifier) declSpecifier, depreactedNamesMap);
                return PROCESS_CONTINUE;
            }

            @Override
            public int visit(IASTStatement statement) {
                visitStatement(statement, depreactedNamesMap);
                return PROCESS_CONTINUE;
            }
        });
    }

    /**
     * True for C and C++ variables and for parameters; an unresolved or null binding fails every
     * instanceof test and gives false.
     */
    private boolean isVariable(IBinding binding) {
        if (!(binding instanceof CVariable) &&
                !(binding instanceof CPPVariable) &&
                !(binding instanceof IParameter)) {
            return false;
        }
        return true;
    }

    private boolean isFunction(IBinding binding) {
        if (!(binding instanceof CFunction) &&
                !(binding instanceof CPPFunction) &&
                !(binding instanceof CPPFunctionTemplate)) {
            return false;
        }
        return true;
    }

    private boolean isTypedef(IBinding binding) {
        if (binding instanceof ITypedef) {
            return true;
        }
        return false;
    }

    private void visitSimpleName(IASTName name, Map<DeprecatedCategory, List<String>> depreactedNamesMap) {
        String nameStr = name.toString();
        // Names with no file location have no line to report and are skipped.
        if (name.getFileLocation() == null) {
            return;
        }
        int nameLine = name.getFileLocation().getStartingLineNumber();
        // The binding's kind selects which list is consulted, so a variable named "foo" is
        // reported only when "foo" is listed under VARIABLE, not under FUNCTION.
        IBinding binding = name.resolveBinding();
        // get variable reference
        if (depreactedNamesMap.containsKey(DeprecatedCategory.VARIABLE)
                && isVariable(binding)) {
            if (depreactedNamesMap.get(DeprecatedCategory.VARIABLE).contains(nameStr)) {
                saveDefectInstance(nameLine, String.format(Locale.ROOT, EXTRA_MESSAGE, nameStr));
            }
        }

        // get function reference
        if (depreactedNamesMap.containsKey(DeprecatedCategory.FUNCTION)
                && isFunction(binding)) {
            if (depreactedNamesMap.get(DeprecatedCategory.FUNCTION).contains(nameStr)) {
                saveDefectInstance(nameLine, String.format(Locale.ROOT, EXTRA_MESSAGE, nameStr));
            }
        }

        // get typedef name
        if (depreactedNamesMap.containsKey(DeprecatedCategory.TYPE)
                && isTypedef(binding)) {
            if (depreactedNamesMap.get(DeprecatedCategory.TYPE).contains(nameStr)) {
                saveDefectInstance(nameLine, String.format(Locale.ROOT, EXTRA_MESSAGE, nameStr));
            }
        }
    }

    /**
     * Runs for every simple decl specifier, including built-in types, and uses the specifier's
     * start line.
     */
    private void visitSimpleDeclSpecifier(IASTSimpleDeclSpecifier declSpecifier,
            Map<DeprecatedCategory, List<String>> depreactedNamesMap) {
        String type = declSpecifier.getRawSignature();
        if (depreactedNamesMap.containsKey(DeprecatedCategory.TYPE)
                && depreactedNamesMap.get(DeprecatedCategory.TYPE).contains(type)) {
            int typeLine = declSpecifier.getFileLocation().getStartingLineNumber();
            saveDefectInstance(typeLine, String.format(Locale.ROOT, EXTRA_MESSAGE, type));
        }
    }

    private void visitStatement(IASTStatement statement, Map<DeprecatedCategory, List<String>> depreactedNamesMap) {
        // Statements other than the four jump kinds produce "", which is then looked up in the
        // KEYWORD list like any other keyword.
        String keyword = getKeyWordFromStatement(statement);
        if (depreactedNamesMap.get(DeprecatedCategory.KEYWORD).contains(keyword)) {
            int typeLine = statement.getFileLocation().getStartingLineNumber();
            saveDefectInstance(typeLine, String.format(Locale.ROOT, EXTRA_MESSAGE, keyword));
        }
    }

    /**
     * Maps each of the four jump statements to its keyword text and every other statement to "".
     */
    private String getKeyWordFromStatement(IASTStatement statement) {
        if (statement instanceof IASTGotoStatement) {
            return "goto";
        } else if (statement instanceof IASTBreakStatement) {
            return "break";
        } else if (statement instanceof IASTContinueStatement) {
            return "continue";
        } else if (statement instanceof IASTReturnStatement) {
            return "return";
        }
        return "";
    }
}
