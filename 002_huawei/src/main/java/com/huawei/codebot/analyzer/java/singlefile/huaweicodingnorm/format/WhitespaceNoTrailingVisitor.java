/*
 * Scans a parsed Java file for spacing faults around commas, semicolons, colons, operators, dots,
 * parentheses and braces, and records each one as a defect holding a position, a rewritten line
 * and a message. Each visit method picks adjacent nodes, such as consecutive fragments, operands,
 * arguments or parameters, and passes them to one of the private checkers. Those checkers turn
 * node offsets into line and column through the CompilationUnit and edit a copy of the matching
 * entry in the file's line list. Defects build up in visit order and are read through getDefects
 * once the unit has accepted this visitor. Comment spans from the constructor and string and
 * character literal spans from the walk are collected into ranges and exposed through getRanges;
 * no check here consults them.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Dimension;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * 代码左右空格规范
 *
 */
public class WhitespaceNoTrailingVisitor extends ASTVisitor {
    /**
     * Message prefixes: BESIDE_SPACE and the RIGHT_SPACE/NON_LEFT_SPACE pair come from the
     * node-pair checker, LEFT_SPACE from both brace checkers, NON_BESIDE_SPACE from the dot
     * checks, NON_LEFT_SPACE alone from the prefix check and NON_RIGHT_SPACE from the after-node
     * check; the offending text follows each prefix in single quotes.
     */
    private static final String BESIDE_SPACE = "Missing one space beside ";
    private static final String LEFT_SPACE = "Missing one space before ";
    private static final String RIGHT_SPACE = "Missing one space after ";
    private static final String NON_BESIDE_SPACE = "Redundant space beside ";
    private static final String NON_LEFT_SPACE = "Redundant space before ";
    private static final String NON_RIGHT_SPACE = "Redundant space after ";

    // 匹配实例初始化的正则表达式
    private static final Pattern REGEX;

    static {
        // Matches node.toString() text of the form `x = new T(...) {`, then a line holding `{`,
        // any number of lines, a `}` line and another `}` line, optionally followed by `;`: an
        // anonymous class whose body opens straight into an instance initializer. The pattern
        // relies on the line breaks of that AST rendering, not on the source layout.
        REGEX = Pattern.compile(
            ".*=(\\s)*new(\\s)+.+(<.*>)?\\(.*\\)(\\s)*\\{\\n\\{\\n([^\n]*\\n)*(\\s)*\\}\\n\\}\\n(;\\n)?");
    }

    // 缺陷汇总列表：
    // [((lineNum, colNum + 1), (修复后的代码行, 缺陷信息))+]
    private final List<Pair<Pair<Integer, Integer>, Pair<String, String>>> defects = new ArrayList<>();

    // 忽略的范围集合
    private final List<Range> ranges = new ArrayList<>();

    // 被检查的Java类
    private final JavaClass javaClass;

    // 编译单元
    private final CompilationUnit compilationUnit;

    /**
     * Holds the source lines indexed from 0, while CompilationUnit line numbers start at 1, so
     * every checker reads lines.get(lineNum - 1). The 0-based columns from getColumnNumber are
     * used directly as substring indexes, so these strings must match the text the unit was parsed
     * from.
     */
    private final List<String> lines;

    /**
     * Positions of visited nodes are converted with this unit and looked up in these lines, so
     * results are meaningful only when this same unit is walked.
     */
    public WhitespaceNoTrailingVisitor(JavaClass javaClass) {
        this.javaClass = javaClass;
        this.compilationUnit = javaClass.getCompilationUnit();
        this.lines = javaClass.getFileLines();

        // Comment spans are recorded before any traversal; literal spans are added later by the
        // StringLiteral and CharacterLiteral visits.
        ranges.addAll(JavaCodeUtils.getRange(compilationUnit, compilationUnit.getCommentList()));
    }

