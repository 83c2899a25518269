/*
 * Walks a compilation unit while keeping a stack of variable scopes and a stack of enclosing class
 * names, so a subclass can ask getExprType for an expression's type at the current point of the
 * walk. Each method, block, for, enhanced for, catch clause and lambda pushes a fresh map on entry
 * and pops it on endVisit. Declarations in between are put into the innermost map. Expression
 * typing recurses through parentheses, field access, calls and infix operands, and falls back to
 * the member maps taken from the hub and to literal rules. typesMatch compares argument and
 * parameter types for overload checks, treating primitives and their wrappers alike.
 */
package com.huawei.codebot.analyzer.java.crossfile.global.commonvisitor;

import com.huawei.codebot.analyzer.java.crossfile.global.ClassInferencer;
import com.huawei.codebot.analyzer.java.crossfile.global.ClassMemberAnalyzer;
import com.huawei.codebot.analyzer.java.crossfile.global.JavaAnalyzerHub;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.ClassInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.FieldInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.MethodInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.TypeInfo;
import com.huawei.codebot.analyzer.java.utils.ASTUtils;
import com.huawei.codebot.analyzer.java.utils.Constant;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Tracks the local variables and parameters in scope while walking a compilation unit, so that
 * subclasses can infer the static type of an expression (getExprType) from them, from the fields
 * and methods recorded by ClassMemberAnalyzer, and from literals. Types are qualified names as
 * ClassInferencer gives them, e.g. "java.lang.String", "java.lang.int", "a.b.Foo".
 */
public class LocalVariablesInMethodVisitor extends ASTVisitor {
    /**
     * Stands for the null literal; it matches any parameter that is not primitive.
     */
    private static final String NULL_TYPE = "null";

    /**
     * Maps wrapper simple names to primitive names, e.g. "Integer" to "int". isPrimitive reads the
     * values and unboxed the keys.
     */
    private static final Map<String, String> BOXED_TYPES = new HashMap<>();

    static {
        BOXED_TYPES.put("Integer", "int");
        BOXED_TYPES.put("Long", "long");
        BOXED_TYPES.put("Short", "short");
        BOXED_TYPES.put("Byte", "byte");
        BOXED_TYPES.put("Character", "char");
        BOXED_TYPES.put("Boolean", "boolean");
        BOXED_TYPES.put("Float", "float");
        BOXED_TYPES.put("Double", "double");
    }

    protected Map<String, ClassInfo> classInfoMap;

    /**
     * Keyed like "a.b.Foo.bar", each holding the overloads in recording order.
     */
    protected Map<String, List<MethodInfo>> methodInfoMap;

    /**
     * Keyed like "a.b.Foo.count"; fieldType builds this key from a class name and a field name.
     */
    protected Map<String, FieldInfo> fieldInfoMap;

    /**
     * Set when the walk enters the compilation unit.
     */
    protected ClassInferencer classInferencer;

    /**
     * Innermost scope first; each maps a variable name to its type.
     */
    private final Deque<Map<String, TypeInfo>> scopes = new ArrayDeque<>();

    /**
     * Qualified names of the classes being walked, innermost first.
     */
    private final Deque<String> classNames = new ArrayDeque<>();

    public LocalVariablesInMethodVisitor() {
        JavaAnalyzerHub hub = JavaAnalyzerHub.getInstance();
        // getOrDefault hands back the hub's own map when one exists, so later entries are still
        // seen. If ClassMemberAnalyzer has filed nothing yet, an empty immutable map is kept for
        // this visitor's whole life, so create the visitor after member analysis.
        classInfoMap = hub.classInfoRecord.getOrDefault(ClassMemberAnalyzer.class, Collections.emptyMap());
        methodInfoMap = hub.methodInfoRecord.getOrDefault(ClassMemberAnalyzer.class, Collections.emptyMap());
        fieldInfoMap = hub.fieldInfoRecord.getOrDefault(ClassMemberAnalyzer.class, Collections.emptyMap());
    }

    @Override
    public boolean visit(CompilationUnit node) {
        // A new inferencer is built from each compilation unit the walk enters.
        classInferencer = new ClassInferencer(node);
        return super.visit(node);
    }

    @Override
    public boolean visit(PackageDeclaration node) {
        // This and the next two overrides only defer to ASTVisitor, whose default returns true, so
        // children are still walked.
        return super.visit(node);
    }

