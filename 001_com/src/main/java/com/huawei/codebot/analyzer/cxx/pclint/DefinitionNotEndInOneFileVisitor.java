package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * Reports a struct, union, class or enum definition in a header whose source range ends on the
 * file's last line while that line lacks a closing "}...;".
 */
public class DefinitionNotEndInOneFileVisitor extends CxxGenericDefectFixer {
    /**
     * Define what endSign should be like
     * it should be like '}...;'
     */
    private static final Pattern END_SIGN = Pattern.compile("\\}.*;");

    /**
     * Detect defects for cxx file.
     *
     * @param fileModel the {@link CxxFileModel} assigned to fixer
     * @return a List of {@link DefectInstance}
     * @throws CodeBotRuntimeException if detection fails
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Comment-free source, one entry per line, so codeList[n - 1] is line n and the array
        // length is the line count.
        final String[] codeList = CxxCodeUtils.removeComment(fileModel.getFileContent(), fileModel.getAstTranlationUnit(), "");
        final String fileName = fileModel.getAstTranlationUnit().getContainingFilename();
        // Only an exact ".h" suffix counts; ".hpp" or ".H" files are skipped.
        final boolean isHeadFile = fileName.substring(fileName.lastIndexOf(".")).equals(".h");

        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitDeclSpecifiers = true;
                shouldVisitTranslationUnit = true;
            }

            @Override
            public int visit(IASTTranslationUnit tu) {
                if (!isHeadFile) {
                    // This rule only checks header files.
                    return PROCESS_ABORT;
                }
                return PROCESS_CONTINUE;
            }

            @Override
            public int visit(IASTDeclSpecifier declSpecifier) {
                boolean isTypeDefinition = declSpecifier instanceof IASTCompositeTypeSpecifier
                        || declSpecifier instanceof IASTEnumerationSpecifier;
                if (!isTypeDefinition) {
                    return PROCESS_CONTINUE;
                }
                // Returning PROCESS_SKIP below skips only this definition's children, so later
                // specifiers are still examined.
                int lastLine = declSpecifier.getFileLocation().getEndingLineNumber();
                int startLine = declSpecifier.getFileLocation().getStartingLineNumber();
                if (lastLine == codeList.length) {
                    final String lastCode = codeList[lastLine - 1];
                    // find() accepts "}" followed later by ";" anywhere on the line, e.g. "} Foo;"
                    // or "};", while a last line holding only "}" is reported.
                    final Matcher matcher = END_SIGN.matcher(lastCode);
                    if (!matcher.find()) {
                        saveDefectInstance(startLine, fixerInfo.getDescription());
                    }
                } else {
                    // only a definition reaching the last line of the file can end in another file
                    return PROCESS_SKIP;
                }
                return PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Get information about this fixer.
     *
     * @return the fixer information
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached for later calls.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_DEFINITION_NOT_END_IN_ONE_FILE;
            info.description = "definition of type starts in a file but ends in another file.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
