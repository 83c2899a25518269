/*
 * Classifies Eclipse JDT declaration nodes (interface members, getters and setters, main, one-line
 * constructors, simple methods, test and other annotated methods) and pulls comment text and
 * comment line numbers out of a parsed unit or its source lines. Every method is static and
 * stateless; they share only the pattern and name constants. Annotation checks all funnel through
 * getAnnotation, which matches on the annotation type name as written in the source. The
 * line-based helpers take 1-based line numbers and a list of raw file lines, and
 * getCommentLineNums merges the block and line comment sets into one set.
 */
package com.huawei.codebot.analyzer.java.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Helpers for inspecting comments and declarations in Java source
 */
public class JavaCommentUtil {
    /**
     * Pattern matching the opening of a comment
     */
    public static final Pattern PATTERN_COMMENT_BEGIN = Pattern.compile("^/((/)+|(\\*)+)\\s*");
    /**
     * Group 1 is the get, set or is prefix, and at least one uppercase letter or digit must
     * follow, so "getName" matches but "getter" and "get" do not.
     */
    private static final Pattern PATTERN_GETTER_SETTER = Pattern.compile("^(get|set|is)[A-Z0-9]+");
    /**
     * Simple names only, compared with the annotation name as written, so a qualified form such as
     * org.junit.Test does not match.
     */
    private static final List<String> TEST_ANNOTATIONS =
            Arrays.asList("BeforeClass", "AfterClass", "ParameterizedTest", "Before", "After", "Test", "BeforeAll",
                    "AfterAll", "BeforeEach", "AfterEach", "RepeatedTest", "TestFactory", "TestInstance",
                    "TestTemplate", "DisplayName", "Nested", "Tag", "Disabled", "ExtendWith");
    /**
     * Matches the leading whitespace of a line; it always matches, possibly an empty run.
     */
    private static final Pattern PATTERN = Pattern.compile("^\\s*");

    /**
     * is in interface
     * 
     * @param node node
     * @return true or false
     */
    public static boolean isAtInterface(BodyDeclaration node) {
        // Only the direct parent is checked, so members of enums and anonymous classes give false.
        ASTNode parent = node.getParent();
        if (parent instanceof TypeDeclaration) {
            TypeDeclaration type = (TypeDeclaration)parent;
            return type.isInterface();
        }
        // Members of an annotation type are treated like interface members.
        return parent instanceof AnnotationTypeDeclaration;
    }

    /**
     * is public or protected
     *
     * @param modifiers modifiers
     * @return true or false
     */
    public static boolean isPublicOrProtected(List<ASTNode> modifiers) {
        return JavaCodeUtils.hasModifier(modifiers, "public") || JavaCodeUtils.hasModifier(modifiers, "protected");
    }

    /**
     * returns true if the method is getter/setter
     *
     * @param node method declaration
     * @return true or false
     */
    public static boolean isGetterSetter(MethodDeclaration node) {
        String methodName = node.getName().getIdentifier();
        Matcher matcher = PATTERN_GETTER_SETTER.matcher(methodName);
        // With the ^ anchor, find only succeeds when the prefix starts the name.
        if (!matcher.find())
            return false;
        // The remainder after the prefix is the candidate field name, e.g. "isValid" gives
        // "Valid", which then matches a field "valid" because the comparison ignores case.
        String fieldName = methodName.substring(matcher.end(1));

        ASTNode parent = node.getParent();
        if (parent instanceof TypeDeclaration) {
            TypeDeclaration typeDeclaration = (TypeDeclaration)parent;
            // Only fields declared directly in this type are seen; any variable of a
            // multi-variable declaration counts.
            return Stream.of(typeDeclaration.getFields()).anyMatch(field -> getIdentifiers(field).stream()
                    .anyMatch(identifier -> identifier.equalsIgnoreCase(fieldName)));
        } else if (parent instanceof EnumDeclaration) {
            EnumDeclaration enumDeclaration = (EnumDeclaration)parent;
            // EnumDeclaration has no getFields, so fields are found by filtering its body
            // declarations.
            return enumDeclaration.bodyDeclarations().stream().filter(obj -> obj instanceof FieldDeclaration)
                    .anyMatch(obj -> getIdentifiers((FieldDeclaration)obj).stream()
                            .anyMatch(identifier -> identifier.equalsIgnoreCase(fieldName)));
        } else {
            return false;
        }
    }

