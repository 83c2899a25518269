/*
 * Flags declared boolean variables whose name contains the word "no" or "not", except names listed
 * in the comma-separated "specialBoolVariableName" option. A VariableVisitor collects variable
 * beans from the compilation unit. The stream keeps declarations of boolean type whose name is not
 * in the exception list. It then splits each name into tokens with JavaCodeUtils.getNameTokens and
 * saves one defect instance for each name with a negative token.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.name;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SimpleName;

public class BoolVariableNameFixer extends JavaGenericDefectFixer {
    /**
     * Holds the raw comma-separated exception names. With the default empty value, the split
     * yields one empty entry, and no identifier matches it.
     */
    private final String specialBoolVariableName = RuleOptions.getLocalOption(
            "BoolVariableName", "specialBoolVariableName", "");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // The option is re-split on every call, so the list is rebuilt for each file.
        List<String> specialBoolVariableNameList = getSpecialBoolVariableNameList(specialBoolVariableName);
        VariableVisitor variableVisitor = new VariableVisitor(compilationUnit);
        compilationUnit.accept(variableVisitor);
        // The visitor must traverse the unit before getVariableBeans is read, or the bean list
        // holds nothing from this file.
        variableVisitor.getVariableBeans().stream().filter(VariableBean::isDeclaration)
                .filter(bean -> bean.getType().equalsIgnoreCase("boolean"))
                .filter(bean -> !specialBoolVariableNameList.contains(bean.getSimpleName().getIdentifier()))
                .forEach(bean -> {
                    SimpleName simpleName = bean.getSimpleName();
                    String identifier = simpleName.getIdentifier();
                    List<String> tokens = JavaCodeUtils.getNameTokens(identifier);
                    // Only whole tokens are compared, ignoring case. A token must equal "no" or
                    // "not" itself, not merely contain those letters.
                    if (tokens.stream().anyMatch(token -> token.equalsIgnoreCase("no")
                            || token.equalsIgnoreCase("not"))) {
                        DefectInstance instance = createDefectInstance(compilationUnit, simpleName);
                        instance.setMessage("Boolean '" + identifier + "' should not contain negative words like 'no', 'not'");
                        saveDefectInstance(instance);
                    }
                });
        // Returns every instance saved for the current file.
        return getCurrentFileDefectInstances();
    }

    private List<String> getSpecialBoolVariableNameList(String specialBoolVariableName) {
        // String.split drops trailing empty strings, so an option like "a,b," yields just "a" and
        // "b".
        String[] strings = specialBoolVariableName.split(",");
        return Arrays.asList(strings);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is built once on first request and cached in the inherited field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.BOOL_VARIABLE_NAME;
            fixerInfo.description = DefectFixerType4Java.BOOL_VARIABLE_NAME.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