    /**
     * 将指定范围纳入忽略集合
     *
     * @param node StringLiteral类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(StringLiteral node) {
        // Adds only this literal's span to ranges; returning super.visit keeps the walk going.
        ranges.addAll(JavaCodeUtils.getRange(compilationUnit, Collections.singletonList(node)));
        return super.visit(node);
    }

    /**
     * 将指定范围纳入忽略集合
     *
     * @param node CharacterLiteral类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(CharacterLiteral node) {
        // Character literal spans join the comment and string spans in ranges, in the same way as
        // string literals.
        ranges.addAll(JavaCodeUtils.getRange(compilationUnit, Collections.singletonList(node)));
        return super.visit(node);
    }

    /**
     * 1）规范：字段声明中多个变量之间的逗号后一个空格；
     * 2）前置条件：跳过实例初始化；
     *
     * @param node FieldDeclaration类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(FieldDeclaration node) {
        // The whole declaration is rendered and searched with find(), so a double-brace
        // initializer anywhere in it counts.
        Matcher matcher = REGEX.matcher(node.toString());

        // 匹配实例初始化
        if (matcher.find()) {
            // Returning false stops the walk into this declaration, so neither the comma checks
            // below nor any check on nested nodes, including fragments and the anonymous class
            // body, runs for it.
            return false;
        }

        List<ASTNode> fragments = node.fragments();
        // Each adjacent pair of fragments is checked with no space wanted before the separator and
        // one after it. For `int a = 1,b = 2;` the text between is `,` and the fix reads `int a =
        // 1, b = 2;`. With a single fragment the loop does not run.
        for (int i = 0; i < fragments.size() - 1; i++) {
            checkSpace(fragments.get(i), fragments.get(i + 1), 0, false);
        }
        return super.visit(node);
    }

    /**
     * 1）规范：变量声明语句中多个变量之间的逗号后一个空格；
     * 2）前置条件：跳过实例初始化；
     *
     * @param node VariableDeclarationStatement类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(VariableDeclarationStatement node) {
        Matcher matcher = REGEX.matcher(node.toString());
        // 匹配实例初始化
        if (matcher.find()) {
            // This is the same double-brace skip as for fields; returning false also suppresses
            // the '=' check in this statement's fragments.
            return false;
        }

        List<ASTNode> fragments = node.fragments();
        // Checks the commas between local variable fragments in the same way as in field
        // declarations.
        for (int i = 0; i < fragments.size() - 1; i++) {
            checkSpace(fragments.get(i), fragments.get(i + 1), 0, false);
        }

        return super.visit(node);
    }

    /**
     * 1）规范：'='号左右需要插入一个空格；
     * 2）前置条件：无；
     *
     * @param node VariableDeclarationFragment类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(VariableDeclarationFragment node) {
        // The left end for the '=' check is normally the name. In C-style arrays such as `int
        // a[]=x` the extra dimensions follow the name, so the last one is used instead; otherwise
        // `[]=` would be taken as the operator text and rewritten to `int a []= x`.
        ASTNode left = node.getName();
        List<Dimension> dimensions = node.extraDimensions();
        if (!dimensions.isEmpty()) {
            Dimension last = dimensions.get(dimensions.size() - 1);
            // Only columns are compared; with the name and its dimensions on one line, this picks
            // the dimension that follows the name.
            if (compilationUnit.getColumnNumber(last.getStartPosition()) >
                compilationUnit.getColumnNumber(left.getStartPosition())) {
                left = last;
            }
        }
        // getInitializer is null for a fragment without '=', and checkSpace then returns at once.
        checkSpace(left, node.getInitializer(), 0, true);
        return super.visit(node);
    }

    /**
     * 1）规范：赋值运算符左右需要插入一个空格；
     * 2）前置条件：跳过实例初始化；
     * 3）把下列语法结构当成左边处理：=、+=、-=、*=、/=
     *
     * @param node Assignment类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(Assignment node) {
        // This is the same double-brace skip, here for an assignment to an existing variable.
        Matcher matcher = REGEX.matcher(node.toString());
        // 匹配实例初始化
        if (matcher.find()) {
            return false;
        }

        // Whatever lies between the two sides is the operator, so `x+=1` yields `+=` and the fix
        // `x += 1`; compound operators need no separate handling.
        checkSpace(node.getLeftHandSide(), node.getRightHandSide(), 0, true);
        return super.visit(node);
    }

    /**
     * 1）规范：注解成员值的'='号左右需要插入一个空格；
     * 2）前置条件：无；
     *
     * @param node MemberValuePair类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(MemberValuePair node) {
        // The text between the member name and its value is `=`, so `@A(v=1)` is rewritten to
        // `@A(v = 1)`.
        checkSpace(node.getName(), node.getValue(), 0, true);
        return super.visit(node);
    }

    /**
     * 1）规范：二元运算符左右都需要插入空格；
     * 2）前置条件：无；
     * 3）把下列语法结构当成左边处理：==、!=、>、>=、<、<=、+、-、*、/、%、|、&、&&、||、<<、>>
     *
     * @param node InfixExpression类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(InfixExpression node) {
        // Each consecutive pair of operands from JavaCodeUtils.infixOperands is checked with a
        // space required on both sides of the operator text between them, so `a+b` becomes `a +
        // b`. A nested `b*c` is its own InfixExpression and is checked when the walk reaches it.
        List<Expression> operands = JavaCodeUtils.infixOperands(node);
        for (int i = 0; i < operands.size() - 1; i++) {
            checkSpace(operands.get(i), operands.get(i + 1), 0, true);
        }
        return super.visit(node);
    }

    /**
     * 1）规范：'++'、'--'和操作数之间不允许加空格；
     * 2）前置条件：无；
     *
     * @param node PrefixExpression类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(PrefixExpression node) {
        // The JDT prefix operators are `++`, `--`, `+`, `-`, `~` and `!`. The length test keeps
        // only the two-character `++` and `--`, so `- x` and `! flag` are not reported.
        if (node.getOperator().toString().length() > 1) {
            checkLeftNonSpace(javaClass, node.getOperand());
        }
        return super.visit(node);
    }

    /**
     * 1）规范：'++'、'--'和操作数之间不允许加空格；
     * 2）前置条件：无；
     *
     * @param node PostfixExpression类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(PostfixExpression node) {
        // The operand is followed by `++` or `--`, and any whitespace right after the operand is
        // removed, so `i ++;` becomes `i++;`.
        checkRightNonSpace(node.getOperand());
        return super.visit(node);
    }

    /**
     * 1）规范：'for'语句内的表达式，分号后插入一个空格；
     * 2）前置条件：无；
     *
     * @param node ForStatement类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(ForStatement node) {
        // The checks below cover the separators of the for header, each wanting no space before
        // the separator and one space after it.
        List<ASTNode> initializers = node.initializers();
        List<ASTNode> updaters = node.updaters();
        if (!CollectionUtils.isEmpty(initializers)) {
            // The text between the last initializer and the condition is `;`, so `for (int i = 0;i
            // < n; i++)` gets a space after it.
            checkSpace(initializers.get(initializers.size() - 1), node.getExpression(), 0, false);
        }

        if (!CollectionUtils.isEmpty(updaters)) {
            // Checks from the condition to the first updater. With no condition, as in `for
            // (;;i++)`, getExpression is null and checkSpace skips the pair.
            checkSpace(node.getExpression(), updaters.get(0), 0, false);
        }

        // Checks the commas between updaters such as `i++,j--`; with zero or one updater the loop
        // does nothing.
        for (int i = 0; i < updaters.size() - 1; i++) {
            checkSpace(updaters.get(i), updaters.get(i + 1), 0, false);
        }
        return super.visit(node);
    }

    /**
     * 1）规范：for (String str : array)，冒号左右需要插入一个空格；
     * 2）前置条件：无；
     *
     * @param node EnhancedForStatement类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(EnhancedForStatement node) {
        // The text between the loop variable declaration and the iterable is `:`, which must have
        // a space on each side.
        checkSpace(node.getParameter(), node.getExpression(), 0, true);
        return super.visit(node);
    }

    /**
     * 1）规范：三目运算符左右需要插入一个空格；
     * 2）前置条件：无；
     *
     * @param node ConditionalExpression类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(ConditionalExpression node) {
        // The text between the condition and the then-branch is `?`, and between the then-branch
        // and the else-branch it is `:`; each needs one space on both sides.
        checkSpace(node.getExpression(), node.getThenExpression(), 0, true);
        checkSpace(node.getThenExpression(), node.getElseExpression(), 0, true);
        return super.visit(node);
    }

    /**
     * 1）规范：for（int i = 0, j = 10; i < n-1; i++），逗号后需要插入一个空格；
     * 2）前置条件：无；
     *
     * @param node VariableDeclarationExpression类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(VariableDeclarationExpression node) {
        // Checks the commas between fragments of a declaration used as an expression, such as the
        // for initializer `int i = 0,j = 10`. The '=' in each fragment is checked when its
        // VariableDeclarationFragment is visited.
        List<ASTNode> fragments = node.fragments();
        for (int i = 0; i < fragments.size() - 1; i++) {
            checkSpace(fragments.get(i), fragments.get(i + 1), 0, false);
        }
        return super.visit(node);
    }

    /**
     * 1）规范：类型转换的右括号后插入一个空格；
     * 2）前置条件：无；
     *
     * @param node CastExpression类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(CastExpression node) {
        // The cast type ends before `)`, so the text between the type and the operand is `)`.
        // `(int)x` and `(int )x` both become `(int) x`.
        checkSpace(node.getType(), node.getExpression(), 0, false);
        return super.visit(node);
    }

    /**
     * 1）规范：方法声明的逗号后需要插入一个空格，函数名和'('之间不允许加空格；
     * 2）前置条件：无；
     *
     * @param node MethodDeclaration类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(MethodDeclaration node) {
        // Checks the commas between parameters, then the commas in the throws list; each wants a
        // space after the comma and none before it.
        List<ASTNode> parameters = node.parameters();
        for (int i = 0; i < parameters.size() - 1; i++) {
            checkSpace(parameters.get(i), parameters.get(i + 1), 0, false);
        }

        List<ASTNode> throwList = node.thrownExceptionTypes();
        for (int i = 0; i < throwList.size() - 1; i++) {
            checkSpace(throwList.get(i), throwList.get(i + 1), 0, false);
        }

        // 函数名后不允许有空格
        checkRightNonSpace(node.getName());
        return super.visit(node);
    }

    /**
     * 1）规范：类实例化的逗号后面需要插入一个空格，类型和'('之间不允许加空格；
     * 2）前置条件：无；
     *
     * @param node ClassInstanceCreation类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(ClassInstanceCreation node) {
        // Checks the commas between constructor arguments, one pair at a time.
        List<ASTNode> arguments = node.arguments();
        for (int i = 0; i < arguments.size() - 1; i++) {
            checkSpace(arguments.get(i), arguments.get(i + 1), 0, false);
        }
        // Removes whitespace between the instantiated type and `(`, so `new Foo ()` becomes `new
        // Foo()`. A parameterized type node includes its type arguments, as in `new ArrayList<>
        // ()`.
        checkRightNonSpace(node.getType());
        return super.visit(node);
    }

    /**
     * 1）规范：方法调用的逗号后需要插入一个空格，函数名和'('之间不允许加空格；
     * 2）前置条件：无；
     *
     * @param node MethodInvocation类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(MethodInvocation node) {
        // Checks the commas between call arguments; the dot check and the name check follow.
        List<ASTNode> arguments = node.arguments();
        for (int i = 0; i < arguments.size() - 1; i++) {
            checkSpace(arguments.get(i), arguments.get(i + 1), 0, false);
        }

        // 同一行内'.'两侧不允许有空格
        checkNonSpace(node.getExpression(), node.getName());
        // 函数名后不允许有空格
        checkRightNonSpace(node.getName());
        return super.visit(node);
    }

    /**
     * 1）规范：'.'两侧不允许加空格，函数名和'('之间不允许加空格；
     * 2）前置条件：无；
     *
     * @param node SuperMethodInvocation类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(SuperMethodInvocation node) {
        // 'super'后的'.'两侧不允许有空格
        checkNonSpaceInSuper(node);
        // 函数名后不允许有空格
        checkRightNonSpace(node.getName());
        return super.visit(node);
    }

    /**
     * 1）规范：判断是否存在"."前一空格和后一空格
     * 2）前置条件：无；
     *
     * @param node FieldAccess类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(FieldAccess node) {
        // 同一行内'.'两侧不允许有空格
        checkNonSpace(node.getExpression(), node.getName());
        return super.visit(node);
    }

    /**
     * 1）规范：泛型参数的逗号后一个空格
     * 2）前置条件：无；
     *
     * @param node ParameterizedType类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(ParameterizedType node) {
        // Checks the commas between type arguments, so `Map<String,Integer>` becomes `Map<String,
        // Integer>`.
        List<ASTNode> arguments = node.typeArguments();
        for (int i = 0; i < arguments.size() - 1; i++) {
            checkSpace(arguments.get(i), arguments.get(i + 1), 0, false);
        }
        return super.visit(node);
    }

    /**
     * 1）规范：数组初始化逗号后一个空格
     * 2）前置条件：无；
     *
     * @param node ArrayInitializer类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(ArrayInitializer node) {
        // Checks the commas between array initializer elements, so `{1,2}` becomes `{1, 2}`.
        List<ASTNode> expressions = node.expressions();
        for (int i = 0; i < expressions.size() - 1; i++) {
            checkSpace(expressions.get(i), expressions.get(i + 1), 0, false);
        }
        return super.visit(node);
    }

    /**
     * 1）规范：注解参数，逗号后一个空格
     * 2）前置条件：无；
     *
     * @param node NormalAnnotation类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(NormalAnnotation node) {
        // Checks the commas between the name/value pairs of an annotation; the MemberValuePair
        // visit checks each pair's own '='.
        List<ASTNode> values = node.values();
        for (int i = 0; i < values.size() - 1; i++) {
            checkSpace(values.get(i), values.get(i + 1), 0, false);
        }
        return super.visit(node);
    }

    /**
     * 1）规范：参数的逗号后一个空格，'->'左右一个空格
     * 2）前置条件：无；
     *
     * @param node LambdaExpression类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(LambdaExpression node) {
        // Checks the commas between lambda parameters.
        List<ASTNode> parameters = node.parameters();
        for (int i = 0; i < parameters.size() - 1; i++) {
            checkSpace(parameters.get(i), parameters.get(i + 1), 0, false);
        }

        if (!CollectionUtils.isEmpty(parameters)) {
            // With parentheses, leftOffset 1 moves the start past the `)` after the last
            // parameter, so the text between is `->`. `(a, b)->x` becomes `(a, b) -> x`.
            if (node.hasParentheses()) {
                checkSpace(parameters.get(parameters.size() - 1), node.getBody(), 1, true);
            } else {
                // Without parentheses, as in `a->x`, the text between the parameter and the body
                // is `->` directly.
                checkSpace(parameters.get(parameters.size() - 1), node.getBody(), 0, true);
            }
        } else {
            // 无参数时跳过"()"
            int beginLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            // The start line of the lambda and the start line of its body decide between one range
            // and two, the same split as in the node-pair checkSpace.
            int endLineNum = compilationUnit.getLineNumber(node.getBody().getStartPosition());
            if (beginLineNum == endLineNum) {
                // With no parameters the lambda starts at `(`. Adding 2 skips `()`, which assumes
                // the empty list is written as exactly those two characters.
                int beginColumn = compilationUnit.getColumnNumber(node.getStartPosition()) + 2;
                int endColumn = compilationUnit.getColumnNumber(node.getBody().getStartPosition());
                checkSpace(beginLineNum, beginColumn, endColumn, true);
            } else {
                // The lambda is split across lines. The arrow part runs from after `()` to the end
                // of the first line, then from column 0 of the body's line up to the body.
                String line = lines.get(beginLineNum - 1);
                int beginColumn = compilationUnit.getColumnNumber(node.getStartPosition()) + 2;
                int endColumn = line.length();
                checkSpace(beginLineNum, beginColumn, endColumn, true);
                beginColumn = 0;
                endColumn = compilationUnit.getColumnNumber(node.getBody().getStartPosition());
                checkSpace(endLineNum, beginColumn, endColumn, true);
            }
        }

        return super.visit(node);
    }

    /**
     * 1）规范：case、default的":"后一个空格；switch条件与"{"之间一个空格
     * 2）前置条件：无；
     *
     * @param node SwitchStatement类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(SwitchStatement node) {

        // A switch body is a flat list holding SwitchCase labels and the statements after them.
        // Only a label directly followed by a statement is checked, so stacked labels such as
        // `case 1: case 2:` are skipped.
        List<ASTNode> statements = node.statements();
        for (int i = 0; i < statements.size() - 1; i++) {
            ASTNode left = statements.get(i);
            ASTNode right = statements.get(i + 1);
            if (left instanceof SwitchCase && !(right instanceof SwitchCase)) {
                // leftOffset -1 moves the start back onto the label's last character, the `:`. So
                // `case 1:foo();` yields `:` as the text between and the fix `case 1: foo();`, and
                // no space may come before the colon. A statement on the next line gives no
                // defect, because the split-line check compares trimmed lines.
                checkSpace(left, right, -1, false);
            }
        }

        // The spacing between the selector's `)` and `{` is handled by its own checker.
        checkSpaceInSwitch(node);
        return super.visit(node);
    }

    /**
     * 1）规范：类实现逗号后一个空格
     * 2）前置条件：无；
     *
     * @param node TypeDeclaration类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(TypeDeclaration node) {
        // Checks the commas in the superinterface list: the implements clause of a class, or the
        // extends clause of an interface.
        List<ASTNode> interfaces = node.superInterfaceTypes();
        for (int i = 0; i < interfaces.size() - 1; i++) {
            checkSpace(interfaces.get(i), interfaces.get(i + 1), 0, false);
        }
        return super.visit(node);
    }

    /**
     * 1）规范：枚举逗号后一个空格
     * 2）前置条件：无；
     *
     * @param node EnumDeclaration类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(EnumDeclaration node) {
        // Checks the commas between enum constants, so `A,B` becomes `A, B`.
        List<ASTNode> constants = node.enumConstants();
        for (int i = 0; i < constants.size() - 1; i++) {
            checkSpace(constants.get(i), constants.get(i + 1), 0, false);
        }
        return super.visit(node);
    }

    /**
     * 1）规范："{"前一个空格
     * 2）前置条件：无；
     *
     * @param node Block类型的语法结构
     * @return 是否继续遍历
     */
    @Override
    public boolean visit(Block node) {
        // Every block, including method, loop and lambda bodies, gets the check for one space
        // before its `{`.
        checkSpaceBeforeBlock(node);
        return super.visit(node);
    }