    /**
     * returns true if the method is main
     *
     * @param node method declaration
     * @return true or false
     */
    public static boolean isMainMethod(MethodDeclaration node) {
        // Parameters are not checked, so a public static void main with any parameter list also
        // returns true; the return type is compared by its printed text.
        if (JavaCodeUtils.isPublic(node.modifiers()) && JavaCodeUtils.isStatic(node.modifiers()))
            return "main".equals(node.getName().getIdentifier()) && "void".equals(node.getReturnType2().toString());
        return false;
    }

    /**
     * returns true if the method contains only this / super statement
     *
     * @param node method declaration
     * @return true or false
     */
    public static boolean isThisSuper(MethodDeclaration node) {
        if (!node.isConstructor())
            return false;
        // A constructor counts only when its body has exactly one statement, and that statement is
        // this(...) or super(...).
        List statements = node.getBody().statements();
        if (statements.size() != 1)
            return false;
        ASTNode statement = (ASTNode)statements.get(0);
        return statement instanceof ConstructorInvocation || statement instanceof SuperConstructorInvocation;
    }

    /**
     * returns true if the method is similar to getter / setter
     *
     * @param node method declaration
     * @return true or false
     */
    public static boolean isLikeGetterSetter(MethodDeclaration node) {
        Block block = node.getBody();
        // Abstract, interface and native methods have no body and are never getter-like.
        if (block == null)
            return false;
        List<ASTNode> list = block.statements();
        // A single return of a bare name, field access or literal, e.g. "return this.name;" or
        // "return 0;"; "return -1;" fails because -1 is a prefix expression, not a NumberLiteral.
        if (list.size() == 1 && list.get(0) instanceof ReturnStatement) {
            ReturnStatement retStt = (ReturnStatement)list.get(0);
            Expression exp = retStt.getExpression();
            return exp instanceof Name || exp instanceof FieldAccess || exp instanceof NullLiteral
                    || exp instanceof StringLiteral || exp instanceof NumberLiteral || exp instanceof BooleanLiteral
                    || exp instanceof CharacterLiteral || exp instanceof TypeLiteral;
        } else if (list.size() >= 1) {
            return list.stream().allMatch(obj -> {
                if (obj instanceof ExpressionStatement) {
                    ExpressionStatement exp = (ExpressionStatement)obj;
                    return exp.getExpression() instanceof Assignment;
                }
                return false;
            });
        }

        // Reached only for an empty body.
        return false;
    }

    /**
     * returns true if the method is simple
     *
     * @param node method declaration
     * @return true or false
     */
    public static boolean isSimpleMethod(MethodDeclaration node) {
        // Constructors count as simple whatever their parameters or throws clause.
        if (node.isConstructor())
            return true;
        if (!node.parameters().isEmpty() || !node.thrownExceptionTypes().isEmpty()) {
            return false;
        }

        // Otherwise the method must take no parameters, declare no exceptions and return void.
        return "void".equals(node.getReturnType2().toString());
    }

    /**
     * getSimpleNames
     *
     * @param node ASTNode
     * @return List
     */
    public static List<SimpleName> getSimpleNames(ASTNode node) {
        // Node kinds other than field and local variable declarations give an empty list.
        List<SimpleName> simpleNames = new ArrayList<>();
        if (node instanceof FieldDeclaration) {
            FieldDeclaration field = (FieldDeclaration)node;
            simpleNames.addAll((List)field.fragments().stream().filter(obj -> obj instanceof VariableDeclarationFragment)
                    .map(obj -> ((VariableDeclarationFragment)obj).getName()).collect(Collectors.toList()));
        } else if (node instanceof VariableDeclarationStatement) {
            VariableDeclarationStatement variable = (VariableDeclarationStatement)node;
            simpleNames.addAll((List)variable.fragments().stream()
                    .filter(obj -> obj instanceof VariableDeclarationFragment)
                    .map(obj -> ((VariableDeclarationFragment)obj).getName()).collect(Collectors.toList()));
        }
        return simpleNames;
    }

    /**
     * getIdentifiers
     *
     * @param node FieldDeclaration
     * @return List
     */
    public static List<String> getIdentifiers(FieldDeclaration node) {

        // Names come back in the order the fragments are declared.
        return getSimpleNames(node).stream().map(SimpleName::getIdentifier).collect(Collectors.toList());
    }

    /**
     * getJavaDocList
     *
     * @param fileLines fileLines
     * @param startLineNum startLineNum
     * @param endLineNum endLineNum
     * @return List
     */
    public static List<String> getJavaDocList(List<String> fileLines, Integer startLineNum, int endLineNum) {
        List<String> stringList = new ArrayList<>();
        for (int i = startLineNum - 1; i < endLineNum; i++) {
            // Lines are kept untrimmed, indentation included.
            String line = fileLines.get(i);
            if (line.endsWith("*/")) {
                stringList.add(line);
                break;
            }
            if (line.contains("*/")) {
                // keep only the comment part, up to and including the closing marker
                stringList.add(line.substring(0, line.indexOf("*/") + 2));
                break;
            }
            stringList.add(line);
        }
        return stringList;
    }

