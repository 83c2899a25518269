/*
 * Finds for loops that copy one array into another element by element and rewrites each as one
 * System.arraycopy call. The visitor hands every for statement to checkForStatement, which uses
 * validateForStatement to accept only loops with one start value, a < or <= bound, a ++ update and
 * a body of one dest[i] = src[i] assignment on that same variable. For an accepted loop it stores
 * the array names, the start text, the length text and the loop node in the defect context.
 * generateFixCode reads that context back and replaces the loop's lines. When the loop assigned a
 * variable declared in an earlier sibling statement, it also removes or trims that declaration.
 * Detection has to run first, since the fix reads only the context keys it sets.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.performance;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * 避免通过循环调用数组拷贝
 *
 * 例如：for (int i = 0; i < 10; i++) { dest[i] = src[i]; }
 */
public class AvoidArrayLoopsFixer extends JavaGenericDefectFixer {

    /**
     * Returning super.visit lets for loops nested in other loops or blocks be checked too, each on
     * its own.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ForStatement node) {
                checkForStatement(javaClass, node);
                return super.visit(node);
            }
        });
        return this.getCurrentFileDefectInstances();
    }

    /**
     * validateForStatement returns true when the loop does not fit the pattern, and the early
     * return skips it. After that, the three get calls below cannot fail, because the same lookups
     * already succeeded inside it.
     */
    private void checkForStatement(JavaClass javaClass, ForStatement node) {
        if (validateForStatement(node)) {
            return;
        }
        // 获取初始变量
        Optional<Pair<String, String>> initVar = getInitVar(node.initializers());
        Pair<String, String> initVarPair = initVar.get();
        String initVarName = initVarPair.getLeft();

        // 获取判断变量
        Optional<Pair<String, String>> conditionVar = getConditionVar(node.getExpression());
        Pair<String, String> condVarPair = conditionVar.get();

        // 获取源变量和目标变量
        Optional<Pair<String, String>> srcAndDestVar = getSrcAndDestVar(node.getBody(), initVarName);
        Pair<String, String> srcAndDestPair = srcAndDestVar.get();

        // The defect, and later the fix, is anchored at the line where the for statement starts;
        // the column is made 1-based.
        int bugLineNum = javaClass.getCompilationUnit().getLineNumber(node.getStartPosition());
        int bugColumnNum = javaClass.getCompilationUnit().getColumnNumber(node.getStartPosition()) + 1;
        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);

