/*
 * Catalogues the Java rules that the analyzer can report or fix, pairing each constant with a
 * short key string and a human-readable message. The key is what other code sees through
 * toString(), and it is also what fromValue() matches when turning a key back into a constant, so
 * the two act as inverses for any key listed here. getDescription() hands out the message text.
 * The constants hold no other state: the constructor sets both fields once, and no shown code
 * changes them afterwards.
 */
package com.huawei.codebot.analyzer.java;

import com.huawei.codebot.framework.IRuleType;

import java.util.Optional;

/**
 * Each constant carries two strings: a key, which for most entries is the rule name in
 * UpperCamelCase (for example "ModifierOrder"), and a description that reads as the message for
 * that rule. A constant's Java identifier and its key differ, so code that needs the key must use
 * toString() rather than name().
 */
public enum DefectFixerType4Java implements IRuleType {
    /**
     * The two formatting entries use lowercase hyphenated keys, unlike the rule entries that
     * follow. fromValue matches whole strings, so "java-one-click-format" selects only this
     * constant and never the "new-" variant on the next line.
     */
    JAVA_ONECLICK_FORMAT("java-one-click-format", "Java General Coding Standard one click format"),
    NEW_JAVA_ONECLICK_FORMAT("new-java-one-click-format", "Java General Coding Standard one click format by jdt.format"),
    BOOL_VARIABLE_NAME("BoolVariableName", "Avoid using negative Boolean identifiers"),
    NON_CONSTANT_NAME("NonConstantName", "Non-constant field should be named with lowerCamelCase style"),
    BOOL_PREFIX("BoolPrefix", "Boolean name starts with 'is', 'has', 'can' or 'should'"),
    FILE_TAB_CHARACTER("FileTabCharacter", "File contains tab characters (this is the first instance)."),
    JAVA_COMPONENT_ORDER("JavaComponentOrder", "A source file must contain the copyright notice, package, import, and class in sequence and separated by a blank line."),
    IMPORT_ORDER("ImportOrder", "Import packages should appear in the sequence Android, Huawei, other commercial organizations, other open source third parties, net/org open source organizations, and Java. These groups should be separated with blank lines."),
    DECLARATION_ORDER("DeclarationOrder", "Declarations of a class or interface should appear in the sequence class variables, instance variables, constructors, and methods. They should be separated by blank lines."),
    MODIFIER_ORDER("ModifierOrder", "Class and member modifiers (if present) appear in the order recommended by the Java Language Specification."),
    THROWS_COUNT("ThrowsCount", "Each method should throw no more than 5 exceptions"),
    MULTIPLE_VAR_DEC("MultipleVariableDeclarations", "It should declare only one variable in a declaration"),
    INVALID_OR_NOT_EXECUTED_CODE("InvalidOrNotExecutedCode", "Remove unused or never executed code."),
    ONE_STATEMENT_PER_LINE("OneStatementPerLine", "A code line should have only one statement"),
    UPPER_ELL_RULE("UpperEllRule", "Float literal should end with 'f'; double literal should end with 'd', long literal should end with 'L'."),
    NO_C_STYLE_ARRAY_NAME("NoCStyleArrayName", "Avoid to use C-style array declarations"),
    AVOID_ARRAY_LOOPS("AvoidArrayLoops", "It should use System.arraycopy() or Arrays.copyOf() to copy arrays."),
    UNNECESSARY_NEW("UnnecessaryNew", "Do not create unnecessary objects."),
    /**
     * In source each backslash is doubled, so the message itself reads '\' here. On the next line
     * it reads '\r' or '\n' as two visible characters each, not as real control characters.
     */
    FILE_SEPARATOR("FileSeparator", "Do not hard-code '\\' in the code as file separator."),
    LINE_SEPARATOR("LineSeparator", "Do not hard-code '\\r' or '\\n' in the code as line separator"),
    UNTRUSTED_SINGLETON("UntrustedSingleton", "Do not use untrusted singleton."),
    FALL_THROUGH("FallThrough", "If no break is added at the end of the case statement block, a comment (fall-through) is required."),
    RETURN_TEMPORARY_VARIABLE("ReturnTemporaryVariable", "Do not create temporary variable as return value."),
    RETURN_ASSIGNED_VARIABLE("ReturnAssignedVariable", "Do not assign values to local variables in the return statement."),
    HIDDEN_FIELD("HiddenField", "Do not hide fields"),
    ENUM_BLANK("EnumBlank", "There must be at most one line break two enum constants"),
    ANNOTATION_IN_ONE_LINE("AnnotationInOneLine", "Each annotation used with a class, method or field should appear on a line of its own."),
    REDUNDANT_EMPTY_LINE("RedundantEmptyLine", "Reduce unnecessary blank lines to keep code compact."),
    NEED_BRACE("NeedBrace", "Conditional statements and loop blocks must use braces."),
    BRACES_POSITION("BracesPosition", "Should end with '{' at first line and start with '}' at last line in non-empty blocks"),
    AVOID_EMPTY_BLOCK("AvoidEmptyBlock", "Avoid empty code blocks."),
    FLOAT_EQUALS("FloatEquals", "Do not directly use ==/!=/equals/compareTo to determine the equivalence of floating point data."),
    BIGDECIMAL_EQUALS("BigDecimalEquals", "When comparing two BigDecimal values for equality, compareTo() should be called instead of equals()."),
    SERIALIZABLE_CLASS_MUST_HAVE_SERIAL_VERSION_UID("SerializableClassMustHaveSerialVersionUid", "The class implementing the Serializable interface should explicitly declare serialVersionUID"),
    SWITCH_MUST_HAVE_DEFAULT("SwitchMustHaveDefault", "switch statement must have a default case"),
    METHOD_NESTED_DEPTH("MethodNestedDepth", "the number of method/lambda expression nested depth should not exceed 4"),
    JAVA_DOC_SCOPE("JavaDocScope", "Javadoc should be present for every public or protected element."),
    JAVA_DOC_FORMAT("JavaDocFormat", "Javadoc should contain function description, tags should appear in the sequence of @param, @return, and @throws."),
    FILE_HEADER_COMMENT("FileHeaderComment", "File header comment should contain copyright notes"),
    TOP_CLASS_COMMENT("TopClassComment", "Public class javadoc must contain function description and creation date."),
    METHOD_HEAD_COMMENT("MethodHeadComment", "JavaDoc tags without description is not allowed."),
    COMMENT_SPACE("CommentSpace", "There must be a space between the comment character and the comment content. At least one space is required between the comment and code if the comment is placed to the right of code."),
    JAVA_DOC_LINE_BREAK("JavaDocLineBreak", "There must be an empty line between javadoc description and javadoc tags."),
    HORIZONTAL_ALIGNMENT("HorizontalAlignment", "Do not use two or more spaces continuously"),
    WHITESPACE_NO_TRAILING("WhitespaceNoTrailing", "A single space should be used to separate any reserved words from opening parenthesis that follow it on the same line or from a closing brace that precedes it. This space should appear on both sides of any binary, ternary, or similar operator, and also after ',:;' or the closing parenthesis (')') of a type conversion cast. No spaces are allowed at the end of a line or in a blank line."),
    LINE_LENGTH("LineLength", "Each line has a maximum of 120 half-width characters."),
    INDENT_BY_SPACE("IndentBySpace", "It should use spaces to indent, and indent four spaces at a time."),
    LINE_WRAP("LineWrap", "Wrap the line before the dot, double colon, type&, and pipe character in a catch block, and after the opening brace of a method, comma, lambda arrow, or lambda opening brace."),
    TYPE_CAST("TypeCast", "It should use 'instanceof' before typecasting"),
    LOG_MODIFIER("LogModifier", "Modify Logger with 'private (static) final'"),
    ASSIGN_CHARSET("AssignCharset", "It should assign charset when interconverting characters and bytes"),
    CHARSET_NAME("CharsetName", "Avoid using string literal to specify charSet name"),
    AVOID_SERIALIZATION("AvoidSerialization", "Avoid implement Serializable"),
    METHOD_LENGTH("MethodLength", "The length of this method exceeds 50"),
    METHOD_PARAMETER("MethodParameter", "No more than 5 parameters in methods"),
    LOG_LEVEL("LogLevel", "Logging message with proper level"),
    LOG_WITHOUT_CHINESE("LogWithoutChinese", "Do not use Chinese in log"),
    RUNTIME_EXCEPTION("RuntimeException", "Do not catch RuntimeException"),
    BASE_EXCEPTION("BaseException", "Do not catch base exception"),
    REDUNDANT_MODIFIER("RedundantModifier", "Redundant modifiers in interface"),
    EXPRESSION_COMPARISON("ExpressionComparison", "It should put constant on the right of comparison expressions"),
    MULTIPLE_ASSIGNMENT("MultipleAssignment", "Each expression should contain only one assignment"),
    THROW_RAW_EXCEPTION("ThrowRawException", "Do not throw raw exception"),
    REUSE_CONSTRUCTOR("ReuseConstructor", "Try to reuse constructor when possible"),
    ELSE_IF_CONDITION("ElseIfCondition", "Missing else branch after last else-if branch"),
    COMMENT_INDENTATION("CommentIndentation", "Block comments must be indented at the same level as surrounding code."),
    OPTIONAL("Optional", "Do not assign 'null' to Optional object"),
    TO_ARRAY("ToArray", "Transform collection to array by 'Collection<T>.toArray(T[])' or 'Collection<T>.toArray(IntFunction<T[]>)' in Java 11"),
    FOREACH_ADD_OR_REMOVE("ForeachAddOrRemove", "Do not modify collection with add() or remove() in the foreach loop"),
    VAR_DECLARATION_NEAR_USAGE("VarDeclarationNearUsage", "Declare variable near the first usage line"),
    RESOURCE_RELEASE("ResourceRelease", "Should close Closeable objects and unlock Lock objects in finally block"),
    TYPE_NAME("TypeName", "Class/interface/enum must be named in upperCamelCase style"),
    /**
     * The four backslashes in the literal become two in the message, so users see '\\w{2,64}'. The
     * pattern here is only message text; this enum never compiles or applies it.
     */
    IDENTIFIER_NAME("IdentifierName", "Identifier name should match regex '\\\\w{2,64}'"),
    PACKAGE_NAME("PackageName", "Package name should match regex '[a-z0-9_]+'"),
    CONSTANT_NAME("ConstantName", "Should name constants with uppercase letters and '_'"),
    METHOD_NAME("MethodName", "Should name method with lower camel case"),
    EQUALS_HASH_CODE("EqualsHashCode", "Should override 'hashCode' when overrided 'equals'"),
    FINALIZE("Finalize", "Do not use 'finalize'"),
    FINALIZER("Finalizer", "Do not use the Finalizer mechanism."),
    FIELD_MODIFIER("FieldModifier", "Do not modify field with 'public' which is not 'final'"),
    CONSTRUCTOR_INVOKES_OVERRIDABLE("ConstructorInvokesOverridable", "Do not invoke overridable methods in constructor"),
    FINALLY("Finally", "Do not use 'break', 'continue', 'return' or 'throw' in finally block"),
    LOOP_GC("LoopGC", "Do not use 'System.gc()' in loop"),
    LOOP_FLOAT("LoopFloat", "Do not use float or double as initializer in loop"),
    PARAMETER_ASSIGNMENT("ParameterAssignment", "Do not assign value to method parameters"),
    COLLECTION_RETURN("CollectionReturn", "Should return 'empty collection, map or array' instead of 'null' when return type is collection, map or array"),
    SUPPRESS_WARNINGS("SuppressWarnings", "Do not use '@SuppressWarnings' on class or enum"),
    EMPTY_CATCH("EmptyCatch", "Do not ignore exception with empty catch block"),
    SERIALIZE_FILE_HANDLE("SerializeFileHandle", "File or FileDescriptor field in class implemented Serializable should be transient"),
    COMPARE_NAN("CompareNaN", "Do not compare number with NaN"),
    FLEXIBLE_PARAMETER("FlexibleParameter", "Avoid to use parameter with flexible numbers"),
    LOCALE("Locale", "Should assign Locale when use 'toUpperCase', 'toLowerCase' and 'String.format'"),
    CONDITIONAL_EXPRESSION("ConditionalExpression", "Do not compare expression with Boolean; No assignment in conditional expression; Number of logical operators should not exceed 3."),
    FILE_ENCODING("FileEncoding", "Should encode source file with 'UTF-8'"),
    ORDINAL("Ordinal", "Do not use 'ordinal()' in enum"),
    MUTABLE("Mutable", "Do not assign mutable object as a constant"),
    DO_NOT_LOG_WITH_SYSTEM_PRINT("DoNotLogWithSystemPrint", "Do not use System.out or System.err to log messages"),
    PARENTHESIS("Parenthesis", "Should use parenthesis to specify operation order"),
    PRECISE_COMPUTE("PreciseCompute", "Do not use floating number to compute with precision; Do not use floating number in 'new BigDecimal()'"),
    COMPUTE_CAST("ComputeCast", "Should make explicit type cast before computing out of float or double"),
    TODO_COMMENT("TodoComment", "No TODO/FIXME comments are allowed in code delivered to the customer"),
    THREAD_NAME("ThreadName", "Should set thread name when using it"),
    DO_NOT_USE_NOTIFY("DoNotUseNotify", "It should use notifyAll() insteadof notify()"),
    THREAD_CREATION("ThreadCreation", "Should use 'new ThreadPoolExecutor()' to create thread pool"),
    THREAD_INTERRUPT("ThreadInterrupt", "Do not use 'Thread.interrupt()'"),
    THREAD_CONTROL("ThreadControl", "Do not use 'Thread.setPriority()', 'Thread.sleep(0)' or 'Thread.yield()' to control thread"),
    THREAD_EXCEPTION("ThreadException", "Should set uncaught exception handler when creating a Thread instance"),
    WRAPPER_CLASS_IN_OVERLOAD_METHOD("WrapperClassInOverloadMethod", "avoid to use primitive type and wrapper class in override method"),
    WRAPPER_CLASS("WrapperClass", "Prefer to use primitive type rather than wrapper class in loop"),
    GENERIC_COLLECTION("GenericCollection", "Should use generic collection instead of array"),
    OPERAND_TYPE_IN_CONDITIONAL_EXPRESSION("OperandTypeInConditionalExpression", "the type of second and third operands in the conditional expression must be the same"),
    UNUSED_IMPORT("UnusedImport", "Do not import unused types"),
    CODE_IN_COMMENT("CodeInComment", "Directly delete unnecessary code snippets rather than comment them out"),
    GENERIC_CLASS_WITH_QUALIFIER("GenericClassWithQualifier", "Use extends to limit the available types for generic class"),
    STRING_COMPARISON("StringComparison", "Use equals method to compare string"),
    ACCESS_STATIC_VIA_INSTANCE("AccessStaticViaInstance", "It should use class names instead of instances or expressions to call static methods"),
    OVERRIDE_ANNOTATION("OverrideAnnotation", "Should @Override method when extends or implements from parent class or interface"),
    EMPTY_INFINITE_LOOP("EmptyInfiniteLoop", "Avoid using empty and infinite loop"),
    USE_PATTERN_COMPILE_IN_METHOD_OR_FOR_STATEMENT("UsePatternCompileInMethodOrForStatement", "Defining patterns in a method body or loop statement may cause repeated pre-compilation, which reduces program execution efficiency."),
    LOOP_CONTROL_VARIABLE("LoopControlVariable", "Avoid modify loop variable in loop body"),
    NESTED_SWITCH("NestedSwitch", "Prohibit to directly nest switches in switch statements"),
    GENERAL_SECURITY_LOG("GeneralSecurityLog", "Catch clause should have at least one warning or error log statement"),
    CONSTANT_EXPRESSION_RESULT("ConstantExpressionResult", "this expression is always true/false regardless of the values of its operands"),
    PROPERTY_MIXUP("PropertyMixup", "always true/false regardless of the values of its operands"),
    REGEX_CONFUSION("RegexConfusion", "The '.' character(s) in the pattern can match any character, because calls to 'xxx' treat the pattern as a regular expression, which might be unexpected."),
    IMMUTABLE_COLLECTION_CAST_IN_RETURN("ImmutableCollectionCastInReturn", "An immutable collection must not be returned from a method whose type is mutable."),
    SAFE_STRING("SafeString", "Avoid use unsafe method 'substring' 'replace' 'concat' of String, use StringUtils instead."),
    SAFE_REGISTER("SafeRegister", "Avoid use unsafe method registerReceiver of Context, use SafeReceiverRegister instead."),
    SAFE_START_ACTIVITY("SafeStartActivity", "Avoid use unsafe method startActivity of Context, use ActivityUtils.startActivity instead."),
    SAFE_PARSE_NUMBERS("SafeParseNumbers", "Avoid use unsafe method Integer.parseInt Long.parseLong Integer.valueOf Integer.decode or other same method without catch NumberFormatException, use MathUtils instead."),
    /**
     * From here to the end, the messages mostly concern test case and AW scripts rather than
     * general coding style. Every key in this group ends in "Check", and the entries follow the
     * same key and description pattern, so fromValue treats them like any other constant.
     */
    AUTO_SCRIPT_EXTEND_FUNCTION_CHECK("AutoScriptExtendFunctionCheck","The test case script should organize the test code based on the preset processing(setUp), test process(run), and post-processing(end, onTestFailure)."),
    AUTO_SCRIPT_OPERATION_AND_ASSERT_MARK_CHECK("AutoScriptOperationAndAssertMarkCheck","Use case scripts should make test steps and checkpoints explicit. Assert method should have comment"),
    AW_SCRIPT_COMMENT_CHECK("AWScriptCommentCheck","The AW`s annotations should be fully and standardized, tags should appear in the sequence of @param, @return, and @throws."),
    LOG_CLASSIFICATION_AND_USE_CHECK("LogClassificationAndUseCheck","Logs should be graded and used correctly"),
    TEST_CASE_ASSERT_CHECK("TestCaseAssertCheck","Forbids false pass test case scripts."),
    FORBIDDEN_HARDCODE_FOR_VARIABLE_CHECK("ForbiddenHardCodeForVariableCheck","Do not hardcode test data that may change in test case scripts."),
    SYSTEM_RELATED_COMMAND_FORBIDDEN_CHECK("SystemRelatedCommandForbiddenCheck","Do not use commands related to the operating system platform. Use the cross-platform method instead."),
    SYSTEM_RELATED_STORAGE_MEDIUM_FORBIDDEN_CHECK("SystemRelatedStorageMediumForbiddenCheck","Do not use storage media specific to the operating system to store information."),
    DEPEND_NATIVE_LIB_CHECK("DependNativeLibCheck","Preferential use of libraries across operating systems platforms"),
    ABSOLUTE_PATH_FORBIDDEN_CHECK("AbsolutePathForbiddenCheck","Do not use absolute paths directly."),
    MAX_AW_CODE_CHECK("MaxAWCodeCheck","The maximum number of lines of code for an AW script method is less than 50, excluding blank lines and comments."),
    /**
     * The last constant has no trailing comma, and the lone semicolon below closes the constant
     * list. Fields and methods may only follow after that semicolon. A new constant belongs after
     * this one, with a comma added here.
     */
    MAX_CODE_LINE_CHECK("MaxCodeLineCheck","The maximum number of valid lines of code is less than 500.")
    ;