    /**
     * 根据是否需要在左语法结构右侧插入空格的语义对两个不同的语法结构进行左右空格缺陷检测；
     *
     * @param left 左语法结构
     * @param right 右语法结构
     * @param leftOffset 以左语法结构的右边为基准，向左或向右偏移的列数
     * @param isNeedLeftSpace 是否需要在左语法结构右侧插入空格
     */
    private void checkSpace(ASTNode left, ASTNode right, int leftOffset, boolean isNeedLeftSpace) {
        // A missing side, such as an absent initializer or for condition, leaves nothing to check.
        if (left == null || right == null) {
            return;
        }

        // The offset just past the left node gives the line where the left node ends, which can
        // differ from the line where it starts.
        int beginLineNum = compilationUnit.getLineNumber(left.getStartPosition() + left.getLength());
        int endLineNum = compilationUnit.getLineNumber(right.getStartPosition());

        // On one line, a single range runs from the end of left, shifted by leftOffset, to the
        // start of right. Otherwise two ranges are checked: from the end of left to the end of its
        // line, and from column 0 of right's line to right. Lines between the two are not
        // examined.
        if (beginLineNum == endLineNum) {
            int beginColumn = compilationUnit.getColumnNumber(left.getStartPosition() + left.getLength()) + leftOffset;
            int endColumn = compilationUnit.getColumnNumber(right.getStartPosition());
            checkSpace(beginLineNum, beginColumn, endColumn, isNeedLeftSpace);
        } else {
            String line = lines.get(beginLineNum - 1);
            int beginColumn = compilationUnit.getColumnNumber(left.getStartPosition() + left.getLength()) + leftOffset;
            int endColumn = line.length();
            checkSpace(beginLineNum, beginColumn, endColumn, isNeedLeftSpace);

            // Because the second range starts at column 0, it includes the indentation, which the
            // trimmed comparison in the range checker then ignores.
            beginColumn = 0;
            endColumn = compilationUnit.getColumnNumber(right.getStartPosition());
            checkSpace(endLineNum, beginColumn, endColumn, isNeedLeftSpace);
        }
    }

