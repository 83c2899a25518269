/*
 * Gathers constants shared by the Java analyzer: an operator list, lists of type names, a map of
 * names usable without an import, and groups of rule names. The rule groups come from ruleNames
 * applied to DefectFixerType4Java constants. The two reformat sets copy their lists into
 * LinkedHashSets, so list order stays iteration order and duplicates collapse. Static initializers
 * run in textual order, so FORMAT_CHECK_RULES is filled before REFORMAT_RULES_IDEA copies it, and
 * the static block fills JAVA_BUILTIN_TYPES after all field initializers. Every collection here is
 * wrapped unmodifiable, so add or put from a caller throws UnsupportedOperationException.
 * JavaOneClickFormatFixer's no-argument constructor takes FORMAT_CHECK_RULES as its rule list.
 */
package com.huawei.codebot.analyzer.java.utils;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.InfixExpression;

/**
 * Java 分析器使用到的常量：类型名单与规则分组
 */
public class Constant {
    /**
     * 默认缩进空格数，可由 -DIndentSpacesCnt 覆盖
     */
    public static final int DEFAULT_INDENT_SPACE_COUNT = 4;

    /**
     * Comparison operators; arithmetic and logical infix operators are not in it.
     */
    public static final List<InfixExpression.Operator> COMPARE_OPERATORS = Collections.unmodifiableList(
            Arrays.asList(InfixExpression.Operator.EQUALS, InfixExpression.Operator.NOT_EQUALS,
                    InfixExpression.Operator.LESS, InfixExpression.Operator.GREATER,
                    InfixExpression.Operator.LESS_EQUALS, InfixExpression.Operator.GREATER_EQUALS));

    /**
     * Raw simple names of the JDK collection types (maps excluded), compared with the type text as
     * written.
     */
    public static final List<String> COLLECTIONS = Collections.unmodifiableList(Arrays.asList(
            "Collection", "List", "ArrayList", "LinkedList", "CopyOnWriteArrayList", "Vector", "Stack",
            "Set", "HashSet", "LinkedHashSet", "TreeSet", "SortedSet", "NavigableSet", "EnumSet",
            "Queue", "Deque", "ArrayDeque", "PriorityQueue", "BlockingQueue"));

    /**
     * Raw simple names of the JDK map types.
     */
    public static final List<String> MAPS = Collections.unmodifiableList(Arrays.asList(
            "Map", "HashMap", "LinkedHashMap", "TreeMap", "SortedMap", "NavigableMap", "Hashtable",
            "WeakHashMap", "IdentityHashMap", "EnumMap", "ConcurrentMap", "ConcurrentHashMap"));

    /**
     * JDK classes holding a system resource that must be closed after use.
     */
    public static final List<String> MUST_CLOSED = Collections.unmodifiableList(Arrays.asList(
            "FileInputStream", "FileOutputStream", "FileReader", "FileWriter", "RandomAccessFile",
            "InputStreamReader", "OutputStreamWriter", "BufferedReader", "BufferedWriter",
            "BufferedInputStream", "BufferedOutputStream", "DataInputStream", "DataOutputStream",
            "ObjectInputStream", "ObjectOutputStream", "PrintWriter", "PrintStream", "Scanner",
            "ZipFile", "ZipInputStream", "ZipOutputStream", "JarFile", "Socket", "ServerSocket",
            "FileChannel", "Connection", "Statement", "PreparedStatement", "ResultSet"));

    /**
     * Types usable without an import (primitives and java.lang), mapped to the package a
     * qualified name gets.
     */
    public static final Map<String, String> JAVA_BUILTIN_TYPES;

    /**
     * 一键格式化与格式检查使用的规则（huaweicodingnorm/format 包下的规则），按 DefectFixerType4Java 的顺序
     */
    public static final List<String> FORMAT_CHECK_RULES = ruleNames(
            DefectFixerType4Java.FILE_TAB_CHARACTER, DefectFixerType4Java.JAVA_COMPONENT_ORDER,
            DefectFixerType4Java.IMPORT_ORDER, DefectFixerType4Java.DECLARATION_ORDER,
            DefectFixerType4Java.MODIFIER_ORDER, DefectFixerType4Java.ONE_STATEMENT_PER_LINE,
            DefectFixerType4Java.UPPER_ELL_RULE, DefectFixerType4Java.FALL_THROUGH, DefectFixerType4Java.ENUM_BLANK,
            DefectFixerType4Java.ANNOTATION_IN_ONE_LINE, DefectFixerType4Java.REDUNDANT_EMPTY_LINE,
            DefectFixerType4Java.NEED_BRACE, DefectFixerType4Java.BRACES_POSITION,
            DefectFixerType4Java.AVOID_EMPTY_BLOCK, DefectFixerType4Java.HORIZONTAL_ALIGNMENT,
            DefectFixerType4Java.WHITESPACE_NO_TRAILING, DefectFixerType4Java.LINE_LENGTH,
            DefectFixerType4Java.INDENT_BY_SPACE, DefectFixerType4Java.LINE_WRAP,
            DefectFixerType4Java.COMMENT_INDENTATION, DefectFixerType4Java.FILE_ENCODING);

