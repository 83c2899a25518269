/*
 * Finds local variables of signed integer type that are operands of bitwise or shift operators
 * inside function bodies, and can rewrite their declaration with an unsigned prefix. A
 * translation-unit visitor hands each function body to a per-function expression visitor. That
 * visitor fills an error map from variable declarator to offending expression, and an ignore set
 * of variables also used with arithmetic, comparison, certain unary operators, or passed whole to
 * calls. The outer visitor then drops ignored variables and every declaration in which not all
 * declared variables are flagged, and emits one defect per remaining declaration. generateFixCode
 * reads that declaration back from the defect context and inserts unsigned before the type.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.bitwiseoperator;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.commonvisitor.LocalVarsInFunctionVisitor;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.AnalyzerConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTBinaryExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionCallExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDefinition;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTIdExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTUnaryExpression;

@Deprecated
public class BitwiseOperatorFixer extends CxxGenericDefectFixer {
    /**
     * Signed integer type spellings; the visitor's type checks and the fix's type search both
     * compare against these exact strings.
     */
    private static Set<String> signedIntType = new HashSet<>(Arrays.asList(AnalyzerConst.SIGNED_INT_TYPES));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // Defects are gathered in this fresh list, which the visitor appends to, and the list is
        // returned directly.
        List<DefectInstance> defectInstances = new ArrayList<>();
        String buggyFilePath = fileModel.getFilePath();
        TranslationUnitVisitor translationUnitVisitor = new TranslationUnitVisitor(
                defectInstances, buggyFilePath);
        fileModel.getAstTranlationUnit().accept(translationUnitVisitor);
        return defectInstances;
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        // The defect is marked fixed and given its fixed file path before the stored object is
        // checked, so these stay set even when the method returns early without editing a line.
        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
        defectWarning.setMainFixedFilePath(defectWarning.getMainBuggyFilePath());
        // Reads the first object stored under the "declaration" key, which generateDefectInstance
        // writes.
        Object obj = defectWarning.getContext().get("declaration").get(0);
        if (!(obj instanceof CPPASTSimpleDeclaration)) {
            return;
        }
        CPPASTSimpleDeclaration simpleDeclaration = (CPPASTSimpleDeclaration) obj;
        int fixedLineNumber = simpleDeclaration.getFileLocation().getStartingLineNumber();
        defectWarning.setMainFixedLineNumber(fixedLineNumber);
        String buggyLine = simpleDeclaration.getRawSignature();
        String fixedLine = null;
        int index = -1;
        // Each signed type is searched for with whitespace on both sides; a match sets index to
        // the whitespace character just before the type name, and a later match overwrites an
        // earlier one.
        for (String type : signedIntType) {
            String patternStr = "[ \n\t]" + type + "[ \n\t]"; // 避免类似long longer之类的
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(buggyLine);
            if (matcher.find()) {
                index = matcher.start();
            }
        }
        // Worked example: for 'const int x;' the space before int is at index 5, giving 'const ' +
        // 'unsigned ' + 'int x;'. If no type is preceded by whitespace, as in 'int x;', index
        // stays -1 and unsigned is placed in front of the whole text.
        fixedLine =
                buggyLine.substring(0, index + 1)
                        + "unsigned "
                        + buggyLine.substring(index + 1, buggyLine.length());
        CxxCodeUtils.updateLine(defectWarning, fixedLineNumber, fixedLine);
    }

    /**
     * Visits declarations only; each function definition that has a body gets its own expression
     * visitor, and defects for that function are generated right after its body is walked.
     */
    private static class TranslationUnitVisitor extends ASTVisitor {
        /**
         * Message attached to every defect created by generateDefectInstance.
         */
        static String message = "\u8fdd\u53cd\u5b89\u5168\u7f16\u7a0b\u89c4\u8303\u89c4\u52194.3(\u7981\u6b62\u5bf9\u6709\u7b26\u53f7\u6574\u6570\u8fdb\u884c\u4f4d\u64cd\u4f5c\u7b26\u8fd0\u7b97)";
        List<DefectInstance> defectInstances;
        String buggyFilePath;

        public TranslationUnitVisitor(List<DefectInstance> defectInstances, String buggyFilePath) {
            this.defectInstances = defectInstances;
            this.buggyFilePath = buggyFilePath;
            this.shouldVisitDeclarations = true;
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            if (declaration instanceof CPPASTFunctionDefinition) {
                CPPASTFunctionDefinition functionDefinition = (CPPASTFunctionDefinition) declaration;
                FunctionDefinitionVisitorForBitwiseOperator functionDefinitionVisitor =
                        new FunctionDefinitionVisitorForBitwiseOperator();
                if (functionDefinition.getBody() != null) {
                    functionDefinition.getBody().accept(functionDefinitionVisitor);
                    generateDefectInstance(functionDefinitionVisitor);
                }
                // PROCESS_SKIP keeps this visitor out of the function's children, because the
                // inner visitor has already walked the body.
                return ASTVisitor.PROCESS_SKIP;
            }
            return super.visit(declaration);
        }

        /**
         * Turns the inner visitor's collections into defects. The superclass's declaratorMap gives
         * each declarator's declaration, and declaratorNumberMap gives the number of declarators
         * in it.
         */
        private void generateDefectInstance(
                FunctionDefinitionVisitorForBitwiseOperator functionDefinitionVisitor) {
            // 1. 获取bug集合
            Set<IASTDeclarator> variables = new HashSet<>();
            for (IASTDeclarator declarator : functionDefinitionVisitor.errorMap.keySet()) {
                variables.add(declarator);
            }
            // 2. 排除误报
            variables.removeAll(functionDefinitionVisitor.ignoreVarSet);
            // 3. 根据declaration划分variable
            Map<CPPASTSimpleDeclaration, Set<IASTDeclarator>> map = new HashMap<>();
            for (IASTDeclarator declarator : variables) {
                CPPASTSimpleDeclaration simpleDecl =
                        functionDefinitionVisitor.declaratorMap.get(declarator);
                if (!map.containsKey(simpleDecl)) {
                    map.put(simpleDecl, new HashSet<>());
                }
                map.get(simpleDecl).add(declarator);
            }
            // 4. 对于声明里面的变量, 如果变量个数不等于该声明的变量个数, 则将这些变量从bug集合移除
            for (Map.Entry<CPPASTSimpleDeclaration, Set<IASTDeclarator>> entry : map.entrySet()) {
                CPPASTSimpleDeclaration simpleDecl = entry.getKey();
                // The fix rewrites the type of the whole declaration, so a declaration survives
                // only when all of its variables are flagged. For 'int a, b;' with only a flagged,
                // the counts 1 and 2 differ and a is dropped.
                if (entry.getValue().size()
                        != functionDefinitionVisitor.declaratorNumberMap.get(simpleDecl)) {
                    for (IASTDeclarator declaratorToDelete : entry.getValue()) {
                        variables.remove(declaratorToDelete);
                    }
                }
            }
            // 5. 将变量按照对应的声明分组
            Map<CPPASTSimpleDeclaration, IASTExpression> declarations = new HashMap<>();
            Iterator<IASTDeclarator> it = variables.iterator();
            while (it.hasNext()) {
                IASTDeclarator declarator = it.next();
                CPPASTSimpleDeclaration simpleDeclaration =
                        functionDefinitionVisitor.declaratorMap.get(declarator);
                // One expression is kept per declaration; when several of its variables are
                // flagged, put overwrites, so whichever declarator is iterated last decides the
                // reported line.
                declarations.put(
                        simpleDeclaration, functionDefinitionVisitor.errorMap.get(declarator));
            }

            // 6. 将收集到的变量写入defectInstance
            for (Map.Entry<CPPASTSimpleDeclaration, IASTExpression> entry : declarations.entrySet()) {
                DefectInstance instance = new DefectInstance();
                instance.setMessage(message);
                instance.setDefectType(DefectFixerType4C.BITWISE_OPERATOR.toString());
                instance.setMainBuggyFilePath(buggyFilePath);
                CPPASTSimpleDeclaration simpleDeclaration = entry.getKey();
                IASTExpression expression = entry.getValue();
                // The defect line is where the bitwise expression starts, while the fix later
                // edits the declaration's own starting line.
                int defectStartLine = expression.getFileLocation().getStartingLineNumber();
                instance.setMainBuggyLineNumber(defectStartLine);
                // The declaration is stored in the context so that generateFixCode can find the
                // line and text to rewrite.
                instance.getContext().add("declaration", simpleDeclaration);
                defectInstances.add(instance);
            }
        }
    }

    /**
     * Walks every expression in one function body. Variables are found through the superclass's
     * variableMaps.getFirst(), looked up by an operand's raw source text, which yields a pair of
     * declarator and type string. Only an operand whose text is exactly a known name counts: 'x'
     * does, '(x)' or 'x + 1' does not.
     */
    private static class FunctionDefinitionVisitorForBitwiseOperator
            extends LocalVarsInFunctionVisitor {
        // bug集合
        private HashMap<IASTDeclarator, IASTExpression> errorMap;
        // 误报集合
        private Set<IASTDeclarator> ignoreVarSet;

        /**
         * A new instance is built per function definition, so both collections start empty for
         * each function.
         */
        public FunctionDefinitionVisitorForBitwiseOperator() {
            this.shouldVisitExpressions = true;
            this.errorMap = new HashMap<>();
            this.ignoreVarSet = new HashSet<>();
        }

        // 判断是否是log<< or cout <<.等流操作
        private boolean isStreamOperateExpression(CPPASTBinaryExpression expression) {
            // Only a chain used directly as a statement, such as 'cout << a << b;', can be treated
            // as a stream operation.
            if (!(expression.getParent() instanceof IASTStatement)) {
                return false;
            }
            IASTNode child = expression;
            // Descends through operand1 while every operator is << or >>; for 'cout << a << b'
            // this ends on the id 'cout', and any other operator in the chain means it is not a
            // stream.
            while (child != null && child instanceof CPPASTBinaryExpression) {
                CPPASTBinaryExpression childExpression = (CPPASTBinaryExpression) child;
                if (childExpression.getOperator() != IASTBinaryExpression.op_shiftLeft
                        && childExpression.getOperator() != IASTBinaryExpression.op_shiftRight) {
                    return false;
                }
                child = ((CPPASTBinaryExpression) child).getOperand1();
            }
            if (!(child instanceof CPPASTIdExpression)) {
                return false;
            }
            String varName = child.getRawSignature();
            // An unknown leftmost name is taken as a stream, so the whole chain is skipped; a
            // known local counts as a stream only when its type is not an integer, so 'x << 2;' on
            // int x is still checked.
            if (!(variableMaps.getFirst().containsKey(varName))) {
                return true;
            }
            // cout is not int
            return !isInteger(variableMaps.getFirst().get(varName).getRight());
        }

        private boolean isSignedInteger(String type) {
            // Drops the const and static words before an exact set lookup, so 'const int' is
            // tested as 'int'.
            String simplifiedType = type.replace("const ", "").replace("static ", "").trim();
            return signedIntType.contains(simplifiedType);
        }

        private boolean isInteger(String type) {
            // Also drops unsigned, so 'const unsigned int' becomes ' int' and then 'int' after
            // trim; used only to decide whether a shift's left-hand variable is an integer rather
            // than a stream.
            String simplifiedType =
                    type.replace("const ", "").replace("static ", "").replace("unsigned", "").trim();
            return signedIntType.contains(simplifiedType);
        }

        /**
         * Bitwise and shift operators in both plain and compound-assignment forms; unary ~ is
         * tested separately.
         */
        private boolean isBitwiseOperatorInBinaryExpr(int operator) {
            return operator == IASTBinaryExpression.op_binaryAnd
                    || operator == IASTBinaryExpression.op_binaryAndAssign
                    || operator == IASTBinaryExpression.op_binaryOr
                    || operator == IASTBinaryExpression.op_binaryOrAssign
                    || operator == IASTBinaryExpression.op_binaryXor
                    || operator == IASTBinaryExpression.op_binaryXorAssign
                    || operator == IASTBinaryExpression.op_shiftLeft
                    || operator == IASTBinaryExpression.op_shiftLeftAssign
                    || operator == IASTBinaryExpression.op_shiftRight
                    || operator == IASTBinaryExpression.op_shiftRightAssign;
        }

        private boolean isBitwiseOperatorInUnaryExpr(int operator) {
            return operator == IASTUnaryExpression.op_tilde;
        }

        /**
         * Arithmetic, comparison and (in)equality operators; a signed variable used with any of
         * them goes into the ignore set and is later removed from the report even if it was also
         * flagged.
         */
        private boolean isIgnoreOperatorInBinaryExpr(int operator) {
            return operator == IASTBinaryExpression.op_divide
                    || operator == IASTBinaryExpression.op_divideAssign
                    || operator == IASTBinaryExpression.op_equals
                    || operator == IASTBinaryExpression.op_greaterEqual
                    || operator == IASTBinaryExpression.op_greaterThan
                    || operator == IASTBinaryExpression.op_lessEqual
                    || operator == IASTBinaryExpression.op_lessThan
                    || operator == IASTBinaryExpression.op_minus
                    || operator == IASTBinaryExpression.op_minusAssign
                    || operator == IASTBinaryExpression.op_modulo
                    || operator == IASTBinaryExpression.op_moduloAssign
                    || operator == IASTBinaryExpression.op_multiply
                    || operator == IASTBinaryExpression.op_multiplyAssign
                    || operator == IASTBinaryExpression.op_plus
                    || operator == IASTBinaryExpression.op_plusAssign
                    || operator == IASTBinaryExpression.op_notequals;
        }

        /**
         * Address-of, negation, dereference and increment/decrement operators, treated like the
         * binary ignore operators.
         */
        private boolean isIgnoreOperatorInUnaryExpr(int operator) {
            return operator == IASTUnaryExpression.op_amper
                    || operator == IASTUnaryExpression.op_minus
                    || operator == IASTUnaryExpression.op_postFixDecr
                    || operator == IASTUnaryExpression.op_postFixIncr
                    || operator == IASTUnaryExpression.op_prefixDecr
                    || operator == IASTUnaryExpression.op_prefixIncr
                    || operator == IASTUnaryExpression.op_star;
        }

        /**
         * Flags the operand only when the operator is bitwise, the operand text is a known
         * variable and its type is signed; 'a & mask' flags a when a is an int.
         */
        private boolean isErrorVarInBinaryExpr(int operator, String operandStr) {
            if (!isBitwiseOperatorInBinaryExpr(operator)) {
                return false;
            }
            if (!variableMaps.getFirst().containsKey(operandStr)) {
                return false;
            }
            return isSignedInteger(variableMaps.getFirst().get(operandStr).getRight());
        }

        private boolean isErrorVarInUnaryExpr(int operator, String operandStr) {
            if (!isBitwiseOperatorInUnaryExpr(operator)) {
                return false;
            }
            if (!variableMaps.getFirst().containsKey(operandStr)) {
                return false;
            }
            return isSignedInteger(variableMaps.getFirst().get(operandStr).getRight());
        }

        /**
         * Same lookup as the error check but for the ignore operators; for example 'a - 1' on an
         * int a adds a to the ignore set.
         */
        private boolean isIgnoreVarInBinaryExpr(int operator, String operandStr) {
            if (!isIgnoreOperatorInBinaryExpr(operator)) {
                return false;
            }
            if (!variableMaps.getFirst().containsKey(operandStr)) {
                return false;
            }
            return isSignedInteger(variableMaps.getFirst().get(operandStr).getRight());
        }

        private boolean isIgnoreVarInUnaryExpr(int operator, String operandStr) {
            if (!isIgnoreOperatorInUnaryExpr(operator)) {
                return false;
            }
            if (!variableMaps.getFirst().containsKey(operandStr)) {
                return false;
            }
            return isSignedInteger(variableMaps.getFirst().get(operandStr).getRight());
        }

        // 函数调用时对参数进行过滤
        private boolean isIgnoreVarInFunctionCallExpr(String paramName) {
            if (!variableMaps.getFirst().containsKey(paramName)) {
                return false;
            }
            return isSignedInteger(variableMaps.getFirst().get(paramName).getRight());
        }

        @Override
        public int visit(IASTExpression expression) {
            // For a stream chain, PROCESS_SKIP stops its nested << expressions from being checked
            // as shifts; all other cases continue into the children.
            if (expression instanceof CPPASTBinaryExpression) {
                if (visitBinaryExpression(expression)) return PROCESS_SKIP;
            } else if (expression instanceof CPPASTUnaryExpression) {
                visitUnaryExpression(expression);
            } else if (expression instanceof CPPASTFunctionCallExpression) {
                visitFunctionCallExpression(expression);
            }
            return super.visit(expression);
        }

        private boolean visitBinaryExpression(IASTExpression expression) {
            CPPASTBinaryExpression binaryExpression = (CPPASTBinaryExpression) expression;
            // 第一步: 排除是否是log<< or cout << 流操作
            if (isStreamOperateExpression(binaryExpression)) {
                return true;
            }
            int operator = binaryExpression.getOperator();
            // Each operand is tested only as a bare name; nested sub-expressions are reached later
            // when the visitor descends into the children.
            IASTExpression operand = binaryExpression.getOperand1();
            // 检测操作（算式）的操作数
            String operandStr = operand.getRawSignature();
            if (isErrorVarInBinaryExpr(operator, operandStr)) {
                // The else-if makes an operand either flagged or ignored for this expression, but
                // both can happen across different expressions, and the later removeAll lets
                // ignore win.
                this.errorMap.put(this.variableMaps.getFirst().get(operandStr).getLeft(), expression);
            } else if (isIgnoreVarInBinaryExpr(operator, operandStr)) {
                this.ignoreVarSet.add(this.variableMaps.getFirst().get(operandStr).getLeft());
            }
            operand = binaryExpression.getOperand2();
            // With no second operand, only the first one is judged.
            if (operand == null) {
                return false;
            }
            operandStr = operand.getRawSignature();
            if (isErrorVarInBinaryExpr(operator, operandStr)) {
                this.errorMap.put(this.variableMaps.getFirst().get(operandStr).getLeft(), expression);
            } else if (isIgnoreVarInBinaryExpr(operator, operandStr)) {
                this.ignoreVarSet.add(this.variableMaps.getFirst().get(operandStr).getLeft());
            }
            return false;
        }

        private void visitUnaryExpression(IASTExpression expression) {
            //  f(*i); 这里如果不对*进行过滤,  比如*(--i)一般不是bug,但是要判断是不是无符号
            CPPASTUnaryExpression unaryExpression = (CPPASTUnaryExpression) expression;
            int operator = unaryExpression.getOperator();
            IASTExpression operand = unaryExpression.getOperand();
            if (operand == null) {
                return;
            }
            // Only ~ can flag an operand here; the other listed unary operators, such as * or ++,
            // put it into the ignore set instead.
            String operandStr = operand.getRawSignature();
            if (isErrorVarInUnaryExpr(operator, operandStr)) {
                this.errorMap.put(this.variableMaps.getFirst().get(operandStr).getLeft(), expression);
            } else if (isIgnoreVarInUnaryExpr(operator, operandStr)) {
                this.ignoreVarSet.add(this.variableMaps.getFirst().get(operandStr).getLeft());
            }
        }

        private void visitFunctionCallExpression(IASTExpression expression) {
            CPPASTFunctionCallExpression functionCallExpression =
                    (CPPASTFunctionCallExpression) expression;
            // Each argument's raw text is looked up as a variable name.
            for (IASTInitializerClause parameter : functionCallExpression.getArguments()) {
                String parameterName = parameter.getRawSignature();
                if (isIgnoreVarInFunctionCallExpr(parameterName)) {
                    this.ignoreVarSet.add(this.variableMaps.getFirst().get(parameterName).getLeft());
                }
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on the first call and reused afterwards.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.BITWISE_OPERATOR;
            fixerInfo.description = "C\u8bed\u8a00\u5b89\u5168\u7f16\u7a0b\u89c4\u8303\u89c4\u5219\u89c4\u52194.3\uff1a\u7981\u6b62\u5bf9\u6709\u7b26\u53f7\u6574\u578b\u53d8\u91cf\u8fdb\u884c\u4f4d\u64cd\u4f5c";
        }
        return fixerInfo;
    }
}
