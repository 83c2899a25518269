/*
 * Flags C enumerators whose value lies outside the span from the signed 32-bit minimum to the
 * unsigned 32-bit maximum. Every declaration the visitor reaches goes to visitDeclaration. That
 * method ignores declarations from the C++ parser and walks the enumerators of each enum specifier
 * in order. Literal values, hexadecimal with a "0x" prefix or decimal, are parsed after the U and
 * u suffix letters are removed. An enumerator without a value takes the previous value plus one.
 * Any other expression is neither checked nor counted.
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
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclaration;

/**
 * 枚举常量未在32位系统中用unsigned int或int构建
 */
public class EnumOutOfRangeVisitor extends CxxGenericDefectFixer {
    /**
     * The bounds are -2^31 and 2^32 - 1, the combined range of int and unsigned int on a 32-bit
     * target; a value outside both is reported.
     */
    final static long MIN_VALUE = -2147483648L;
    final static long MAX_VALUE = 4294967295L;

    private void visitDeclaration(IASTDeclaration declaration) {
        // 非字面量的枚举值不做求值，此时不更新lastEnumVal
        if (!(declaration instanceof IASTSimpleDeclaration)) return;
        // CPPASTSimpleDeclaration is the C++ parser's node type, so only declarations parsed as C
        // reach the enum check.
        if (declaration instanceof CPPASTSimpleDeclaration) return;
        IASTSimpleDeclaration iastSimpleDeclaration = (IASTSimpleDeclaration) declaration;
        IASTDeclSpecifier declSpecifier = iastSimpleDeclaration.getDeclSpecifier();
        if (declSpecifier instanceof IASTEnumerationSpecifier) {
            IASTEnumerationSpecifier specifier = (IASTEnumerationSpecifier) declSpecifier;
            IASTEnumerationSpecifier.IASTEnumerator[] enumerators = specifier.getEnumerators();
            // Reset for each enum, so implicit values never carry over from one enum to the next.
            long lastEnumVal = 0;
            for (IASTEnumerationSpecifier.IASTEnumerator enumerator : enumerators) {
                IASTExpression value = enumerator.getValue();
                if (value instanceof IASTLiteralExpression) {
                    String val = value.toString();
                    long enumVal = 0;
                    // Example: "0x100000000" becomes "100000000", which parses to 4294967296; that
                    // is above MAX_VALUE and is reported. "0xFFFFFFFFu" becomes "FFFFFFFF", which
                    // parses to 4294967295 and passes.
                    if (val.startsWith("0x")) {
                        val = val.substring(2).replaceAll("U", "").replaceAll("u", "");
                        enumVal = Long.parseLong(val, 16);
                        lastEnumVal = enumVal;
                    } else {
                        enumVal = Long.parseLong(val.replaceAll("U", "").replaceAll("u", ""));
                        lastEnumVal = enumVal;
                    }
                    if (enumVal < MIN_VALUE || enumVal > MAX_VALUE) {
                        saveDefectInstance(enumerator.getFileLocation().getStartingLineNumber(), " variable: " + enumerator.getName().toString());
                    }
                } else if (value == null) {
                    // Example: after an explicit 4294967295, the next enumerator without a value
                    // gets 4294967296 and is reported. Because lastEnumVal keeps advancing, every
                    // following implicit enumerator is reported as well.
                    long enumVal = lastEnumVal + 1;
                    if (enumVal < MIN_VALUE || enumVal > MAX_VALUE) {
                        saveDefectInstance(enumerator.getFileLocation().getStartingLineNumber(), " variable: " + enumerator.getName().toString());
                    }
                    lastEnumVal = enumVal;
                }
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                // Every declaration is passed on unfiltered; visitDeclaration does all the type
                // checks itself.
                visitDeclaration(declaration);
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_ENUM_OUT_OF_RANGE;
            info.description = "enumeration constant exceeds range for integers.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