    /**
     * Rebuilds one line from the text before beginColumn, an optional space, the trimmed text
     * between the columns, and a single space before the rest. It reports a defect when this
     * differs from the line apart from leading and trailing whitespace. `a=b` with columns 1 and 2
     * and a space wanted gives left `a`, inner `=`, rest `b`, the fix `a = b` and the message
     * "Missing one space beside '='". `int a = 1,b = 2;` with columns 9 and 10 and no space wanted
     * gives `int a = 1, b = 2;` with the after-or-before message.
     */
    private void checkSpace(int lineNum, int beginColumn, int endColumn, boolean isNeedLeftSpace) {
        String line = lines.get(lineNum - 1);
        String leftLine = line.substring(0, beginColumn);
        String innerLine = line.substring(beginColumn, endColumn);
        String rightLine = line.substring(endColumn);

        // 修复行，如果不需要在左语法结构右侧插入一个空格，则进行空格的trim
        String fixCode = leftLine + (isNeedLeftSpace ? " " : "") + innerLine.trim();
        // No space is appended when the range reaches the end of the line, so the first half of a
        // split check adds no trailing space.
        if (!rightLine.equals("")) {
            fixCode += " " + rightLine;
        }

        // Comparing trimmed lines ignores indentation and trailing whitespace; this lets the
        // column-0 half of a split check pass when only indentation comes before the right node.
        if (!fixCode.trim().equals(line.trim())) {
            String msg;
            if (isNeedLeftSpace) {
                msg = BESIDE_SPACE + "'" + innerLine.trim() + "'";
            } else {
                // When no space is required, the fix both drops any space before the separator and
                // adds one after it, so the message names both cases.
                msg = RIGHT_SPACE + "'" + innerLine.trim() + "'" + " or " + NON_LEFT_SPACE + "'" + innerLine.trim() +
                    "'";
            }
            // beginColumn is 0-based, so adding 1 gives the 1-based column where the checked range
            // starts.
            defects.add(Pair.of(Pair.of(lineNum, beginColumn + 1), Pair.of(fixCode, msg)));
        }
    }

