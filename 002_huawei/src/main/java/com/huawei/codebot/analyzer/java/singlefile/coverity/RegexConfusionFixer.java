/*
 * Flags calls to replaceAll, replaceFirst or split on a String receiver whose first argument is a
 * string literal holding an unescaped '.', since those methods read that argument as a regular
 * expression. The invocation visitor gathers variable usages from the compilation unit.
 * checkVariableBeans keeps String receivers of method calls and tests each literal's source text
 * against a pattern. It saves one single-line defect per hit, and detectDefectsForFileModel
 * returns them.
 */
package com.huawei.codebot.analyzer.java.singlefile.coverity;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;

public class RegexConfusionFixer extends JavaGenericDefectFixer {

    private static final List<String> REGEX_METHOD_NAMES =
            Arrays.asList("replaceAll", "replaceFirst", "split");
    /**
     * Matches a character other than a backslash, then '.', then a character other than '?' or
     * '*'. It runs on the literal's source text, quotes included. For "a.b" it finds a.b. For
     * "\\." the dot follows a backslash and fails. For ".*" the dot follows the opening quote but
     * precedes '*' and fails.
     */
    private static final Pattern CONFUSION_PATTERN = Pattern.compile("[^\\\\]\\.[^\\?\\*]");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        checkVariableBeans(visitor, compilationUnit);
        return getCurrentFileDefectInstances();
    }

    private void checkVariableBeans(InvocationVisitor visitor, CompilationUnit compilationUnit) {
        visitor.getVariableBeans().stream().filter(it -> it.getType().equals("String"))
                .filter(it -> it.getPosition() == VariableBean.Position.CALLER).forEach(it -> {
                    MethodInvocation invocation = (MethodInvocation) it.getSource();
                    String methodName = invocation.getName().getIdentifier();
                    if (REGEX_METHOD_NAMES.contains(methodName)) {
                        List arguments = invocation.arguments();
                        if (arguments.size() < 1) {
                            return;
                        }
                        if (!(arguments.get(0) instanceof StringLiteral)) {
                            return;
                        }
                        // The escaped value keeps the surrounding quotes and the source escapes,
                        // so the substring in the message drops the first and last character to
                        // show the pattern as written.
                        String regex = ((StringLiteral) arguments.get(0)).getEscapedValue();
                        if (CONFUSION_PATTERN.matcher(regex).find()) {
                            int bugLineNum = compilationUnit.getLineNumber(invocation.getStartPosition());
                            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
                            instance.setMessage("The '.' character in the pattern '"
                                    + regex.substring(1, regex.length() - 1)
                                    + "' can match any character, because calls to '"
                                    + methodName
                                    + "' treat the pattern as a regular expression, which might be unexpected");
                            saveDefectInstance(instance);
                        }
                    }
                });
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the fixer info on the first call and caches it in the inherited field, so later
        // calls return the same object.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.REGEX_CONFUSION;
            fixerInfo.description = DefectFixerType4Java.REGEX_CONFUSION.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
