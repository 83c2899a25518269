/*
 * Reports catch clauses for which the inherited validateLog returns true, using a rule
 * configuration read from the "LogClassificationAndUseCheck" option. The inherited
 * getParamConfigMap turns the configuration string into a map once per file. Each visited catch
 * clause is then checked against that map. A flagged clause gets one defect at the line where the
 * clause starts, with a fixed message asking for a warn or error log.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.log.LogCheckFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class LogClassificationAndUseCheckFixer extends LogCheckFixer {
    /**
     * A field initializer, so its value is fixed when the instance is constructed; the option's
     * default is an empty string.
     */
    private String paramConfig = RuleOptions.getLocalOption("LogClassificationAndUseCheck", "paramConfig", "");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        Map<String, List<String>> map = getParamConfigMap(paramConfig);
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(CatchClause node) {
                // A false result means no defect. Traversal still continues into the clause, so
                // nested catch clauses are checked too.
                if (!validateLog(node, map)) {
                    return super.visit(node);
                }
                int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
                instance.setMessage(
                    "Logs should be graded and used correctly, catch clause should have at least one warn or error log statement.");
                saveDefectInstance(instance);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field; later calls return the same
        // object.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.LOG_CLASSIFICATION_AND_USE_CHECK;
            fixerInfo.description = DefectFixerType4Java.LOG_CLASSIFICATION_AND_USE_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