    /**
     * Reports a `{` that follows code on its line without exactly one space before it; a brace
     * that is the first non-blank character of its line is left alone. `if (a){` has `if (a)`
     * before column 6, so the fix is `if (a) {`, and `if (a)   {` is reduced to one space the same
     * way.
     */
    private void checkSpaceBeforeBlock(ASTNode node) {
        int lineNum = compilationUnit.getLineNumber(node.getStartPosition());
        int column = compilationUnit.getColumnNumber(node.getStartPosition());

        String line = lines.get(lineNum - 1);
        String leftLine = line.substring(0, column);
        String rightLine = line.substring(column);

        if (leftLine.trim().isEmpty()) {
            return;
        }

        // 修复行，'{'前保留一个空格
        String fixCode = JavaCodeUtils.trimTrailingWhitespace(leftLine) + " " + rightLine;
        if (!fixCode.equals(line)) {
            // The reported column is the brace's 0-based column plus 1.
            defects.add(Pair.of(Pair.of(lineNum, column + 1), Pair.of(fixCode, LEFT_SPACE + "'{'")));
        }
    }

    /**
     * Checks the space between the selector's closing `)` and the `{` on the switch line. column
     * is just past the selector expression, so for `switch (x){` the text up to the first `{` is
     * `)` and the fix is `switch (x) {`.
     */
    private void checkSpaceInSwitch(SwitchStatement node) {
        int lineNum = compilationUnit.getLineNumber(node.getStartPosition());
        Expression expression = node.getExpression();
        int column = compilationUnit.getColumnNumber(expression.getStartPosition() + expression.getLength());

        String line = lines.get(lineNum - 1);

        // 只处理switch条件与'{'在同一行的情况
        String noSpaceLine = line.replaceAll("\\s", "");
        // With all whitespace removed, the line must read `switch(`, then something, then `){`. A
        // switch whose `{` is on a later line, or a line that starts with other code, is not
        // checked.
        if (!Pattern.matches("switch\\(\\S+\\)\\{.*", noSpaceLine)) {
            return;
        }

        String leftLine = line.substring(0, column);
        // indexOf finds the first `{` on the line, and the pattern check above guarantees that one
        // exists.
        String innerLine = line.substring(column, line.indexOf("{"));
        String rightLine = line.substring(line.indexOf("{"));

        // 修复行，'{'前保留一个空格
        String fixCode = leftLine + innerLine.trim() + " " + rightLine;
        if (!fixCode.equals(line)) {
            // The defect is reported at the 1-based column of that `{`.
            int bugColumn = line.indexOf("{") + 1;
            defects.add(Pair.of(Pair.of(lineNum, bugColumn), Pair.of(fixCode, LEFT_SPACE + "'{'")));
        }
    }