    /**
     * getCommentList
     *
     * @param fileLines fileLines
     * @param startLineNum startLineNum
     * @return List
     */
    public static List<String> getCommentList(List<String> fileLines, Integer startLineNum) {
        List<String> strings = new ArrayList<>();
        boolean isBlockComment = false;
        // Walks upward from the line just above startLineNum (index startLineNum - 2), collecting
        // the comment that sits directly above a declaration; a blank line ends the search.
        for (int i = startLineNum - 2; i > 0; i--) {
            String line = fileLines.get(i).trim();
            if (line.isEmpty())
                break;

            // Consecutive // lines are all gathered, and the walk goes on upward.
            if (line.startsWith("//")) {
                strings.add(line);
            } else if (line.startsWith("/*") && line.endsWith("*/")) {
                strings.add(line);
                break;
            } else if (!isBlockComment || !line.startsWith("/*")) {
                if (line.endsWith("*/") && !line.contains("/*")) {
                    isBlockComment = true;
                    strings.add(line);
                } else {
                    // Inside block mode, middle lines such as "* text" are kept; outside it, the
                    // line is code and the search stops.
                    if (isBlockComment) {
                        strings.add(line);
                        continue;
                    }
                    break;
                }
            } else {
                strings.add(line);
                break;
            }
        }
        if (!strings.isEmpty()) {
            Collections.reverse(strings);
        }
        return strings;
    }

    /**
     * isOverrided
     *
     * @param node node
     * @return boolean
     */
    public static boolean isOverrided(ASTNode node) {
        return node instanceof MethodDeclaration && hasAnnotation(((MethodDeclaration)node).modifiers(), "Override");
    }

    /**
     * isPointcut
     *
     * @param node node
     * @return boolean
     */
    public static boolean isPointcut(ASTNode node) {
        return node instanceof MethodDeclaration && hasAnnotation(((MethodDeclaration)node).modifiers(), "Pointcut");
    }

    /**
     * isTolerate
     *
     * @param node node
     * @return boolean
     */
    public static boolean isTolerate(ASTNode node) {
        return node instanceof MethodDeclaration && hasAnnotation(((MethodDeclaration)node).modifiers(), "Tolerate");
    }

    /**
     * isTestMethod
     *
     * @param node MethodDeclaration
     * @return boolean
     */
    public static boolean isTestMethod(MethodDeclaration node) {
        // True if the method carries any one of the names in TEST_ANNOTATIONS.
        return TEST_ANNOTATIONS.stream().anyMatch(annotation -> hasAnnotation(node.modifiers(), annotation));
    }

    /**
     * hasAnnotation
     *
     * @param modifiers modifiers
     * @param name name
     * @return true if an annotation with the name is present
     */
    public static boolean hasAnnotation(List<ASTNode> modifiers, String name) {
        return getAnnotation(modifiers, name).isPresent();
    }

    /**
     * getAnnotation
     *
     * @param modifiers modifiers
     * @param name name
     * @return the annotation with the name, if any
     */
    public static Optional<Annotation> getAnnotation(List<ASTNode> modifiers, String name) {
        // Non-annotation modifiers such as public are skipped; with duplicate names, any one match
        // may be returned.
        return modifiers.stream().filter(obj -> obj instanceof Annotation).filter(obj -> {
            Annotation annotation = (Annotation)obj;
            // The type name prints as written, so "Override" does not match "@java.lang.Override".
            return name.equals(annotation.getTypeName().toString());
        }).map(obj -> (Annotation)obj).findAny();
    }