    /**
     * Holds the rule key. It is a separate field from Enum.name(), which still returns the
     * constant identifier, such as BOOL_VARIABLE_NAME. It is not final, yet no shown code assigns
     * it after construction.
     */
    private String name;
    /**
     * Message text returned by getDescription(); like the key, it is fixed per constant at
     * construction.
     */
    private String description;

    /**
     * Enum constructors are implicitly private, so this runs exactly once for each constant above,
     * in declaration order, while the enum class initialises. Both arguments are stored as given,
     * with no null or format check.
     */
    DefectFixerType4Java(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the key instead of the constant identifier, so logging or concatenating NEED_BRACE
     * yields "NeedBrace". String.valueOf would turn a null key into the text "null", but every
     * constant here passes a non-null literal.
     */
    @Override
    public String toString() {
        return String.valueOf(name);
    }

    /**
     * Maps a key back to its constant by scanning every value. It returns Optional.empty() for an
     * unknown key and for a null argument, since equals(null) is false. Matching is exact and
     * case-sensitive: "NeedBrace" finds NEED_BRACE, while "needbrace" or "NEED_BRACE" finds
     * nothing.
     */
    public static Optional<DefectFixerType4Java> fromValue(String name) {
        // Stays null until a key matches; Optional.ofNullable below turns a remaining null into an
        // empty result instead of throwing.
        DefectFixerType4Java defectType = null;
        // The loop has no break, so it visits every constant and keeps the last match. If two
        // constants ever shared a key, the one declared later would be returned. values() also
        // yields a fresh array on each call.
        for (DefectFixerType4Java type : DefectFixerType4Java.values()) {
            // Compares against the key field rather than name(), which is why passing the constant
            // identifier as input finds nothing.
            if (String.valueOf(type.name).equals(name)) {
                defectType = type;
            }
        }
        return Optional.ofNullable(defectType);
    }

    /**
     * Returns the human-readable message, for example "Do not use 'finalize'" for FINALIZE. A
     * caller that only has a key should resolve it with fromValue first and call this on the
     * result, since an unknown key gives an empty Optional rather than a constant.
     */
    public String getDescription() {
        return description;
    }
}