    @Override
    public boolean visit(ImportDeclaration node) {
        return super.visit(node);
    }

    @Override
    public boolean visit(MethodInvocation node) {
        return super.visit(node);
    }

    @Override
    public boolean visit(TypeDeclaration node) {
        // A top-level class gets package plus name, e.g. "a.b" to "a.b.Foo". A nested one extends
        // its outer class's name, e.g. "a.b.Foo.Inner", matching ClassMemberAnalyzer's keys. Enum
        // and anonymous bodies push nothing, so names inside them resolve against the enclosing
        // class.
        String owner = classNames.isEmpty() ? ASTUtils.getPackageName(node) : classNames.peek();
        classNames.push(owner + "." + node.getName().getIdentifier());
        return super.visit(node);
    }

    @Override
    public void endVisit(TypeDeclaration node) {
        // JDT calls endVisit even when visit returns false, so every push here and below is
        // matched by a pop.
        classNames.pop();
    }

    @Override
    public boolean visit(MethodDeclaration node) {
        // Parameters are visited after this push, so they land in this method-level map, and the
        // body Block then pushes its own map inside it.
        scopes.push(new HashMap<>());
        return super.visit(node);
    }

    @Override
    public void endVisit(MethodDeclaration node) {
        scopes.pop();
    }

    @Override
    public boolean visit(Block node) {
        scopes.push(new HashMap<>());
        return super.visit(node);
    }

    @Override
    public void endVisit(Block node) {
        scopes.pop();
    }

    @Override
    public boolean visit(ForStatement node) {
        // Holds variables from the for initializer, e.g. "int i = 0", so they leave scope with the
        // loop.
        scopes.push(new HashMap<>());
        return super.visit(node);
    }

    @Override
    public void endVisit(ForStatement node) {
        scopes.pop();
    }

    @Override
    public boolean visit(EnhancedForStatement node) {
        // Holds the loop variable, which arrives as a SingleVariableDeclaration.
        scopes.push(new HashMap<>());
        return super.visit(node);
    }

    @Override
    public void endVisit(EnhancedForStatement node) {
        scopes.pop();
    }

    @Override
    public boolean visit(CatchClause node) {
        // Holds the caught exception parameter.
        scopes.push(new HashMap<>());
        return super.visit(node);
    }

    @Override
    public void endVisit(CatchClause node) {
        scopes.pop();
    }

    @Override
    public boolean visit(LambdaExpression node) {
        // Only explicitly typed lambda parameters are SingleVariableDeclarations. Untyped ones are
        // fragments, which are not recorded, so lookups of them fall through to fields.
        scopes.push(new HashMap<>());
        return super.visit(node);
    }

    @Override
    public void endVisit(LambdaExpression node) {
        scopes.pop();
    }

    @Override
    public boolean visit(SingleVariableDeclaration node) {
        // Covers method, catch, enhanced-for and typed lambda parameters. For a varargs parameter
        // JDT gives the element type, e.g. String for "String... args".
        declare(node.getName(), node.getType());
        return super.visit(node);
    }

    @Override
    public boolean visit(VariableDeclarationStatement node) {
        for (Object fragment : node.fragments()) {
            // All fragments share the statement's type, so in "int a, b[];" both a and b are
            // recorded as int.
            declare(((VariableDeclarationFragment) fragment).getName(), node.getType());
        }
        return super.visit(node);
    }

    @Override
    public boolean visit(VariableDeclarationExpression node) {
        // Also covers try-with-resources resources. TryStatement pushes no scope, so they go into
        // the enclosing block's map.
        for (Object fragment : node.fragments()) {
            declare(((VariableDeclarationFragment) fragment).getName(), node.getType());
        }
        return super.visit(node);
    }

    private void declare(SimpleName name, Type type) {
        // With no open scope the name is dropped, and so is a name whose type cannot be resolved.
        // A later lookup then falls back to fields. Redeclaring a name in the same scope
        // overwrites its entry.
        if (!scopes.isEmpty()) {
            ASTUtils.getTypeInfo(type).ifPresent(typeInfo -> scopes.peek().put(name.getIdentifier(), typeInfo));
        }
    }