    /**
     * IDEA 风格重格式化：文件按原样检查，由全部格式规则给出修改
     */
    public static final Set<String> REFORMAT_RULES_IDEA =
            Collections.unmodifiableSet(new LinkedHashSet<>(FORMAT_CHECK_RULES));

    /**
     * JDT 风格重格式化：JDT formatter 已处理缩进、空白、换行、大括号与空行，只剩它不处理的格式规则
     */
    public static final Set<String> REFORMAT_RULES_JDT = Collections.unmodifiableSet(new LinkedHashSet<>(ruleNames(
            DefectFixerType4Java.JAVA_COMPONENT_ORDER, DefectFixerType4Java.IMPORT_ORDER,
            DefectFixerType4Java.DECLARATION_ORDER, DefectFixerType4Java.MODIFIER_ORDER,
            DefectFixerType4Java.ONE_STATEMENT_PER_LINE, DefectFixerType4Java.UPPER_ELL_RULE,
            DefectFixerType4Java.FALL_THROUGH, DefectFixerType4Java.ENUM_BLANK,
            DefectFixerType4Java.ANNOTATION_IN_ONE_LINE, DefectFixerType4Java.NEED_BRACE,
            DefectFixerType4Java.AVOID_EMPTY_BLOCK, DefectFixerType4Java.FILE_ENCODING)));

    /**
     * 跨文件规则（crossfile 包下的规则），启用其中任一规则时先做全局分析
     */
    public static final List<String> CROSS_FILE_CHECK_RULES = ruleNames(
            DefectFixerType4Java.ACCESS_STATIC_VIA_INSTANCE, DefectFixerType4Java.OVERRIDE_ANNOTATION,
            DefectFixerType4Java.AVOID_SERIALIZATION);

    static {
        // JAVA_BUILTIN_TYPES is a blank static final, so it must be assigned exactly once in this
        // block; the map is filled in a local first and published only after every entry is in.
        Map<String, String> builtinTypes = new HashMap<>();
        // Every name, primitives and void included, maps to the same value "java.lang"; for
        // example get("int") and get("String") both give "java.lang". A name not listed here, such
        // as "List", gives null from get, which is how callers can tell it is not built in.
        Stream.of("boolean", "byte", "char", "short", "int", "long", "float", "double", "void", "Object", "String",
                "Boolean", "Byte", "Character", "Short", "Integer", "Long", "Float", "Double", "Void", "Number",
                "Math", "StrictMath", "System", "Runtime", "Thread", "ThreadLocal", "Runnable", "Class", "Enum",
                "Iterable", "Comparable", "CharSequence", "AutoCloseable", "Cloneable", "StringBuilder",
                "StringBuffer", "Throwable", "Exception", "Error", "RuntimeException", "NullPointerException",
                "IllegalArgumentException", "IllegalStateException", "IndexOutOfBoundsException",
                "ArithmeticException", "ClassCastException", "UnsupportedOperationException", "InterruptedException",
                "CloneNotSupportedException", "Override", "Deprecated", "SuppressWarnings", "FunctionalInterface",
                "SafeVarargs", "Record").forEach(type -> builtinTypes.put(type, "java.lang"));
        // Only the unmodifiable wrapper escapes, and no other reference to the local map is kept
        // after the lambda finishes, so the contents cannot change after class initialization.
        JAVA_BUILTIN_TYPES = Collections.unmodifiableMap(builtinTypes);
    }

    /**
     * Turns enum constants into their toString names, in argument order. For example,
     * ruleNames(IMPORT_ORDER, NEED_BRACE) gives a two-element list of those two names. Duplicates
     * stay in the list and only collapse in the set wrappers. No arguments give an empty list.
     * Field initializers call this during class initialization, which a static method allows.
     */
    private static List<String> ruleNames(DefectFixerType4Java... types) {
        // Collectors.toList does not promise a mutable or immutable list, so the wrapper fixes the
        // result as read-only for all the rule-group constants built here.
        return Collections.unmodifiableList(
                Arrays.stream(types).map(DefectFixerType4Java::toString).collect(Collectors.toList()));
    }
}
