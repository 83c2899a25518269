/*
 * Detects and auto-fixes four kinds of dead or redundant Java code in one compilation unit:
 * private methods never called by name, local variables never referenced, boolean operands whose
 * constant value makes them redundant in && or ||, and statements that cannot run because a loop
 * or if condition is a constant. detectDefectsForFileModel walks the AST once with
 * InternalASTVisitor and then runs the four checks over the lists it gathered. Each check records
 * a DefectInstance whose context holds the compilation unit plus one fix key: removeNode,
 * statement and fragment, warningNode, or fixCode. generateFixCode later reads that key, deletes
 * lines or rewrites one line, and marks the defect fixed. A name counts as a constant only through
 * a literal in its last earlier assignment or declaration in the same block, or through a final
 * field whose initializer is a literal.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.utils.ASTUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * Helpers such as getExpression, getBlock, getMethodDeclarationOrInitializer, getStartEndNumMap
 * and the thread, return and break checks are not declared here and come from the parent class;
 * this class adds the detection passes and the fix step.
 */
public class InvalidOrNotExecutedCodeFixer extends AbstractInfiniteLoopInvalidCodeFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InternalASTVisitor internalASTVisitor = new InternalASTVisitor();
        // One traversal fills every list the checks below read, so the visitor must finish before
        // any check runs.
        compilationUnit.accept(internalASTVisitor);
        List<MethodDeclaration> methodDeclarations = internalASTVisitor.methodDeclarations;
        List<MethodInvocation> methodInvocations = internalASTVisitor.methodInvocations;
        List<ExpressionMethodReference> expressionMethodReferences = internalASTVisitor.expressionMethodReferences;
        List<VariableDeclarationStatement> variableDeclarationStatements = internalASTVisitor.variableDeclarationStatements;
        List<SimpleName> simpleNames = internalASTVisitor.simpleNames;
        // Each check records its defects as it goes; the list returned at the end holds the
        // defects of all four checks in the order they ran.
        validateMethodDeclaration(compilationUnit, methodDeclarations, methodInvocations, expressionMethodReferences);
        validateVariableDeclarationStatement(compilationUnit, variableDeclarationStatements, simpleNames);
        List<BooleanLiteral> fieldBooleanLiterals = internalASTVisitor.fieldBooleanLiterals;
        List<ASTNode> judgmentASTNodes = internalASTVisitor.judgmentASTNodes;
        validateRedundantBoolVariable(compilationUnit, judgmentASTNodes, fieldBooleanLiterals);
        validateNeverExecutedCode(compilationUnit, judgmentASTNodes, fieldBooleanLiterals);
        return getCurrentFileDefectInstances();
    }

    /**
     * A private method counts as unused only when no call and no expr::name method reference
     * anywhere in the file has the same simple name. Receivers, argument counts and overloads are
     * not compared, so a same-named call on another object, or a recursive call inside the method
     * itself, counts as a use.
     */
    private void validateMethodDeclaration(CompilationUnit compilationUnit, List<MethodDeclaration> methodDeclarations,
                                           List<MethodInvocation> methodInvocations, List<ExpressionMethodReference> expressionMethodReferences) {
        List<MethodDeclaration> privateMethodDeclarations = methodDeclarations.stream()
                .filter(x -> x.modifiers().stream().anyMatch(y -> "private".equals(y.toString())) && x.modifiers().stream().noneMatch(y -> y instanceof Annotation) && !x.isConstructor())
                .collect(Collectors.toList());
        privateMethodDeclarations.forEach(methodDeclaration -> {
            SimpleName simpleName = methodDeclaration.getName();
            String methodName = simpleName.getIdentifier();
            if (methodInvocations.stream().noneMatch(x -> x.getName().getIdentifier().equals(methodName)) && expressionMethodReferences.stream().noneMatch(x -> x.getName().getIdentifier().equals(methodName))) {
                String message = "Remove unused private method '" + methodName + "'.";
                saveDefectAndRemoveUnusedCode(compilationUnit, simpleName, methodDeclaration, message);
            }
        });
    }

    private void validateVariableDeclarationStatement(CompilationUnit compilationUnit, List<VariableDeclarationStatement> variableDeclarationStatements, List<SimpleName> simpleNames) {
        // Each statement's search range is the block ASTUtils.getBlock returns for it, and its
        // names are looked for only inside that range.
        Map<VariableDeclarationStatement, Pair<Integer, Integer>> variableBlockStartEndPositionMap = getVariableBlockStartEndPositionMap(variableDeclarationStatements);
        for (VariableDeclarationStatement variableDeclarationStatement : variableDeclarationStatements) {
            Pair<Integer, Integer> pair = variableBlockStartEndPositionMap.get(variableDeclarationStatement);
            int methodDeclarationStartPosition = pair.getLeft();
            int methodDeclarationEndPosition = pair.getRight();
            List<VariableDeclarationFragment> variableDeclarationFragments = variableDeclarationStatement.fragments();
            // With two or more fragments, the helper records one defect for the whole statement
            // when every name is unused and then returns true. If any name is used it records
            // nothing, and each fragment is checked on its own below.
            if (variableDeclarationFragments.size() > 1 && allVariablesHasNotBeenUsed(compilationUnit,
                    variableDeclarationFragments, variableDeclarationStatement, simpleNames,
                    methodDeclarationStartPosition, methodDeclarationEndPosition)) {
                continue;
            }
            for (VariableDeclarationFragment variableDeclarationFragment : variableDeclarationFragments) {
                SimpleName variable = variableDeclarationFragment.getName();
                if (validate(simpleNames, methodDeclarationStartPosition, methodDeclarationEndPosition, variable)) {
                    continue;
                }
                String message = "Remove unused variable '" + variable.getIdentifier() + "'.";
                // A lone fragment removes the whole statement; otherwise generateFixCode rebuilds
                // the line without this fragment, using the statement and fragment keys.
                if (variableDeclarationFragments.size() == 1) {
                    saveDefectAndRemoveUnusedCode(compilationUnit, variable, variableDeclarationStatement, message);
                } else {
                    saveDefectAndRemoveSingleUnusedCode(compilationUnit, variable, variableDeclarationStatement, variableDeclarationFragment, message);
                }
            }
        }
    }

    /**
     * Flags operands of a top-level && or || condition that resolve to a boolean constant which
     * cannot change the result: true in && (true && x is x) and false in || (false || x is x).
     */
    private void validateRedundantBoolVariable(CompilationUnit compilationUnit, List<ASTNode> judgmentASTNodes, List<BooleanLiteral> fieldBooleanLiterals) {
        for (ASTNode astNode : judgmentASTNodes) {
            Expression expression = getExpression(astNode);
            if (!(expression instanceof InfixExpression)) {
                continue;
            }
            InfixExpression infixExpression = (InfixExpression) expression;
            String operator = infixExpression.getOperator().toString();
            if (!"&&".equals(operator) && !"||".equals(operator)) {
                continue;
            }
            // Only names and literals that are direct operands of this expression are returned;
            // operands inside parentheses, calls or nested infix expressions are left out.
            List<ASTNode> infixExpressionSimpleNames = getInfixExpressionSimpleNames(infixExpression);
            for (ASTNode simpleNameOrBooleanLiteral : infixExpressionSimpleNames) {
                BooleanLiteral booleanLiteral = getBooleanLiteral(simpleNameOrBooleanLiteral, astNode, fieldBooleanLiterals);
                if (booleanLiteral == null) {
                    continue;
                }
                // Both validators run on every constant; each checks the literal's value and its
                // own operator pattern, so an operand of the other operator or with the wrong
                // value is ignored.
                validateAndOperator(compilationUnit, infixExpression, booleanLiteral, simpleNameOrBooleanLiteral);
                validateOrOperator(compilationUnit, infixExpression, booleanLiteral, simpleNameOrBooleanLiteral);
            }
        }
    }

    private void validateNeverExecutedCode(CompilationUnit compilationUnit, List<ASTNode> judgmentASTNodes, List<BooleanLiteral> fieldBooleanLiterals) {
        // Only conditions that are a bare name or a boolean literal are considered here; compound
        // conditions are handled by validateRedundantBoolVariable.
        List<ASTNode> simpleNameAndBooleanLiterals = judgmentASTNodes.stream()
                .filter(x -> getExpression(x) instanceof SimpleName || getExpression(x) instanceof BooleanLiteral)
                .collect(Collectors.toList());
        // Built once from the filtered nodes and passed to the break check for every constant-true
        // loop.
        Map<Integer, Integer> startEndNumMap = getStartEndNumMap(compilationUnit, simpleNameAndBooleanLiterals);
        for (ASTNode astNode : simpleNameAndBooleanLiterals) {
            Expression expression = getExpression(astNode);
            BooleanLiteral booleanLiteral = getBooleanLiteral(expression, astNode, fieldBooleanLiterals);
            if (booleanLiteral == null) {
                continue;
            }
            // A constant true reports the statement after the loop. A constant false reports the
            // first statement of the body, except for a do-while, whose body still runs once.
            if (booleanLiteral.booleanValue()) {
                validateInfiniteLoopBooleanValueTrue(astNode, compilationUnit, startEndNumMap);
            } else if (!(astNode instanceof DoStatement)) {
                validateInfiniteLoopBooleanValueFalse(astNode, compilationUnit);
            }
        }
    }

    /**
     * Maps each statement to the start offset and the exclusive end offset of the block
     * ASTUtils.getBlock returns for it. A statement for which it returns empty gets no entry in
     * the map.
     */
    private Map<VariableDeclarationStatement, Pair<Integer, Integer>> getVariableBlockStartEndPositionMap(List<VariableDeclarationStatement> variableDeclarationStatements) {
        Map<VariableDeclarationStatement, Pair<Integer, Integer>> variableBlockStartEndPositionMap = new HashMap<>();
        variableDeclarationStatements.forEach(variableDeclarationStatement -> {
            Optional<Block> blockOptional = ASTUtils.getBlock(variableDeclarationStatement);
            if (blockOptional.isPresent()) {
                Block block = blockOptional.get();
                int blockStartPosition = block.getStartPosition();
                int blockEndPosition = blockStartPosition + block.getLength();
                Pair<Integer, Integer> pair = Pair.of(blockStartPosition, blockEndPosition);
                variableBlockStartEndPositionMap.put(variableDeclarationStatement, pair);
            }
        });
        return variableBlockStartEndPositionMap;
    }

    /**
     * Returns false at the first fragment whose name is used, recording nothing. If every name is
     * unused, one defect covers the whole statement; for int a = 1, b = 2; the message is Remove
     * unused variable 'a', 'b'.
     */
    private boolean allVariablesHasNotBeenUsed(CompilationUnit compilationUnit, List<VariableDeclarationFragment> variableDeclarationFragments, VariableDeclarationStatement variableDeclarationStatement, List<SimpleName> simpleNames, int methodDeclarationStartPosition, int methodDeclarationEndPosition) {
        StringBuilder identifiers = new StringBuilder();
        for (VariableDeclarationFragment variableDeclarationFragment : variableDeclarationFragments) {
            SimpleName variable = variableDeclarationFragment.getName();
            if (validate(simpleNames, methodDeclarationStartPosition, methodDeclarationEndPosition, variable)) {
                return false;
            }
            if (identifiers.length() > 0) {
                identifiers.append(", ");
            }
            // Names are joined with a comma and a space and quoted one by one, as in 'a', 'b'.
            identifiers.append("'" + variable.getIdentifier() + "'");
        }
        String message = "Remove unused variable " + identifiers + ".";
        saveDefectAndRemoveUnusedCode(compilationUnit, variableDeclarationStatement, variableDeclarationStatement, message);
        return true;
    }

    // Returns true if the variable's name occurs anywhere else inside the given range.
    private boolean validate(List<SimpleName> simpleNames, int methodDeclarationStartPosition, int methodDeclarationEndPosition, SimpleName variable) {
        int variableStartPosition = variable.getStartPosition();
        for (SimpleName simpleName : simpleNames) {
            int simpleNameStartPosition = simpleName.getStartPosition();
            int simpleNameEndPosition = simpleNameStartPosition + simpleName.getLength();
            // Bounds are strict, so only names lying wholly inside the block count. The declaring
            // name is excluded by its start offset, and only the identifier is compared, so a
            // same-named field access, label or method name also counts as a use.
            if (simpleNameStartPosition > methodDeclarationStartPosition
                    && simpleNameEndPosition < methodDeclarationEndPosition
                    && variableStartPosition != simpleNameStartPosition
                    && variable.getIdentifier().equals(simpleName.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    // True if the node contains a call, an object creation, an assignment or an increment.
    private boolean hasSideEffects(ASTNode node) {
        // A one-element array lets the anonymous visitor record a result, since it cannot assign a
        // local variable of the enclosing method.
        boolean[] found = {false};
        node.accept(new ASTVisitor() {
            @Override
            public void preVisit(ASTNode node) {
                // preVisit runs for the root and every descendant, lambda bodies included, and the
                // walk does not stop once something is found.
                if (node instanceof MethodInvocation || node instanceof SuperMethodInvocation
                        || node instanceof ClassInstanceCreation || node instanceof Assignment
                        || node instanceof PostfixExpression
                        || (node instanceof PrefixExpression
                        && (((PrefixExpression) node).getOperator() == PrefixExpression.Operator.INCREMENT
                        || ((PrefixExpression) node).getOperator() == PrefixExpression.Operator.DECREMENT))) {
                    found[0] = true;
                }
            }
        });
        return found[0];
    }

    /**
     * Collects operand names and literals by checking each one's parent against this expression's
     * printed text. For a && b && c the JDT keeps all three operands in one InfixExpression, so
     * all three are returned.
     */
    private List<ASTNode> getInfixExpressionSimpleNames(InfixExpression infixExpression) {
        List<ASTNode> infixExpressionSimpleNames = new ArrayList<>();
        infixExpression.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName node) {
                ASTNode parent = node.getParent();
                if (parent instanceof InfixExpression && parent.toString().equals(infixExpression.toString())) {
                    infixExpressionSimpleNames.add(node);
                }
                return super.visit(node);
            }

            @Override
            public boolean visit(BooleanLiteral node) {
                ASTNode parent = node.getParent();
                if (parent instanceof InfixExpression && parent.toString().equals(infixExpression.toString())) {
                    infixExpressionSimpleNames.add(node);
                }
                return super.visit(node);
            }
        });
        return infixExpressionSimpleNames;
    }

    /**
     * Finds the node that gave the name its current value: the last earlier assignment,
     * declaration fragment or parameter with that identifier inside the enclosing method or
     * initializer. Null means no constant applies; a local binding found here never falls back to
     * a field.
     */
    private ASTNode getBooleanLiteralParentNode(SimpleName simpleName, ASTNode astNode, List<BooleanLiteral> fieldBooleanLiterals) {
        ASTNode methodDeclarationOrInitializer = getMethodDeclarationOrInitializer(astNode);
        List<SimpleName> simpleNames = new ArrayList<>();
        methodDeclarationOrInitializer.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName node) {
                if (node.getStartPosition() < simpleName.getStartPosition()
                        && node.getIdentifier().equals(simpleName.getIdentifier())
                        && (node.getParent() instanceof Assignment || node.getParent() instanceof VariableDeclarationFragment
                        || node.getParent() instanceof SingleVariableDeclaration)) {
                    simpleNames.add(node);
                }
                return super.visit(node);
            }
        });
        // Candidates are sorted by offset so the nearest earlier binding wins, whatever order the
        // visitor met them in.
        if (CollectionUtils.isNotEmpty(simpleNames)) {
            simpleNames.sort(Comparator.comparing(ASTNode::getStartPosition));
            SimpleName lastSimple = simpleNames.get(simpleNames.size() - 1);
            if (validateNodeInTheSameBlockAndNoAssignmentOrFragment(lastSimple, astNode, simpleName)) {
                return lastSimple.getParent();
            } else {
                return null;
            }
        }
        // With no local binding before the use, the name may refer to a final field initialized
        // with a literal.
        return getASTNodeInFieldBooleanLiterals(fieldBooleanLiterals, simpleName.getIdentifier());
    }

    /**
     * True only when the judgment node sits, at some depth, inside a statement of the block that
     * holds the binding, and that statement contains no other assignment or declaration of the
     * same identifier. For example, a while (flag) loop whose body sets flag = false returns
     * false, so flag is not treated as a constant.
     */
    private boolean validateNodeInTheSameBlockAndNoAssignmentOrFragment(ASTNode resultNode, ASTNode astNode, SimpleName simpleName) {
        Optional<Block> blockOptional = ASTUtils.getBlock(resultNode);
        if (!blockOptional.isPresent()) {
            return false;
        }
        Block block = blockOptional.get();
        List list = block.statements();
        ASTNode node = astNode;
        // Climbs from the judgment node to its ancestor that is listed directly in the block;
        // contains compares nodes by identity.
        while (node != null && !list.contains(node)) {
            node = node.getParent();
        }
        if (node == null) {
            return false;
        }
        List<SimpleName> simpleNames = new ArrayList<>();
        node.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName simpleNameNode) {
                if (simpleNameNode != simpleName
                        && simpleNameNode.getIdentifier().equals(simpleName.getIdentifier())) {
                    simpleNames.add(simpleNameNode);
                }
                return super.visit(simpleNameNode);
            }
        });
        // A parent that is an Assignment or a VariableDeclarationFragment means the name is
        // written again inside the statement, so its value is not fixed.
        return !simpleNames.stream().anyMatch(x -> x.getParent() instanceof Assignment || x.getParent() instanceof VariableDeclarationFragment);
    }

    /**
     * Only literals that are the direct initializer of a final field fragment count; when several
     * fields share the identifier, the last one in list order wins.
     */
    private ASTNode getASTNodeInFieldBooleanLiterals(List<BooleanLiteral> fieldBooleanLiterals, String identifier) {
        ASTNode resultNode = null;
        for (BooleanLiteral booleanLiteral : fieldBooleanLiterals) {
            ASTNode parent = booleanLiteral.getParent();
            if (!(parent instanceof VariableDeclarationFragment)) {
                continue;
            }
            VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) parent;
            SimpleName simpleName = variableDeclarationFragment.getName();
            if (simpleName.getIdentifier().equals(identifier)) {
                resultNode = parent;
            }
        }
        return resultNode;
    }

    /**
     * Reads the literal from an assignment's right-hand side or a fragment's initializer. Any
     * other node, such as a parameter declaration, or a non-literal value, yields null.
     */
    private BooleanLiteral getBooleanLiteral(ASTNode booleanLiteralParentNode) {
        BooleanLiteral booleanLiteral = null;
        if (booleanLiteralParentNode instanceof Assignment) {
            Assignment assignment = (Assignment) booleanLiteralParentNode;
            if (assignment.getRightHandSide() instanceof BooleanLiteral) {
                booleanLiteral = (BooleanLiteral) assignment.getRightHandSide();
            }
        }
        if (booleanLiteralParentNode instanceof VariableDeclarationFragment) {
            VariableDeclarationFragment fragment = (VariableDeclarationFragment) booleanLiteralParentNode;
            Expression initializer = fragment.getInitializer();
            if (initializer instanceof BooleanLiteral) {
                booleanLiteral = (BooleanLiteral) initializer;
            }
        }
        return booleanLiteral;
    }

    /**
     * The left pattern matches when the operand follows && with something before it, so the
     * operator to remove is on its left. The right pattern matches when the operand is followed by
     * && with something after it. For a && flag only the left pattern matches; for flag && a only
     * the right one does.
     */
    private void validateAndOperator(CompilationUnit compilationUnit, InfixExpression infixExpression, BooleanLiteral booleanLiteral, ASTNode simpleNameOrBooleanLiteral) {
        String identifier = simpleNameOrBooleanLiteral.toString();
        // The operand's text is put into the regex unescaped; identifiers and true or false
        // contain no regex metacharacters.
        Pattern leftAndPattern = Pattern.compile(".+&&\\s*" + identifier + ".*");
        Pattern rightAndPattern = Pattern.compile(".*" + identifier + "\\s*&&.+");
        if (booleanLiteral.booleanValue() && leftAndPattern.matcher(infixExpression.toString()).matches()) {
            saveDefectAndOrOperator(compilationUnit, simpleNameOrBooleanLiteral, true);
        } else if (booleanLiteral.booleanValue() && rightAndPattern.matcher(infixExpression.toString()).matches()) {
            saveDefectAndOrOperator(compilationUnit, simpleNameOrBooleanLiteral, false);
        }
    }

    /**
     * Same scheme as validateAndOperator, for a false operand of ||; the pipes are escaped because
     * | is a regex metacharacter.
     */
    private void validateOrOperator(CompilationUnit compilationUnit, InfixExpression infixExpression, BooleanLiteral booleanLiteral, ASTNode simpleNameOrBooleanLiteral) {
        String identifier = simpleNameOrBooleanLiteral.toString();
        Pattern leftOrPattern = Pattern.compile(".+\\|\\|\\s*" + identifier + ".*");
        Pattern rightOrPattern = Pattern.compile(".*" + identifier + "\\s*\\|\\|.+");
        if (!booleanLiteral.booleanValue() && leftOrPattern.matcher(infixExpression.toString()).matches()) {
            saveDefectAndOrOperator(compilationUnit, simpleNameOrBooleanLiteral, true);
        } else if (!booleanLiteral.booleanValue() && rightOrPattern.matcher(infixExpression.toString()).matches()) {
            saveDefectAndOrOperator(compilationUnit, simpleNameOrBooleanLiteral, false);
        }
    }

    /**
     * boolVariable true means the operator to drop sits to the left of the operand, false means it
     * sits to the right. The column is converted from the 0-based value the compilation unit
     * returns to a 1-based one.
     */
    private void saveDefectAndOrOperator(CompilationUnit compilationUnit, ASTNode simpleNameOrBooleanLiteral, boolean boolVariable) {
        int lineNum = compilationUnit.getLineNumber(simpleNameOrBooleanLiteral.getStartPosition());
        int columnNum = compilationUnit.getColumnNumber(simpleNameOrBooleanLiteral.getStartPosition()) + 1;
        String lineContent = getCurrentFileLines().get(lineNum - 1);
        String fixCode;
        if (boolVariable) {
            fixCode = getFixCodeOperatorLeft(compilationUnit, simpleNameOrBooleanLiteral, lineContent, columnNum);
        } else {
            fixCode = getFixCodeOperatorRight(compilationUnit, simpleNameOrBooleanLiteral, lineContent, columnNum);
        }
        String message = "Remove redundant booleanLiteral '" + simpleNameOrBooleanLiteral + "'.";
        DefectInstance defectInstance = saveDefectInstance(compilationUnit, simpleNameOrBooleanLiteral, message);
        // An operator on another line than the operand leaves no one-line fix.
        if (fixCode != null) {
            defectInstance.getContext().add("fixCode", fixCode);
        }
        saveDefectInstance(defectInstance);
    }

    /**
     * Drops the operator before the operand together with the operand itself. For if (a && flag)
     * {, the prefix if (a && loses its && to give if (a, the suffix is ) {, and since it starts
     * with ) they join as if (a) {. Returns null if the text before the operand does not end with
     * && or ||.
     */
    private String getFixCodeOperatorLeft(CompilationUnit compilationUnit, ASTNode simpleNameOrBooleanLiteral, String lineContent, int columnNum) {
        String lineContentPrefix = JavaCodeUtils.trimTrailingWhitespace(lineContent.substring(0, columnNum - 1));
        if (!lineContentPrefix.endsWith("&&") && !lineContentPrefix.endsWith("||")) {
            return null;
        }
        lineContentPrefix = JavaCodeUtils.trimTrailingWhitespace(lineContentPrefix.substring(0, lineContentPrefix.length() - 2));
        // The end column is 0-based and points just past the operand, so it indexes the first
        // character after it.
        int endColumnNum = compilationUnit.getColumnNumber(simpleNameOrBooleanLiteral.getStartPosition() + simpleNameOrBooleanLiteral.getLength());
        String lineContentSuffix = lineContent.substring(endColumnNum).trim();
        String fixCode;
        if (lineContentSuffix.startsWith(")") || lineContentSuffix.startsWith(";")) {
            fixCode = lineContentPrefix + lineContentSuffix;
        } else {
            fixCode = lineContentPrefix + " " + lineContentSuffix;
        }
        return fixCode;
    }

    /**
     * Drops the operand and the operator after it. For if (flag && a) {, the prefix is if ( and
     * the suffix && a) { becomes a) {; since the prefix ends with ( they join as if (a) {. Returns
     * null if the text after the operand does not start with && or ||.
     */
    private String getFixCodeOperatorRight(CompilationUnit compilationUnit, ASTNode simpleName, String lineContent, int columnNum) {
        String lineContentPrefix = JavaCodeUtils.trimTrailingWhitespace(lineContent.substring(0, columnNum - 1));
        int endColumnNum = compilationUnit.getColumnNumber(simpleName.getStartPosition() + simpleName.getLength());
        String lineContentSuffix = lineContent.substring(endColumnNum).trim();
        if (!lineContentSuffix.startsWith("&&") && !lineContentSuffix.startsWith("||")) {
            return null;
        }
        lineContentSuffix = lineContentSuffix.substring(2).trim();
        String fixCode;
        if (lineContentPrefix.endsWith("(") || lineContentPrefix.endsWith(";")) {
            fixCode = lineContentPrefix + lineContentSuffix;
        } else {
            fixCode = lineContentPrefix + " " + lineContentSuffix;
        }
        return fixCode;
    }

    /**
     * A name resolves through its binding node; a literal is returned as it is; anything else
     * yields null.
     */
    private BooleanLiteral getBooleanLiteral(ASTNode expression, ASTNode astNode, List<BooleanLiteral> fieldBooleanLiterals) {
        BooleanLiteral booleanLiteral = null;
        if (expression instanceof SimpleName) {
            SimpleName simpleName = (SimpleName) expression;
            ASTNode booleanLiteralParentNode = getBooleanLiteralParentNode(simpleName, astNode, fieldBooleanLiterals);
            if (booleanLiteralParentNode == null) {
                return null;
            }
            booleanLiteral = getBooleanLiteral(booleanLiteralParentNode);
        }
        if (expression instanceof BooleanLiteral) {
            booleanLiteral = (BooleanLiteral) expression;
        }
        return booleanLiteral;
    }

    /**
     * An if with a constant true condition is skipped, since it hides no following statement. A
     * loop is also skipped when the thread check matches, when a return or throw lies within the
     * body's lines, or when the break check finds an exit; only then is the statement after the
     * loop reported.
     */
    private void validateInfiniteLoopBooleanValueTrue(ASTNode astNode, CompilationUnit compilationUnit, Map<Integer, Integer> startEndNumMap) {
        if (astNode instanceof IfStatement) {
            return;
        }
        if (validateThreadAndRunMethod(astNode, compilationUnit, getThreadClassInstanceCreationList(compilationUnit))) {
            return;
        }
        Block block = getBlock(astNode);
        if (block == null) {
            return;
        }
        int startNum = compilationUnit.getLineNumber(block.getStartPosition());
        int endNum = compilationUnit.getLineNumber(block.getStartPosition() + block.getLength());
        // Containment is judged by line numbers, so a return or throw on any line spanned by the
        // body counts, whatever the nesting.
        if (getReturnThrowStatementList(compilationUnit).stream()
                .anyMatch(x -> compilationUnit.getLineNumber(x.getStartPosition()) >= startNum
                        && compilationUnit.getLineNumber(x.getStartPosition() + x.getLength()) <= endNum)
        ) {
            return;
        }
        if (validateBreakInLoop(startNum, endNum, compilationUnit, getBreakStatementList(compilationUnit), startEndNumMap)) {
            return;
        }
        ASTNode warningNode = getWarningNode(astNode);
        if (warningNode == null) {
            return;
        }
        saveDefectAndRemoveNeverExecutedCode(compilationUnit, warningNode);
    }

    // The statement directly following the loop in its enclosing block, if any.
    private ASTNode getWarningNode(ASTNode astNode) {
        List<ASTNode> statements = new ArrayList<>();
        // Visiting the parent picks up only a block whose own statement list holds the loop. A
        // loop that is not directly in a block, such as the unbraced body of an if, yields no
        // statements and so null.
        astNode.getParent().accept(new ASTVisitor() {
            @Override
            public boolean visit(Block node) {
                if (node.statements().contains(astNode)) {
                    statements.addAll(node.statements());
                }
                return super.visit(node);
            }
        });
        statements.sort(Comparator.comparing(ASTNode::getStartPosition));
        ASTNode warningNode = null;
        for (int i = 0; i < statements.size(); i++) {
            // The loop is found by start offset, and null results when it is the last statement.
            if (statements.get(i).getStartPosition() == astNode.getStartPosition() && statements.size() > (i + 1)) {
                warningNode = statements.get(i + 1);
                break;
            }
        }
        return warningNode;
    }

    /**
     * A constant-false condition means the body's first statement is never run. For an if, only
     * the then block is checked, since the else block is what runs. A body that is not a block,
     * or is empty, yields nothing.
     */
    private void validateInfiniteLoopBooleanValueFalse(ASTNode astNode, CompilationUnit compilationUnit) {
        List<ASTNode> statements = new ArrayList<>();
        astNode.accept(new ASTVisitor() {
            @Override
            public boolean visit(Block node) {
                // Only blocks whose direct parent is this statement count, so blocks nested deeper
                // in the body, or under an else-if, are not collected.
                if (node.getParent() == astNode && node.getLocationInParent() != IfStatement.ELSE_STATEMENT_PROPERTY) {
                    statements.addAll(node.statements());
                }
                return super.visit(node);
            }
        });
        if (CollectionUtils.isEmpty(statements)) {
            return;
        }
        // Sorting by offset makes the first statement of the body the one reported.
        statements.sort(Comparator.comparing(ASTNode::getStartPosition));
        ASTNode warningNode = statements.get(0);
        saveDefectAndRemoveNeverExecutedCode(compilationUnit, warningNode);
    }

    /**
     * node fixes where the defect is reported and removeNode is what generateFixCode deletes; for
     * a whole multi-variable statement both are the same node.
     */
    private void saveDefectAndRemoveUnusedCode(CompilationUnit compilationUnit, ASTNode node, ASTNode removeNode, String message) {
        DefectInstance defectInstance = saveDefectInstance(compilationUnit, node, message);
        defectInstance.getContext().add("removeNode", removeNode);
        saveDefectInstance(defectInstance);
    }

    /**
     * The statement and the fragment are stored together so the fix can rebuild the line from the
     * statement's type and the remaining fragments.
     */
    private void saveDefectAndRemoveSingleUnusedCode(CompilationUnit compilationUnit, SimpleName variable, VariableDeclarationStatement variableDeclarationStatement, VariableDeclarationFragment variableDeclarationFragment, String message) {
        DefectInstance defectInstance = saveDefectInstance(compilationUnit, variable, message);
        defectInstance.getContext().add("statement", variableDeclarationStatement);
        defectInstance.getContext().add("fragment", variableDeclarationFragment);
        saveDefectInstance(defectInstance);
    }

    /**
     * The statement's printed text, minus its trailing line break, goes into the message, and the
     * node itself into the context for deletion.
     */
    private void saveDefectAndRemoveNeverExecutedCode(CompilationUnit compilationUnit, ASTNode warningNode) {
        String message = "Remove never executed statement '" +
                JavaCodeUtils.trimTrailingLineBreak(warningNode.toString()) + "'.";
        DefectInstance defectInstance = saveDefectInstance(compilationUnit, warningNode, message);
        defectInstance.getContext().add("warningNode", warningNode);
        saveDefectInstance(defectInstance);
    }

    /**
     * Builds a defect on a single line with a 1-based column and stores the compilation unit for
     * generateFixCode. It does not record the defect; callers add their fix key and then pass it
     * to the one-argument saveDefectInstance.
     */
    private DefectInstance saveDefectInstance(CompilationUnit compilationUnit, ASTNode node, String message) {
        int lineNum = compilationUnit.getLineNumber(node.getStartPosition());
        int columnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
        DefectInstance defectInstance = createADummyDefectInstance(lineNum, lineNum, columnNum);
        defectInstance.getContext().add("compilationUnit", compilationUnit);
        defectInstance.setMessage(message);
        return defectInstance;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The description is built on first request and cached in the inherited field, so later
        // calls return the same object.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.INVALID_OR_NOT_EXECUTED_CODE;
            fixerInfo.description = DefectFixerType4Java.INVALID_OR_NOT_EXECUTED_CODE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // Each defect carries at most one of removeNode, fragment, warningNode or fixCode, and
        // they are tested in that order.
        CompilationUnit compilationUnit = (CompilationUnit) defectInstance.getContext().get("compilationUnit").get(0);
        if (defectInstance.getContext().get("removeNode") != null) {
            ASTNode astNode = (ASTNode) defectInstance.getContext().get("removeNode").get(0);
            // An unused variable whose initializer may have side effects is reported but kept.
            if (astNode instanceof VariableDeclarationStatement && hasSideEffects(astNode)) {
                return;
            }
            // Every line the node spans is deleted, from its start line through its end line.
            int startLineNum = compilationUnit.getLineNumber(astNode.getStartPosition());
            int endLineNum = compilationUnit.getLineNumber(astNode.getStartPosition() + astNode.getLength());
            JavaCodeUtils.deleteLines(defectInstance, startLineNum, endLineNum);
        } else if (defectInstance.getContext().get("fragment") != null) {
            VariableDeclarationStatement statement = (VariableDeclarationStatement) defectInstance.getContext().get("statement").get(0);
            VariableDeclarationFragment fragment = (VariableDeclarationFragment) defectInstance.getContext().get("fragment").get(0);
            if (hasSideEffects(fragment)) {
                return;
            }
            // The fix rewrites only the line of the removed variable's name, replacing it with one
            // declaration per remaining fragment.
            int lineNum = defectInstance.getMainBuggyLineNumber();
            Type typeNode = statement.getType();
            String type = typeNode.toString();
            String lineContent = getCurrentFileLines().get(lineNum - 1);
            int typeNodeIndex = compilationUnit.getColumnNumber(typeNode.getStartPosition());
            // Keeps everything before the type on that line, such as indentation and a final
            // modifier, and repeats it before each rebuilt declaration.
            String lineContentBeforeType = lineContent.substring(0, typeNodeIndex);
            StringBuilder fixedContent = new StringBuilder();
            List<VariableDeclarationFragment> fragments = statement.fragments();
            // Filtering into a new list leaves the AST's fragment list untouched.
            fragments = fragments.stream().filter(x -> x != fragment).collect(Collectors.toList());
            // For     int a = 1, b, c = 2; with b removed, the result is     int a = 1; and
            // int c = 2; on two lines joined by the system line separator.
            for (int i = 0; i < fragments.size(); i++) {
                VariableDeclarationFragment variableDeclarationFragment = fragments.get(i);
                String content = getContent(type, variableDeclarationFragment);
                fixedContent.append(lineContentBeforeType).append(content);
                if (i < fragments.size() - 1) {
                    fixedContent.append(System.lineSeparator());
                }
            }
            JavaCodeUtils.updateLine(defectInstance, lineNum, fixedContent.toString());
        } else if (defectInstance.getContext().get("warningNode") != null) {
            ASTNode warningNode = (ASTNode) defectInstance.getContext().get("warningNode").get(0);
            int startLineNum = compilationUnit.getLineNumber(warningNode.getStartPosition());
            int endLineNum = compilationUnit.getLineNumber(warningNode.getStartPosition() + warningNode.getLength());
            // Never-executed code is removed the same way, every line from the statement's start
            // line through its end line.
            JavaCodeUtils.deleteLines(defectInstance, startLineNum, endLineNum);
        } else if (defectInstance.getContext().get("fixCode") != null) {
            String fixCode = (String) defectInstance.getContext().get("fixCode").get(0);
            int lineNum = defectInstance.getMainBuggyLineNumber();
            // The one-line fixCode replaces the whole line where the defect was reported.
            JavaCodeUtils.updateLine(defectInstance, lineNum, fixCode);
        } else {
            return;
        }
        // Reached only when one of the branches above applied a fix; a defect with no fix key, or
        // with a side effect, stays unfixed.
        defectInstance.setFixDesc(defectInstance.getMessage());
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    /**
     * Prints one fragment as a standalone declaration. A dimension written after the name moves
     * onto the type, so int a[] = {1} becomes int[] a = {1};. A type that already ends in [] is
     * used as it is.
     */
    private String getContent(String type, VariableDeclarationFragment variableDeclarationFragment) {
        String name = variableDeclarationFragment.getName().getIdentifier();
        Expression iniExp = variableDeclarationFragment.getInitializer();
        String content;
        if (type.endsWith("[]")) {
            if (iniExp != null) {
                content = type + " " + name + " = " + iniExp + ";";
            } else {
                content = type + " " + name + ";";
            }
        } else {
            if (iniExp != null) {
                if (variableDeclarationFragment.getExtraDimensions() > 0) {
                    content = type + "[] " + name + " = " + iniExp + ";";
                } else {
                    content = type + " " + name + " = " + iniExp + ";";
                }
            } else {
                // Without an initializer, a fragment printed as its name followed by [] is the one
                // case treated as an array declared on the name.
                if (variableDeclarationFragment.toString().equals(name + "[]")) {
                    content = type + "[] " + name + ";";
                } else {
                    content = type + " " + name + ";";
                }
            }
        }
        return content;
    }

    /**
     * Gathers, in one preorder walk, every node the checks read. Each visit returns true, so
     * nested methods, loops and statements are collected too, and outer nodes come before the
     * inner ones they contain. The outer class reads these lists directly once the walk is done.
     */
    private static class InternalASTVisitor extends ASTVisitor {
        private final List<MethodDeclaration> methodDeclarations = new ArrayList<>();
        private final List<MethodInvocation> methodInvocations = new ArrayList<>();
        private final List<ExpressionMethodReference> expressionMethodReferences = new ArrayList<>();
        private final List<VariableDeclarationStatement> variableDeclarationStatements = new ArrayList<>();
        private final List<SimpleName> simpleNames = new ArrayList<>();
        /**
         * Literals found anywhere inside a final field declaration;
         * getASTNodeInFieldBooleanLiterals later keeps only direct initializers.
         */
        private final List<BooleanLiteral> fieldBooleanLiterals = new ArrayList<>();
        /**
         * Holds every if, while, do and for statement; their conditions are read through
         * getExpression.
         */
        private final List<ASTNode> judgmentASTNodes = new ArrayList<>();

        @Override
        public boolean visit(MethodDeclaration node) {
            methodDeclarations.add(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(MethodInvocation node) {
            methodInvocations.add(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(ExpressionMethodReference node) {
            expressionMethodReferences.add(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(VariableDeclarationStatement node) {
            variableDeclarationStatements.add(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(SimpleName node) {
            simpleNames.add(node);
            return super.visit(node);
        }

        // Collects boolean literals that sit inside a final field declaration.
        @Override
        public boolean visit(BooleanLiteral node) {
            // Climbs through all ancestors, so a literal nested anywhere in the field's
            // initializer is caught. Modifiers are compared by text, and static is not required.
            ASTNode parent = node.getParent();
            while (parent != null) {
                if (parent instanceof FieldDeclaration) {
                    FieldDeclaration fieldDeclaration = (FieldDeclaration) parent;
                    if (fieldDeclaration.modifiers().stream().anyMatch(x -> x.toString().equals("final"))) {
                        fieldBooleanLiterals.add(node);
                        break;
                    }
                }
                parent = parent.getParent();
            }
            return super.visit(node);
        }

        @Override
        public boolean visit(IfStatement node) {
            judgmentASTNodes.add(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(WhileStatement node) {
            judgmentASTNodes.add(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(DoStatement node) {
            judgmentASTNodes.add(node);
            return super.visit(node);
        }

        @Override
        public boolean visit(ForStatement node) {
            judgmentASTNodes.add(node);
            return super.visit(node);
        }
    }
}
