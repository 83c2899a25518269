/*
 * Flags every #define or #undef in the analysed file whose macro name exactly matches an entry of
 * KEYWORDS. detectDefectsForFileModel stores the file model and then runs check. check walks all
 * preprocessor statements of the translation unit, skips those from included files, and for each
 * match records a defect at the statement's start line and the name's column. The collected
 * defects come back through getCurrentFileDefectInstances from the base class.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.macronamessameaskeywords;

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

import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorUndefStatement;

/**
 * Reports #define and #undef of a name that is spelled like a C or C++ keyword.
 */
public class MacroNamesSameAsKeywordsChecker extends CxxGenericDefectFixer {
    /**
     * Keywords of C (up to C11) and C++ (up to C++20). The C++ ones are checked in C files too,
     * so that headers shared by both languages stay usable from C++.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else", "enum",
            "extern", "float", "for", "goto", "if", "inline", "int", "long", "register", "restrict", "return",
            "short", "signed", "sizeof", "static", "struct", "switch", "typedef", "union", "unsigned", "void",
            "volatile", "while", "_Alignas", "_Alignof", "_Atomic", "_Bool", "_Complex", "_Generic",
            "_Imaginary", "_Noreturn", "_Static_assert", "_Thread_local",
            "alignas", "alignof", "and", "and_eq", "asm", "bitand", "bitor", "bool", "catch", "char8_t",
            "char16_t", "char32_t", "class", "compl", "concept", "consteval", "constexpr", "constinit",
            "const_cast", "co_await", "co_return", "co_yield", "decltype", "delete", "dynamic_cast",
            "explicit", "export", "false", "friend", "mutable", "namespace", "new", "noexcept", "not",
            "not_eq", "nullptr", "operator", "or", "or_eq", "private", "protected", "public",
            "reinterpret_cast", "requires", "static_assert", "static_cast", "template", "this",
            "thread_local", "throw", "true", "try", "typeid", "typename", "using", "virtual", "wchar_t",
            "xor", "xor_eq"));

    /**
     * Assigned on each call to detectDefectsForFileModel and read by check to work out columns, so
     * it always refers to the file currently being analysed.
     */
    private CxxFileModel cxxFileModel;

    private void check(CxxFileModel fileModel) {
        for (IASTPreprocessorStatement statement : fileModel.getAstTranlationUnit().getAllPreprocessorStatements()) {
            // Only statements of this file; included headers are checked on their own.
            if (!statement.isPartOfTranslationUnitFile()) {
                continue;
            }
            // Stays null for other directives such as #include or #if, and those are then skipped.
            IASTName macroName = null;
            if (statement instanceof IASTPreprocessorMacroDefinition) {
                macroName = ((IASTPreprocessorMacroDefinition) statement).getName();
            } else if (statement instanceof IASTPreprocessorUndefStatement) {
                macroName = ((IASTPreprocessorUndefStatement) statement).getMacroName();
            }
            // The match is case-sensitive on the exact spelling: "INT" and "Bool" pass, while
            // "bool" and "_Bool" are reported.
            if (macroName != null && KEYWORDS.contains(macroName.toString())) {
                // The line comes from the whole directive but the column from the name alone, so
                // in "#define bool int" the column points at "bool", not at '#'.
                int line = statement.getFileLocation().getStartingLineNumber();
                int column = cxxFileModel.getColumnNumber(macroName.getFileLocation());
                // The message appends the name to the rule description, for example "... The
                // keyword: bool".
                saveDefectInstance(line, column,
                        getFixerInfo().getDescription() + " The keyword: " + macroName.toString());
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Set before check runs, because the column is read from it.
        cxxFileModel = fileModel;
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and kept in the inherited fixerInfo field; later calls return
        // the same object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_MACRONAME_NOT_SAME_KEYWORDS;
            info.description = "Do not define or undefine a macro whose name is the same as a keyword.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
