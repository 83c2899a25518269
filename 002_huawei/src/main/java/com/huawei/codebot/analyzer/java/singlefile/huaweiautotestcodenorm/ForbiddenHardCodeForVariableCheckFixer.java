/*
 * Reports each string literal whose text holds something shaped like an IPv4 address or a
 * full-form IPv6 address, with one defect at the literal's line. The visitor skips literals
 * anywhere inside an annotation, and literals for which the helper's simple name equals "Pattern".
 * For a literal that is an operand of an infix expression it checks the helper-joined string;
 * otherwise it checks the literal's escaped source text. Both patterns are searched with find, so
 * the address may sit anywhere in the text.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm.utils.AutoTestCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Reports string literals that contain hard-coded IPv4 or IPv6 addresses.
 */
public class ForbiddenHardCodeForVariableCheckFixer extends JavaGenericDefectFixer {
    private static final Pattern IPV4_PATTERN =
        Pattern.compile("(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}");
    /**
     * Needs exactly eight colon-separated groups of one to four hex digits, as in
     * "fe80:0:0:0:0:0:0:1". A shortened form using "::" has fewer groups and does not match.
     */
    private static final Pattern IPV6_PATTERN = Pattern.compile("([0-9a-fA-F]{1,4}:){7,7}[0-9a-fA-F]{1,4}");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(StringLiteral node) {
                if (isAnnotation(node)) {
                    return super.visit(node);
                }
                if (AutoTestCodeUtils.getSimpleName(node).equals("Pattern")) {
                    return super.visit(node);
                }
                String value;
                if (node.getParent() instanceof InfixExpression) {
                    value = AutoTestCodeUtils.connectOperateString(node);
                } else {
                    // The escaped value still carries its surrounding quotes; the patterns are
                    // unanchored, so the quotes do not stop a match.
                    value = node.getEscapedValue();
                }
                if (isIpv4(value) || isIpv6(value)) {
                    int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
                    saveDefectInstance(instance);
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private boolean isIpv4(String value) {
        Matcher matcher = IPV4_PATTERN.matcher(value);
        return matcher.find();
    }

    private boolean isIpv6(String value) {
        Matcher matcher = IPV6_PATTERN.matcher(value);
        return matcher.find();
    }

    private boolean isAnnotation(ASTNode node) {
        ASTNode astNode = node;
        while (astNode.getParent() != null) {
            if (astNode instanceof Annotation) {
                return true;
            }
            astNode = astNode.getParent();
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field; later calls return the same
        // object.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FORBIDDEN_HARDCODE_FOR_VARIABLE_CHECK;
            fixerInfo.description = DefectFixerType4Java.FORBIDDEN_HARDCODE_FOR_VARIABLE_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
