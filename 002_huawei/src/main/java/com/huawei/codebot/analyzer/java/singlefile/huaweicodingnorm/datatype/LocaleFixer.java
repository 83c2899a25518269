/*
 * Finds String calls whose result depends on the default locale and rewrites them to pass
 * Locale.ROOT. Detection walks the method invocations an InvocationVisitor collects. It flags
 * toLowerCase or toUpperCase with no arguments on String receivers, and String.format calls whose
 * format text holds a number conversion. Each defect's Context stores the file model, the
 * invocation and the method name. generateFixCode reads these back, edits the single source line
 * of the method name, adds the java.util.Locale import and marks the defect autofixed.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * 数据类型：
 * 格式化String表达数字、大小写转换时需指定Locale
 */
public class LocaleFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = fileModel.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        visitor.getMethodInvocations().forEach(invocation -> {
            Expression caller = invocation.getExpression();
            // Calls with no receiver, such as an unqualified format(...), cannot match either
            // String form checked below and are skipped.
            if (caller == null) {
                return;
            }
            SimpleName simpleName = invocation.getName();
            String methodName = simpleName.getIdentifier();
            List<ASTNode> arguments = invocation.arguments();
            int bugLineNum = compilationUnit.getLineNumber(simpleName.getStartPosition());
            // JDT columns are zero-based, so one is added; line and column come from the method
            // name, not from the start of the receiver chain.
            int bugColumnNum = compilationUnit.getColumnNumber(simpleName.getStartPosition()) + 1;
            // generateFixCode reads these three keys by name, taking element 0 of each, so the
            // keys here and there must match.
            Context context = new Context();
            context.add("javaClass", fileModel);
            context.add("invocation", invocation);
            context.add("methodName", methodName);
            if (isCaseTransform(methodName, caller, visitor, arguments)) {
                String message = "Should assign Locale when using 'String." + methodName + "()'";
                saveDefect(bugLineNum, bugColumnNum, message, context);
            } else if (methodName.equals("format") && caller.toString().equals("String")) {
                Expression firstArg = (Expression) arguments.get(0);
                if (JavaCodeUtils.isString(firstArg, visitor.getVariableBeans())) {
                    List<StringLiteral> stringLiterals = JavaCodeUtils.getStringLiterals(compilationUnit, visitor.getVariableBeans(), firstArg);
                    boolean hasDefect = stringLiterals.stream()
                            .anyMatch(stringLiteral -> JavaCodeUtils.stringLiteralValue(stringLiteral).contains("%d") || Pattern.compile("%[0-9]*\\.?[0-9]*f").matcher(JavaCodeUtils.stringLiteralValue(stringLiteral)).find());
                    if (hasDefect) {
                        String message = "Should assign Locale when using 'String.format()' to formalize numbers";
                        saveDefect(bugLineNum, bugColumnNum, message, context);
                    }
                }
            }
        });
        return getCurrentFileDefectInstances();
    }

    // String().toLowerCase() or String().toUpperCase()
    private boolean isCaseTransform(String methodName, Expression caller, InvocationVisitor visitor, List<ASTNode> arguments) {
        // True only when all three hold, so a call that already passes an argument such as a
        // Locale is never flagged.
        return (methodName.equals("toLowerCase") || methodName.equals("toUpperCase"))
                && JavaCodeUtils.isString(caller, visitor.getVariableBeans())
                && arguments.size() == 0;
    }

    private void saveDefect(int bugLineNum, int bugColumnNum, String message, Context context) {
        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
        instance.setContext(context);
        instance.setMessage(message);
        saveDefectInstance(instance);
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // This is the line of the method name, which can be later than the line where a chained
        // invocation starts.
        int lineNum = defectInstance.getMainBuggyLineNumber();
        String message = defectInstance.getMessage();
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);
        MethodInvocation invocation = (MethodInvocation) defectInstance.getContext().get("invocation").get(0);
        String methodName = (String) defectInstance.getContext().get("methodName").get(0);
        String content = JavaCodeUtils.linesContent(javaClass, invocation);
        // Only the line of the invocation's text that holds the method name is kept, so the
        // rewrite touches just that line.
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        int startLine = compilationUnit.getLineNumber(invocation.getStartPosition());
        content = getContent(content.split("\\r\\n|\\r|\\n", lineNum - startLine + 1)[lineNum - startLine]);
        if (message.contains("String.format()")) {
            String raw = ".format(";
            String fix = ".format(Locale.ROOT, ";
            // Only the ".format(" of the flagged call is rewritten.
            int column = compilationUnit.getColumnNumber(invocation.getName().getStartPosition());
            // column - 1 is the index just before the name, where the dot sits; for
            // "String.format(" at the line start, the name is at column 7 and index 6 holds the
            // dot.
            if (content.startsWith(raw, column - 1)) {
                content = content.substring(0, column - 1) + fix + content.substring(column - 1 + raw.length());
            }
            JavaCodeUtils.updateLine(defectInstance, lineNum, content);
            defectInstance.setFixDesc("Add Locale.ROOT");
        }
        else if (message.contains("Character")) {
            return;
        } else {
            // String.replace rewrites every matching call of that name on the line, not only the
            // flagged one.
            String raw = methodName + "()";
            String fix = methodName + "(Locale.ROOT)";
            JavaCodeUtils.updateLine(defectInstance, lineNum, content.replace(raw, fix));
            defectInstance.setFixDesc("Add Locale.ROOT");
        }
        // Runs after either rewrite, since both insert a reference to Locale.
        JavaCodeUtils.fixImport(defectInstance, javaClass, "java.util.Locale");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field; the local of the same name
        // shadows it until assigned.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.LOCALE;
            fixerInfo.description = DefectFixerType4Java.LOCALE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }

    private String getContent(String content) {
        // Returns the text before the first '\n' or '\r'; text holding no '\n' is returned whole.
        if (content.contains("\n") || content.contains("\r\n")) {
            char[] chars = content.toCharArray();
            StringBuilder sb = new StringBuilder();
            for (char c : chars) {
                if (c == '\n' || c == '\r') {
                    break;
                } else {
                    sb.append(c);
                }
            }
            content = sb.toString();
            return content;
        } else {
            return content;
        }
    }
}
