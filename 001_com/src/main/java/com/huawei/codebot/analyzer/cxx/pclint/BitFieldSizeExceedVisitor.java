/*
 * Reports struct bit-fields whose width, written as an integer literal, is larger than 32. A
 * declaration visitor passes every declaration to visitDeclaration. That method keeps only simple
 * declarations whose specifier defines a struct, then looks through each member declaration's
 * direct children for field declarators. A literal width is decoded and compared with
 * MAX_FIELD_SIZE. Widths written as other expressions, and union or class bodies, are not checked.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;

public class BitFieldSizeExceedVisitor extends CxxGenericDefectFixer {

    /**
     * A width of exactly 32 passes and 33 is reported.
     */
    static final int MAX_FIELD_SIZE = 32;

    private void visitDeclaration(IASTDeclaration declaration) {

        if (!(declaration instanceof IASTSimpleDeclaration)) {
            return;
        }

        IASTDeclSpecifier declSpecifier = ((IASTSimpleDeclaration) declaration).getDeclSpecifier();
        ((IASTSimpleDeclaration) declaration).getDeclarators();

        if (!(declSpecifier instanceof IASTCompositeTypeSpecifier)) {
            return;
        }

        // Only the struct key passes, so union and C++ class bodies are skipped.
        if (((IASTCompositeTypeSpecifier) declSpecifier).getKey() != IASTCompositeTypeSpecifier.k_struct) {
            return;
        }

        IASTDeclaration[] declarations = ((IASTCompositeTypeSpecifier) declSpecifier).getMembers();

        // "unsigned a : 3, b : 40;" is one member declaration with two field-declarator children,
        // and each is checked on its own. A struct defined as a member is reached separately when
        // the visitor descends into it.
        for (IASTDeclaration d : declarations) {
            IASTNode[] children = d.getChildren();

            for (IASTNode child : children) {
                if (child instanceof IASTFieldDeclarator) {
                    IASTExpression bitFieldSize = ((IASTFieldDeclarator) child).getBitFieldSize();
                    String name = ((IASTFieldDeclarator) child).getName().toString();
                    if (bitFieldSize instanceof IASTLiteralExpression) {
                        // Integer suffixes are dropped and decimal, hex or octal text is decoded.
                        // A width in any other form is not checked.
                        long size;
                        try {
                            // For example, "0x40u" becomes "0x40", which decodes to 64 and is
                            // reported. "40UL" becomes 40.
                            size = Long.decode(bitFieldSize.toString().replaceAll("[uUlL]+$", ""));
                        } catch (NumberFormatException e) {
                            // Text that Long.decode rejects skips only this declarator, and the
                            // loop moves on to the next child.
                            continue;
                        }

                        if (size > MAX_FIELD_SIZE) {

                            // Reported at the field declarator's own line, with the field name in
                            // the message.
                            saveDefectInstance(child.getFileLocation().getStartingLineNumber(),
                                    " Problem variable: " + name);
                        }
                    }
                }
            }
        }
    }

    @Override public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        // Declarations nested anywhere in the unit are visited, because visit returns
        // PROCESS_CONTINUE.
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {

            {
                shouldVisitDeclarations = true;
            }

            @Override public int visit(IASTDeclaration declaration) {
                visitDeclaration(declaration);
                return PROCESS_CONTINUE;
            }
        });

        return getCurrentFileDefectInstances();
    }

    @Override public FixerInfo getFixerInfo() {

        // Built once and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_BIT_FIELD_SIZE_EXCEED;
            info.description =
                    "width of anonymous bit-field (integer bits) exceeds string of its type (integer bit(s)).";
            fixerInfo = info;
        }

        return fixerInfo;
    }

}
