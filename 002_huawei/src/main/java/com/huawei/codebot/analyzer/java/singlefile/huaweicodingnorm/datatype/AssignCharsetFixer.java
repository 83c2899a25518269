/*
 * Flags text and byte conversions that rely on the default charset and rewrites them to pass
 * StandardCharsets.UTF_8. Detection runs InvocationVisitor over the file, then checks each
 * collected method call and constructor call against the variable declarations it gathered; each
 * defect stores the class, the offending node and the method or type name in its context.
 * generateFixCode later reads those three entries back to build replacement text for the node's
 * lines and to request the StandardCharsets import.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

public class AssignCharsetFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        // Declared variables of the file, used to resolve a name's type when deciding whether a
        // receiver is a string or an argument is a byte array.
        List<VariableBean> beans = visitor.getVariableBeans();
        visitor.getMethodInvocations().forEach(node -> checkMethodInvocation(javaClass, node,beans));
        visitor.getClassInstanceCreations().forEach(node -> checkInstanceCreation(javaClass, node, beans));
        return getCurrentFileDefectInstances();
    }

    private void checkMethodInvocation(JavaClass javaClass, MethodInvocation invocation, List<VariableBean> beans) {
        String method = invocation.getName().getIdentifier();
        Expression expression = invocation.getExpression();
        // Calls with no receiver are never checked, so every invocation stored as a defect has a
        // receiver expression that generateFixCode can read.
        if(expression == null) {
            return;
        }
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        List<ASTNode> arguments = invocation.arguments();

        // getBytes is reported only for a no-argument call on an expression that
        // JavaCodeUtils.isString accepts, for example text.getBytes() with text declared as a
        // String.
        if (method.equals("getBytes")) {
            if (!arguments.isEmpty()) {
                // 如果参数不为空直接返回
                return;
            }
            if(!JavaCodeUtils.isString(expression, beans)) {
                // 如果表达式不是字符串，不报缺陷
                return;
            }
            // The position is the start of the whole invocation, that is the receiver, with the
            // zero-based JDT column shifted to one-based.
            int bugLineNum= compilationUnit.getLineNumber(invocation.getStartPosition());
            int bugColumnNum= compilationUnit.getColumnNumber(invocation.getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(bugLineNum,bugLineNum,bugColumnNum);
            instance.setMessage("It should assign charset when using '" + "String." + method + "()'");
            instance.getContext().add("javaClass", javaClass);
            instance.getContext().add("parent", invocation);
            instance.getContext().add("method", method);
            saveDefectInstance(instance);
        } else if (method.equals("encode") || method.equals("decode")){
            if (arguments.size() == 2) {
                // 如果方法参数为两个直接返回
                return;
            }
            // 只检查URLEncoder和URLDecoder，其他类的encode和decode方法不报缺陷
            if(expression.toString().equals("URLEncoder") || expression.toString().equals("URLDecoder")){
                // Reached only when the receiver's source text is exactly URLEncoder or
                // URLDecoder, so a call written with a package-qualified class name is not
                // reported.
                int bugLineNum = compilationUnit.getLineNumber(invocation.getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(invocation.getStartPosition()) + 1;
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                instance.setMessage("It should assign charset when using '" + expression.toString() + "." + method + "()'");
                instance.getContext().add("javaClass", javaClass);
                instance.getContext().add("parent", invocation);
                instance.getContext().add("method", method);
                saveDefectInstance(instance);
            }

        }
    }

    private void checkInstanceCreation(JavaClass javaClass, ClassInstanceCreation creation, List<VariableBean> beans) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        String type = creation.getType().toString();
        List<ASTNode> arguments = creation.arguments();
        // new String(...) counts only with at least one argument and a first argument that looks
        // like a byte array; for example new String(buf) and new String(buf, 0, n) are reported,
        // while new String(buf, cs) and new String(buf, 0, n, cs) are skipped.
        if (type.equals("String") && !arguments.isEmpty()) {
            // arguments参数个数如果是2，4说明已经指定了charset
            if (arguments.size() == 2|| arguments.size() == 4){
                return;
            }
            if(!isByteArray(arguments.get(0), beans)){
                // 第一个参数不是byte[]时不报缺陷
                return;
            }
            int bugLineNum = compilationUnit.getLineNumber(creation.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(creation.getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage("It should assign charset when using 'new " + type +"()'");
            instance.getContext().add("javaClass", javaClass);
            instance.getContext().add("parent", creation);
            instance.getContext().add("method", type);
            saveDefectInstance(instance);
        } else if ((type.equals("InputStreamReader") || type.equals("OutputStreamWriter"))
                && CollectionUtils.isNotEmpty(arguments)) {
            // With one argument, as in new InputStreamReader(in), no charset is given, so it is
            // reported; two arguments are taken as already naming one. Other argument counts are
            // reported as well.
            if (arguments.size() == 2) {
                return;
            }
            int bugLineNum = compilationUnit.getLineNumber(creation.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(creation.getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage("It should assign charset when using 'new " + type +"()'");
            instance.getContext().add("javaClass", javaClass);
            instance.getContext().add("parent", creation);
            instance.getContext().add("method", type);
            saveDefectInstance(instance);
        }
    }

    /**
     * Decides by node kind: a simple name or a field access is looked up by its name in the
     * collected declarations and must have the declared type text byte[]; an array creation must
     * be written as byte[]; any other expression qualifies when its source text contains
     * .getBytes, for example s.getBytes() or str.getBytes(cs).
     */
    private boolean isByteArray(ASTNode node,List< VariableBean> variableBeans) {
        // 获得表达式的变量名
        if(node instanceof SimpleName){
            SimpleName simpleName = (SimpleName) node;
            return JavaCodeUtils.getVarType(variableBeans, simpleName).equals("byte[]");
        }else if(node instanceof ArrayCreation){
            ArrayCreation arrayCreation = (ArrayCreation)node;
            return arrayCreation.getType().toString().equals("byte[]");
        }else if(node instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess) node;
            SimpleName simpleName = fieldAccess.getName();
            return JavaCodeUtils.getVarType(variableBeans, simpleName).equals("byte[]");
        }else{
            return  Pattern.matches(".*\\.getBytes(.*)$", node.toString());
        }
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);
        ASTNode parent = (ASTNode) defectInstance.getContext().get("parent").get(0);
        int lineNum = javaClass.getCompilationUnit().getLineNumber(parent.getStartPosition());
        String method = (String) defectInstance.getContext().get("method").get(0);
        String content = JavaCodeUtils.linesContent(javaClass, parent);
        if (parent instanceof MethodInvocation) {
            MethodInvocation invocation = (MethodInvocation) parent;
            Expression expression = invocation.getExpression();
            if (method.equals("getBytes")) {
                // The whole call is rebuilt from the receiver's source, so name.getBytes() becomes
                // name.getBytes(StandardCharsets.UTF_8).
                String raw = JavaCodeUtils.getRawSignature(javaClass, expression);
                String fix = raw + ".getBytes(StandardCharsets.UTF_8)";
                String fixCode = JavaCodeUtils.replaceNode(javaClass, content, invocation, fix);
                JavaCodeUtils.updateLines(defectInstance, lineNum, content, fixCode);
                JavaCodeUtils.fixImport(defectInstance, javaClass, "java.nio.charset.StandardCharsets");
            } else if (method.equals("encode") || method.equals("decode")) {
                // The charset is appended after the first argument, so URLEncoder.encode(q)
                // becomes URLEncoder.encode(q, StandardCharsets.UTF_8).
                ASTNode arg = (ASTNode) invocation.arguments().get(0);
                String raw = JavaCodeUtils.getRawSignature(javaClass, arg);
                String fix = raw + ", StandardCharsets.UTF_8";
                String fixCode = JavaCodeUtils.replaceNode(javaClass, content, arg, fix);
                JavaCodeUtils.updateLines(defectInstance, lineNum, content, fixCode);
                JavaCodeUtils.fixImport(defectInstance, javaClass, "java.nio.charset.StandardCharsets");
            }
        } else if (parent instanceof ClassInstanceCreation) {
            ClassInstanceCreation creation = (ClassInstanceCreation) parent;
            // charset 参数总是追加在最后一个参数之后
            ASTNode arg = (ASTNode) creation.arguments().get(creation.arguments().size() - 1);
                // For example new String(buf, 0, n) becomes new String(buf, 0, n,
                // StandardCharsets.UTF_8), and new InputStreamReader(in) becomes new
                // InputStreamReader(in, StandardCharsets.UTF_8).
                String raw = JavaCodeUtils.getRawSignature(javaClass, arg);
            String fix = raw + ", StandardCharsets.UTF_8";
            String fixCode = JavaCodeUtils.replaceNode(javaClass, content, arg, fix);
            JavaCodeUtils.updateLines(defectInstance, lineNum, content, fixCode);
            JavaCodeUtils.fixImport(defectInstance, javaClass, "java.nio.charset.StandardCharsets");
        } else {
            // Any other node kind leaves the defect without fix text and without the fixed status.
            return;
        }
        defectInstance.setFixDesc("Specify with UTF_8");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the rule descriptor once and caches it in the inherited field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.ASSIGN_CHARSET;
            fixerInfo.description = DefectFixerType4Java.ASSIGN_CHARSET.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

}
