package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration;

import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * Shared helpers for fixers that judge loops without a clear exit. Every range check compares line
 * numbers, not offsets, so nodes that share a line count as overlapping.
 */
public abstract class AbstractInfiniteLoopInvalidCodeFixer extends JavaGenericDefectFixer {
    // Thread class or related interfaces
    protected static final String RUNNABLE = "Runnable";
    protected static final String THREAD = "Thread";

    protected static final String RUN = "run";

    // Thread class or related interfaces
    protected static final String CALLABLE = "Callable";
    protected static final String CALL = "call";

    /**
     * Get the return, throw statement list in compilationUnit
     *
     * @param compilationUnit CompilationUnit instance
     * @return return, throw statement list
     */
    protected List<ASTNode> getReturnThrowStatementList(CompilationUnit compilationUnit) {
        // Return, throw statements
        List<ASTNode> returnThrowStatementList = new ArrayList<>();

        // Collect return and throw statements
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ReturnStatement node) {
                returnThrowStatementList.add(node);
                return super.visit(node);
            }

            @Override
            public boolean visit(ThrowStatement node) {
                returnThrowStatementList.add(node);
                return super.visit(node);
            }
        });
        return returnThrowStatementList;
    }

    /**
     * Get the break statement list in compilationUnit
     *
     * @param compilationUnit CompilationUnit instance
     * @return break statement list
     */
    protected List<ASTNode> getBreakStatementList(CompilationUnit compilationUnit) {
        // Break statements
        List<ASTNode> breakStatementList = new ArrayList<>();

        // Collect break statements
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(BreakStatement node) {
                breakStatementList.add(node);
                return super.visit(node);
            }
        });
        return breakStatementList;
    }

    /**
     * Collects the Thread, Runnable and Callable instance creations in compilationUnit
     *
     * @param compilationUnit CompilationUnit instance
     * @return all classInstanceCreation, such as Thread, Runnable, Callable
     */
    protected List<ASTNode> getThreadClassInstanceCreationList(CompilationUnit compilationUnit) {
        // Collect class instance creation, such as Thread, Runnable, Callable
        List<ASTNode> threadClassInstanceCreationList = new ArrayList<>();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ClassInstanceCreation node) {
                // Matches on the type's source text, so only the bare names Runnable, Thread and
                // Callable count. A qualified name such as java.lang.Thread, or a parameterized
                // one such as Callable<Integer>, is not collected.
                if (RUNNABLE.equals(node.getType().toString()) || THREAD.equals(node.getType().toString())
                        || CALLABLE.equals(node.getType().toString())) {
                    threadClassInstanceCreationList.add(node);
                }
                return super.visit(node);
            }
        });

        return threadClassInstanceCreationList;
    }

    /**
     * 2. Exclude the situation that the exit condition is not in the main thread
     *
     * @param statement                    while statement or for sentence
     * @param compilationUnit              CompilationUnit instance
     * @param threadClassInstanceCreationList all classInstanceCreation, such as Thread, Runnable, Callable
     * @return true or false
     */
    protected boolean validateThreadAndRunMethod(ASTNode statement, CompilationUnit compilationUnit,
            List<ASTNode> threadClassInstanceCreationList) {
        // Line number that the statement start
        int startNum = compilationUnit.getLineNumber(statement.getStartPosition());

        // Line number that the statement end
        int endNum = compilationUnit.getLineNumber(statement.getStartPosition() + statement.getLength());

        // The statement lies within a Thread, Runnable or Callable creation, return true
        if (threadClassInstanceCreationList.stream()
                .anyMatch(x -> (compilationUnit.getLineNumber(x.getStartPosition()) <= startNum
                        && compilationUnit.getLineNumber(x.getStartPosition() + x.getLength()) >= endNum))) {
            // Reached when some creation's line span encloses the statement's span. For example, a
            // creation on lines 10 to 20 encloses a statement on lines 12 to 15. A creation that
            // ends on the statement's last line still encloses it.
            return true;
        }

        // Runnable or Thread case: the statement must sit in a method named run, or in a method
        // that run calls, and the enclosing type must also implement Runnable or extend Thread.
        if (validateMethodInvocationInRunMethod(statement, RUN) || validateRunMethod(statement, RUN)) {
            if (validateRunnableImplementsClass(statement, RUNNABLE) || validateExtendsThreadClass(statement)) {
                return true;
            }
        }

        // Callable
        if (validateRunnableImplementsClass(statement, CALLABLE)) {
            // Callable case: both conditions must hold, as above, with call in place of run.
            if (validateRunMethod(statement, CALL) || validateMethodInvocationInRunMethod(statement, CALL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * run method invoke other method
     *
     * @param statement     ASTNode instance
     * @param callOrRun      run method name
     * @return true or false
     */
    private boolean validateMethodInvocationInRunMethod(ASTNode statement, String callOrRun) {
        // MethodDeclaration
        MethodDeclaration methodDeclaration = getMethodDeclaration(statement);
        if (methodDeclaration == null) {
            return false;
        }
        // The method name to be called in run method
        String methodName = methodDeclaration.getName().getIdentifier();

        // TypeDeclaration
        TypeDeclaration typeDeclaration = getTypeDeclaration(statement);
        if (typeDeclaration == null) {
            return false;
        }

        // Only the nearest enclosing TypeDeclaration is searched. Anonymous class bodies are not
        // TypeDeclaration nodes, so they are passed over in favour of the named type around them.
        List<ASTNode> bodyDeclarations = typeDeclaration.bodyDeclarations();
        bodyDeclarations = bodyDeclarations.stream()
                .filter(x -> x instanceof MethodDeclaration)
                .collect(Collectors.toList());

        for (ASTNode astNode : bodyDeclarations) {
            MethodDeclaration method = (MethodDeclaration) astNode;
            if (!callOrRun.equals(method.getName().getIdentifier())) {
                continue;
            }

            // Only top-level expression statements of run or call are examined. A call nested in
            // an if, a loop or a try block, or used as a value, is not found.
            if (method.getBody() == null) {
                continue;
            }
            List<ASTNode> statements = method.getBody().statements();
            statements = statements.stream()
                    .filter(x -> x instanceof ExpressionStatement)
                    .collect(Collectors.toList());
            for (ASTNode node : statements) {
                ExpressionStatement expressionStatement = (ExpressionStatement) node;
                Expression expression = expressionStatement.getExpression();
                if (!(expression instanceof MethodInvocation)) {
                    continue;
                }

                String identifier = ((MethodInvocation) expression).getName().getIdentifier();
                // Matched by simple name only, so an overload or a same-named method called on
                // another object also counts.
                if (identifier.equals(methodName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * it is the run method
     *
     * @param statement ASTNode instance
     * @param methodName run method name
     * @return true or false
     */
    private boolean validateRunMethod(ASTNode statement, String methodName) {
        // MethodDeclaration
        MethodDeclaration methodDeclaration = getMethodDeclaration(statement);
        if (methodDeclaration == null) {
            return false;
        }
        return methodName.equals(methodDeclaration.getName().getIdentifier());
    }

    /**
     * statement implements Runnable or Callable
     *
     * @param statement ASTNode instance
     * @param interfaceName Runnable or Callable
     * @return true or false
     */
    private boolean validateRunnableImplementsClass(ASTNode statement, String interfaceName) {
        // TypeDeclaration
        TypeDeclaration typeDeclaration = getTypeDeclaration(statement);
        if (typeDeclaration == null) {
            return false;
        }
        // Compared by source text, so "Callable<String>" does not equal "Callable", and a
        // qualified interface name does not match either.
        List list = typeDeclaration.superInterfaceTypes();
        return list.stream()
                .anyMatch(x -> interfaceName.equals(x.toString()));
    }

    /**
     * statement extends Thread
     *
     * @param statement ASTNode instance
     * @return true or false
     */
    private boolean validateExtendsThreadClass(ASTNode statement) {
        // TypeDeclaration
        TypeDeclaration typeDeclaration = getTypeDeclaration(statement);
        if (typeDeclaration == null) {
            return false;
        }
        Type superClassType = typeDeclaration.getSuperclassType();
        // getSuperclassType is null when the class has no extends clause. Only the bare name
        // Thread matches.
        return superClassType != null && THREAD.equals(superClassType.toString());
    }

    /**
     * statement in method or initializer, and get this method or initializer
     *
     * @param node ASTNode instance
     * @return method or initializer
     */
    protected ASTNode getMethodDeclarationOrInitializer(ASTNode node) {
        // MethodDeclaration
        ASTNode result = getMethodDeclaration(node);
        // An enclosing method takes precedence; the initializer is looked up only when no method
        // encloses the node.
        if (result == null) {
            // Initializer
            result = getInitializer(node);
        }
        return result;
    }

    /**
     * statement in method, and get this method
     *
     * @param node ASTNode instance
     * @return method
     */
    protected MethodDeclaration getMethodDeclaration(ASTNode node) {
        // The walk starts at the node itself, so a MethodDeclaration passed in is returned as is.
        // Returns null once the root is passed without a match.
        ASTNode parent = node;

        while (parent != null) {
            if (parent instanceof MethodDeclaration) {
                return (MethodDeclaration) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * statement in initializer, and get this initializer
     *
     * @param node ASTNode instance
     * @return initializer
     */
    protected Initializer getInitializer(ASTNode node) {
        ASTNode parent = node;

        while (parent != null) {
            if (parent instanceof Initializer) {
                return (Initializer) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * statement in TypeDeclaration, and get this TypeDeclaration
     *
     * @param node ASTNode instance
     * @return TypeDeclaration
     */
    protected TypeDeclaration getTypeDeclaration(ASTNode node) {
        ASTNode parent = node;

        while (parent != null) {
            if (parent instanceof TypeDeclaration) {
                return (TypeDeclaration) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Get the Expression within the range of if, while, do, for
     *
     * @param astNode ASTNode instance
     * @return Expression expression
     */
    protected Expression getExpression(ASTNode astNode) {
        // Returns null for any other node type. It is also null for a for statement with no
        // condition, as in for (;;), because JDT leaves that expression absent.
        Expression expression = null;

        if (astNode instanceof IfStatement) {
            IfStatement ifStatement = (IfStatement) astNode;
            expression = ifStatement.getExpression();
        }

        if (astNode instanceof WhileStatement) {
            WhileStatement whileStatement = (WhileStatement) astNode;
            expression = whileStatement.getExpression();
        }

        if (astNode instanceof DoStatement) {
            DoStatement doStatement = (DoStatement) astNode;
            expression = doStatement.getExpression();
        }

        if (astNode instanceof ForStatement) {
            ForStatement forStatement = (ForStatement) astNode;
            expression = forStatement.getExpression();
        }

        return expression;
    }

    /**
     * Get the block of while, do, for
     *
     * @param astNode ASTNode instance
     * @return Block block
     */
    protected Block getBlock(ASTNode astNode) {
        // Returns null when the body is a single statement without braces, and for node kinds
        // other than while, do and for, including IfStatement.
        Block block = null;

        if (astNode instanceof WhileStatement) {
            WhileStatement whileStatement = (WhileStatement) astNode;
            Statement body = whileStatement.getBody();
            if (body instanceof Block) {
                block = (Block) body;
            }
        }

        if (astNode instanceof DoStatement) {
            DoStatement doStatement = (DoStatement) astNode;
            Statement body = doStatement.getBody();
            if (body instanceof Block) {
                block = (Block) body;
            }
        }

        if (astNode instanceof ForStatement) {
            ForStatement forStatement = (ForStatement) astNode;
            Statement body = forStatement.getBody();
            if (body instanceof Block) {
                block = (Block) body;
            }
        }

        return block;
    }

    /**
     * Get non-looping range
     *
     * @param startNum       statement start num
     * @param endNum         statement end num
     * @param startEndNumMap start num and end num map
     * @return No-loop range
     */
    protected Map<Integer, Integer> getNoLoopStartEndMap(int startNum, int endNum, Map<Integer, Integer> startEndNumMap) {
        // No-loop range
        Map<Integer, Integer> noLoopStartEndMap = new HashMap<>();

        // Splits [startNum, endNum] into gaps not covered by nested loops. Only loops starting
        // strictly after startNum and ending strictly before endNum are considered. Example: outer
        // loop on lines 1 to 20, inner loops on 5 to 8 and 12 to 14. The first gives {1:5, 8:20}.
        // The second lies inside 8 to 20, so the result is {1:5, 8:12, 14:20}.
        Iterator<Entry<Integer, Integer>> iterator = new TreeMap<>(startEndNumMap).entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, Integer> entry = iterator.next();
            Integer startNumKey = entry.getKey();
            Integer endNumValue = entry.getValue();
            if (startNumKey != startNum && startNumKey > startNum && endNumValue < endNum) {
                if (noLoopStartEndMap.isEmpty()) {
                    noLoopStartEndMap.put(startNum, startNumKey);
                    noLoopStartEndMap.put(endNumValue, endNum);
                } else {
                    Iterator<Entry<Integer, Integer>> loopIterator = noLoopStartEndMap.entrySet().iterator();
                    Map<Integer, Integer> tmpMap = new HashMap<>();
                    while (loopIterator.hasNext()) {
                        Entry<Integer, Integer> entryInNoLoopMap = loopIterator.next();
                        Integer startNumKeyInNoLoopMap = entryInNoLoopMap.getKey();
                        Integer endNumValueInNoLoopMap = entryInNoLoopMap.getValue();
                        if (startNumKey > startNumKeyInNoLoopMap && endNumValue < endNumValueInNoLoopMap) {
                            tmpMap.put(startNumKeyInNoLoopMap, startNumKey);
                            tmpMap.put(endNumValue, endNumValueInNoLoopMap);
                        }
                    }
                    // putAll overwrites the enclosing gap's key with its shortened end and adds
                    // the trailing gap after the inner loop. This way the original gap is
                    // replaced, not duplicated.
                    noLoopStartEndMap.putAll(tmpMap);
                }
            }
        }

        // With no nested loops the whole range is one gap.
        if (noLoopStartEndMap.isEmpty()) {
            noLoopStartEndMap.put(startNum, endNum);
        }
        return noLoopStartEndMap;
    }

    /**
     * A break statement is normal
     *
     * @param startNum           statement start num
     * @param endNum             statement end num
     * @param compilationUnit    CompilationUnit instance
     * @param breakStatementList break statements
     * @param startEndNumMap     start num and end num map
     * @return true or false
     */
    protected boolean validateBreakInLoop(int startNum, int endNum, CompilationUnit compilationUnit,
            List<ASTNode> breakStatementList, Map<Integer, Integer> startEndNumMap) {
        // 获取无循环区间
        Map<Integer, Integer> noLoopStartEndMap = getNoLoopStartEndMap(startNum, endNum, startEndNumMap);

        // A break counts when its whole line span lies inside one gap. Gaps share their boundary
        // lines with inner loops, so a break on an inner loop's first or last line still counts.
        // Returns false for an empty break list.
        Iterator<Entry<Integer, Integer>> iterator = noLoopStartEndMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, Integer> entry = iterator.next();
            Integer startNumKey = entry.getKey();
            Integer endNumValue = entry.getValue();
            // The loop contains break statements
            if (breakStatementList.stream().anyMatch(x ->
                    (compilationUnit.getLineNumber(x.getStartPosition()) >= startNumKey
                            && compilationUnit.getLineNumber(x.getStartPosition() + x.getLength()) <= endNumValue))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get map from start num to end num, if, while, do, for and other statements
     *
     * @param compilationUnit CompilationUnit instance
     * @param infiniteLoopList if, while, do, for, Loops without a clear exit, loops
     * @return map
     */
    protected Map<Integer, Integer> getStartEndNumMap(CompilationUnit compilationUnit,
            List<ASTNode> infiniteLoopList) {
        // map from start num to end num
        Map<Integer, Integer> startEndNumMap = new HashMap<>();
        for (ASTNode node : infiniteLoopList) {
            int startNum = compilationUnit.getLineNumber(node.getStartPosition());
            int endNum = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
            // Keyed by start line, so two nodes that start on the same line keep only the last
            // one's end line.
            startEndNumMap.put(startNum, endNum);
        }
        return startEndNumMap;
    }
}
