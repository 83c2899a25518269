/*
 * Flags each call to print or println whose receiver is written exactly as System.out or
 * System.err, reporting one defect at the call's line and 1-based column. A single anonymous AST
 * visitor walks the whole compilation unit and stores every match through the inherited defect
 * store. detectDefectsForFileModel then returns that file's collected defects.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.log;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class DoNotLogWithSystemPrintFixer extends JavaGenericDefectFixer {
    private static final Set<String> PRINT_METHOD_NAMES = new HashSet<>(Arrays.asList("print", "println"));
    /**
     * The match is on the receiver's source text, so a statically imported out.println(...) or a
     * fully qualified java.lang.System.out.println(...) is not reported.
     */
    private static final Set<String> SYSTEM_STREAM_NAMES = new HashSet<>(Arrays.asList("System.out", "System.err"));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                String methodName = node.getName().getIdentifier();

                // Unqualified calls such as println(x) have no receiver; skipping them avoids
                // calling toString on null, and returning super.visit still lets the visitor
                // descend into the call's arguments.
                if (node.getExpression() == null) {
                    return super.visit(node);
                }
                String callerName = node.getExpression().toString();

                if (PRINT_METHOD_NAMES.contains(methodName)
                    && SYSTEM_STREAM_NAMES.contains(callerName)) {
                    int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                    // JDT columns start at 0, so a call at the very start of a line gets column 1.
                    int bugColumnNum = compilationUnit.getColumnNumber(
                        node.getStartPosition()) + 1;

                    // Start and end line are the same, so a call spread over several lines is
                    // reported only at its first line.
                    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum,
                        bugColumnNum);
                    saveDefectInstance(instance);
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first use and cached in the inherited fixerInfo field; the local variable
        // shadows that field until it is assigned back.
        if(fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.DO_NOT_LOG_WITH_SYSTEM_PRINT;
            fixerInfo.description = DefectFixerType4Java.DO_NOT_LOG_WITH_SYSTEM_PRINT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