        // 设置缺陷上下文
        instance.getContext().add("src", srcAndDestPair.getRight());
        instance.getContext().add("dest", srcAndDestPair.getLeft());
        instance.getContext().add("startIndex", initVarPair.getRight());
        instance.getContext().add("size", condVarPair.getRight());
        // The class and loop node are kept so generateFixCode can locate and rewrite the loop's
        // source lines.
        instance.getContext().add("javaClass", javaClass);
        instance.getContext().add("node", node);
        this.saveDefectInstance(instance);
    }

    /**
     * Accepts exactly one initializer. A declaration of one variable with a value gives (name,
     * initializer text), and an assignment gives (left side text, right side text). A loop with no
     * initializer, int i = 0, j = 0, or int i with no value gives empty.
     */
    private Optional<Pair<String, String>> getInitVar(List initializers) {
        if (initializers.size() != 1) {
            return Optional.empty();
        }
        Object initializer = initializers.get(0);
        if (initializer instanceof VariableDeclarationExpression) {
            VariableDeclarationExpression expr = (VariableDeclarationExpression) initializer;
            if (expr.fragments().size() != 1) {
                return Optional.empty();
            }

            Object fragment = expr.fragments().get(0);
            if (fragment instanceof VariableDeclarationFragment) {
                VariableDeclarationFragment vdf = (VariableDeclarationFragment) fragment;
                if (vdf.getInitializer() == null) {
                    return Optional.empty();
                }
                return Optional.of(new ImmutablePair<>(vdf.getName().getIdentifier(), vdf.getInitializer().toString()));
            }
        }
        else if (initializer instanceof Assignment) {
            Assignment assignment = (Assignment) initializer;
            return Optional.of(new ImmutablePair<>(assignment.getLeftHandSide().toString(), assignment.getRightHandSide().toString()));
        }
        return Optional.empty();
    }

    /**
     * Only name < bound or name <= bound qualify. Reversed forms such as n > i, or a loop with no
     * condition, give empty.
     */
    private Optional<Pair<String, String>> getConditionVar(Expression condition) {
        if (condition instanceof InfixExpression) {
            InfixExpression infixExpression = (InfixExpression) condition;
            Expression leftOperand = infixExpression.getLeftOperand();
            InfixExpression.Operator operator = infixExpression.getOperator();
            if (leftOperand instanceof SimpleName &&
                    (operator == InfixExpression.Operator.LESS_EQUALS || operator == InfixExpression.Operator.LESS)) {
                // The bound is kept as source text, e.g. src.length, and used directly as the copy
                // length.
                String bound = infixExpression.getRightOperand().toString();
                // an inclusive upper bound copies one more element
                if (operator == InfixExpression.Operator.LESS_EQUALS) {
                    bound = bound + " + 1";
                }
                return Optional.of(new ImmutablePair<>(((SimpleName) leftOperand).getIdentifier(), bound));
            }
        }
        return Optional.empty();
    }

    /**
     * Only a single ++i or i++ is accepted, so an accepted loop steps upward by one. i += 1, i--
     * or two updaters give empty.
     */
    private Optional<String> getUpdateVar(List updates) {
        if (updates.size() != 1) {
            return Optional.empty();
        }
        Object expression = updates.get(0);
        if (expression instanceof PrefixExpression) {
            PrefixExpression prefixExpression = (PrefixExpression) expression;
            if (prefixExpression.getOperator() == PrefixExpression.Operator.INCREMENT) {
                return Optional.of(prefixExpression.getOperand().toString());
            }
        } else if (expression instanceof PostfixExpression) {
            PostfixExpression postfixExpression = (PostfixExpression) expression;
            if (postfixExpression.getOperator() == PostfixExpression.Operator.INCREMENT) {
                return Optional.of(postfixExpression.getOperand().toString());
            }
        }
        return Optional.empty();
    }

    /**
     * The body must be a block holding exactly one plain "=" assignment with arrays indexed by the
     * loop variable on both sides, and no element may need a conversion. Returns (dest, src).
     */
    private Optional<Pair<String, String>> getSrcAndDestVar(Statement statement, String initVarName) {
        if (!(statement instanceof Block)) {
            return Optional.empty();
        }

        Block block = (Block) statement;

        if (block.statements().size() != 1) {
            return Optional.empty();
        }

        Object obj = block.statements().get(0);
        if (!(obj instanceof ExpressionStatement)) {
            return Optional.empty();
        }

        ExpressionStatement expressionStatement = (ExpressionStatement) obj;
        if (!(expressionStatement.getExpression() instanceof Assignment)) {
            return Optional.empty();
        }

        Assignment assignment = (Assignment) expressionStatement.getExpression();
        // Compound forms such as += combine values instead of copying them, so only a plain =
        // passes.
        if (assignment.getOperator() != Assignment.Operator.ASSIGN) {
            return Optional.empty();
        }

        Expression leftExpr = assignment.getLeftHandSide();
        Expression rightExpr = assignment.getRightHandSide();

        Optional<Pair<String, String>> leftOptionalPair = getArrayIndex(leftExpr);
        Optional<Pair<String, String>> rightOptionalPair = getArrayIndex(rightExpr);

        if (leftOptionalPair.isPresent() && rightOptionalPair.isPresent()) {
            Pair<String, String> leftPair = leftOptionalPair.get();
            Pair<String, String> rightPair = rightOptionalPair.get();
            // Both index texts must be the bare loop variable: dest[i] = src[i] passes, but dest[i
            // + 1] = src[i] does not. This matters because the fix passes the same start index for
            // both arrays.
            if (leftPair.getRight().equals(rightPair.getRight()) && leftPair.getRight().equals(initVarName)
                    && copiesWithoutConversion(((ArrayAccess) leftExpr).getArray(), ((ArrayAccess) rightExpr).getArray())) {
                return Optional.of(new ImmutablePair<>(leftPair.getLeft(), rightPair.getLeft()));
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns (array text, index text). The array text may be any expression, such as this.a, not
     * only a simple name.
     */
    private Optional<Pair<String, String>> getArrayIndex(Expression expression) {
        if (!(expression instanceof ArrayAccess)) {
            return Optional.empty();
        }
        ArrayAccess arrayAccess = (ArrayAccess) expression;
        String arrayName = arrayAccess.getArray().toString();
        String index = arrayAccess.getIndex().toString();
        return Optional.of(new ImmutablePair<>(arrayName, index));
    }

    /**
     * System.arraycopy converts no element, so an int array copied into a long or Integer array
     * throws ArrayStoreException. Reference element types copy as the assignment does. An array
     * that is not a plain name, or whose declaration is not found, counts as copyable.
     */
    private boolean copiesWithoutConversion(Expression dest, Expression src) {
        // A new VariableVisitor walks the whole compilation unit on each call and collects the
        // declarations that getVarRawType searches by name.
        VariableVisitor visitor = new VariableVisitor((CompilationUnit) dest.getRoot());
        dest.getRoot().accept(visitor);
        String destType = dest instanceof SimpleName
                ? JavaCodeUtils.getVarRawType(visitor.getVariableBeans(), (SimpleName) dest) : "";
        String srcType = src instanceof SimpleName
                ? JavaCodeUtils.getVarRawType(visitor.getVariableBeans(), (SimpleName) src) : "";
        // PrimitiveType.toCode returns null for any text that is not a primitive keyword, so the
        // last clause accepts a pair only when neither type is one. An empty side, meaning
        // unresolved, also accepts.
        return destType.isEmpty() || srcType.isEmpty() || destType.equals(srcType)
                || PrimitiveType.toCode(destType) == null && PrimitiveType.toCode(srcType) == null;
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // checkForStatement stored every key read here, and the get(0) lookups depend on that.
        String startIndex = (String) defectInstance.getContext().get("startIndex").get(0);
        String size = (String) defectInstance.getContext().get("size").get(0);
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);
        ForStatement node = (ForStatement) defectInstance.getContext().get("node").get(0);
        // A loop variable read after the loop keeps the loop, which sets its final value.
        if (isReadAfterLoop(node)) {
            return;
        }
        // arraycopy takes a length, not an end index, so the start is subtracted as text. Example:
        // "for (int i = 2; i < n; i++)" gives System.arraycopy(src, 2, dest, 2, n - 2), and a
        // start of "k + 1" gives n - (k + 1).
        if (!startIndex.equals("0")) {
            // \w+ matches a single identifier or number, which can be subtracted without
            // parentheses.
            size = size + " - " + (startIndex.matches("\\w+") ? startIndex : "(" + startIndex + ")");
        }

        // The main line is the loop's first line. It is overwritten with the call, and the loop's
        // remaining lines are deleted below.
        int lineNumber = defectInstance.getMainBuggyLineNumber();
        String rawBuggyLines = JavaCodeUtils.linesContent(javaClass, node);

        // Indentation is copied from the current text of that line; the list index is one less
        // than the 1-based line number.
        String indent = StringUtil.getIndent(this.getCurrentFileLines().get(lineNumber - 1));
        String src = (String) defectInstance.getContext().get("src").get(0);
        String dest = (String) defectInstance.getContext().get("dest").get(0);
        // Both arrays start at the same index because one loop variable indexes both. Example:
        // startIndex 0 and size n give System.arraycopy(src, 0, dest, 0, n);
        String fixCode = indent + "System.arraycopy(" + src + ", " + startIndex + ", " + dest + ", " + startIndex + ", " + size + ");";
        JavaCodeUtils.updateLine(defectInstance, lineNumber, fixCode);

        // Every line of the loop after the first is deleted, so a loop written on a single line
        // needs no deletion.
        String[] rawBuggyLinesArray = rawBuggyLines.split("\n");
        if (rawBuggyLinesArray.length > 1) {
            JavaCodeUtils.deleteLines(defectInstance, lineNumber + 1, lineNumber + rawBuggyLinesArray.length - 1);
        }
        // Runs after the loop rewrite. It acts only when the loop assigned, rather than declared,
        // its variable.
        this.deleteVariableDeclarationStatement(defectInstance, node, javaClass);
        defectInstance.setFixDesc("Replace with System.arraycopy");
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.AVOID_ARRAY_LOOPS;
            fixerInfo.description = DefectFixerType4Java.AVOID_ARRAY_LOOPS.getDescription();

            this.fixerInfo = fixerInfo;
        }

        return this.fixerInfo;
    }

    /**
     * A blank identifier means the loop declared its own variable, which goes away with the loop.
     * Only the directly enclosing block is searched, so a declaration in an outer block or a field
     * is left alone.
     */
    private void deleteVariableDeclarationStatement(DefectInstance defectInstance, ForStatement node, JavaClass javaClass) {
        String likelyToDeleteIdentifier = getLikelyDeleteIdentifier(node.initializers());
        if (StringUtils.isBlank(likelyToDeleteIdentifier)) {
            return;
        }

        ASTNode astNode = node.getParent();
        if (!(astNode instanceof Block)) {
            return;
        }
        Block block = (Block) astNode;
        List<ASTNode> statements = block.statements();
        VariableDeclarationStatement likelyToDeleteNode = getLikelyToDeleteNode(statements, likelyToDeleteIdentifier);
        likelyToDeleteNode = excludeNotRequiredNode(statements, node, likelyToDeleteIdentifier, likelyToDeleteNode);
        deleteNode(likelyToDeleteNode, defectInstance, likelyToDeleteIdentifier, javaClass);
    }

    /**
     * Returns the left side of the first assignment initializer, or an empty string if there is
     * none. For example, for (i = 0; ...) gives i and for (int i = 0; ...) gives an empty string.
     * isReadAfterLoop uses the same rule.
     */
    private String getLikelyDeleteIdentifier(List<ASTNode> initializers) {

        initializers = initializers.stream()
                .filter(x -> x instanceof Assignment)
                .collect(Collectors.toList());
        for (ASTNode astNode : initializers) {
            Assignment assignment = (Assignment) astNode;
            return assignment.getLeftHandSide().toString();
        }
        return "";
    }

    /**
     * Returns the first declaration statement in the block with a fragment of that name, or null
     * if no statement has one.
     */
    private VariableDeclarationStatement getLikelyToDeleteNode(List<ASTNode> statements, String likelyToDeleteIdentifier) {
        List<ASTNode> VariableDeclarationStatementList = statements.stream()
                .filter(x -> x instanceof VariableDeclarationStatement)
                .collect(Collectors.toList());
        for (ASTNode statement : VariableDeclarationStatementList) {
            VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) statement;
            List<ASTNode> fragments = variableDeclarationStatement.fragments();
            fragments = fragments.stream()
                    .filter(x -> x instanceof VariableDeclarationFragment)
                    .collect(Collectors.toList());
            for (ASTNode fragment : fragments) {
                VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) fragment;
                if (likelyToDeleteIdentifier.equals(variableDeclarationFragment.getName().getIdentifier())) {
                    return variableDeclarationStatement;
                }
            }
        }
        return null;
    }

    /**
     * Other for loops in the same block that assign the variable in their initializers decide
     * whether the declaration may go. If there are none, it is deleted. If any of them misses the
     * copy pattern, it is kept, since that loop still uses the variable. If all fit the pattern,
     * only the earliest loop's fix deletes it, because every later loop finds an earlier one and
     * returns null.
     */
    private VariableDeclarationStatement excludeNotRequiredNode(List<ASTNode> statements, ForStatement node, String likelyToDeleteIdentifier, VariableDeclarationStatement likelyToDeleteNode) {
        List<ASTNode> astNodeList = statements.stream()
                .filter(x -> x instanceof ForStatement)
                .filter(x -> x != node)
                .collect(Collectors.toList());
        List<ForStatement> forStatementList = getForStatementList(astNodeList, likelyToDeleteIdentifier);
        if (forStatementList.isEmpty()) {
            return likelyToDeleteNode;
        }
        if (forStatementList.stream().anyMatch(x -> validateForStatement(x))) {
            return null;
        }

        return forStatementList.stream().allMatch(x  -> x.getStartPosition() > node.getStartPosition()) ? likelyToDeleteNode : null;
    }

    /**
     * Only sibling statements that start after the loop and are not for loops are searched. Any
     * simple name equal to the variable counts, whether it is read, written or a member name like
     * x.i. A loop that declares its own variable returns false at once.
     */
    private boolean isReadAfterLoop(ForStatement node) {
        String identifier = getLikelyDeleteIdentifier(node.initializers());
        if (StringUtils.isBlank(identifier) || !(node.getParent() instanceof Block)) {
            return false;
        }
        List<ASTNode> statements = ((Block) node.getParent()).statements();
        // A one-element array, because the anonymous visitor can capture only effectively final
        // locals.
        boolean[] found = {false};
        for (ASTNode statement : statements) {
            if (statement instanceof ForStatement || statement.getStartPosition() <= node.getStartPosition()) {
                continue;
            }
            statement.accept(new ASTVisitor() {
                @Override
                public boolean visit(SimpleName name) {
                    if (identifier.equals(name.getIdentifier())) {
                        found[0] = true;
                    }
                    return false;
                }
            });
        }
        return found[0];
    }

    /**
     * Keeps the loops whose initializers assign exactly this name as text. The break stops a loop
     * from being added twice when several of its initializers assign the name.
     */
    private List<ForStatement> getForStatementList(List<ASTNode> astNodeList, String likelyToDeleteIdentifier) {
        List<ForStatement> forStatementList = new ArrayList<>();
        for (ASTNode forNode : astNodeList) {
            ForStatement forStatement = (ForStatement) forNode;
            List<ASTNode> forInitializers = forStatement.initializers();
            forInitializers = forInitializers.stream()
                    .filter(x -> x instanceof Assignment)
                    .collect(Collectors.toList());
            for (ASTNode initializer : forInitializers) {
                Assignment assignment = (Assignment) initializer;
                if (likelyToDeleteIdentifier.equals(assignment.getLeftHandSide().toString())) {
                    forStatementList.add(forStatement);
                    break;
                }
            }
        }
        return forStatementList;
    }

    /**
     * Null means the declaration is kept. A declaration with one fragment is deleted across every
     * line it spans; with several fragments, fixNode drops only the named one.
     */
    private void deleteNode(VariableDeclarationStatement likelyToDeleteNode, DefectInstance defectInstance, String likelyToDeleteIdentifier, JavaClass javaClass) {
        if (likelyToDeleteNode != null) {
            CompilationUnit compilationUnit = javaClass.getCompilationUnit();
            List<ASTNode> fragments = likelyToDeleteNode.fragments();
            int startPosition = likelyToDeleteNode.getStartPosition();
            int lineNumber = compilationUnit.getLineNumber(startPosition);
            if (fragments.size() == 1) {
                int endLineNum = compilationUnit.getLineNumber(startPosition + likelyToDeleteNode.getLength());
                JavaCodeUtils.deleteLines(defectInstance, lineNumber, endLineNum);
            } else if (fragments.size() > 1) {
                fixNode(fragments, likelyToDeleteIdentifier, likelyToDeleteNode.getType().toString(), lineNumber, defectInstance);
            }
        }
    }

    /**
     * Rebuilds the declaration from its type and the remaining fragments, joined by ", " and
     * closed with ";". Example: int i, n = 5; with i removed becomes int n = 5;. The result
     * overwrites only the declaration's first line.
     */
    private void fixNode(List<ASTNode> fragments, String likelyToDeleteIdentifier, String type, int lineNumber, DefectInstance defectInstance) {
        StringBuilder stringBuilder = new StringBuilder();
        fragments = fragments.stream()
                .filter(x -> x instanceof VariableDeclarationFragment)
                .collect(Collectors.toList());
        for (ASTNode fragment : fragments) {
            VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) fragment;
            if (!variableDeclarationFragment.getName().getIdentifier().equals(likelyToDeleteIdentifier)) {
                // A separator is added before every kept fragment except the first.
                stringBuilder = stringBuilder.length() > 0 ? stringBuilder.append(", ") : stringBuilder;
                String variableDeclaration = variableDeclarationFragment.getName().getIdentifier();
                Expression expression = variableDeclarationFragment.getInitializer();
                variableDeclaration = expression != null ? (variableDeclaration += (" = " + expression)) : variableDeclaration;
                stringBuilder.append(variableDeclaration);
            }
        }
        stringBuilder = stringBuilder.length() > 0 ? stringBuilder.append(";") : stringBuilder;
        String indent = StringUtil.getIndent(this.getCurrentFileLines().get(lineNumber - 1));
        String fixCode = indent + type + " " + stringBuilder;
        JavaCodeUtils.updateLine(defectInstance, lineNumber, fixCode);
    }

    /**
     * Returns true as soon as any part misses the copy pattern. It returns false only when
     * initializer, condition, updater and body all use the same loop variable, and both callers
     * read true as reject.
     */
    private boolean validateForStatement(ForStatement node) {
        // 获取初始变量
        Optional<Pair<String, String>> initVar = getInitVar(node.initializers());
        if (!initVar.isPresent()) {
            return true;
        }
        Pair<String, String> initVarPair = initVar.get();
        String initVarName = initVarPair.getLeft();

        // 获取判断变量
        Optional<Pair<String, String>> conditionVar = getConditionVar(node.getExpression());
        if (!conditionVar.isPresent()) {
            return true;
        }
        Pair<String, String> condVarPair = conditionVar.get();
        String condVarName = condVarPair.getLeft();

        // 判断初始变量和判断变量是否一致
        if (!initVarName.equals(condVarName)) {
            return true;
        }

        // 获取更新变量
        Optional<String> updateVar = getUpdateVar(node.updaters());
        if (!updateVar.isPresent()) {
            return true;
        }
        String updateVarName = updateVar.get();
        // The updater must step the same variable that the initializer sets and the condition
        // tests.
        if (!initVarName.equals(updateVarName)) {
            return true;
        }

        // 获取源变量和目标变量
        Optional<Pair<String, String>> srcAndDestVar = getSrcAndDestVar(node.getBody(), initVarName);
        if (!srcAndDestVar.isPresent()) {
            return true;
        }
        return false;
    }

}
