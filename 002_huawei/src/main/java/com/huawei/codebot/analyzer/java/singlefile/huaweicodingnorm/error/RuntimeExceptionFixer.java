/*
 * Reports catch clauses whose caught type is written exactly as NullPointerException or
 * IndexOutOfBoundsException. Every try statement in the file is visited, nested ones included, and
 * each of its catch clauses is tested by name, with one defect per matching clause placed at the
 * caught type.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TryStatement;

/**
 * 可以预见的runtime异常不要catch，如NullPointException
 */
public class RuntimeExceptionFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TryStatement node) {
                checkCatch(compilationUnit, node);
                return super.visit(node);
            }
        });

        return this.getCurrentFileDefectInstances();
    }

    private void checkCatch(CompilationUnit compilationUnit, TryStatement node) {
        List<CatchClause> catchClauses = node.catchClauses();

        // Every clause is tested, not just the first, so one try may yield several defects.
        catchClauses.forEach(catchClause -> {
            SingleVariableDeclaration declaration = catchClause.getException();
            String type = declaration.getType().toString();
            // Equality on the source text means subclasses such as ArrayIndexOutOfBoundsException
            // and qualified names are not reported.
            if (type.equals("NullPointerException") || type.equals("IndexOutOfBoundsException")) {
                // Line and 1-based column of the type name, not of the catch keyword.
                int bugLineNum = compilationUnit.getLineNumber(declaration.getType().getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(declaration.getType().getStartPosition()) + 1;
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                // The type text goes into the message, e.g. "Do not catch runtime exception like
                // 'NullPointerException'".
                instance.setMessage("Do not catch runtime exception like '" + type + "'");
                saveDefectInstance(instance);
            }
        });

    }

    /**
     * Lazily creates the rule's FixerInfo and caches it in the inherited field.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.RUNTIME_EXCEPTION;
            fixerInfo.description = DefectFixerType4Java.RUNTIME_EXCEPTION.getDescription();
            this.fixerInfo = fixerInfo;
        }

        return this.fixerInfo;
    }
}
