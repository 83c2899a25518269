/*
 * Detects misplaced braces in a Java source file by working on both the JDT syntax tree and the
 * raw text lines of the file, and rewrites those lines for most kinds of finding. Detection runs
 * in two passes. A visitor collects the line span of each block, anonymous class, switch, class
 * and enum body, and each span is checked for a one-line body, a '{' that starts or does not end
 * its line, and a '}' that does not start its line. A second visitor scans the gaps between the
 * parts of if/else and try/catch/finally chains for lines that start with those keywords. Each
 * brace finding is saved with a context holding the class, the span, and the sign and open line
 * pairs; generateFixCode later reads that context back to rewrite lines, while keyword findings
 * carry only a message and get no rewrite.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.internal.core.dom.NaiveASTFlattener;

/**
 * Checks the position of braces: a '{' should end its line, a '}' should start its line,
 * and no line should start with 'else', 'catch' or 'finally'.
 * <p>
 * <pre class="code"><p>
 *   if (some condition true) {
 *   } else {
 *   }
 * </p></pre>
 */
public class BracesPositionFixer extends JavaGenericDefectFixer {
    /**
     * These values go under the "type" key of a brace finding's context, and fix dispatches on
     * them to choose a rewrite; a one-line block is one whose open line is also its last line.
     */
    private static final String ONE_LINE_BLOCK = "oneLineBlock";
    private static final String LEADING_OPEN = "leadingOpen";
    private static final String NON_TRAILING_OPEN = "nonTrailingOpen";
    private static final String NON_LEADING_CLOSE = "nonLeadingClose";
    /**
     * This text is the message of keyword findings and is also how generateFixCode recognises and
     * skips them, so these findings are reported but never rewritten.
     */
    private static final String LEADING_KEYWORDS = "A line should not start with 'else', 'catch' or 'finally'";
    /**
     * 找到在行首的 else\catch\finally
     */
    private static final Pattern PATTERN = Pattern.compile("^\\s*(else|catch|finally).*");

    /**
     * Both passes save findings through saveDefectInstance, and the method returns whatever the
     * fixer has collected for the current file.
     */
    @Override
    @SuppressWarnings("deprecation")
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Comment line numbers are computed once and passed down, so the sign and open line
        // searches can step over comment lines.
        Set<Integer> commentLineNumbers = JavaCommentUtil.getCommentLineNums(compilationUnit);

        BracesPositionVisitor visitor = new BracesPositionVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        // Spans are checked in the order the visitor met them, with outer nodes before the nodes
        // nested in them.
        visitor.braceBlocks.forEach(braceBlock -> checkInBrace(braceBlock, commentLineNumbers, javaClass));

        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(IfStatement node) {
                // An else-if is already covered by the chain of the if that holds it.
                if (node.getLocationInParent() == IfStatement.ELSE_STATEMENT_PROPERTY) {
                    return super.visit(node);
                }
                // The list holds the bodies of the whole chain, so each gap between neighbouring
                // bodies is scanned once.
                List<ASTNode> nodes = nodeList(node);
                checkLeadingKeywords(nodes, compilationUnit);
                return super.visit(node);
            }

