/*
 * Visits every expression in the translation unit and, for each cast, compares the qualifiers of
 * what the operand points to with those of what the result points to. visitCast reaches those
 * target types in one of two ways. For a cast to a reference it uses the expression types
 * themselves; otherwise getPointedType unwraps one level of pointer, reference or array. A defect
 * is recorded at the cast's start line when the operand's target is const and the result's target
 * is not. Typedefs are stripped at each step, so an alias of a const type still shows its
 * qualifier.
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
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTPointerOperator;
import org.eclipse.cdt.core.dom.ast.IArrayType;
import org.eclipse.cdt.core.dom.ast.IPointerType;
import org.eclipse.cdt.core.dom.ast.IQualifierType;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTReferenceOperator;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPReferenceType;

/**
 * Reports a cast whose operand points to (or refers to) const data and whose result points to (or
 * refers to) non-const data, e.g. (char *)constStr or const_cast&lt;int *&gt;(constPtr).
 */
public class CastConstToNonconstVisitor extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Without this flag the expression callback is never called.
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                if (expression instanceof IASTCastExpression) {
                    visitCast((IASTCastExpression) expression);
                }
                return PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void visitCast(IASTCastExpression castExpression) {
        IASTExpression operand = castExpression.getOperand();
        // Nothing to compare when the cast has no operand.
        if (operand == null) {
            return;
        }
        IType targetOfOperand;
        IType targetOfResult;
        if (isReferenceCast(castExpression)) {
            // CDT gives expressions their value types, so a cast to a reference compares the
            // referred-to types directly: const_cast<T &>(constObject).
            targetOfOperand = stripTypedef(operand.getExpressionType());
            targetOfResult = stripTypedef(castExpression.getExpressionType());
        } else {
            targetOfOperand = getPointedType(operand.getExpressionType());
            // Example: (char *)s with s of type const char * gives the targets const char and
            // char, so a defect is reported. (const char *)p with p of type char * gives char and
            // const char, which passes.
            targetOfResult = getPointedType(castExpression.getExpressionType());
        }
        // Both sides must be pointers, references or arrays; a cast of a plain const value makes a
        // copy and loses nothing.
        if (targetOfOperand == null || targetOfResult == null) {
            return;
        }
        // Only the first level below the pointer is compared. For const char ** cast to char **,
        // the targets are const char * and char *, neither is a qualifier type, and nothing is
        // reported.
        if (isConst(targetOfOperand) && !isConst(targetOfResult)) {
            saveDefectInstance(castExpression.getFileLocation().getStartingLineNumber(),
                    getFixerInfo().getDescription());
        }
    }

    private boolean isReferenceCast(IASTCastExpression castExpression) {
        // The abstract declarator holds the type-id's operators, such as "*" or "&"; without one,
        // the cast is not to a reference.
        IASTDeclarator declarator = castExpression.getTypeId().getAbstractDeclarator();
        if (declarator == null) {
            return false;
        }
        IASTPointerOperator[] pointerOperators = declarator.getPointerOperators();
        // The last operator decides: "int &" and "int *&" end in a reference, while "int *" and
        // "int &*" do not.
        return pointerOperators.length > 0
                && pointerOperators[pointerOperators.length - 1] instanceof ICPPASTReferenceOperator;
    }

    /**
     * The type a pointer or reference points to, or an array's element type; null for any other
     * type. Typedefs are looked through.
     */
    private IType getPointedType(IType type) {
        IType current = stripTypedef(type);
        // A qualifier around the outer type itself, such as on a const pointer, is removed first
        // so that the pointer, reference or array under it is found.
        if (current instanceof IQualifierType) {
            current = stripTypedef(((IQualifierType) current).getType());
        }
        if (current instanceof IPointerType) {
            return stripTypedef(((IPointerType) current).getType());
        }
        if (current instanceof ICPPReferenceType) {
            return stripTypedef(((ICPPReferenceType) current).getType());
        }
        if (current instanceof IArrayType) {
            return stripTypedef(((IArrayType) current).getType());
        }
        return null;
    }

    private boolean isConst(IType type) {
        // A type qualified only as volatile, or one that is not a qualifier type at all, counts as
        // non-const.
        return type instanceof IQualifierType && ((IQualifierType) type).isConst();
    }

    private IType stripTypedef(IType type) {
        IType current = type;
        // Loops because a typedef may name another typedef.
        while (current instanceof ITypedef) {
            current = ((ITypedef) current).getType();
        }
        return current;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_CAST_CONST_TO_NONCONST;
            info.description = "attempt to cast away const.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
