/*
 * Reports calls to Pattern.compile that take a string literal and sit inside a method body or a
 * loop, where the pattern may be compiled again on every run. One visitor walks the file's syntax
 * tree and keeps two nesting counters. Each counter is raised when the walk enters a method
 * declaration or loop statement and lowered when it leaves, so at any call they show whether the
 * call lies in a method, a loop or both. Each match becomes a defect whose message names a loop if
 * any loop encloses the call, otherwise the method body.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.performance;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.WhileStatement;

public class UsePatternCompileInMethodOrForStatementFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new UsePatternCompileVisitor(compilationUnit));
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.USE_PATTERN_COMPILE_IN_METHOD_OR_FOR_STATEMENT;
            fixerInfo.description = DefectFixerType4Java.USE_PATTERN_COMPILE_IN_METHOD_OR_FOR_STATEMENT.getDescription();
        }
        return fixerInfo;
    }


    class UsePatternCompileVisitor extends ASTVisitor {
        CompilationUnit compilationUnit;
        /**
         * These are depth counters rather than flags: nested loops or methods each add one, so
         * leaving an inner one still leaves the outer scope counted.
         */
        int inMethod = 0;
        int inLoop = 0;

        public UsePatternCompileVisitor(CompilationUnit compilationUnit) {
            this.compilationUnit = compilationUnit;
        }

        @Override
        public boolean visit(MethodInvocation node) {
            // Outside every method and loop, such as in a field initializer, returning false also
            // skips this call's receiver and arguments, so calls nested in them are not examined.
            if (inMethod == 0 && inLoop == 0) {
                return false;
            }
            String methodName = node.getName().getIdentifier();
            if (node.getExpression() == null) {
                return true;
            }
            // The receiver is compared as source text, so only a call written as Pattern.compile
            // matches, not a fully qualified one.
            String className = node.getExpression().toString();
            if (!(className.equals("Pattern") && methodName.equals("compile"))) {
                return true;
            }
            List arguments = node.arguments();
            // Only one or two arguments pass, and only the first must be a literal, so
            // Pattern.compile("a+", Pattern.CASE_INSENSITIVE) is reported while a pattern built
            // from a variable is not.
            if (arguments.size() == 0 || arguments.size() > 2) {
                return true;
            }
            if (!(arguments.get(0) instanceof StringLiteral)) {
                return true;
            }

            int line = compilationUnit.getLineNumber(node.getStartPosition());
            // JDT columns are zero-based; adding one makes a call at the start of a line column 1.
            int column = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
            DefectInstance defectInstance = createADummyDefectInstance(line, line, column);
            defectInstance.setMessage(generateMessage());
            saveDefectInstance(defectInstance);
            return super.visit(node);
        }

        public String generateMessage() {
            String message = "";
            // Loop takes precedence: a call in a for loop inside a method (inMethod 1, inLoop 1)
            // gets "loop statement". The empty default is never used from visit, which returns
            // before reporting when both counters are zero.
            if (inLoop > 0) {
                message = "loop statement";
            } else if (inMethod > 0) {
                message = "method body";
            }
            return String
                    .format(Locale.ROOT, "Do not define patterns in a %s which may cause repeated pre-compilation and reduce program execution efficiency.", message);
        }


        @Override
        public boolean visit(EnhancedForStatement node) {
            inLoop++;
            return super.visit(node);
        }

        @Override
        public boolean visit(ForStatement node) {
            inLoop++;
            return super.visit(node);
        }

        @Override
        public boolean visit(WhileStatement node) {
            inLoop++;
            return super.visit(node);
        }

        @Override
        public boolean visit(DoStatement node) {
            inLoop++;
            return super.visit(node);
        }

        @Override
        public boolean visit(MethodDeclaration node) {
            // Constructors are MethodDeclaration nodes too, so they count as methods; initializer
            // blocks and lambdas do not raise this counter.
            inMethod++;
            return super.visit(node);
        }

        @Override
        public void endVisit(EnhancedForStatement node) {
            // endVisit runs after all children, so each decrement restores the depth in effect
            // before this node.
            inLoop--;
            super.endVisit(node);
        }

        @Override
        public void endVisit(ForStatement node) {
            inLoop--;
            super.endVisit(node);
        }

        @Override
        public void endVisit(WhileStatement node) {
            inLoop--;
            super.endVisit(node);
        }

        @Override
        public void endVisit(DoStatement node) {
            inLoop--;
            super.endVisit(node);
        }

        @Override
        public void endVisit(MethodDeclaration node) {
            inMethod--;
            super.endVisit(node);
        }
    }
}
