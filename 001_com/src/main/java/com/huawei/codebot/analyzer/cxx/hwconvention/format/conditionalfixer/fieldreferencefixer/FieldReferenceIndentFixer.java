/*
 * Reports C/C++ member-access chains whose continuation lines are indented wrongly.
 * detectDefectsForFileModel visits every expression of the translation unit and hands each
 * outermost field reference (a.b or p->b) to check. check splits the reference's raw source text
 * into lines and tests each continuation line that starts with "." or "->" when the previous
 * non-blank line also does. A line passes if its indent is a multiple of four or differs from the
 * previous line's indent by a multiple of four. Failures are saved through the base class and
 * returned as the current file's defects.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.fieldreferencefixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Locale;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/*
 *   Field reference should indent four spaces or aligned with the owner.
 */

public class FieldReferenceIndentFixer extends CxxGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        translationUnit.accept(new ASTVisitor() {
            {
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                if (expression instanceof IASTFieldReference) {
                    check(expression);
                    // The outer reference's raw text already spans the nested references of a
                    // chain such as a.b.c, so skipping its children keeps those lines from being
                    // checked a second time.
                    return ASTVisitor.PROCESS_SKIP;
                }
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void check(IASTExpression expression) {
        if (CxxCodeUtils.isMacroExpansion(expression)) {
            return;
        }

        IASTFieldReference fieldReference = (IASTFieldReference) expression;
        // Folding CRLF and lone CR into LF makes the split give exactly one entry per source line,
        // which the startLineNumber + i arithmetic below relies on.
        String fieldRefCodes = fieldReference.getRawSignature().replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        String[] fieldRefCode = fieldRefCodes.split("\n");

        int startLineNumber = fieldReference.getFileLocation().getStartingLineNumber();

        // Index 0 holds the owner, which is not a continuation line.
        for (int i = 1; i < fieldRefCode.length; i++) {
            String currentLineCode = fieldRefCode[i];
            if (needCheck(fieldRefCode, i)) {
                int currentIndent = CxxCodeUtils.calcLineIndent(currentLineCode);
                int lastIndent = CxxCodeUtils.calcLineIndent(getLastLineCode(fieldRefCode, i - 1));

                // A defect needs both tests to fail: indent 6 after 4 gives 6 % 4 = 2 and 2 % 4 =
                // 2, so it is reported, while indent 10 after 2 gives 8 % 4 = 0 and is accepted.
                if (currentIndent % 4 != 0 && (currentIndent - lastIndent) % 4 != 0) {
                    String defectMsg =
                            String.format(Locale.ROOT, "Field reference should indent four spaces or aligned "
                                    + "with the owner, current indent is [%s].", currentIndent);
                    saveDefectInstance(startLineNumber + i, currentIndent, defectMsg);
                }
            }
        }
    }

    private boolean needCheck(String[] fieldRefCode, int index) {
        String currentLineCode = fieldRefCode[index].trim();
        String lastLineCode = getLastLineCode(fieldRefCode, index - 1).trim();
        // The first "." or "->" line after a non-member line such as the owner is never checked,
        // because its previous line does not start with a member operator.
        return (currentLineCode.startsWith(".") || currentLineCode.startsWith("->")) && (lastLineCode.startsWith(".")
                || lastLineCode.startsWith("->"));
    }

    /**
     * Walks back from index past lines that are empty once comments are removed, returning the raw
     * line with comments kept so its indent is measured as written; returns "" when none remains,
     * which needCheck treats as not a member line.
     */
    private String getLastLineCode(String[] fieldRefCode, int index) {
        while (index >= 0) {
            String removeCommentCode = CxxCodeUtils.removeComment(fieldRefCode[index]);
            if (removeCommentCode.matches("\\s*")) {
                index--;
            } else {
                return fieldRefCode[index];
            }
        }
        return "";
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FIELD_REFERENCE_INDENT;
            info.description = "Field reference should indent four spaces or aligned with the owner";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
