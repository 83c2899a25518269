/*
 * Walks a Java syntax tree to find equality checks on floating-point values and records each one
 * as a defect on the owning FloatEqualsFixer. It tracks which local names are declared float,
 * double, Float or Double with a stack of scope maps. A method pushes a map holding its float
 * parameters, each block pushes a copy of the map above it, and declarations go into the top map,
 * so a lookup only has to consult the innermost scope. Infix == and != with two float operands
 * become fixable defects. compareTo(...) == 0 and equals calls on a float receiver are reported
 * without a fix.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class FloatEqualsVisitor extends ASTVisitor {
    /**
     * Type names are matched as written, so only these four spellings count; a qualified name such
     * as java.lang.Double does not.
     */
    private static final Set<String> FLOAT_TYPES = new HashSet<>(Arrays.asList("float", "double", "Float", "Double"));
    /**
     * Literal tokens treated as zero. isFloat also counts them as floating-point, so x == 0 on a
     * float x is flagged.
     */
    private static final Set<String> ZEROS = new HashSet<>(Arrays.asList("0", "0f", "0d"));

    private final FloatEqualsFixer fixer;
    private final CompilationUnit compilationUnit;
    /**
     * Scope stack mapping variable name to declared type. Because blocks start as copies of their
     * parent, the top map already holds every float name visible in the current block.
     */
    private final Stack<Map<String, String>> varMaps = new Stack<>();

    public FloatEqualsVisitor(FloatEqualsFixer fixer, CompilationUnit compilationUnit) {
        this.fixer = fixer;
        this.compilationUnit = compilationUnit;
    }

    @Override
    public boolean visit(MethodDeclaration node) {
        Map<String, String> varMap = new HashMap<>();
        varMaps.push(varMap);
        for (Object obj : node.parameters()) {
            if (obj instanceof SingleVariableDeclaration) {
                SingleVariableDeclaration varDeclaration = (SingleVariableDeclaration) obj;
                String varName = varDeclaration.getName().toString();
                String type = varDeclaration.getType().toString();
                if (FLOAT_TYPES.contains(type)) {
                    varMap.put(varName, type);
                }
            }
        }
        return super.visit(node);
    }

    @Override
    public void endVisit(MethodDeclaration node) {
        // This removes only the scope that this method pushed, keeping any enclosing scopes.
        if (!varMaps.isEmpty()) {
            varMaps.pop();
        }
        super.endVisit(node);
    }

    @Override
    public boolean visit(Block node) {
        if (JavaCodeUtils.findParentByType(node, Initializer.class).isPresent()) {
            return super.visit(node);
        }
        // A block reached while the stack is empty also gets no new scope here.
        if (varMaps.size() > 0) {
            // Copying the parent map means names declared inside the block vanish when it is
            // popped, while outer names stay visible. For example, a double d declared in an if
            // block is unknown after that block.
            varMaps.push(new HashMap<>(varMaps.peek()));
        }
        return super.visit(node);
    }

    @Override
    public void endVisit(Block node) {
        if (JavaCodeUtils.findParentByType(node, Initializer.class).isPresent()) {
            super.endVisit(node);
            return;
        }
        if (varMaps.size() > 0) {
            varMaps.pop();
        }
        super.endVisit(node);
    }

    @Override
    public boolean visit(VariableDeclarationFragment node) {
        SimpleName name = node.getName();
        String varName = name.getIdentifier();
        if (node.getParent() instanceof VariableDeclarationStatement) {
            VariableDeclarationStatement vds = (VariableDeclarationStatement) node.getParent();
            String type = vds.getType().toString();
            addNewVar(varName, type);
        } else if (node.getParent() instanceof VariableDeclarationExpression) {
            VariableDeclarationExpression vde = (VariableDeclarationExpression) node.getParent();
            String type = vde.getType().toString();
            addNewVar(varName, type);
        }
        return true;
    }

    @Override
    public boolean visit(InfixExpression node) {
        InfixExpression.Operator operator = node.getOperator();
        if (operator != InfixExpression.Operator.EQUALS && operator != InfixExpression.Operator.NOT_EQUALS) {
            return super.visit(node);
        }
        Expression leftExpression = node.getLeftOperand();
        Expression rightExpression = node.getRightOperand();
        // Both sides must be float: either a known float name, or a literal that is zero or
        // contains a dot. For example, d == 1.5 and d != 0 qualify, while d == n with an int n
        // does not.
        if (isFloat(leftExpression) && isFloat(rightExpression)) {
            int buggyLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            // JDT columns are zero-based, so one is added to report a one-based column.
            int buggyColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
            DefectInstance defectInstance = saveDefectInstance(buggyLineNum, buggyColumnNum);
            String buggyLines = getFileLines(node);
            Context context = defectInstance.getContext();
            context.add("supportFix", true);
            context.add("expression", node);
            context.add("buggyCode", JavaCodeUtils.getRawSignature(
                    compilationUnit, fixer.getCurrentFileLines(), fixer.getLineBreak(), node));
            context.add("buggyLines", buggyLines);
            // Returning false skips the operands, so a comparison nested inside this one is not
            // reported a second time.
            return false;
        } else if (operator == InfixExpression.Operator.EQUALS
                && ((isFloatCompareTo(leftExpression) && isZero(rightExpression))
                || (isFloatCompareTo(rightExpression) && isZero(leftExpression)))) {
            // Reached for a.compareTo(b) == 0 or 0 == a.compareTo(b) with a float receiver. Only
            // == qualifies here, and the finding carries no fix.
            int buggyLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            int buggyColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
            DefectInstance defectInstance = saveDefectInstance(buggyLineNum, buggyColumnNum);
            Context context = defectInstance.getContext();
            context.add("supportFix", false);
        }
        return super.visit(node);
    }

    @Override
    public boolean visit(MethodInvocation node) {
        String methodName = node.getName().getIdentifier();
        // Any call named equals on a float receiver is reported, whatever its argument, e.g.
        // d.equals(e) where d was declared Double.
        if (!methodName.equals("equals")) {
            return super.visit(node);
        }
        Expression var = node.getExpression();
        if (!isFloat(var)) {
            return super.visit(node);
        }
        int buggyLineNum = compilationUnit.getLineNumber(node.getStartPosition());
        int buggyColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
        DefectInstance defectInstance = saveDefectInstance(buggyLineNum, buggyColumnNum);
        // Marked unfixable so generateFixCode leaves it untouched.
        defectInstance.getContext().add("supportFix", false);
        return super.visit(node);
    }

    private boolean isFloat(Expression expression) {
        // A name counts only if it was declared as a float-typed local or parameter in the current
        // scope chain.
        if (expression instanceof SimpleName) {
            String name = ((SimpleName) expression).getIdentifier();
            return findFloatVar(name);
        }
        if (expression instanceof NumberLiteral) {
            String number = ((NumberLiteral) expression).getToken();
            if (ZEROS.contains(number)) {
                return true;
            }
            // Non-zero literals count only when they contain a decimal point: 1.5 and 2.0f
            // qualify, while 2f, 1e3 and 10d do not.
            return number.contains(".");
        }
        return false;
    }

    private boolean isZero(Expression expression) {
        if (expression instanceof NumberLiteral) {
            String number = ((NumberLiteral) expression).getToken();
            return ZEROS.contains(number);
        }
        return false;
    }

    private boolean isFloatCompareTo(Expression expression) {
        if (!(expression instanceof MethodInvocation)) {
            return false;
        }
        MethodInvocation methodInvocation = (MethodInvocation) expression;
        String methodName = methodInvocation.getName().getIdentifier();
        if (!methodName.equals("compareTo")) {
            return false;
        }
        Expression var = methodInvocation.getExpression();
        // Only the receiver is checked, e.g. d.compareTo(e) where d is a float-typed local.
        return isFloat(var);

    }

    private boolean findFloatVar(String varName) {
        if (varMaps.empty()) {
            return false;
        }
        // Only the top map is consulted; it already includes outer names through the copy made in
        // visit(Block).
        return varMaps.peek().containsKey(varName);
    }

    /**
     * Registers the defect in the fixer's current-file list as a side effect. This is how findings
     * reach detectDefectsForFileModel without being returned through the traversal.
     */
    private DefectInstance saveDefectInstance(int buggyLineNum, int buggyColumnNum) {
        DefectInstance defectInstance = new DefectInstance();
        String filePath = fixer.getCurrentFilePath();
        defectInstance.setMainBuggyFilePath(filePath);
        defectInstance.setMainBuggyLineNumber(buggyLineNum);
        defectInstance.setMainBuggyColumnNumber(buggyColumnNum);
        defectInstance.setDefectType(fixer.getFixerInfo().getType().toString());
        defectInstance.setMessage(fixer.getFixerInfo().getDescription());
        fixer.getCurrentFileDefectInstances().add(defectInstance);
        return defectInstance;
    }

    private String getFileLines(InfixExpression node) {
        int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition());
        int endLineNumber = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
        return StringUtils.join(fixer.getCurrentFileLines().subList(startLineNumber - 1, endLineNumber),
                fixer.getLineBreak());
    }

    private void addNewVar(String varName, String type) {
        if (FLOAT_TYPES.contains(type)) {
            // With no scope yet, e.g. a declaration inside an initializer block outside any
            // method, a map is created so the name is still recorded.
            if (varMaps.isEmpty()) {
                Map<String, String> varMap = new HashMap<>();
                varMaps.push(varMap);
            }
            varMaps.peek().put(varName, type);
        }
    }
}
