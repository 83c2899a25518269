/*
 * Reports for loops whose counter is a float or double, with no fix code. A LoopFloatVisitor
 * gathers the for statements and the variable beans in one pass. checkLoopFloat then inspects only
 * each loop's initializers. For a plain assignment it looks the type up in those beans; for a
 * declaration it reads the declared type. It saves one defect, at the initializer's position, for
 * each initializer whose type is floating.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;

/**
 * 数据类型：
 * 浮点数控制for循环
 */
public class LoopFloatFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException
    {
        CompilationUnit compilationUnit = fileModel.getCompilationUnit();
        LoopFloatVisitor loopFloatVisitor = new LoopFloatVisitor(compilationUnit);
        compilationUnit.accept(loopFloatVisitor);
        loopFloatVisitor.getForStatements().forEach(forStatement ->
                checkLoopFloat(compilationUnit, forStatement, loopFloatVisitor.getVariableBeans()));
        return getCurrentFileDefectInstances();
    }

    private void checkLoopFloat(CompilationUnit compilationUnit, ForStatement node, List<VariableBean> variableBeans) {
        node.initializers().forEach(init -> {
            String type;
            if (init instanceof Assignment) {
                Assignment assignment = (Assignment) init;
                Expression left = assignment.getLeftHandSide();
                // Assignments to fields or array elements, such as this.x = 0 or a[0] = 1, are not
                // checked.
                if (!(left instanceof SimpleName)) {
                    return;
                }
                SimpleName simpleName = (SimpleName) left;
                type = JavaCodeUtils.getVarRawType(variableBeans, simpleName);
            } else if (init instanceof VariableDeclarationExpression) {
                VariableDeclarationExpression expression = (VariableDeclarationExpression) init;
                // In "for (double d = 0, e = 1; ...)" the one declared type covers every fragment,
                // so the declaration gives a single defect.
                type = expression.getType().toString();
            } else {
                return;
            }
            // The comparison ignores case, so Float and Double counters are flagged too; "for (i =
            // 0.5; ...)" with i declared int is not, since only the variable's type counts.
            if (type.equalsIgnoreCase("float") || type.equalsIgnoreCase("double")) {
                int bugLineNum = compilationUnit.getLineNumber(((Expression) init).getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(((Expression) init).getStartPosition()) + 1;
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                saveDefectInstance(instance);
            }
        });
    }



    @Override
    public FixerInfo getFixerInfo()
    {
        // Built once and cached in the inherited fixerInfo field; the local variable shadows it
        // until assigned.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.LOOP_FLOAT;
            fixerInfo.description = DefectFixerType4Java.LOOP_FLOAT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }

}