    /**
     * 对同一行内两个不同的语法结构进行空格缺陷检测，区别于checkSpace，这里两者之间不允许存在空格；
     *
     * @param left 左语法结构
     * @param right 右语法结构
     */
    private void checkNonSpace(ASTNode left, ASTNode right) {
        // A null expression, as in an unqualified call `foo()`, leaves no dot to check.
        if (left == null || right == null) {
            return;
        }

        // Only start lines are compared, and a pair on different lines is skipped, so chained
        // calls broken across lines are not checked here.
        int lineNum = compilationUnit.getLineNumber(left.getStartPosition());
        if (lineNum != compilationUnit.getLineNumber(right.getStartPosition())) {
            return;
        }

        String line = lines.get(lineNum - 1);

        // beginColumn is the column of the left node's last character, so leftLine keeps that
        // character and innerLine is everything up to the name. For `a . b()`, left is `a`, inner
        // is ` . ` and the fix is `a.b()`.
        int beginColumn = compilationUnit.getColumnNumber(left.getStartPosition() + left.getLength() - 1);
        ASTNode target = right;
        if (target instanceof PrefixExpression) {
            PrefixExpression prefix = (PrefixExpression) target;
            target = prefix.getOperand();
        }
        int endColumn = compilationUnit.getColumnNumber(target.getStartPosition());

        String leftLine = line.substring(0, beginColumn + 1);
        String innerLine = line.substring(beginColumn + 1, endColumn);
        String rightLine = line.substring(endColumn);

        // 修复行，需要进行空格的trim
        String fixCode = leftLine + innerLine.trim() + rightLine;
        // Text whose trimmed form matches `.<...>` is not reported, such as `.<String>` between
        // `list` and `get` in `list.<String> get()`.
        if (!fixCode.equals(line) && !innerLine.trim().matches("\\.<.*>")) {
            defects.add(Pair.of(Pair.of(lineNum, endColumn - 1), Pair.of(fixCode, NON_BESIDE_SPACE + "'" +
                    innerLine.trim() + "'")));
        }
    }