            @Override
            public boolean visit(TryStatement node) {
                List<ASTNode> nodes = nodeList(node);
                checkLeadingKeywords(nodes, compilationUnit);
                return super.visit(node);
            }
        });

        return getCurrentFileDefectInstances();
    }

    /**
     * Builds the ordered bodies of a chain. For an if, this is the then-branch of the if and of
     * each else-if, plus a final else only when it is a block, so a braceless else is left out.
     * For a try, it is the body, every catch clause and the finally when present. Example: if (a)
     * {..} else if (b) {..} else {..} gives three entries.
     */
    private List<ASTNode> nodeList(ASTNode node) {
        List<ASTNode> nodes = new ArrayList<>();

        if (node instanceof IfStatement) {
            IfStatement ifStt = (IfStatement) node;
            nodes.add(ifStt.getThenStatement());
            Statement elseStt = ifStt.getElseStatement();
            // Each else-if contributes its then-branch and hands on its own else, so the walk ends
            // at a final else or at null.
            while (elseStt instanceof IfStatement) {
                nodes.add(((IfStatement) elseStt).getThenStatement());
                elseStt = ((IfStatement) elseStt).getElseStatement();
            }
            if (elseStt instanceof Block) {
                nodes.add(elseStt);
            }
        } else if (node instanceof TryStatement) {
            TryStatement tryStt = (TryStatement) node;
            nodes.add(tryStt.getBody());
            nodes.addAll(tryStt.catchClauses());
            if (tryStt.getFinally() != null) {
                nodes.add(tryStt.getFinally());
            }
        }
        return nodes;
    }

    private void checkLeadingKeywords(List<ASTNode> nodes, CompilationUnit compilationUnit) {
        if (nodes.size() == 1) {
            return;
        }
        for (int i = 0; i < nodes.size() - 1; i++) {
            ASTNode prev = nodes.get(i);
            // Start plus length is the offset just past the part's last character, so this is
            // normally the line of its closing brace.
            int from = compilationUnit.getLineNumber(prev.getStartPosition() + prev.getLength());

            ASTNode next = nodes.get(i + 1);
            int to = compilationUnit.getLineNumber(next.getStartPosition());

            for (int lineNum = from; lineNum <= to; lineNum++) {
                // Line numbers from the compilation unit are 1-based while the line list is
                // 0-based, hence the minus one.
                String line = getCurrentFileLines().get(lineNum - 1);

                Matcher matcher = PATTERN.matcher(line);
                if (matcher.find()) {
                    // start(1) is the 0-based index of the keyword, so one is added to give a
                    // 1-based column.
                    int columnNum = matcher.start(1) + 1;
                    DefectInstance instance = createADummyDefectInstance(lineNum, columnNum, lineNum, columnNum);
                    instance.setMessage(LEADING_KEYWORDS);
                    saveDefectInstance(instance);
                }
            }
        }
    }

    /**
     * Filters out spans that need no check before checkAndFix runs. These are bodies that read
     * "{}" once whitespace is stripped, instance initializer bodies, bare blocks nested in blocks,
     * and spans whose first line holding '{' ends with it (a trailing // comment is allowed) while
     * the last line starts with '}'. Example: "if (a) {" over "}" is skipped, but "void f() { g();
     * }" goes on because code follows the brace.
     */
    private void checkInBrace(BraceBlock braceBlock, Set<Integer> commentLineNumbers, JavaClass javaClass) {
        ASTNode node = braceBlock.node;
        String braceContent = obtainContentWithoutAnnotation(node);
        boolean isBlock = node instanceof Block || node instanceof AnonymousClassDeclaration;
        if (!isBlock) {
            // Class, enum and switch text starts with its header, so it is cut at the first '{' to
            // leave only the body; for example "class A { }" becomes "{}" once whitespace is
            // removed.
            braceContent = braceContent.substring(braceContent.indexOf("{"));
        }
        braceContent = braceContent.replaceAll("\\s", "");
        ASTNode parent = node.getParent();

        if ("{}".equals(braceContent)) {
            return;
        }
        if (isParentEmptyInitializer(parent, node)) {
            return;
        }

        // Moves forward from the span's first line to the first line containing '{', which matters
        // when a header wraps and the brace sits on a later line.
        int num = 1;
        String fromLine = getCurrentFileLines().get(braceBlock.from - 1);
        while (!fromLine.contains("{") && num < getCurrentFileLines().size()) {
            fromLine = getCurrentFileLines().get((braceBlock.from - 1) + num);
            num++;
        }
        String toLine = getCurrentFileLines().get(braceBlock.to - 1);
        // 特例处理
        if (fromLine.matches(".*\\S+\\s*\\{\\s*(\\s*//.*)?") && toLine.trim().startsWith("}")) {
            return;
        }
        // The sign line decides the indentation and takes a moved brace, and the open line is the
        // one holding '{'.
        checkAndFix(braceBlock, javaClass, signPair(braceBlock, isBlock, commentLineNumbers), openPair(braceBlock, isBlock, commentLineNumbers));
    }

    /**
     * 传入node,返回不带 @Annotation 的 node 部分
     */
    private String obtainContentWithoutAnnotation(ASTNode node) {
        // Type declarations print without annotations, javadoc or modifiers, so a '{' inside an
        // annotation value such as an array cannot be taken for the body's opening brace; other
        // nodes use the base flattener's output.
        ASTFlattenerWithoutDecorate flatten = new ASTFlattenerWithoutDecorate();
        node.accept(flatten);
        return flatten.getResult();
    }

    /**
     * The result is true when the parent is an initializer whose printed form begins with '{', so
     * one printed with a modifier such as static does not count. It is also true when a block sits
     * directly in another block, whose printed form begins with '{'.
     */
    private boolean isParentEmptyInitializer(ASTNode parent, ASTNode node) {
        return (parent instanceof Initializer || (node instanceof Block && parent instanceof Block)) && parent.toString().startsWith("{");
    }

    /**
     * Returns the sign line, whose indentation the fixes copy and onto which a leading brace is
     * moved. For a block or anonymous body whose first line starts with '{', it walks up past
     * comment and blank lines, so "{" alone under "void f()" gets "void f()". Otherwise it is the
     * span's first line, such as a class's last header line.
     */
    private Pair<Integer, String> signPair(BraceBlock braceBlock, boolean isBlock, Set<Integer> commentLineNumbers) {
        String signLine = this.getCurrentFileLines().get(braceBlock.from - 1);
        int signLineNum = braceBlock.from;
        //  标记符的定义：
        // 对于 Block ,标记符是紧跟上面一行 如果标记符非空，且不是注释行，就是 标记符
        //                如果是注释行或者是空行，就一直向上找
        // 其他类型的块,标记符是连续往上找到第一个非空行且不是注释行
        // 对于 Block 块，
        // 就去标记符所在行作为标记符 (例如 函数的注解头)
        if (isBlock && signLine.trim().startsWith("{")) {
            int prevLineNum = braceBlock.from - 1;
            String prevLine = this.getCurrentFileLines().get(prevLineNum - 1);
            while (commentLineNumbers.contains(prevLineNum) || prevLine.trim().isEmpty()) {
                prevLineNum--;
                prevLine = this.getCurrentFileLines().get(prevLineNum - 1);
            }
            // 这个行如果是 标签行的话，肯定有 标签行例如 @Override
            signLine = prevLine;
            signLineNum = prevLineNum;
        }
        return Pair.of(signLineNum, signLine);
    }

    private Pair<Integer, String> openPair(BraceBlock braceBlock, boolean isBlock, Set<Integer> commentLineNumbers) {
        // 起始行，向后找到第一个无注释且非空行，取该行标志，
        String openLine = this.getCurrentFileLines().get(braceBlock.from - 1);
        int openLineNum = braceBlock.from;
        // 对于非 Block 且起始行没有 '{' 的情况
        // 向后找到第一个非注释且非空的行
        if (!isBlock && !openLine.matches(".*\\S+\\s*\\{.*")) {
            int nextLineNum = openLineNum + 1;
            if (this.getCurrentFileLines().size() >= nextLineNum) {
                String nextLine = this.getCurrentFileLines().get(nextLineNum - 1);
                while ((commentLineNumbers.contains(nextLineNum) || nextLine.trim().isEmpty()) && nextLineNum <= (this.getCurrentFileLines().size() - 1)) {
                    // 最后一行为空也将其认定为 关键字行
                    nextLineNum++;
                    nextLine = this.getCurrentFileLines().get(nextLineNum - 1);
                }
                openLine = nextLine;
                openLineNum = nextLineNum;
            }
        }
        return Pair.of(openLineNum, openLine);
    }

    /**
     * Sorts a span into at most two findings. If the open line is the last line, it is a one-line
     * block. Otherwise there may be a leading '{' or a '{' followed by code, and, separately, a
     * closing line with code before its '}'. The column is the 1-based index of '{' on the open
     * line. Example: "if (a) { x();" over "}" gives only nonTrailingOpen.
     */
    private void checkAndFix(BraceBlock block, JavaClass javaClass, Pair<Integer, String> sign, Pair<Integer, String> open) {
        int openLineNum = open.getLeft();
        String openLine = open.getRight();
        int columnNum = openLine.indexOf("{") + 1;
        Context context = new Context();
        context.add("javaClass", javaClass);
        context.add("block", block);
        context.add("sign", sign);
        context.add("open", open);
        if (openLineNum == block.to) {
            DefectInstance instance = createDefectInstance(openLineNum, columnNum, context);
            instance.getContext().add("type", ONE_LINE_BLOCK);
            saveDefectInstance(instance);
        } else {
            // 检查括号为起头
            if (openLine.trim().startsWith("{")) {
                DefectInstance instance = createDefectInstance(openLineNum, columnNum, context);
                instance.getContext().add("type", LEADING_OPEN);
                saveDefectInstance(instance);
            } else if (!openLine.matches(".*\\S+\\s*\\{\\s*(//.*)?")) {
                // 检查为 else  函数表达式 的末尾,例如  a->{ 排除
                // 检查匿名函数,例如 new Runnable() { 排除
                DefectInstance instance = createDefectInstance(openLineNum, columnNum, context);
                instance.getContext().add("type", NON_TRAILING_OPEN);
                saveDefectInstance(instance);
            }
            // 检查右括号是否为起头
            String closeLine = this.getCurrentFileLines().get(block.to - 1);
            columnNum = closeLine.indexOf("}") + 1;
            if (!closeLine.trim().startsWith("}")) {
                // A separate context is built so that this finding's "type" entry is not mixed
                // with the opening brace finding's.
                Context closeContext = new Context();
                closeContext.add("javaClass", javaClass);
                closeContext.add("block", block);
                closeContext.add("sign", sign);
                closeContext.add("open", open);
                DefectInstance instance = createDefectInstance(block.to, columnNum, closeContext);
                instance.getContext().add("type", NON_LEADING_CLOSE);
                saveDefectInstance(instance);
            }
        }
    }

    /**
     * Makes a zero-width finding at one point and attaches the context that generateFixCode reads
     * back.
     */
    private DefectInstance createDefectInstance(int lineNum, int columnNum, Context context) {
        DefectInstance instance = createADummyDefectInstance(lineNum, columnNum, lineNum, columnNum);
        instance.setContext(context);
        return instance;
    }

    /**
     * For each type, gets 0-based columns from the compilation unit and hands them to fix. left is
     * the node's start, which is the '{' for a block, and right is one past the last character, so
     * right - 1 is the '}' column. Example: for "    void f() { x(); }", left is 13 and right is
     * 21. A class starts at its header, so left is taken as one before its first member's column,
     * and a class with no members is skipped.
     */
    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        if (defectWarning.getMessage().equals(LEADING_KEYWORDS)) {
            return;
        }
        List<Object> list = defectWarning.getContext().get("type");
        if (list == null) {
            return;
        }
        JavaClass javaClass = (JavaClass) defectWarning.getContext().get("javaClass").get(0);
        BraceBlock block = (BraceBlock) defectWarning.getContext().get("block").get(0);

        for (Object obj : list) {
            int left = javaClass.getCompilationUnit().getColumnNumber(block.node.getStartPosition());
            if (block.node instanceof TypeDeclaration) {
                TypeDeclaration typeDcl = (TypeDeclaration) block.node;
                if (typeDcl.bodyDeclarations().size() == 0) {
                    continue;
                }
                ASTNode first = (ASTNode) typeDcl.bodyDeclarations().get(0);
                left = javaClass.getCompilationUnit().getColumnNumber(first.getStartPosition()) - 1;
            }
            int right = javaClass.getCompilationUnit().getColumnNumber(block.node.getStartPosition() + block.node.getLength() - 1) + 1;
            fix(defectWarning, obj, block, left, right);
        }

        defectWarning.setFixDesc("Fix");
        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
    }

    /**
     * Rewrites lines according to the finding's type, using the sign and open lines captured at
     * detection. The body always goes one level (four spaces) deeper than the sign line, and the
     * closing brace goes at the sign line's indent.
     */
    private void fix(DefectInstance defectWarning, Object obj, BraceBlock block, int left, int right) {
        Pair<Integer, String> sign = (Pair<Integer, String>) defectWarning.getContext().get("sign").get(0);
        int signLineNum = sign.getLeft();
        String signLine = sign.getRight();
        Pair<Integer, String> open = (Pair<Integer, String>) defectWarning.getContext().get("open").get(0);
        int openLineNum = open.getLeft();
        String openLine = open.getRight();

        String indent = StringUtil.getIndent(signLine);
        if (obj.equals(ONE_LINE_BLOCK)) {
            // 可以块,可以是函数体或者是具体的 switch case  和 匿名函数
            // obj 是左右括号在同一行中的，
            // openLine 是大括号所在行的内容
            // 如果左括号在起始行 且右括号在结束行，有两种情况，一是括号在行尾 一是括号在行首
            // 如果左括号在起始行，且右括号不在结束行
            // 如果左括号在结束行，且右括号不在起始行
            if (block.node instanceof SwitchStatement || block.node instanceof EnumDeclaration) {
                // Switch and enum nodes start at their keyword, not their brace, so the brace's
                // column is read from the text instead.
                left = openLine.indexOf("{");
            }
            // With the brace heading the line, " {" is appended to the sign line and the open line
            // becomes a body line plus a closing brace line.
            if (openLine.trim().startsWith("{")) {
                String fixCode = JavaCodeUtils.trimTrailingWhitespace(signLine) + " {";
                fixOpenBrace(defectWarning, signLineNum, fixCode);
                fixCode = indent + "    " + openLine.substring(left + 1, right - 1).trim() + getLineBreak()
                        + indent + openLine.substring(right - 1).trim();
                JavaCodeUtils.updateLine(defectWarning, openLineNum, fixCode);
            } else {
                // Example: "    void f() { x(); }" with left 13 and right 21 becomes "    void f()
                // {", then "        x();", then "    }".
                String fixCode = openLine.substring(0, left + 1) + getLineBreak()
                        + indent + "    " + openLine.substring(left + 1, right - 1).trim() + getLineBreak()
                        + indent + openLine.substring(right - 1).trim();
                fixOpenBrace(defectWarning, openLineNum, fixCode);
            }
        } else if (obj.equals(LEADING_OPEN)) {
            // Example: "{" alone under "void f()" turns the sign line into "void f() {" and
            // deletes the "{" line; if code followed the brace, that code stays on the line,
            // re-indented.
            String fixCode = JavaCodeUtils.trimTrailingWhitespace(signLine) + " {";
            fixOpenBrace(defectWarning, signLineNum, fixCode);
            if ("{".equals(openLine.trim())) {
                JavaCodeUtils.deleteLines(defectWarning, openLineNum, openLineNum);
            } else {
                fixCode = indent + "    " + openLine.substring(left + 1).trim();
                fixOpenBrace(defectWarning, openLineNum, fixCode);
            }
        } else if (obj.equals(NON_TRAILING_OPEN)) {
            // For nodes other than blocks, left is the node's start column rather than the
            // brace's, so the brace is found in the text.
            boolean isBlock = block.node instanceof Block || block.node instanceof AnonymousClassDeclaration;
            left = isBlock ? left : openLine.indexOf("{");
            // Example: "if (a) { x();" becomes "if (a) {" and, on the next line, "x();" indented
            // four spaces past the sign line.
            String fixCode = JavaCodeUtils.trimTrailingWhitespace(openLine.substring(0, left + 1)) + getLineBreak()
                    + indent + "    " + openLine.substring(left + 1).trim();
            fixOpenBrace(defectWarning, openLineNum, fixCode);
        } else if (obj.equals(NON_LEADING_CLOSE)) {
            // Splits the closing line at '}'. The text before it stays and is pushed one level
            // deeper when indented like the sign line, while '}' and whatever follows it move to a
            // new line at the sign indent. Example: with a sign indent of four, "    x(); }"
            // becomes "        x();" and "    }".
            String toLine = this.getCurrentFileLines().get(block.to - 1);
            String line = JavaCodeUtils.trimTrailingWhitespace(toLine.substring(0, right - 1));
            line = StringUtil.getIndent(line).equals(indent) ? "    " + line : line;
            String fixCode = line + getLineBreak() + indent + toLine.substring(right - 1).trim();
            JavaCodeUtils.updateLine(defectWarning, block.to, fixCode);
        }
    }

    /**
     * Writes a rewritten line through JavaCodeUtils.updateLine, first handling a line that would
     * start with else, catch or finally.
     */
    private void fixOpenBrace(DefectInstance defectWarning, int lineNum, String fixCode) {
        String newFixCode = fixCode;
        if (fixCode.trim().startsWith("else") || fixCode.trim().startsWith("catch")
                || fixCode.trim().startsWith("finally")) {
            // If the line above starts with '}', a rewritten line that begins with else, catch or
            // finally gets the closing brace pulled onto it and that line is deleted, so "}" then
            // "else" becomes "} else {".
            int prevLineNum = lineNum - 1;
            String prevLine = this.getCurrentFileLines().get(prevLineNum - 1);
            if (prevLine.trim().startsWith("}")) {
                newFixCode = StringUtil.getIndent(fixCode) + "} " + newFixCode.trim();
                JavaCodeUtils.deleteLines(defectWarning, lineNum - 1, lineNum - 1);
            }
        }
        JavaCodeUtils.updateLine(defectWarning, lineNum, newFixCode);
    }

    /**
     * The info is built once and then cached in the inherited field.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.BRACES_POSITION;
            fixerInfo.description = DefectFixerType4Java.BRACES_POSITION.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    /**
     * Collects spans in visit order. Each visit returns super.visit, so nested nodes are visited
     * too. "to" uses the offset of the last character, start + length - 1, so it is the closing
     * brace's line.
     */
    static class BracesPositionVisitor extends ASTVisitor {
        private final CompilationUnit compilationUnit;
        private final List<BraceBlock> braceBlocks;

        private BracesPositionVisitor(CompilationUnit compilationUnit) {
            this.braceBlocks = new ArrayList<>();
            this.compilationUnit = compilationUnit;
        }

        @Override
        public boolean visit(Block node) {
            int from = compilationUnit.getLineNumber(node.getStartPosition());
            int to = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength() - 1);
            braceBlocks.add(new BraceBlock(node, from, to));
            return super.visit(node);
        }

        @Override
        public boolean visit(AnonymousClassDeclaration node) {
            int from = compilationUnit.getLineNumber(node.getStartPosition());
            int to = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength() - 1);
            braceBlocks.add(new BraceBlock(node, from, to));
            return super.visit(node);
        }

        @Override
        public boolean visit(SwitchStatement node) {
            int from = compilationUnit.getLineNumber(node.getStartPosition());
            int to = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength() - 1);
            braceBlocks.add(new BraceBlock(node, from, to));
            return super.visit(node);
        }

        /**
         * The span starts at the latest line among the name, superclass, interfaces and type
         * bounds, which is the last header line before the body. So "class A" over "extends B {"
         * starts the span at the extends line, and annotations and javadoc are left out.
         */
        @Override
        public boolean visit(TypeDeclaration node) {
            int from = compilationUnit.getLineNumber(node.getName().getStartPosition());
            for (Object obj : node.superInterfaceTypes()) {
                ASTNode implementType = (ASTNode) obj;
                int lineNum = compilationUnit.getLineNumber(implementType.getStartPosition());
                from = Math.max(from, lineNum);
            }
            ASTNode extendType = node.getSuperclassType();
            if (extendType != null) {
                int lineNum = compilationUnit.getLineNumber(extendType.getStartPosition());
                from = Math.max(from, lineNum);
            }
            for (Object obj : node.typeParameters()) {
                TypeParameter typeParameter = (TypeParameter) obj;
                for (Object type : typeParameter.typeBounds()) {
                    ASTNode typeBound = (ASTNode) type;
                    int lineNum = compilationUnit.getLineNumber(typeBound.getStartPosition());
                    from = Math.max(from, lineNum);
                }
            }
            int to = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength() - 1);
            braceBlocks.add(new BraceBlock(node, from, to));
            return super.visit(node);
        }

        @Override
        public boolean visit(EnumDeclaration node) {
            int from = compilationUnit.getLineNumber(node.getName().getStartPosition());
            int to = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength() - 1);
            boolean hasComment = JavaCommentUtil.getCommentLineNums(compilationUnit).stream().anyMatch(lineNum -> lineNum >= from && lineNum <= to);
            boolean hasDeclaration = !node.bodyDeclarations().isEmpty();
            if (from != to || hasComment || hasDeclaration) {
                braceBlocks.add(new BraceBlock(node, from, to));
            }

            return super.visit(node);
        }
    }

    /**
     * Holds a node with the 1-based lines of its span start and last character; the fields are
     * final and read directly by the enclosing class.
     */
    static class BraceBlock {
        private final ASTNode node;
        private final int from;
        private final int to;

        private BraceBlock(ASTNode node, int from, int to) {
            this.node = node;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Flattener that prints a type declaration as just its keyword, name, extends and implements
     * clauses and members, for the brace search in checkInBrace.
     */
    static class ASTFlattenerWithoutDecorate extends NaiveASTFlattener {
        /**
         * Tracks the nesting depth of type declarations printed here; printIndent writes two
         * spaces per level before a closing brace.
         */
        private int indent = 0;

        private void printIndent() {
            for (int i = 0; i < indent; i++) {
                this.buffer.append("  ");
            }
        }

        /**
         * Prints the remaining nodes separated by commas, with no comma after the last one.
         */
        private void processIterator(Iterator<ASTNode> it) {
            while (it.hasNext()) {
                it.next().accept(this);
                if (it.hasNext()) {
                    this.buffer.append(",");
                }
            }
        }

        /**
         * Returns false so the base flattener does not visit the children a second time after this
         * printing.
         */
        @Override
        public boolean visit(TypeDeclaration node) {
            // herein, we do not adopt the tab indent
            this.buffer.append(node.isInterface() ? "interface " : "class ");
            node.getName().accept(this);
            this.buffer.append(" ");
            if (node.getSuperclassType() != null) {
                this.buffer.append("extends ");
                node.getSuperclassType().accept(this);
                this.buffer.append(" ");
            }
            if (!node.superInterfaceTypes().isEmpty()) {
                this.buffer.append(node.isInterface() ? "extends " : "implements ");
                processIterator(node.superInterfaceTypes().iterator());
                this.buffer.append(" ");
            }
            this.buffer.append("{\n");
            indent++;
            for (Object o : (node.bodyDeclarations())) {
                BodyDeclaration d = (BodyDeclaration) o;
                d.accept(this);
            }
            indent--;
            printIndent();
            this.buffer.append("}\n");
            return false;
        }

    }
}
