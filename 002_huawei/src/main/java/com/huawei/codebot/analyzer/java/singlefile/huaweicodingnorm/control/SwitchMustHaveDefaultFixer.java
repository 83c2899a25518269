/*
 * Reports switch statements that are empty, or that have no default label while at least one
 * single-expression case label is something other than a plain or qualified name, and attaches a
 * text fix to each. The fixer creates a visitor bound to the file's class and to itself; the
 * visitor reads the fixer's current source lines and adds each defect straight to the fixer's
 * per-file list, which detectDefectsForFileModel then returns.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.control;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;

public class SwitchMustHaveDefaultFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        SwitchMustHaveDefaultVisitor visitor = new SwitchMustHaveDefaultVisitor(javaClass,this);
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(visitor);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SWITCH_MUST_HAVE_DEFAULT;
            fixerInfo.description = DefectFixerType4Java.SWITCH_MUST_HAVE_DEFAULT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    static class SwitchMustHaveDefaultVisitor extends ASTVisitor {
        JavaClass javaClass;
        SwitchMustHaveDefaultFixer fixer;

        public SwitchMustHaveDefaultVisitor(JavaClass javaClass,SwitchMustHaveDefaultFixer fixer) {
            this.javaClass = javaClass;
            this.fixer = fixer;
        }

        @Override
        public boolean visit(SwitchStatement node) {
            // An empty switch is reported before any label is examined, so it is flagged even
            // though it has no non-name label.
            if (node.statements().size() == 0) {
                // Switch statement is empty
                saveDefectInstance(node);
                return super.visit(node);
            }
            boolean haveDefault = false;
            // Starts true so that a switch whose labels are all names, or that has only a default,
            // is exempt; a single label such as case 1 turns it false.
            boolean isEnum = true;
            for (Object obj: node.statements()) {
                if (!(obj instanceof SwitchCase)) {
                    continue;
                }
                SwitchCase switchCase = (SwitchCase) obj;
                if(switchCase.isDefault()) {
                    haveDefault = true;
                } else {
                    List expressions = switchCase.expressions();
                    // Labels with several expressions, such as case A, B, are not examined and
                    // leave the flag as it was. Any single name label keeps it true, whether it
                    // names an enum constant or some other constant.
                    if (expressions != null && expressions.size() == 1) {
                        Object exprObj = expressions.get(0);
                        if (!(exprObj instanceof SimpleName || exprObj instanceof QualifiedName)) {
                            isEnum = false;
                        }
                    }
                }
            }
            if (!haveDefault && !isEnum) {
                // 非枚举情况下未显式使用default
                // 含有default则不检查
                // 枚举情况下所有分支都是跳转枚举实例不检查
                saveDefectInstance(node);
            }
            return super.visit(node);
        }

        private void saveDefectInstance (SwitchStatement node) {
            CompilationUnit compilationUnit = javaClass.getCompilationUnit();
            int buggyLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
            DefectInstance defectInstance = fixer.createADummyDefectInstance(buggyLineNum, buggyLineNum, bugColumnNum);

            // Takes the line containing the offset just past the end of the switch; the fix
            // replaces that line with a default branch followed by the line itself.
            int fixLineNum = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
            // Source lines are stored zero-based while JDT line numbers start at one.
            String line = fixer.getCurrentFileLines().get(fixLineNum -1);
            String indent = StringUtil.getIndent(line);
            String lineBreak = javaClass.getLineBreak();
            // Example: if that line is four spaces then a closing brace, the result is default:
            // indented eight spaces, break; indented twelve, then the original line.
            String fixCode =  indent + "    default:" + lineBreak +
                                indent + "        break;" + lineBreak + line;
            JavaCodeUtils.updateLine(defectInstance, fixLineNum, fixCode);
            defectInstance.setFixDesc("Add default");
            fixer.getCurrentFileDefectInstances().add(defectInstance);
        }
    }
}