    /**
     * Reports whitespace between a prefix `++` or `--` and its operand. left is all the text on
     * the operand's line before the operand, so for `x = ++ i;` it is `x = ++ `, which
     * trimTrailingWhitespace turns into `x = ++`. The rewrite replaces left plus the operand's raw
     * text inside the content that linesContent returns for the node, and a defect is added only
     * when that replacement changes something.
     */
    private void checkLeftNonSpace(JavaClass javaClass, ASTNode node) {
        int lineNum = compilationUnit.getLineNumber(node.getStartPosition());
        String line = lines.get(lineNum - 1);
        int beginColumn = compilationUnit.getColumnNumber(node.getStartPosition());
        String left = line.substring(0, beginColumn);
        String center = JavaCodeUtils.getRawSignature(javaClass, node);
        String content = JavaCodeUtils.linesContent(javaClass, node);
        String fixCode = content.replace(left + center, JavaCodeUtils.trimTrailingWhitespace(left) + center);

        if (!fixCode.equals(content)) {
            defects.add(Pair.of(Pair.of(lineNum, beginColumn), Pair.of(fixCode, NON_LEFT_SPACE + "'" + center + "'")));
        }
    }

    /**
     * Removes any whitespace right after a node on its start line; it is used for a declared
     * method name, a called method name, a created type and a postfix operand. For `void foo (int
     * a)` the name covers columns 5 to 8, so the rest ` (int a)` loses its leading space and the
     * fix is `void foo(int a)`.
     */
    private void checkRightNonSpace(ASTNode node) {
        int beginLineNum = compilationUnit.getLineNumber(node.getStartPosition());
        int endLineNum = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());

