package com.huawei.codebot.analyzer.java.utils;

import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaCodeUtils {
    private static final Logger logger = LoggerFactory.getLogger(JavaCodeUtils.class);

    /**
     * Matches one uppercase ASCII letter or digit; getNameTokens treats each match position as the
     * start of a new camel-case token.
     */
    private static final Pattern PATTERN = Pattern.compile("[A-Z0-9]");

    /**
     * 缩进单位
     *
     * @return
     */
    public static String getIndentUnit() {
        // This default is kept when the property is absent or fails to parse.
        int indentSpacesCnt = Constant.DEFAULT_INDENT_SPACE_COUNT;
        try {
            // Reads -DIndentSpacesCnt on every call; e.g. -DIndentSpacesCnt=2 gives two spaces. A
            // non-integer value is logged twice and the default is used.
            indentSpacesCnt = Integer.parseInt(System.getProperty("IndentSpacesCnt", String.valueOf(Constant.DEFAULT_INDENT_SPACE_COUNT)));
        } catch (NumberFormatException e) {
            logger.error("Parameter IndentSpacesCnt value is illegal", e);
            logger.error("Please add -DIndentSpacesCnt={num-int}, the default setting is {}", Constant.DEFAULT_INDENT_SPACE_COUNT);
        }

        // Any value other than 4 builds that many spaces; zero or a negative value runs the loop
        // zero times and gives an empty string.
        if (indentSpacesCnt != 4) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < indentSpacesCnt; i++) {
                builder.append(" ");
            }
            return builder.toString();
        }
        return "    ";
    }

    /**
     * 去除字符串首部指定字符
     *
     * @param line string
     * @param ch char
     * @return string
     */
    public static String trimLeadingCharacter(String line, char ch) {
        String str = line;
        // Removes every leading occurrence, not just one; e.g. "  a " with ' ' gives "a ". An
        // empty string is returned unchanged, and an all-ch string becomes empty.
        while (str.length() > 0 && str.charAt(0) == ch) {
            str = str.substring(1);
        }
        return str;
    }

    /**
     * 去除字符串首部空格
     *
     * @param line string
     * @return string
     */
    public static String trimLeadingWhitespace(String line) {
        // Strips only the space character; tabs and other whitespace are kept.
        return trimLeadingCharacter(line, ' ');
    }

    /**
     * 去除字符串尾部指定字符
     *
     * @param line string
     * @param ch char
     * @return string
     */
    public static String trimTrailingCharacter(String line, char ch) {
        String str = line;
        // Removes every trailing occurrence; e.g. "x;;" with ';' gives "x".
        while (str.length() > 0 && str.charAt(str.length() - 1) == ch) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * 去除字符串尾部空格
     *
     * @param line
     * @return
     */
    public static String trimTrailingWhitespace(String line) {
        // As with the leading variant, only ' ' is stripped and tabs remain.
        return trimTrailingCharacter(line, ' ');
    }

    /**
     * 获取节点在源文件中的源码
     *
     * @param compilationUnit CompilationUnit
     * @param fileLines List<String>
     * @param lineBreak String
     * @param node ASTNode
     * @return String
     */
    public static String getRawSignature(CompilationUnit compilationUnit, List<String> fileLines, String lineBreak,
            ASTNode node) {
        // JDT line numbers are 1-based and columns are 0-based. The end offset start+length is one
        // past the node, so the end column works as an exclusive substring end.
        int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition());
        int startColumnNumber = compilationUnit.getColumnNumber(node.getStartPosition());
        int endLineNumber = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
        int endColumnNumber = compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength());

        // 源代码下标与compilationUnit不一致
        if (startLineNumber > endLineNumber) {
            return "";
        }

        if (startLineNumber == endLineNumber) {
            return fileLines.get(startLineNumber - 1).substring(startColumnNumber, endColumnNumber);
        }

        List<String> lines = new ArrayList<>();
        if (startLineNumber < endLineNumber - 1) {
            lines = fileLines.subList(startLineNumber, endLineNumber - 1);
        }

        // The first line is taken from the start column to its end, and the last line from its
        // start to the exclusive end column. All parts are joined with the caller's line break.
        String startLine = fileLines.get(startLineNumber - 1).substring(startColumnNumber);
        String endLine = fileLines.get(endLineNumber - 1).substring(0, endColumnNumber);

        StringBuilder buffer = new StringBuilder();
        buffer.append(startLine);
        buffer.append(lineBreak);

        if (!lines.isEmpty()) {
            buffer.append(String.join(lineBreak, lines));
            buffer.append(lineBreak);
        }

        buffer.append(endLine);

        return buffer.toString();
    }

    /**
     * 获取节点在源文件中的源码
     *
     * @param javaClass JavaClass
     * @param node ASTNode
     * @return 原始源码文本
     */
    public static String getRawSignature(JavaClass javaClass, ASTNode node) {
        // Same as the overload above, using the JavaClass's own unit, lines and line break.
        return getRawSignature(javaClass.getCompilationUnit(), javaClass.getFileLines(), javaClass.getLineBreak(), node);
    }

    public static List<Range> getRange(CompilationUnit compilationUnit, List<ASTNode> nodes) {
        // One Range per node, in list order.
        return nodes.stream().map(node -> new Range(compilationUnit, node)).collect(Collectors.toList());
    }

    public static Range getRange(CompilationUnit compilationUnit, ASTNode node) {
        return new Range(compilationUnit, node);
    }

    public static boolean isInRange(List<Range> ranges, int x, int y) {
        // True if any range contains (x, y) according to Range.isRangeOf; an empty list gives
        // false.
        return ranges.stream().anyMatch(range -> range.isRangeOf(x, y));
    }

    public static boolean hasModifier(List<ASTNode> modifiers, String name) {
        return getModifier(modifiers, name).isPresent();
    }

    public static Optional<Modifier> getModifier(List<ASTNode> modifiers, String name) {
        // Compares the modifier's source text, e.g. "static" or "final", with name. Annotations in
        // a JDT modifiers list are not Modifier nodes and are skipped.
        return modifiers.stream().filter(obj -> obj instanceof Modifier).filter(obj -> {
            Modifier modifier = (Modifier) obj;
            return name.equals(modifier.toString());
        }).map(obj -> (Modifier) obj).findAny();
    }

    public static boolean isPublic(List<ASTNode> list) {
        // Entries that are not Modifier nodes, such as annotations, are filtered out before the
        // flag test.
        return list.stream().filter(item -> item instanceof Modifier).anyMatch(item -> ((Modifier) item).isPublic());
    }

    /**
     * Takes a raw List so JDT's untyped modifiers() lists can be passed straight in.
     */
    public static boolean isPrivate(List list) {
        return list.stream().filter(item -> item instanceof Modifier).anyMatch(item -> ((Modifier) item).isPrivate());
    }

    public static boolean isAbstract(List<ASTNode> list) {
        return list.stream().filter(item -> item instanceof Modifier).anyMatch(item -> ((Modifier) item).isAbstract());
    }

    public static boolean isStatic(List list) {
        return list.stream().filter(item -> item instanceof Modifier).anyMatch(item -> ((Modifier) item).isStatic());
    }

    public static boolean isFinal(List list) {
        return list.stream().filter(item -> item instanceof Modifier).anyMatch(item -> ((Modifier) item).isFinal());
    }

    public static boolean isPrivateStaticFinal(List<ASTNode> list) {
        // True only when all three modifiers are present, in any order.
        return isPrivate(list) && isStatic(list) && isFinal(list);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> findParentByType(ASTNode node, Class<T> clazz) {
        // The search starts at the parent, so the node itself is never returned.
        ASTNode tmp = node.getParent();
        while (tmp != null) {
            // Exact class match: a subclass of clazz does not stop the walk. Use
            // findParentByParentType for that.
            if (clazz.equals(tmp.getClass())) {
                return Optional.of((T) tmp);
            }
            tmp = tmp.getParent();
        }
        return Optional.empty();
    }

    public static <T> Optional<T> findParentByParentType(ASTNode node, Class<T> clazz) {
        ASTNode tmp = node.getParent();
        while (tmp != null) {
            // isAssignableFrom also accepts subclasses, so passing Expression.class returns the
            // nearest ancestor of any expression kind.
            if (clazz.isAssignableFrom(tmp.getClass())) {
                return Optional.of((T) tmp);
            }
            tmp = tmp.getParent();
        }
        return Optional.empty();
    }

    public static Optional<VariableBean> getDeclarationBean(List<VariableBean> variableBeans, SimpleName simpleName) {
        // Among beans that declare this name, the one with the smallest order value wins; no match
        // gives empty.
        return variableBeans.stream().filter(bean -> bean.isDeclarationOf(simpleName))
                .min(Comparator.comparingInt(VariableBean::order));
    }

    public static String getVarType(List<VariableBean> variableBeans, SimpleName simpleName) {
        // First looks for a bean holding this exact name node with a non-empty type. Otherwise it
        // falls back to the declaring bean's type, and then to "" when nothing matches.
        Optional<VariableBean> optional = variableBeans.stream()
                .filter(bean -> bean.getSimpleName().equals(simpleName))
                .filter(bean -> !bean.getType().isEmpty())
                .findAny();
        if (optional.isPresent()) {
            return optional.get().getType();
        }
        return getDeclarationBean(variableBeans, simpleName).map(VariableBean::getType).orElse("");
    }

    public static String getVarRawType(List<VariableBean> variableBeans, SimpleName simpleName) {
        // Reduces the resolved type to its raw simple form through getRawType; an unresolved name
        // gives "".
        return getRawType(getVarType(variableBeans, simpleName));
    }

    public static String getRawType(String type) {
        String rawType = type;
        // Generic arguments are cut first, so dots inside them do not matter. For
        // "java.util.Map<String, List<Integer>>", this gives "java.util.Map", then "Map".
        if (rawType.contains("<")) {
            rawType = rawType.substring(0, rawType.indexOf("<"));
        }
        if (rawType.contains(".")) {
            rawType = rawType.substring(rawType.lastIndexOf(".") + 1);
        }
        // Removes every "[]", so "int[][]" becomes "int".
        return rawType.replace("[]", "");
    }

    public static Optional<ASTNode> getVarValue(List<VariableBean> variableBeans, SimpleName simpleName,
            CompilationUnit compilationUnit) {
        // Picks the assignment to a variable with the same identifier text, made on an earlier
        // line within a scope that encloses the use. Among these, the latest line wins.
        // Assignments on the use's own line are excluded. The result is the assigned value node.
        return variableBeans.stream()
                .filter(VariableBean::isAssignValue)
                .filter(bean -> simpleName.getIdentifier().equals(bean.getSimpleName().getIdentifier()))
                .filter(bean -> bean.getLineNum() < compilationUnit.getLineNumber(simpleName.getStartPosition()))
                .filter(bean -> isInScope(simpleName, bean.getScope()))
                .max(Comparator.comparingInt(VariableBean::getLineNum))
                .map(VariableBean::getValue);
    }

    public static boolean isInScope(ASTNode node, ASTNode scope) {
        // Starts from the parent, so a node that is itself the scope gives false.
        ASTNode parent = node.getParent();
        while (parent != null) {
            if (parent.equals(scope)) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Get Tokens
     *
     * @param name
     * @return
     */
    public static List<String> getNameTokens(String name) {
        // Name with _, my_var.split("_") --> [my, var]
        if (name.contains("_")) {
            // Underscore names split on '_', and empty pieces are dropped: "MY__VAR" gives [MY,
            // VAR], and "_" gives an empty list.
            return Arrays.stream(name.split("_")).filter(token -> !token.equals("")).collect(Collectors.toList());
        }
        // MyVarName split
        Matcher matcher = PATTERN.matcher(name);
        // Token start offsets; 0 is always the first start.
        List<Integer> indexes = new ArrayList<>();
        indexes.add(0);
        while (matcher.find()) {
            int index = matcher.start();
            // Skips a duplicate 0 when the name begins with a capital or digit.
            if (!indexes.contains(index)) {
                indexes.add(index);
            }
        }
        List<String> tokens = new ArrayList<>();
        // Each token runs from its start to the next start. "myVarName" has starts [0, 2, 5] and
        // gives [my, Var, Name]. "HTTPServer" gives [H, T, T, P, Server], and "var2x" gives [var,
        // 2x].
        for (int i = 0; i < indexes.size(); i++) {
            if (i == indexes.size() - 1) {
                tokens.add(name.substring(indexes.get(i)));
            } else {
                tokens.add(name.substring(indexes.get(i), indexes.get(i + 1)));
            }
        }
        return tokens;
    }

    /**
     * 表达式是否为数字类型
     *
     * @param expression
     * @return
     */
    public static boolean isNumber(Expression expression, List<VariableBean> variableBeans) {
        // Numeric literals are numbers outright. A name is checked by its raw declared type, a
        // constructor call by its type text, and a field access by its field name's resolved type.
        // Every other kind, including null, gives false.
        if (expression instanceof NumberLiteral) {
            return true;
        } else if (expression instanceof SimpleName) {
            return isNumberType(getVarRawType(variableBeans, (SimpleName) expression));
        } else if (expression instanceof ClassInstanceCreation) {
            ClassInstanceCreation instanceCreation = (ClassInstanceCreation) expression;
            return isNumberType(instanceCreation.getType().toString());
        } else if (expression instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess) expression;
            SimpleName simpleName = fieldAccess.getName();
            return isNumberType(getVarType(variableBeans, simpleName));
        } else {
            if (expression == null) {
                return false;
            } else {
                return false;
            }
        }
    }

    private static boolean isNumberType(String type) {
        // "float", "double", "byte", "short" and "long" match in any case, so boxed Float, Double,
        // Byte, Short and Long count. "int" and "Integer" must match exactly, and char/Character
        // are not counted.
        return type.equalsIgnoreCase("float") || type.equalsIgnoreCase("double") || type.equalsIgnoreCase("byte")
                || type.equalsIgnoreCase("short") || type.equalsIgnoreCase("long") || type.equals("int")
                || type.equals("Integer");
    }

    public static boolean isString(Expression expression, List<VariableBean> variableBeans) {
        // Names and field accesses must resolve to exactly "String"; a qualified
        // "java.lang.String" type text does not match.
        if (expression instanceof SimpleName) {
            SimpleName simpleName = (SimpleName) expression;
            return getVarType(variableBeans, simpleName).equals("String");
        } else if (expression instanceof ClassInstanceCreation) {
            ClassInstanceCreation instanceCreation = (ClassInstanceCreation) expression;
            return instanceCreation.getType().toString().equals("String");
        } else if (expression instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess) expression;
            SimpleName simpleName = fieldAccess.getName();
            return getVarType(variableBeans, simpleName).equals("String");
        } else if (expression instanceof StringLiteral) {
            return true;
        } else if (expression == null) {
            return false;
        } else if (expression instanceof ParenthesizedExpression) {
            ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression) expression;
            return isString(parenthesizedExpression.getExpression(), variableBeans);
        } else if (expression instanceof InfixExpression) {
            InfixExpression infixExpression = (InfixExpression) expression;
            // String concatenation: a '+' with any string operand counts, e.g. "a" + 1. Every
            // other operator gives false.
            if (infixExpression.getOperator() == InfixExpression.Operator.PLUS) {
                return infixOperands(infixExpression).stream()
                        .anyMatch(operand -> isString(operand, variableBeans));
            }
            return false;
        } else if (expression instanceof MethodInvocation) {
            MethodInvocation invocation = (MethodInvocation) expression;
            SimpleName simpleName = invocation.getName();
            Expression exp = invocation.getExpression();
            // 对于 string.substring() 操作
            if (simpleName.getIdentifier().equals("substring") && exp instanceof SimpleName && isString(exp, variableBeans)) {
                return true;
            }
            // 对于 String.valueOf(xxx) 操作
            if (simpleName.getIdentifier().equals("valueOf") && exp != null && exp.toString().equals("String")) {
                return true;
            }
            // xxx.toString()
            return expression.toString().endsWith(".toString()");
        } else {
            return false;
        }
    }

    public static List<StringLiteral> getStringLiterals(CompilationUnit compilationUnit,
            List<VariableBean> variableBeans, ASTNode astNode) {
        List<ASTNode> nodes = new ArrayList<>();
        // Only a direct literal or name, or the literal and name operands of a '+' chain, are
        // examined. Operands in parentheses or other expressions are ignored.
        if (astNode instanceof StringLiteral || astNode instanceof SimpleName) {
            nodes.add(astNode);
        } else if (astNode instanceof InfixExpression && ((InfixExpression) astNode).getOperator()
                .equals(InfixExpression.Operator.PLUS)) {
            InfixExpression infixExpression = (InfixExpression) astNode;
            List<Expression> operands = infixOperands(infixExpression);
            nodes.addAll(operands.stream().filter(
                    operand -> operand instanceof StringLiteral || operand instanceof SimpleName)
                    .collect(Collectors.toList()));
        }

        List<StringLiteral> stringLiterals = new ArrayList<>();
        nodes.forEach(node -> {
            if (node instanceof StringLiteral) {
                stringLiterals.add((StringLiteral) node);
            }
            // Names are resolved to their latest earlier assigned value, which is kept only if it
            // is a string literal. For PREFIX + "x" + id with PREFIX = "a" earlier and id assigned
            // from a call, the result is ["a", "x"].
            if (node instanceof SimpleName) {
                SimpleName simpleName = (SimpleName) node;
                getVarValue(variableBeans, simpleName, compilationUnit).ifPresent(value -> {
                    if (value instanceof StringLiteral) {
                        stringLiterals.add((StringLiteral) value);
                    }
                });
            }
        });
        return stringLiterals;
    }

    public static List<NullLiteral> getNullFromExpression(Expression expression) {
        List<NullLiteral> nullLiterals = new ArrayList<>();
        // Collects the null literals the expression can evaluate to. Both branches of a
        // conditional are searched, and parentheses are searched recursively. For (c ? null : (d ?
        // x : null)), two are found.
        if (expression instanceof NullLiteral) {
            nullLiterals.add((NullLiteral) expression);
        } else if (expression instanceof ConditionalExpression) {
            ConditionalExpression conditionalExpression = (ConditionalExpression) expression;
            nullLiterals.addAll(getNullFromExpression(conditionalExpression.getThenExpression()));
            nullLiterals.addAll(getNullFromExpression(conditionalExpression.getElseExpression()));
        } else if (expression instanceof ParenthesizedExpression) {
            ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression) expression;
            nullLiterals.addAll(getNullFromExpression(parenthesizedExpression.getExpression()));
        }
        return nullLiterals;
    }

    /**
     * 从名字中提取对应的simpleName
     *
     * @param name
     * @return
     */
    public static SimpleName getSimpleName(Name name) {
        SimpleName simpleName = null;
        // For a qualified name such as a.b.C, the last segment C is returned; a null argument
        // gives null.
        if (name instanceof SimpleName) {
            simpleName = (SimpleName) name;
        } else if (name instanceof QualifiedName) {
            QualifiedName qualifiedName = (QualifiedName) name;
            simpleName = qualifiedName.getName();
        }
        return simpleName;
    }

    /**
     * 字符串常量的值
     *
     * @param stringLiteral
     * @return
     */
    public static String stringLiteralValue(StringLiteral stringLiteral) {
        // "abc"去掉双引号
        String escape = stringLiteral.getEscapedValue().substring(1);
        // The escaped source form is used, so escape sequences stay as written: source "a\n" gives
        // a, backslash, n. A literal always has both quotes, so the two cuts are safe.
        return escape.substring(0, escape.length() - 1);
    }

    /**
     * 获取代码行内容
     *
     * @param javaClass JavaClass
     * @param node ASTNode
     * @return String
     */
    public static String linesContent(JavaClass javaClass, ASTNode node) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Whole source lines from the node's first to its last line are returned, not clipped to
        // the node's columns.
        int from = compilationUnit.getLineNumber(node.getStartPosition());
        int to = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());

        StringBuilder content = new StringBuilder();
        for (int i = from; i <= to; ++i) {
            // 代码行下标从1开始 get(0)对应i=1
            String line = javaClass.getFileLines().get(i - 1);
            content.append(line);
            // Lines are joined with the file's break, with none after the last line.
            if (i != to) {
                content.append(javaClass.getLineBreak());
            }
        }
        return content.toString();
    }

    /**
     * 获取节点内容
     *
     * @param javaClass JavaClass
     * @param node ASTNode
     * @return String
     */
    public static String getNodeContent(JavaClass javaClass, ASTNode node) {
        Range range = getRange(javaClass.getCompilationUnit(), node);
        // Goes through a Range, whose x fields are passed as lines and y fields as columns to the
        // five-int overload below.
        return getRangeContent(javaClass, range);
    }

    /**
     * 获取range对应的文件内容
     *
     * @param javaClass JavaClass
     * @param range Range
     * @return range对应的文件内容
     */
    public static String getRangeContent(JavaClass javaClass, Range range) {
        return getRangeContent(javaClass, range.getxFrom(), range.getxTo(), range.getyFrom(), range.getyTo());
    }

    /**
     * 获取FixRange指定范围的源码文本
     *
     * @param javaClass JavaClass
     * @param range FixRange
     * @return String
     */
    public static String getRangeContent(JavaClass javaClass, FixRange range) {
        // The FixRange columns are passed unchanged, so they must already follow that overload's
        // 1-based inclusive column convention.
        return getRangeContent(javaClass, range.getStartLine(), range.getEndLine(), range.getStartColumn(),
                range.getEndColumn());
    }

    /**
     * 获取文件指定范围内容
     *
     * @param javaClass JavaClass
     * @param beginLine from >= 1
     * @param endLine to >= 1
     * @param beginCol from >=1
     * @param endCol to >= 1
     * @return String
     */
    public static String getRangeContent(JavaClass javaClass, int beginLine, int endLine, int beginCol, int endCol) {
        // make sure start(x, y) <= end(x, y)
        if (beginLine == endLine) {
            // 代码行下标从1开始 get(0)对应i=1
            String line = javaClass.getFileLines().get(beginLine - 1);
            // beginCol and endCol are both 1-based and inclusive: for "int a = 5;", columns 5..5
            // give substring(4, 5) = "a".
            return line.substring(beginCol - 1, endCol);
        } else {
            // Multi-line ranges are handled apart from the single-line case, because both cuts
            // applied to one line would make endCol refer to the already shortened text.
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = beginLine; i <= endLine; ++i) {
                // 代码行下标从1开始 get(0)对应i=1
                String line = javaClass.getFileLines().get(i - 1);
                if (i == beginLine) {
                    // The first line is cut from beginCol, and the last line is cut to endCol;
                    // lines in between are copied whole.
                    line = line.substring(beginCol - 1);
                }
                if (i == endLine) {
                    line = line.substring(0, endCol);
                }
                stringBuffer.append(line);
                if (i != endLine) {
                    stringBuffer.append(javaClass.getLineBreak());
                }
            }
            return stringBuffer.toString();
        }
    }

    /**
     * 获取节点所在代码行的行号
     *
     * @param javaClass JavaClass
     * @param node ASTNode
     * @return 行号
     */
    public static int getStartLine(JavaClass javaClass, ASTNode node) {
        // The line is 1-based, as CompilationUnit.getLineNumber returns it.
        return javaClass.getCompilationUnit().getLineNumber(node.getStartPosition());
    }

    /**
     * 获取节点所在代码列的列号
     *
     * @param javaClass JavaClass
     * @param node ASTNode
     * @return 列号
     */
    public static int getStartCol(JavaClass javaClass, ASTNode node) {
        // Adding 1 turns JDT's 0-based column into the 1-based column that getRangeContent
        // expects.
        return javaClass.getCompilationUnit().getColumnNumber(node.getStartPosition()) + 1;
    }

    public static FixRange getRangeOfNode(JavaClass javaClass, ASTNode node) {
        // Keeps JDT's 0-based columns, with an exclusive end column. A one-character node at
        // 0-based column 4 gives columns 4..5 here.
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        int startLine = compilationUnit.getLineNumber(node.getStartPosition());
        int startCol = compilationUnit.getColumnNumber(node.getStartPosition());
        int endLine = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
        int endCol = compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength());
        return new FixRange(javaClass.getFilePath(), startLine, startCol, endLine, endCol);
    }

    public static FixRange getOneBaseRangeOfNode(JavaClass javaClass, ASTNode node) {
        // Same as getRangeOfNode, but both columns are shifted by 1; the node at 0-based column 4
        // gives 5..6.
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        int startLine = compilationUnit.getLineNumber(node.getStartPosition());
        int startCol = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
        int endLine = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
        int endCol = compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength()) + 1;
        return new FixRange(javaClass.getFilePath(), startLine, startCol, endLine, endCol);
    }

    /**
     * Every fix helper below appends to this same option, so actions from repeated calls build up
     * on one defect.
     */
    private static FixOption getUniqueFixOption(DefectInstance defectInstance) {
        return defectInstance.getUniqueFixOption();
    }

    /**
     * 删除行
     *
     * @param defectInstance DefectInstance
     * @param from 起始行号
     * @param to 结束行号
     */
    public static void deleteLines(DefectInstance defectInstance, int from, int to) {
        FixOption option = getUniqueFixOption(defectInstance);
        option.addAction(new FixAction(new FixRange(from, 0, to + 1, 0), "",
                new File(defectInstance.getMainBuggyFilePath()).toURI().toString()));
    }

    /**
     * 插入一行
     *
     * @param defectInstance DefectInstance
     * @param lineNum lineNum starting from 1
     * @param newLine 新插入的行内容
     */
    public static void insertLine(DefectInstance defectInstance, int lineNum, String newLine) {
        FixOption option = getUniqueFixOption(defectInstance);
        // Unlike the other helpers, this one also sets the option's URI to the main buggy file.
        option.setUri(new File(defectInstance.getMainBuggyFilePath()).toURI().toString());
        // A zero-width range at the start of lineNum inserts the text before that line. The line
        // ends with the platform separator, not the file's own break.
        option.addAction(new FixAction(new FixRange(lineNum, 0, lineNum, 0), newLine + System.lineSeparator(),
                new File(defectInstance.getMainBuggyFilePath()).toURI().toString()));
    }

    public static String replaceNode(JavaClass javaClass, String content, ASTNode node, String replace) {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // A multi-line node is replaced by textual search. String.replace changes every occurrence
        // of the node's raw text in content, not only this node's position.
        int from = compilationUnit.getLineNumber(node.getStartPosition());
        int to = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
        if (from != to) {
            // 不在同一行
            return content.replace(JavaCodeUtils.getRawSignature(javaClass, node), replace);
        } else {
            // The columns are offsets within the node's line, so content must start at that line's
            // start. For content "x = foo(a);" and node foo(a) at 4..10, the result is "x = " +
            // replace + ";".
            from = compilationUnit.getColumnNumber(node.getStartPosition());
            to = compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength());
            // 在同一行，按列号替换
            String left = content.substring(0, from);
            String right = content.substring(to);
            return left + replace + right;
        }
    }

    /**
     * 修改某一固定行 codebot输出行号以1为起始基准
     *
     * @param lineNum 行号001,不可以为零
     * @param fixCode 行号替换成的代码
     */
    public static void updateLine(DefectInstance defectInstance, int lineNum, String fixCode) {
        FixOption option = getUniqueFixOption(defectInstance);
        // Starts at column 0 of lineNum; the end column is handed to FixRange as null.
        option.addAction(new FixAction(new FixRange(lineNum, 0, lineNum, null), fixCode,
                new File(defectInstance.getMainBuggyFilePath()).toURI().toString()));
    }

    /**
     * 修改某一范围的行 codebot输出行号以1为起始基准
     *
     * @param startLineNum 起始行号
     * @param endLineNum 终止行号
     * @param fixCode 替换成的代码
     */
    public static void updateRangeLine(DefectInstance defectInstance, int startLineNum, int endLineNum, String fixCode) {
        FixOption option = getUniqueFixOption(defectInstance);
        // Covers startLineNum through endLineNum from column 0; the end column is left null as in
        // updateLine.
        option.addAction(new FixAction(new FixRange(startLineNum, 0, endLineNum, null), fixCode,
                new File(defectInstance.getMainBuggyFilePath()).toURI().toString()));
    }

    /**
     * 修改某一固定行 codebot输出行号以1为起始基准
     *
     * @param lineNum 行号001,不可以为零
     * @param fixCode 行号替换成的代码
     * @param rawCode 原指定行行代码
     */
    @Deprecated
    public static void updateLines(DefectInstance defectInstance, int lineNum, String rawCode, String fixCode) {
        // rawCode is ignored; only lineNum and fixCode reach updateLine.
        updateLine(defectInstance, lineNum, fixCode);
    }

    /**
     * Returns the line after which a new import belongs, or empty when importPath is already
     * imported.
     */
    public static OptionalInt importLineNum(CompilationUnit compilationUnit, String importPath) {
        List<ImportDeclaration> imports = compilationUnit.imports();
        int endLineNum;
        if (imports.size() == 0) {
            PackageDeclaration pkg = compilationUnit.getPackage();
            if (pkg == null) {
                // 不存在 import 语句，也没有 package 信息，插入第一行
                return OptionalInt.of(1);
            } else {
                // 不存在 import 语句，插入 package 声明结束行
                endLineNum = compilationUnit.getLineNumber(pkg.getStartPosition() + pkg.getLength());
                return OptionalInt.of(endLineNum);
            }
        } else {
            // Compares the import's name text exactly. An on-demand "java.util.*" has name
            // "java.util", so it does not count as present for "java.util.List".
            if (imports.stream().anyMatch(imp -> imp.getName().toString().equals(importPath))) {
                // 已经存在目标 import 语句
                return OptionalInt.empty();
            }
            // 已存在 import 语句
            ImportDeclaration lastImport = imports.get(imports.size() - 1);
            // The line on which the last import's text ends.
            endLineNum = compilationUnit.getLineNumber(lastImport.getStartPosition() + lastImport.getLength());
            return OptionalInt.of(endLineNum);
        }
    }

    public static String insertIndent(String code, String indent) {
        String lineBreak = StringUtil.getLineBreak(code);
        // split takes a regex, and trailing empty lines are dropped, so a final line break in code
        // is not kept.
        String[] lines = code.split(lineBreak);

        StringBuilder sb = new StringBuilder();
        Arrays.stream(lines).forEach(line -> {
            sb.append(indent).append(line).append(lineBreak);
        });
        String indentCode = sb.toString();
        // Removes the break appended after the last line: "a\nb" with indent "  " gives "  a\n
        // b".
        return indentCode.substring(0, indentCode.length() - lineBreak.length());
    }

    /**
     * The chosen line is rewritten as its old text, then a blank line, then the import. Because of
     * this, the line number from importLineNum is the line the import follows, except in a file
     * with neither package nor imports, where the import and a blank line go before line 1.
     */
    public static void fixImport(DefectInstance defectInstance, JavaClass javaClass, String importPath) {
        importLineNum(javaClass.getCompilationUnit(), importPath)
                .ifPresent(fixLineNum -> {
                    String fixCode = javaClass.getFileLines().get(fixLineNum - 1) + javaClass.getLineBreak()
                            + javaClass.getLineBreak() + "import " + importPath + ";";
                    if (javaClass.getCompilationUnit().getPackage() == null
                            && javaClass.getCompilationUnit().imports().isEmpty()) {
                        fixCode = "import " + importPath + ";" + javaClass.getLineBreak() + javaClass.getLineBreak()
                                + javaClass.getFileLines().get(fixLineNum - 1);
                    }
                    // The whole chosen line is replaced, which is why its original text is
                    // re-emitted inside fixCode.
                    updateLine(defectInstance, fixLineNum, fixCode);
                });
    }

    public static List<Expression> infixOperands(InfixExpression infixExpression) {
        List<Expression> expressions = new ArrayList<>();
        // JDT stores a + b + c as left a, right b and extended [c]; the result is the flat operand
        // list in source order.
        expressions.add(infixExpression.getLeftOperand());
        expressions.add(infixExpression.getRightOperand());
        expressions.addAll(infixExpression.extendedOperands());
        return expressions;
    }

    public static boolean isInterface(ASTNode node) {
        // Annotation types count as interfaces; enums and other node kinds give false.
        if (node instanceof TypeDeclaration) {
            TypeDeclaration type = (TypeDeclaration) node;
            return type.isInterface();
        } else if (node instanceof AnnotationTypeDeclaration) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isConstant(FieldDeclaration field) {
        // is variable constant
        if ((isStatic(field.modifiers()) && isFinal(field.modifiers()))
                || JavaCommentUtil.isAtInterface(field)) {
            // is collection const
            String type = getRawType(field.getType().toString());
            // Non-collection types qualify immediately; map and collection types are checked by
            // their raw simple type name.
            if (!Constant.MAPS.contains(type) && !Constant.COLLECTIONS.contains(type)) {
                // non-collection type counts as constant
                return true;
            } else {
                // list/map counts as constant if immutable or named in all capitals
                return field.fragments().stream().allMatch(item -> {
                    VariableDeclarationFragment fragment = (VariableDeclarationFragment) item;
                    Expression expression = fragment.getInitializer();
                    if (expression != null) {
                        String exp = expression.toString();
                        return exp.startsWith("List.of(") || exp.startsWith("Set.of(") || exp
                                .startsWith("Map.of(") || exp.startsWith("Collections.unmodifiable") || fragment
                                .getName().getIdentifier().matches("[0-9A-Z_]+");
                    } else {
                        return false;
                    }
                });
            }
        } else {
            return false;
        }
    }

    /**
     * Is second node an ancestor of first node
     *
     * @param node
     * @param parent
     * @return
     */
    public static boolean isParentOf(ASTNode node, ASTNode parent) {
        // A node is never its own ancestor. parent must not be null, since equals is called on it.
        ASTNode tmp = node.getParent();
        if (parent.equals(tmp)) {
            return true;
        }
        while (tmp != null) {
            if (parent.equals(tmp)) {
                return true;
            }
            tmp = tmp.getParent();
        }
        return false;
    }

    /**
     * trim one trailing line break "\r\n" --> ""
     *
     * @param str
     * @return
     */
    public static String trimTrailingLineBreak(String str) {
        // null and "" are returned as they are.
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        // A lone '\r' or '\n' becomes empty; any other single character is kept.
        if (str.length() == 1) {
            char ch = str.charAt(0);
            if (ch == '\r' || ch == '\n') {
                return "";
            } else {
                return str;
            }
        } else {
            int lastIdx = str.length() - 1;
            char last = str.charAt(lastIdx);

            // Only one break is removed: "ab\r\n" drops both characters, "ab\n" or "ab\r" drops
            // one, and "a\n\n" becomes "a\n".
            if (last == '\n') {
                if (str.charAt(lastIdx - 1) == '\r') {
                    lastIdx--;
                }
            } else if (last != '\r') {
                // With no break at the end, lastIdx is moved past the last character, so the
                // substring keeps the whole string: "abc" stays "abc".
                lastIdx++;
            }
            return str.substring(0, lastIdx);
        }
    }
}