    /**
     * The static type of an expression, or empty when it cannot be told: a name is looked up in
     * the scopes, then among the fields of the enclosing class; a call takes the return type of the
     * first recorded overload with as many parameters as it has arguments.
     */
    protected Optional<TypeInfo> getExprType(Expression expr) {
        if (expr instanceof ParenthesizedExpression) {
            return getExprType(((ParenthesizedExpression) expr).getExpression());
        } else if (expr instanceof SimpleName) {
            String name = ((SimpleName) expr).getIdentifier();
            // ArrayDeque iterates from the head, where push adds, so inner declarations shadow
            // outer ones: a parameter x of type int and a block-local x of type String give String
            // inside the block.
            for (Map<String, TypeInfo> scope : scopes) {
                if (scope.containsKey(name)) {
                    return Optional.of(scope.get(name));
                }
            }
            // Only fields filed under the innermost class are consulted, not those of outer
            // classes.
            return classNames.isEmpty() ? Optional.empty() : fieldType(classNames.peek(), name);
        } else if (expr instanceof ThisExpression) {
            // this has the type of the innermost class, e.g. "a.b.Foo.Inner", with no generics.
            return classNames.isEmpty() ? Optional.empty() : Optional.of(typeOf(classNames.peek()));
        } else if (expr instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess) expr;
            // The receiver's qualified name prefixes the field key: this.count inside a.b.Foo
            // looks up "a.b.Foo.count".
            return getExprType(fieldAccess.getExpression())
                    .flatMap(owner -> fieldType(owner.getQualifiedName(), fieldAccess.getName().getIdentifier()));
        } else if (expr instanceof ClassInstanceCreation) {
            // The type is taken as written after new, not from any constructor.
            return ASTUtils.getTypeInfo(((ClassInstanceCreation) expr).getType());
        } else if (expr instanceof CastExpression) {
            return ASTUtils.getTypeInfo(((CastExpression) expr).getType());
        } else if (expr instanceof MethodInvocation) {
            return invocationType((MethodInvocation) expr);
        } else if (expr instanceof InfixExpression) {
            return infixType((InfixExpression) expr);
        }
        // Any other expression kind, such as a qualified name or an array access, goes to
        // literalType, which gives empty for non-literals.
        return literalType(expr);
    }

    private Optional<TypeInfo> fieldType(String className, String fieldName) {
        FieldInfo fieldInfo = fieldInfoMap.get(className + "." + fieldName);
        // ofNullable turns a field whose type could not be resolved into empty.
        return fieldInfo == null ? Optional.empty() : Optional.ofNullable(fieldInfo.getType());
    }

    private Optional<TypeInfo> invocationType(MethodInvocation node) {
        // An unqualified call uses the innermost class, and peek on an empty stack gives null, so
        // empty. A qualified call uses the receiver's type. A class-name receiver like Foo.bar()
        // is a SimpleName, so it resolves only if a variable or field named Foo exists.
        Optional<String> owner = node.getExpression() == null
                ? Optional.ofNullable(classNames.peek())
                : getExprType(node.getExpression()).map(TypeInfo::getQualifiedName);
        // A missing key maps to empty. With bar(int) and bar(String) recorded, any one-argument
        // call gets the first one's return type. A null return type also yields empty.
        return owner.map(name -> methodInfoMap.get(name + "." + node.getName().getIdentifier()))
                .flatMap(methods -> methods.stream()
                        .filter(method -> method.getParamTypes().size() == node.arguments().size())
                        .findFirst())
                .map(MethodInfo::getReturnType);
    }

    private Optional<TypeInfo> infixType(InfixExpression node) {
        if (Constant.COMPARE_OPERATORS.contains(node.getOperator())
                || node.getOperator() == InfixExpression.Operator.CONDITIONAL_AND
                || node.getOperator() == InfixExpression.Operator.CONDITIONAL_OR) {
            // Comparisons, && and || always give boolean, whatever the operand types.
            return Optional.of(builtinType("boolean"));
        }
        Optional<TypeInfo> left = getExprType(node.getLeftOperand());
        if (node.getOperator() == InfixExpression.Operator.PLUS) {
            Optional<TypeInfo> right = getExprType(node.getRightOperand());
            // Concatenation wins when either side is String, e.g. 1 + "a" gives String. The right
            // operand is typed only for +.
            if (isString(left) || isString(right)) {
                return Optional.of(builtinType("String"));
            }
        }
        // Otherwise the type is the left operand's, e.g. total - 1 with total a long gives long.
        return left;
    }

    private static boolean isString(Optional<TypeInfo> type) {
        return type.isPresent() && "java.lang.String".equals(type.get().getQualifiedName());
    }

    private static Optional<TypeInfo> literalType(Expression expr) {
        if (expr instanceof StringLiteral) {
            return Optional.of(builtinType("String"));
        } else if (expr instanceof BooleanLiteral) {
            return Optional.of(builtinType("boolean"));
        } else if (expr instanceof CharacterLiteral) {
            return Optional.of(builtinType("char"));
        } else if (expr instanceof NullLiteral) {
            // The null literal keeps the bare NULL_TYPE marker rather than a qualified name, so
            // typesMatch can recognise it.
            return Optional.of(typeOf(NULL_TYPE));
        } else if (expr instanceof NumberLiteral) {
            // Lowercasing lets "10L" and "10l" match alike. The suffix for long is tested first,
            // so "0xffL" gives long.
            String token = ((NumberLiteral) expr).getToken().toLowerCase();
            if (token.endsWith("l")) {
                return Optional.of(builtinType("long"));
            } else if (token.endsWith("f") && !token.startsWith("0x")) {
                return Optional.of(builtinType("float"));
            } else if (!token.startsWith("0x") && (token.contains(".") || token.contains("e") || token.endsWith("d"))) {
                return Optional.of(builtinType("double"));
            }
            return Optional.of(builtinType("int"));
        }
        return Optional.empty();
    }

    private static TypeInfo builtinType(String name) {
        // Prefixes the name with the package Constant.JAVA_BUILTIN_TYPES gives it, producing forms
        // like "java.lang.int" that isPrimitive and unboxed expect.
        return typeOf(Constant.JAVA_BUILTIN_TYPES.get(name) + "." + name);
    }

    private static TypeInfo typeOf(String qualifiedName) {
        // Generics stay an empty list.
        TypeInfo typeInfo = new TypeInfo();
        typeInfo.setQualifiedName(qualifiedName);
        return typeInfo;
    }

    /**
     * True when each argument type fits the parameter at its place: the same type, a primitive and
     * its wrapper, null for a non-primitive, or any argument for Object and for a type variable of
     * the method's class (or a single-letter one of the method).
     */
    protected boolean typesMatch(List<TypeInfo> args, List<TypeInfo> params, ClassInfo classInfo) {
        // Differing counts can never match, which also catches varargs called with extra
        // arguments.
        if (args.size() != params.size()) {
            return false;
        }
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i).getQualifiedName();
            String param = params.get(i).getQualifiedName();
            // A null qualified name on either side fails the whole match.
            if (arg == null || param == null) {
                return false;
            }
            // The simple name is the text after the last dot, e.g. "a.b.T" gives "T", or the whole
            // string if there is no dot.
            String paramSimple = param.substring(param.lastIndexOf('.') + 1);
            // A single uppercase letter, optionally followed by one digit (e.g. "T" or "E2"),
            // counts as a type variable. So does the first word of a class generic, e.g. "E" from
            // "E extends Number", compared with the bare name a TypeInfo keeps for it.
            boolean isTypeVariable = paramSimple.matches("[A-Z][0-9]?") || classInfo != null
                    && classInfo.getGenerics().stream().anyMatch(generic -> generic.split("\\s")[0].equals(param));
            // Checks stop at the first failing position. Unboxing makes "java.lang.Integer" and
            // "java.lang.int" both "java.lang.int", so they match.
            boolean matches = arg.equals(param) || isTypeVariable || "java.lang.Object".equals(param)
                    || NULL_TYPE.equals(arg) && !isPrimitive(param)
                    || unboxed(arg).equals(unboxed(param));
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPrimitive(String qualifiedName) {
        // Only the simple name is checked against the primitive names, so "java.lang.int" counts
        // as primitive.
        return BOXED_TYPES.containsValue(qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1));
    }

    private static String unboxed(String qualifiedName) {
        // Only java.lang names are unboxed, so "a.b.Integer" is returned unchanged.
        if (!qualifiedName.startsWith("java.lang.")) {
            return qualifiedName;
        }
        String simpleName = qualifiedName.substring("java.lang.".length());
        // A name not in the map, e.g. "String", is kept, giving "java.lang.String" back.
        return "java.lang." + BOXED_TYPES.getOrDefault(simpleName, simpleName);
    }
}
