/*
 * Static helpers over the Eclipse JDT AST. Two static concurrent maps cache string and character
 * literal values per literal node and are shared by all callers. Several methods climb parent
 * links to find the enclosing type declarations, statement or block of a node. getSupperClass and
 * getSuperInterfaces read only the first type declared in the node's compilation unit and strip
 * generic arguments from each super type's name. They then resolve the name through the imports,
 * fall back to the package prefix, and turn type arguments into names via getParameters and
 * getGenericQualifiedType, which rely on ClassInferencer.getFullType.
 */
package com.huawei.codebot.analyzer.java.utils;

import com.huawei.codebot.analyzer.java.crossfile.global.ClassInferencer;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.TypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTUtils {
    private static final Logger logger = LoggerFactory.getLogger(ASTUtils.class);
    /**
     * Shared by every thread and every call; the key is the literal node, so two literals with the
     * same text are cached separately.
     */
    private static Map<StringLiteral, String> literalToValue = new ConcurrentHashMap<>();
    private static Map<CharacterLiteral, Character> charLiteralToValue = new ConcurrentHashMap<>();

    /**
     * The first lookup runs without a lock. On a miss the method locks on the literal node itself,
     * so only threads asking about the same literal wait. The second check inside the lock stops a
     * thread from recomputing a value that another thread stored while it was waiting.
     */
    public static String getStringLiteralValue(StringLiteral stringLiteral) {
        if (literalToValue.containsKey(stringLiteral)) {
            return literalToValue.get(stringLiteral);
        }
        synchronized (stringLiteral) {
            if (literalToValue.containsKey(stringLiteral)) {
                return literalToValue.get(stringLiteral);
            } else {
                literalToValue.put(stringLiteral, stringLiteral.getLiteralValue());
                return literalToValue.get(stringLiteral);
            }
        }
    }
    /**
     * Same double-checked pattern as getStringLiteralValue, caching charValue per CharacterLiteral
     * node and locking on that node.
     */
    public static Character getCharLiteralValue(CharacterLiteral characterLiteral) {
        if (charLiteralToValue.containsKey(characterLiteral)) {
            return charLiteralToValue.get(characterLiteral);
        }
        synchronized (characterLiteral) {
            if (charLiteralToValue.containsKey(characterLiteral)) {
                return charLiteralToValue.get(characterLiteral);
            } else {
                charLiteralToValue.put(characterLiteral, characterLiteral.charValue());
                return charLiteralToValue.get(characterLiteral);
            }
        }
    }

    /**
     * 获取传入node的关联类的TypeDeclaration
     */
    public static Optional<TypeDeclaration> getOwnerClassDeclaration(ASTNode node) {
        // The search starts at the parent, so passing a TypeDeclaration yields its enclosing type
        // rather than itself; getOwnerClassesDeclarations relies on this to climb outward.
        // Anonymous classes and enums are not TypeDeclaration, so they are skipped.
        ASTNode p = node.getParent();
        while (p != null) {
            // 只有TypeDeclaration是能合法定义类的类型，TypeDeclaration继承自AbstractTypeDeclaration
            if (p instanceof TypeDeclaration) {
                return Optional.of((TypeDeclaration) p);
            } else {
                p = p.getParent();
            }
        }
        return Optional.empty();
    }

    /**
     * 获取传入node的所有外部类的TypeDeclaration
     */
    public static List<TypeDeclaration> getOwnerClassesDeclarations(ASTNode node) {
        // Ordered innermost first: a node inside Outer.Inner gives [Inner, Outer]. The list is
        // empty when no TypeDeclaration encloses the node.
        List<TypeDeclaration> ownerClasses = new ArrayList<>();
        Optional<TypeDeclaration> ownerClassDeclaration = ASTUtils.getOwnerClassDeclaration(node);

        while (ownerClassDeclaration.isPresent()) {
            ownerClasses.add(ownerClassDeclaration.get());
            ownerClassDeclaration = ASTUtils.getOwnerClassDeclaration(ownerClassDeclaration.get());
        }
        return ownerClasses;
    }

    /**
     * Same outward walk as getOwnerClassesDeclarations, keeping only each simple name, e.g.
     * [Inner, Outer].
     */
    public static List<String> getOwnerClassNames(ASTNode node) {
        List<String> ownerClasses = new ArrayList<>();
        Optional<TypeDeclaration> ownerClassDeclaration = ASTUtils.getOwnerClassDeclaration(node);

        while (ownerClassDeclaration.isPresent()) {
            String ownerSimpleName = ownerClassDeclaration.get().getName().getIdentifier();
            ownerClasses.add(ownerSimpleName);
            ownerClassDeclaration = ASTUtils.getOwnerClassDeclaration(ownerClassDeclaration.get());
        }
        return ownerClasses;
    }

    public static String getPackageName(ASTNode node) {
        ASTNode root = node.getRoot();
        if (root instanceof CompilationUnit) {
            CompilationUnit cu = (CompilationUnit) root;
            PackageDeclaration pkg = cu.getPackage();
            if (pkg != null) {
                return pkg.getName().toString();
            }
        }
        // Returned both when the root is not a CompilationUnit and when the unit has no package
        // declaration.
        return "#DEFAULT";
    }

    public static List<String> getClassParameters(TypeDeclaration typeDeclaration) {
        List<String> result = new ArrayList<>();
        List typeParamters = typeDeclaration.typeParameters();
        // Each entry is the type parameter node's toString form, so a bounded parameter carries
        // its bound text as well.
        for (Object object: typeParamters) {
            // TODO: Support more complex case. Normally, E is OK.
            result.add(object.toString());
        }
        return result;
    }

    /**
     * Arguments that match a name in currentGenerics are kept as written. Others are resolved with
     * getGenericQualifiedType, and an empty result is dropped. Example: with currentGenerics [T]
     * and params [T, Foo], the result is ["T"] followed by Foo's resolved name, or just ["T"] if
     * Foo resolves to nothing. A null params list gives an empty list.
     */
    public static List<String> getParameters(List params,
                                             CompilationUnit cu,
                                             List<String> currentGenerics) {
        List<String> generics = new ArrayList<>();
        if (params != null) {
            for (Object parm: params) {
                String quafiledType = String.valueOf(parm);
                if (!isInTargetList(quafiledType, currentGenerics)) {
                    quafiledType = getGenericQualifiedType(String.valueOf(parm), cu);
                }
                if (!quafiledType.equals("")) {
                    generics.add(quafiledType);
                }
            }
        }
        return generics;
    }

    /**
     * Linear scan with equals; the first match returns true.
     */
    public static Boolean isInTargetList(String param, List<String> targets) {
        for (String target: targets) {
            if (target.equals(param)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the parts from getFullType with dots, e.g. parts a, b, C become a.b.C. An empty array
     * yields an empty string, which getParameters treats as unresolved.
     */
    public static String getGenericQualifiedType(String type, CompilationUnit cu) {
        ClassInferencer classInferencer = new ClassInferencer(cu);
        String[] fullType = classInferencer.getFullType(type);
        StringBuilder fullTypeBuilder = new StringBuilder();
        if (fullType.length > 0) {
            for (int i = 0; i < fullType.length; i++) {
                if (i != fullType.length - 1) {
                    fullTypeBuilder.append(fullType[i] + ".");
                } else {
                    fullTypeBuilder.append(fullType[i]);
                }
            }
        }
        return fullTypeBuilder.toString();
    }

    public static Optional<TypeInfo> getSupperClass(ASTNode node, List<String> generics) {
        ASTNode root = node.getRoot();
        // Empty for nodes not attached to a compilation unit, for units with no types, or when the
        // first type is not a TypeDeclaration, e.g. an enum.
        if (!(root instanceof CompilationUnit)) {
            return Optional.empty();
        }
        CompilationUnit cu = (CompilationUnit) root;
        String packageName = null;
        if (cu.getPackage() != null) {
            packageName = cu.getPackage().getName().toString();
        }

        List types = cu.types();
        if (types == null || types.size() == 0) {
            return Optional.empty();
        }

        if (!(types.get(0) instanceof TypeDeclaration)) {
            return Optional.empty();
        }

        // Always the unit's first top-level type, whichever class the node is actually in.
        TypeDeclaration typeDec = (TypeDeclaration) types.get(0);
        Type supperClassType = typeDec.getSuperclassType();

        if (supperClassType == null) {
            return Optional.empty();
        }

        // Type arguments are cut off before the import lookup, e.g. Base<T> becomes Base.
        String parentName = filterGenericForQualifiedName(supperClassType.toString());
        String parentQualifiedName = getQualifiedNameBasedOnImport(cu.imports(), parentName);

        // No import matched, so the superclass is taken to be in this unit's package, or in no
        // package when the unit declares none.
        if (parentQualifiedName.isEmpty()) {
            if (packageName != null) {
                parentQualifiedName = packageName + "." + parentName;
            } else {
                parentQualifiedName = parentName;
            }
        }

        List<String> parentGenerics = new ArrayList<>();
        // Only a parameterized superclass yields generics; the caller's generics list lets type
        // variables such as T pass through unresolved.
        if (supperClassType instanceof ParameterizedType) {
            parentGenerics = getParameters(((ParameterizedType)supperClassType)
                    .typeArguments(), cu, generics);
        }

        TypeInfo typeInfo = new TypeInfo();
        typeInfo.setQualifiedName(parentQualifiedName);
        typeInfo.setGenerics(parentGenerics);
        return Optional.of(typeInfo);
    }

    public static List<TypeInfo> getSuperInterfaces(ASTNode node, List<String> generics) {
        List<TypeInfo> superInterfaces = new ArrayList<>();
        ASTNode root = node.getRoot();
        if (!(root instanceof CompilationUnit)) {
            // This early exit returns a new mutable list, while the two exits below return
            // Collections.emptyList, which cannot be added to.
            return superInterfaces;
        }
        CompilationUnit cu = (CompilationUnit) root;
        String packageName = null;
        if (cu.getPackage() != null) {
            packageName = cu.getPackage().getName().toString();
        }

        List types = cu.types();
        if (types == null || types.size() == 0) {
            return Collections.emptyList();
        }

        if (!(types.get(0) instanceof TypeDeclaration)) {
            return Collections.emptyList();
        }

        TypeDeclaration typeDec = (TypeDeclaration) types.get(0);
        List supperInterfaceTypes = typeDec.superInterfaceTypes();

        if (supperInterfaceTypes == null) {
            return superInterfaces;
        }

        // Each interface goes through the same steps as getSupperClass: strip generics, match
        // imports, fall back to the package, then resolve type arguments.
        for (Object interfeceType: supperInterfaceTypes) {
            String superInterfaceName = filterGenericForQualifiedName(((Type)interfeceType).toString());
            String superInterfaceQualifiedName = getQualifiedNameBasedOnImport(cu.imports(), superInterfaceName);
            if (superInterfaceQualifiedName.isEmpty()) {
                if (packageName != null) {
                    superInterfaceQualifiedName = packageName + "." + superInterfaceName;
                } else {
                    superInterfaceQualifiedName = superInterfaceName;
                }
            }

            List<String> parentGenerics = new ArrayList<>();
            if (interfeceType instanceof ParameterizedType) {
                parentGenerics = getParameters(((ParameterizedType)interfeceType)
                        .typeArguments(), cu, generics);
            }

            TypeInfo typeInfo = new TypeInfo();
            typeInfo.setQualifiedName(superInterfaceQualifiedName);
            typeInfo.setGenerics(parentGenerics);
            superInterfaces.add(typeInfo);
        }

        return superInterfaces;
    }

    /**
     * Keeps everything before the first "<", trimmed, e.g. "Map<K, V>" becomes "Map"; a name with
     * no "<" is returned unchanged.
     */
    public static String filterGenericForQualifiedName(String qualifiedName) {
        int index = qualifiedName.indexOf("<");
        if (index != -1) {
            return qualifiedName.substring(0, index).trim();
        }
        return qualifiedName;
    }

    /**
     * For a dotted name such as Outer.Inner, an import a.b.Outer matches the part before the last
     * dot and gives a.b.Outer.Inner. For a plain name such as Base, an import equal to Base or
     * ending in .Base gives the import itself. The first matching import wins, and an empty string
     * means none matched.
     */
    public static String getQualifiedNameBasedOnImport(List imports, String name) {
        int index = name.lastIndexOf(".");
        for (Object importStatement: imports) {
            ImportDeclaration imd = (ImportDeclaration)importStatement;
            String importName = imd.getName().toString();
            if (index != -1) {
                String subInstance = name.substring(0, index);
                String lastSubInstance = name.substring(index + 1);
                if (importName.equals(subInstance) || importName.endsWith("." + subInstance)) {
                    return importName + "." + lastSubInstance;
                }
            } else {
                if (importName.equals(name) || importName.endsWith("." + name)) {
                    return importName;
                }
            }
        }
        return "";
    }


    public static Optional<TypeInfo> getTypeInfo(Type type) {
        if (type == null) {
            return Optional.empty();
        }
        // Assumes the type's root is a CompilationUnit; the cast fails otherwise.
        ClassInferencer classInferencer = new ClassInferencer((CompilationUnit)type.getRoot());
        TypeInfo typeInfo = new TypeInfo();
        String rawType = type.toString();
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            rawType = parameterizedType.getType().toString();
            List typeArgs = parameterizedType.typeArguments();
            if (typeArgs != null) {
                List<String> generics = new ArrayList<>();
                for (Object object: typeArgs) {
                    // Type arguments that are type parameters of the enclosing class stay as their
                    // names. Others take the first two parts of getFullType joined by a dot, with
                    // anything from a "<" onward removed. Arguments that getFullType cannot
                    // resolve are left out.
                    if (isGeneric(getOwnerClassDeclaration(type), object.toString())) {
                        generics.add(object.toString());
                        continue;
                    }
                    String[] tmpFullType = classInferencer.getFullType(object.toString());
                    if (tmpFullType.length > 0) {
                        String generic = tmpFullType[0] + "." + tmpFullType[1];
                        int index = generic.indexOf("<");
                        generic = index > 0 ? generic.substring(0, index) : generic;
                        generics.add(generic);
                    }
                }
                typeInfo.setGenerics(generics);
            }
        }

        // A raw type that names a type parameter of the enclosing class, e.g. T in class Box<T>,
        // is returned with T itself as its qualified name, skipping inference.
        Optional<TypeDeclaration> typeDeclaration = getOwnerClassDeclaration(type);
        if (typeDeclaration.isPresent()) {
            List typeParameters = typeDeclaration.get().typeParameters();
            if (typeParameters != null) {
                for (Object object: typeParameters) {
                    if (object.toString().equals(rawType)) {
                        typeInfo.setQualifiedName(rawType);

                        return Optional.of(typeInfo);
                    }
                }
            }
        }

        // Otherwise the first two parts of getFullType form the qualified name; if inference
        // returns nothing, the name as written is kept.
        String[] fullType = classInferencer.getFullType(rawType);
        if (fullType.length > 0) {
            typeInfo.setQualifiedName(fullType[0] + "." + fullType[1]);
        } else {
            typeInfo.setQualifiedName(rawType);
        }
        return Optional.of(typeInfo);
    }

    /**
     * Compares the name with each type parameter's toString form; an empty Optional or a null
     * parameter list gives false.
     */
    public static boolean isGeneric(Optional<TypeDeclaration> typeDeclaration, String type) {
        if (typeDeclaration.isPresent() && typeDeclaration.get().typeParameters() != null) {
            Set<String> typeParameters = new HashSet<>();
            for (Object obj: typeDeclaration.get().typeParameters()) {
                typeParameters.add(obj.toString());
            }
            return typeParameters.contains(type);
        } else {
            return false;
        }
    }

    /**
     * Entries that are not Modifier nodes, such as annotations, become empty strings, so the
     * result has the same size and order as the input.
     */
    public static List<String> getModifierNames(List<Object> modifiers) {
        return modifiers.stream()
                .map(mdf -> mdf instanceof Modifier ? mdf.toString(): "")
                .collect(Collectors.toList());
    }

    /**
     * Starts at the parent and climbs until it finds a Statement or reaches the root. If the root
     * is reached without finding a Statement, the result is empty.
     */
    public static Optional<Statement> getEnclosingStatement(Expression expr) {
        ASTNode node = expr.getParent();
        while (node.getParent() != null && !(node instanceof Statement)) {
            node = node.getParent();
        }
        return node instanceof Statement ? Optional.of((Statement)node): Optional.empty();
    }

    /**
     * Unlike the other walks, this one tests the node itself first, so a Block passed in is
     * returned as is.
     */
    public static Optional<Block> getBlock(ASTNode node) {
        ASTNode resultNode = node;
        while (resultNode != null) {
            if (resultNode instanceof Block) {
                return Optional.of((Block)resultNode);
            } else {
                resultNode = resultNode.getParent();
            }
        }
        return Optional.empty();
    }
}