        String line = lines.get(beginLineNum - 1);

        int beginColumn = compilationUnit.getColumnNumber(node.getStartPosition());
        int endColumn;
        if (beginLineNum != endLineNum) {
            // When the node spans lines, the range ends at the last index of its first line,
            // leaving only that line's final character as the rest to trim.
            endColumn = line.length() - 1;
        } else {
            endColumn = compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength());
        }

        String leftLine = line.substring(0, beginColumn);
        String innerLine = line.substring(beginColumn, endColumn);
        String rightLine = line.substring(endColumn);

        // 修复行，去掉语法结构右侧的空格
        String fixCode = leftLine + innerLine + JavaCodeUtils.trimLeadingWhitespace(rightLine);
        if (!fixCode.equals(line)) {
            // endColumn + 1 is the 1-based column of the first character after the node.
            defects.add(Pair.of(Pair.of(beginLineNum, endColumn + 1),
                Pair.of(fixCode, NON_RIGHT_SPACE + "'" + innerLine + "'")));
        }
    }

    /**
     * Removes whitespace directly after `super` in a super method call. The line is rebuilt from
     * the text before the call, then `super` (or the qualifier name plus `.super`), then the
     * remainder with its leading whitespace trimmed. For `super .foo();` the remainder is `
     * .foo();` and the fix is `super.foo();`.
     */
    private void checkNonSpaceInSuper(ASTNode node) {
        int beginLineNum = compilationUnit.getLineNumber(node.getStartPosition());
        int endLineNum = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
        int beginColumn = compilationUnit.getColumnNumber(node.getStartPosition());

        String line = lines.get(beginLineNum - 1);

        int endColumn;
        if (beginLineNum != endLineNum) {
            endColumn = line.length() - 1;
        } else {
            endColumn = compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength() - 1);
        }

        // The cast holds because the only caller passes a SuperMethodInvocation.
        SuperMethodInvocation superMethodInvocation = (SuperMethodInvocation) node;
        Name qualifier = superMethodInvocation.getQualifier();

        // For a qualified call such as `Outer.super.foo()`, leftLine ends with the qualifier's
        // name and `.super` is appended below, so the text between the qualifier and `super` is
        // rewritten as a plain dot.
        String leftLine = line.substring(0, beginColumn) + (qualifier == null ? "super" :
            qualifier.getFullyQualifiedName());
        String innerLine = line.substring(beginColumn, endColumn + 1);
        // indexOf finds the first `super` in the call's text on this line; everything after it,
        // plus the rest of the line beyond the call, forms the remainder.
        String rightLine = innerLine.substring(innerLine.indexOf("super") + "super".length()) +
            line.substring(endColumn + 1);

        // 修复行，以"super"或"限定名.super"开头，去掉其后的空格
        String fixCode;
        if (qualifier == null) {
            fixCode = leftLine + JavaCodeUtils.trimLeadingWhitespace(rightLine);
        } else {
            fixCode = leftLine + ".super" + JavaCodeUtils.trimLeadingWhitespace(rightLine);
        }
        if (!fixCode.equals(line)) {
            // The reported column is one past the index of the last `.` before endColumn, which is
            // that dot's 1-based column.
            int column = line.substring(0, endColumn).lastIndexOf(".") + 1;
            defects.add(Pair.of(Pair.of(beginLineNum, column), Pair.of(fixCode, NON_BESIDE_SPACE + "'" + "." + "'")));
        }
    }

    /**
     * 得到当前语法树下检测到的所有缺陷
     *
     * @return 缺陷集
     */
    public List<Pair<Pair<Integer, Integer>, Pair<String, String>>> getDefects() {
        // Returns the list itself, not a copy. Entries are appended in visit order without
        // deduplication, and since lines is only read, each rewrite starts from the original line
        // text, so two defects on one line carry fixes that do not include each other's change.
        return defects;
    }

    public List<Range> getRanges() {
        // Also returns the live list: comment spans from the constructor plus literal spans added
        // as literals are visited, so it is complete only after the walk.
        return ranges;
    }
}
