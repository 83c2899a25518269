/*
 * Detects == and != comparisons between floating-point operands and rewrites the fixable ones as a
 * tolerance check. Detection runs FloatEqualsVisitor over the parsed unit. The visitor appends
 * each finding to this fixer's current-file defect list and stores four things in the finding's
 * context: the expression, its source text, the lines it spans and a supportFix flag.
 * generateFixCode later reads those context entries back, so it only works on defects the visitor
 * recorded.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.InfixExpression;

public class FloatEqualsFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        FloatEqualsVisitor visitor = new FloatEqualsVisitor(this, compilationUnit);
        compilationUnit.accept(visitor);
        // Nothing is collected locally: the visitor adds each finding straight into this list
        // through the fixer.
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        Context context = defectInstance.getContext();
        // Findings the visitor marks with supportFix false, which are compareTo(...) == 0 and
        // equals calls, stop here and get no fix.
        Object obj = context.get("supportFix").get(0);
        if (!(obj instanceof Boolean)) {
            return;
        }
        Boolean supportFix = (Boolean) obj;
        if (!supportFix) {
            return;
        }
        obj = context.get("expression").get(0);
        if (!(obj instanceof InfixExpression)) {
            return;
        }
        InfixExpression expression = (InfixExpression) obj;
        String operator;
        // For a == b the fix becomes Math.abs(a - b) < 1e-6f. For a != b, the only other operator
        // recorded with supportFix true, it becomes Math.abs(a - b) >= 1e-6f.
        if (expression.getOperator() == InfixExpression.Operator.EQUALS) {
            operator = "<";
        } else {
            operator = ">=";
        }

        // replace the expression in buggyLines
        obj = context.get("buggyCode").get(0);
        if (!(obj instanceof String)) {
            return;
        }
        String buggyCode = (String) obj;
        obj = context.get("buggyLines").get(0);
        String buggyLines = (String) obj;
        String fixedCode = "Math.abs("
                + expression.getLeftOperand().toString()
                + " - "
                + expression.getRightOperand()
                + ") "
                + operator
                + " 1e-6f";
        // buggyCode is the comparison's source text and buggyLines the full lines it spans, so
        // only the comparison is swapped and the rest is kept. For example, if (x == y) { becomes
        // if (Math.abs(x - y) < 1e-6f) {.
        String fixedLine = buggyLines.replace(buggyCode, fixedCode);
        JavaCodeUtils.updateLine(defectInstance, defectInstance.getMainBuggyLineNumber(), fixedLine);
        defectInstance.setFixDesc("Replace with EPSILON comparison");
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached. The visitor reads its type and description for every
        // defect it records.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FLOAT_EQUALS;
            fixerInfo.description = DefectFixerType4Java.FLOAT_EQUALS.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