    /**
     * get indent string
     *
     * @param line line
     * @return the leading indentation as spaces
     */
    public static String getIndentStr(String line) {
        if (line == null) return "";
        // Tabs are expanded to the indent unit first, so the count is in columns; e.g. if the unit
        // is four spaces, "\t  x" yields six spaces.
        String newLine = line.replaceAll("\t", JavaCodeUtils.getIndentUnit());
        String cleanLine = PATTERN.matcher(newLine).replaceFirst("");
        // Each leading whitespace character becomes one space; an all-whitespace line yields its
        // full expanded length.
        int spaceCnt = newLine.length() - cleanLine.length();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < spaceCnt; i++) {
            buffer.append(" ");
        }
        return buffer.toString();
    }

    /**
     * getCommentLineNums
     *
     * @param compilationUnit compilationUnit
     * @return Set
     */
    public static Set<Integer> getCommentLineNums(CompilationUnit compilationUnit) {
        // The block set is a fresh HashSet, so adding the line comment lines into it in place
        // gives the union.
        Set<Integer> set = getBlockCmtLineNums(compilationUnit);
        set.addAll(getLineCmtLineNums(compilationUnit));
        return set;
    }

    /**
     * getLineCmtLineNums
     *
     * @param compilationUnit compilationUnit
     * @return Set
     */
    public static Set<Integer> getLineCmtLineNums(CompilationUnit compilationUnit) {
        // 记录一行有行注释的行号
        Set<Integer> set = new HashSet<>();
        compilationUnit.getCommentList().stream().filter(obj -> obj instanceof LineComment).forEach(obj -> {
            ASTNode cmt = (ASTNode)obj;
            // Only the start line is recorded, since a line comment sits on one line.
            set.add(compilationUnit.getLineNumber(cmt.getStartPosition()));
        });
        return set;
    }

    /**
     * getBlockCmtLineNums
     *
     * @param compilationUnit compilationUnit
     * @return Set
     */
    public static Set<Integer> getBlockCmtLineNums(CompilationUnit compilationUnit) {
        // 记录多行注释内的行号
        Set<Integer> set = new HashSet<>();
        compilationUnit.getCommentList().stream().filter(obj -> obj instanceof BlockComment || obj instanceof Javadoc)
                .forEach(obj -> {
                    ASTNode cmt = (ASTNode)obj;
                    int beginLineNum = compilationUnit.getLineNumber(cmt.getStartPosition());
                    int endLineNum = compilationUnit.getLineNumber(cmt.getStartPosition() + cmt.getLength() - 1);
                    for (int i = beginLineNum; i <= endLineNum; i++) {
                        set.add(i);
                    }
                });
        return set;
    }

    /**
     * countCodeLines 计算(from, to) 区间内代码的行数， 要求不是[from,
     * to]区间内有注释，并有代码
     * 
     * @param compilationUnit compilationUnit
     * @param lines lines
     * @param from from
     * @param to to
     * @return number of code lines
     */
    public static int countCodeLines(CompilationUnit compilationUnit, List<String> lines, int from, int to) {
        // Only comments that start strictly between from and to are considered.
        List<ASTNode> comments = (List)compilationUnit.getCommentList().stream()
                .filter(obj -> obj instanceof BlockComment || obj instanceof Javadoc || obj instanceof LineComment)
                .filter(obj -> {
                    ASTNode comment = (ASTNode)obj;
                    int lineNum = compilationUnit.getLineNumber(comment.getStartPosition());
                    return from < lineNum && lineNum < to;
                }).collect(Collectors.toList());

        int count = to - from - 1;
        Set<Integer> commentLineNums = new HashSet<>();
        for (ASTNode comment : comments) {
            int start = compilationUnit.getLineNumber(comment.getStartPosition());
            int end = compilationUnit.getLineNumber(comment.getStartPosition() + comment.getLength());
            for (int i = start; i <= end; i++) {
                // Every line a comment touches is recorded, so the blank-line pass below does not
                // subtract it a second time.
                commentLineNums.add(i);
            }
            if (start == end) {
                // The column is 0-based, so the substring is exactly the text before the comment
                // on that line.
                int column = compilationUnit.getColumnNumber(comment.getStartPosition());
                String left = lines.get(start - 1).substring(0, column);
                // A one-line comment after code on the same line, such as "int a; // x", leaves
                // the line counted as code.
                if (!left.trim().isEmpty()) {
                    continue;
                }
            }
            // Otherwise all of the comment's lines are removed from the count.
            count -= (end - start + 1);
        }
        for (int lineNum = from + 1; lineNum < to; lineNum++) {
            if (!commentLineNums.contains(lineNum)) {
                String line = lines.get(lineNum - 1);
                if (line.trim().isEmpty()) {
                    count--;
                }
            }
        }
        return count;
    }

    /**
     * 判断是否为 CODEMARK / !!Warning 标记注释
     * 
     * @param lineCode 注释行内容
     * @return true or false
     */
    public static boolean isKIASecComment(String lineCode) {
        // Null, empty or whitespace-only input is never a marker comment.
        if (StringUtils.isBlank(lineCode))
            return false;
        String line = lineCode.replaceAll(" ", "").replaceAll("-", "");
        return line.startsWith("/*CODEMARK") || line.startsWith("/*$$$!!Warning") || line.startsWith("/*!!Warning");
    }
}
