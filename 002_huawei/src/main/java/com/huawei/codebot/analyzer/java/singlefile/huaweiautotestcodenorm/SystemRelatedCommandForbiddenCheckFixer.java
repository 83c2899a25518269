/*
 * Reports each string literal that mentions "cmd.exe", or "bin" followed by "sh" with a slash or
 * comma before and after "bin". Each hit is one defect at the literal's line. For a literal inside
 * an infix expression the helper-joined string is tested; otherwise the test uses the literal's
 * escaped text with every double quote removed.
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
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Reports string literals that reference system shells (cmd.exe, /bin/sh).
 */
public class SystemRelatedCommandForbiddenCheckFixer extends JavaGenericDefectFixer {
    /**
     * The (.*) on both sides loosens the anchors, so the pattern hits anywhere in a single-line
     * text: "cmd.exe /c dir" and "C:\\Windows\\cmd.exe" both match.
     */
    private static final Pattern WINDOWS_PATTERN = Pattern.compile("^(.*)cmd\\.exe(.*)$");
    /**
     * Each separator may be a slash or a comma, so "/bin/sh", "/usr/bin/sh" and ",bin,sh" match.
     * "/bin/bash" does not, because "sh" must follow the second separator directly.
     */
    private static final Pattern LINUX_PATTERN = Pattern.compile("^(.*)[,/]bin[,/]sh(.*)$");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(StringLiteral node) {
                String value;
                if (node.getParent() instanceof InfixExpression) {
                    value = AutoTestCodeUtils.connectOperateString(node);
                } else {
                    // Deletes every double-quote character, including the two that enclose the
                    // escaped text.
                    value = node.getEscapedValue().replace("\"", "");
                }
                if (isCommand(value)) {
                    int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
                    saveDefectInstance(instance);
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private boolean isCommand(String value) {
        // The Linux pattern is tried only when the Windows one finds nothing.
        return WINDOWS_PATTERN.matcher(value).find() || LINUX_PATTERN.matcher(value).find();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SYSTEM_RELATED_COMMAND_FORBIDDEN_CHECK;
            fixerInfo.description = DefectFixerType4Java.SYSTEM_RELATED_COMMAND_FORBIDDEN_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
