/*
 * Finds classes that hold a private static field of their own type and reports four kinds of
 * findings: non-private constructors, an accessor returning the lazy instance without locking, and
 * Serializable or Cloneable among the implemented interfaces. One pre-order AST pass records such
 * classes through checkSingletonUsage and collects the return statements of their methods. Only
 * after that pass does each recorded class go through checkSingletonOnMethod and
 * checkSingletonOnImplement. The singletonField map, filled by checkSingletonUsage and read by
 * isDoubleLock, carries each class's instance field between these steps.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.object;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.ASTUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class UntrustedSingletonFixer extends JavaGenericDefectFixer {
    private static final String CONSTRUCTOR = "Constructor should be private in singleton";
    private static final String SERIALIZABLE = "Do not implement Serializable in singleton";
    private static final String CLONEABLE = "Do not implement Cloneable in singleton";
    private static final String DOUBLE_LOCK = "Use double lock with synchronized keyword";

    /**
     * Maps each recorded class to its instance field. Entries are added by checkSingletonUsage and
     * looked up by isDoubleLock, and the map lives as long as this fixer object.
     */
    private Map<TypeDeclaration, FieldDeclaration> singletonField = new HashMap<>();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = fileModel.getCompilationUnit();

        // Each pair holds a singleton type and the name of its lazy instance field (see
        // checkSingletonUsage).
        List<Pair<TypeDeclaration, String>> typePairs = new ArrayList<>();
        // Return statements of recorded classes' methods, grouped by their method; a set per
        // method stores each statement once.
        Map<MethodDeclaration, Set<ReturnStatement>> methodMap = new HashMap<>();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration typeDcl) {
                if (!typeDcl.isInterface()) {
                    // The visitor is pre-order, so a class is recorded here before the return
                    // statements in its body are reached.
                    checkSingletonUsage(typeDcl).ifPresent(typePairs::add);
                }
                return super.visit(typeDcl);
            }

            @Override
            public boolean visit(ReturnStatement rtStt) {
                // While no class has been recorded, returning false skips this statement's
                // subtree.
                if (typePairs.isEmpty()) {
                    return false;
                }

                // A return is kept only when the method that JavaCodeUtils.findParentByType yields
                // is one declared directly by a recorded class, since getMethods lists only those.
                JavaCodeUtils.findParentByType(rtStt, MethodDeclaration.class).ifPresent(mtdDcl -> {
                    List<MethodDeclaration> singletonMtds = typePairs.stream()
                            .map(pair -> Arrays.asList(pair.getKey().getMethods())).flatMap(Collection::stream)
                            .collect(Collectors.toList());
                    if (!singletonMtds.contains(mtdDcl)) {
                        return;
                    }

                    if (methodMap.containsKey(mtdDcl)) {
                        methodMap.get(mtdDcl).add(rtStt);
                    } else {
                        methodMap.put(mtdDcl, new HashSet<>(Collections.singletonList(rtStt)));
                    }
                });

                return super.visit(rtStt);
            }
        });

        // Checks run only after the whole unit is visited, so methodMap is complete for every
        // recorded class.
        for (Pair<TypeDeclaration, String> typePair : typePairs) {
            checkSingletonOnMethod(typePair, methodMap, compilationUnit);
            checkSingletonOnImplement(typePair, compilationUnit);
        }

        return getCurrentFileDefectInstances();
    }

    private Optional<Pair<TypeDeclaration, String>> checkSingletonUsage(TypeDeclaration typeDcl) {
        // Takes the first field that is private, static and of a simple type spelled exactly as
        // the class's own name; a qualified spelling such as Outer.Foo does not match.
        for (FieldDeclaration fieldDecl : typeDcl.getFields()) {
            List<String> modifiers = ASTUtils.getModifierNames(fieldDecl.modifiers());
            if (modifiers.contains("private") && modifiers.contains("static")
                    && fieldDecl.getType() instanceof SimpleType) {
                SimpleType fieldType = (SimpleType) fieldDecl.getType();
                if (typeDcl.getName().getIdentifier().equals(fieldType.getName().toString())) {
                    // Only a lazy instance, left null at its declaration, is named, so that returns
                    // of an eagerly created instance match nothing.
                    VariableDeclarationFragment fragment = (VariableDeclarationFragment) fieldDecl.fragments().get(0);
                    // Example: private static Foo instance; (or = null) yields instance. private
                    // static Foo INSTANCE = new Foo(); yields the fragment text INSTANCE=new
                    // Foo(). Only the first fragment is examined.
                    String instanceName = fragment.getInitializer() == null
                            || fragment.getInitializer() instanceof NullLiteral
                            ? fragment.getName().getIdentifier() : fragment.toString();
                    // Stored for every class that gets a pair, so isDoubleLock always finds an
                    // entry for the classes it is asked about.
                    singletonField.put(typeDcl, fieldDecl);
                    return Optional.of(Pair.of(typeDcl, instanceName));
                }
            }
        }

        return Optional.empty();
    }

    private void checkSingletonOnMethod(Pair<TypeDeclaration, String> typePair,
            Map<MethodDeclaration, Set<ReturnStatement>> methodMap,
            CompilationUnit compilationUnit) {
        TypeDeclaration typeDcl = typePair.getKey();
        // Line and column point at the method name; getColumnNumber is zero-based, hence the plus
        // one.
        for (MethodDeclaration mtdDecl : typeDcl.getMethods()) {
            int line = compilationUnit.getLineNumber(mtdDecl.getName().getStartPosition());
            int column = compilationUnit.getColumnNumber(mtdDecl.getName().getStartPosition()) + 1;
            // Every constructor lacking private is reported, regardless of its body.
            if (mtdDecl.isConstructor()
                    && !ASTUtils.getModifierNames(mtdDecl.modifiers()).contains("private")) {
                DefectInstance defectInstance = createADummyDefectInstance(line, line, column);
                defectInstance.setMessage(CONSTRUCTOR);
                defectInstance.getContext().add("method", mtdDecl);
                saveDefectInstance(defectInstance);
            } else if (methodMap.containsKey(mtdDecl) && mtdDecl.getReturnType2() instanceof SimpleType
                    && typeDcl.getName().toString().equals(mtdDecl.getReturnType2().toString())) {
                // Reached only for methods that had returns collected and whose return type reads
                // as the class name.
                for (ReturnStatement rtStt : methodMap.get(mtdDecl)) {
                    // Only a return of the bare instance name counts: return instance; matches,
                    // while return this.instance; does not.
                    if (!typePair.getValue().equals(rtStt.getExpression().toString())) {
                        continue;
                    }
                    // Either a synchronized guard or a volatile double-checked null test clears
                    // the method; otherwise one defect is recorded.
                    if (!isSynchronized(mtdDecl) && !isDoubleLock(typeDcl, mtdDecl)) {
                        DefectInstance defectInstance = createADummyDefectInstance(line, line, column);
                        defectInstance.setMessage(DOUBLE_LOCK);
                        defectInstance.getContext().add("method", mtdDecl);
                        saveDefectInstance(defectInstance);
                        // report at most once per method
                        break;
                    }
                }
            }
        }
    }

    /**
     * Recognises double-checked locking. The field must be volatile, and some if testing it
     * against null must contain, below a synchronized statement, another if with the same test.
     */
    private boolean isDoubleLock(TypeDeclaration typeDecl, MethodDeclaration method) {
        FieldDeclaration fieldDecl = this.singletonField.get(typeDecl);
        if (!ASTUtils.getModifierNames(fieldDecl.modifiers()).contains("volatile")) {
            return false;
        }

        // A one-element array lets the anonymous visitors set the result, since captured locals
        // must be effectively final.
        boolean[] doubleCheck = {false};
        method.accept(new ASTVisitor() {
            @Override
            public boolean visit(IfStatement outIfStmt) {
                if (!isFieldNullCheck(fieldDecl, outIfStmt)) {
                    return super.visit(outIfStmt);
                }

                // A second visitor scans the subtree of the matching outer if for the inner null
                // test.
                outIfStmt.accept(new ASTVisitor() {
                    @Override
                    public boolean visit(IfStatement innerIfStmt) {
                        // Example: if (instance == null) { synchronized (Foo.class) { if (instance
                        // == null) { instance = new Foo(); } } } passes, because the inner if's
                        // ancestors reach the synchronized statement before the outer if.
                        if (isFieldNullCheck(fieldDecl, innerIfStmt) && hasSynchronizedStmt(innerIfStmt, outIfStmt)) {
                            doubleCheck[0] = true;
                        }

                        return super.visit(innerIfStmt);
                    }

                });

                return super.visit(outIfStmt);
            }
        });

        return doubleCheck[0];
    }

    /**
     * Accepts both instance == null and null == instance; != or any other operator gives false.
     */
    private boolean isFieldNullCheck(FieldDeclaration fieldDecl, IfStatement ifStmt) {
        Expression expr = ifStmt.getExpression();
        if (!(expr instanceof InfixExpression)) {
            return false;
        }

        Expression lhs = ((InfixExpression) expr).getLeftOperand();
        Expression rhs = ((InfixExpression) expr).getRightOperand();
        InfixExpression.Operator op = ((InfixExpression) expr).getOperator();
        if (!op.equals(InfixExpression.Operator.EQUALS)) {
            return false;
        }

        return (isFieldReference(lhs, fieldDecl) && rhs instanceof NullLiteral)
                || (isFieldReference(rhs, fieldDecl) && lhs instanceof NullLiteral);
    }

    /**
     * Compares identifiers only, using the name of the field's first declared fragment.
     */
    private boolean isFieldReference(Expression expr, FieldDeclaration fieldDecl) {
        String fieldName = ((VariableDeclarationFragment) fieldDecl.fragments().get(0)).getName().getIdentifier();
        // this.instance is a FieldAccess, not a Name, so that spelling is rejected here. A
        // qualified name such as Foo.instance is handed to JavaCodeUtils.getSimpleName.
        if (!(expr instanceof Name)) {
            return false;
        }

        SimpleName simpleName = JavaCodeUtils.getSimpleName((Name) expr);
        if (simpleName == null) {
            return false;
        } else {
            return simpleName.getIdentifier().equals(fieldName);
        }
    }

    /**
     * Walks up from the inner if and stops on reaching the outer one, so only a synchronized
     * statement between the two counts.
     */
    private boolean hasSynchronizedStmt(IfStatement innerIfStmt, IfStatement outIfStmt) {
        ASTNode parent = innerIfStmt.getParent();
        while (parent != null && !parent.equals(outIfStmt)) {
            if (parent instanceof SynchronizedStatement) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }

    /**
     * Treats a method as locked when it is declared synchronized, or when it holds a synchronized
     * (Foo.class) block that creates a new Foo.
     */
    private boolean isSynchronized(MethodDeclaration method) {
        if (ASTUtils.getModifierNames(method.modifiers()).contains("synchronized")) {
            return true;
        }

        // The cast holds because methods reach here from TypeDeclaration.getMethods, so their
        // parent is that declaration.
        TypeDeclaration typeDeclaration = (TypeDeclaration) method.getParent();
        String type = typeDeclaration.getName().getIdentifier();
        AtomicBoolean isSynchronized = new AtomicBoolean(false);
        method.accept(new ASTVisitor() {
            @Override
            public boolean visit(SynchronizedStatement node) {
                Expression lock = node.getExpression();
                Block body = node.getBody();
                // This matches the text from ASTNode.toString, which prints assignments without
                // spaces. So instance = new Foo(); inside synchronized (Foo.class) contains =new
                // Foo(. A lock on any other object, such as synchronized (LOCK), does not count.
                if (lock.toString().equals(type + ".class") && body.toString().contains("=new " + type + "(")) {
                    isSynchronized.set(true);
                }
                return super.visit(node);
            }
        });

        return isSynchronized.get();
    }

    /**
     * Reports each implemented interface written as the bare text Serializable or Cloneable. A
     * qualified spelling such as java.io.Serializable gives other text, and parameterized
     * interfaces are skipped.
     */
    private void checkSingletonOnImplement(Pair<TypeDeclaration, String> typePair,
            CompilationUnit compilationUnit) {
        for (Object obj : typePair.getKey().superInterfaceTypes()) {
            if (!(obj instanceof SimpleType)) {
                continue;
            }

            SimpleType superInterface = (SimpleType) obj;
            int line = compilationUnit.getLineNumber(superInterface.getStartPosition());
            int column = compilationUnit.getColumnNumber(superInterface.getStartPosition()) + 1;
            if ("Serializable".equals(superInterface.toString())) {
                DefectInstance defectInstance = createADummyDefectInstance(line, line, column);
                defectInstance.setMessage(SERIALIZABLE);
                // The interface node is attached to the defect's context under the key class, just
                // as constructors and accessors are attached under method.
                defectInstance.getContext().add("class", superInterface);
                saveDefectInstance(defectInstance);
            }

            if ("Cloneable".equals(superInterface.toString())) {
                DefectInstance defectInstance = createADummyDefectInstance(line, line, column);
                defectInstance.setMessage(CLONEABLE);
                defectInstance.getContext().add("class", superInterface);
                saveDefectInstance(defectInstance);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on the first call and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo fi = new FixerInfo();
            fi.type = DefectFixerType4Java.UNTRUSTED_SINGLETON;
            fi.description = DefectFixerType4Java.UNTRUSTED_SINGLETON.getDescription();

            fixerInfo = fi;
        }
        return fixerInfo;
    }
}
