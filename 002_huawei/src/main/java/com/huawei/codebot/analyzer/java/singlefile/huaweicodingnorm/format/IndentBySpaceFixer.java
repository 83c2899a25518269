/*
 * Reports Java source lines whose leading whitespace contains a tab, or whose width is a multiple
 * of neither 4 nor a configurable width, and rewrites reported lines. An AST pass runs before the
 * line scan. It collects line ranges of multi-line method signatures, method calls and String
 * concatenations, plus lines aligned on a '(' in parameter lists or try headers. Those results
 * decide which lines are skipped and which message a defect gets. Detection walks the file lines
 * in order and keeps the current range from one line to the next. The fix rebuilds a reported line
 * with tabs expanded to 4-column stops and its width rounded to a multiple of 4.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both detection and fixing read the current file lines through the inherited getCurrentFileLines.
 */
public class IndentBySpaceFixer extends JavaGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(IndentBySpaceFixer.class);
    /**
     * Compared with the source text of a declared type, so only the simple name String matches,
     * not a qualified java.lang.String.
     */
    private static final String STRING_TYPE = "String";

    /**
     * The alternative indent unit, read as text from the IndentBySpace rule options with "8"
     * passed as the fallback. getCustomizeParam parses it on each detection.
     */
    private String customizeSpace = RuleOptions.getLocalOption("IndentBySpace", "customizeSpace", "8");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        // A line passes when its indent width divides evenly by this value or by 4. For example,
        // with 8 the widths 12 and 16 pass and 6 fails.
        int customizeParam = getCustomizeParam();
        // Line numbers below are 1-based and index this list at lineNum - 1.
        List<String> fileLines = getCurrentFileLines();

        // 获取所有MethodDeclaration、StringInfixExpression的startLineNumber到endLineNumber的Map
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // One AST pass fills the three structures read below. Their String keys must match the
        // ones put in getLineNumMap, or the lookups return null.
        Map<String, Object> lineNumMap = getLineNumMap(compilationUnit, fileLines);
        // key为startLineNum，value为endLineNum，方法和String行之间的行，是可以每行缩进4或者customizeParam个空格
        Map<Integer, Integer> startEndLineNumMap = (Map<Integer, Integer>) lineNumMap.get("startEndLineNumMap");
        // 方法参数，缩进可以不为4或customizeParam个空格
        TreeSet<Integer> methodDeclarationCanFilterLineNumTreeSet = (TreeSet<Integer>) lineNumMap.get("methodDeclarationCanFilterLineNumTreeSet");
        // tryStatement语句，缩进可以不为4或customizeParam个空格
        TreeSet<Integer> tryStatementCanFilterLineNumTreeSet = (TreeSet<Integer>) lineNumMap.get("tryStatementCanFilterLineNumTreeSet");

        // 注释的行号 // /*
        Set<Integer> commentLineNums = JavaCommentUtil.getCommentLineNums(javaClass.getCompilationUnit());

        // The active range carries over between iterations. Once a recorded start line is reached
        // it stays in force until another start replaces it, and lines past its end fall to the
        // plain check.
        int startLineNum = 0;
        int endLineNum = 0;
        for (int lineNum = 1; lineNum <= fileLines.size(); lineNum++) {
            String line = fileLines.get(lineNum - 1);
            String indent = StringUtil.getIndent(line);
            // 不能包含"tab"
            if (indent.contains("\t")) {
                // The column is the 1-based position of the first tab inside the indent. The line
                // then gets no further checks.
                DefectInstance instance = createADummyDefectInstance(lineNum, lineNum, indent.indexOf("\t") + 1);
                instance.setMessage("Do not use 'tab' in indentation");
                saveDefectInstance(instance);
                continue;
            }
            // 空行跳过，注释行（// /*）跳过
            if (line.trim().isEmpty() || (commentLineNums.contains(lineNum) && !line.trim().startsWith("/"))) {
                continue;
            }
            // 方法头和tryStatement某些代码行跳过
            if (methodDeclarationCanFilterLineNumTreeSet.contains(lineNum) || tryStatementCanFilterLineNumTreeSet.contains(lineNum)) {
                // Parameter lines aligned under the signature's '(' and try lines aligned after
                // the '(' may have any width, so they skip both checks.
                continue;
            }
            // 若startEndLineNumMap包含lineNum，设置其startLineName，endLineName各个缩进长度可以为4或者customizeParam
            if (startEndLineNumMap.containsKey(lineNum)) {
                // A new range starts here. Its own start line is outside (start, end], so the
                // plain branch below judges it.
                startLineNum = lineNum;
                endLineNum = startEndLineNumMap.get(lineNum);
            }
            // 等于startLineNum的行，跳过
            if (lineNum > startLineNum && lineNum <= endLineNum) {
                // 这些行的缩进长度应为4 或者 customizeParam 该行不满足时，要创建DefectInstance对象
                if (indent.length() % customizeParam != 0 && indent.length() % 4 != 0) {
                    // Inside a range the pass rule is the same as elsewhere. Only the message
                    // differs, and it also suggests aligning parameters when the range holds an
                    // exempt method parameter line.
                    DefectInstance instance = createADummyDefectInstance(lineNum, lineNum);
                    String message = "It should use spaces to indent, and indent 4 or " + customizeParam;
                    if (validateMethodLine(startLineNum, endLineNum, methodDeclarationCanFilterLineNumTreeSet)) {
                        instance.setMessage(message + " spaces at a time, or align method parameters.");
                    } else {
                        instance.setMessage(message + " spaces at a time.");
                    }
                    saveDefectInstance(instance);
                }
            } else {
                // Outside any range the defect is saved without a message of its own.
                if (indent.length() % 4 != 0 && indent.length() % customizeParam != 0) {
                    DefectInstance instance = createADummyDefectInstance(lineNum, lineNum);
                    saveDefectInstance(instance);
                }
            }
        }
        // Returns every defect saved for the current file, tab defects included.
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        int lineNum = defectWarning.getMainBuggyLineNumber();
        String line = getCurrentFileLines().get(lineNum - 1);
        // Only the main reported line is rewritten. getFixedLine rounds to multiples of 4 whatever
        // customizeSpace is set to.
        JavaCodeUtils.updateLine(defectWarning, lineNum, getFixedLine(line));
        defectWarning.setFixDesc("Align");
        // Marks the defect as repaired automatically.
        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
    }

    /**
     * Trailing whitespace is dropped too, since the line body is trimmed before the new indent is
     * prepended.
     */
    private String getFixedLine(String line) {
        String indent = StringUtil.getIndent(line);
        int tabIndex;
        // Each tab becomes spaces up to the next 4-column stop, measured on the indent as already
        // expanded. A tab at index 2 becomes 2 spaces, and one at index 4 becomes 4.
        while ((tabIndex = indent.indexOf("\t")) >= 0) {
            StringBuilder spaces = new StringBuilder();
            for (int i = 0; i < 4 - tabIndex % 4; i++) {
                spaces.append(" ");
            }
            indent = indent.replaceFirst("\t", spaces.toString());
        }
        int length = indent.length();
        // Rounds the width to the nearest multiple of 4, with ties going up: 5 becomes 4, 6
        // becomes 8, 7 becomes 8.
        switch (length % 4) {
            case 1:
                indent = indent.substring(0, length - 1);
                break;
            case 2:
                indent = indent + "  ";
                break;
            case 3:
                indent = indent + " ";
                break;
            default:
                break;
        }
        return indent + line.trim();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once, then cached in the inherited fixerInfo field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.INDENT_BY_SPACE;
            fixerInfo.description = DefectFixerType4Java.INDENT_BY_SPACE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    private int getCustomizeParam() {
        int customizeParam = 8;
        // A non-numeric option keeps the default 8 and only logs an error.
        try {
            customizeParam = Integer.valueOf(customizeSpace);
        } catch (NumberFormatException e) {
            logger.error("Parameter setting error");
        }
        return customizeParam;
    }

    /**
     * Returns a bundle keyed by String: the merged range map and the two exempt line sets that
     * detectDefectsForFileModel casts back.
     */
    private Map<String, Object> getLineNumMap(CompilationUnit compilationUnit, List<String> fileLines) {
        // 所有MethodDeclaration的startLineNumber到endLineNumber的Map
        Map<Integer, Integer> methodDeclarationStartEndLineNumMap = new HashMap<>();
        // 方法参数列表中缩进长度可以不为4或customizeParam的行
        TreeSet<Integer> methodDeclarationCanFilterLineNumTreeSet = new TreeSet<>();
        // 所有MethodInvocation的startLineNumber和endLineNumber的Map
        Map<Integer, StringBuilder> methodInvocationStartMap = new HashMap<>();
        // 相同startLineNumber的情况下，stringLength值大的放入methodInvocationEndMap
        Map<Integer, StringBuilder> methodInvocationEndMap = new HashMap<>();
        // 满足要求的StringInfixExpression的startLineNumber到endLineNumber的Map
        Map<Integer, Integer> stringInfixExpressionStartEndLineNumMap = new HashMap<>();
        // tryStatement中与"("对齐的行，缩进长度可以不为4或customizeParam
        TreeSet<Integer> tryStatementCanFilterLineNumTreeSet = new TreeSet<>();
        // Each visit returns ASTVisitor's default result, true, so nested methods, calls,
        // expressions and blocks are visited as well.
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration node) {
                getMethodDeclarationStartEndLineNumMap(compilationUnit, node,
                        methodDeclarationStartEndLineNumMap, fileLines,
                        methodDeclarationCanFilterLineNumTreeSet);
                return super.visit(node);
            }

            @Override
            public boolean visit(MethodInvocation node) {
                getMethodInvocationStartEndLineNumMap(compilationUnit, node,
                        methodInvocationStartMap, methodInvocationEndMap);
                return super.visit(node);
            }

            @Override
            public boolean visit(InfixExpression node) {
                getStringInfixExpressionStartEndLineNumMap(compilationUnit, node,
                        stringInfixExpressionStartEndLineNumMap);
                return super.visit(node);
            }

            @Override
            public boolean visit(Block node) {
                getTryStatementCanFilterLineNumTreeSet(compilationUnit, node, fileLines, tryStatementCanFilterLineNumTreeSet);
                return super.visit(node);
            }
        });
        // key为startLineNum，value为endLineNum，方法、字符串和String行之间的行，是可以每行缩进4个空格
        Map<Integer, Integer> startEndLineNumMap = new HashMap<>();
        // Merge order matters when start lines are equal. Invocation ranges override method
        // signature ranges, and String concatenation ranges override both.
        startEndLineNumMap.putAll(methodDeclarationStartEndLineNumMap);
        Map<Integer, Integer> methodInvocationStartEndLineNumMap = getMethodStartEndLineNumMap(methodInvocationStartMap, methodInvocationEndMap);
        startEndLineNumMap.putAll(methodInvocationStartEndLineNumMap);
        startEndLineNumMap.putAll(stringInfixExpressionStartEndLineNumMap);

        Map<String, Object> lineNumMap = new HashMap<>();
        lineNumMap.put("startEndLineNumMap", startEndLineNumMap);
        lineNumMap.put("methodDeclarationCanFilterLineNumTreeSet", methodDeclarationCanFilterLineNumTreeSet);
        lineNumMap.put("tryStatementCanFilterLineNumTreeSet", tryStatementCanFilterLineNumTreeSet);
        return lineNumMap;
    }

    private void getMethodDeclarationStartEndLineNumMap(CompilationUnit compilationUnit, MethodDeclaration node,
                                                        Map<Integer, Integer> methodDeclarationStartEndLineNumMap,
                                                        List<String> fileLines, TreeSet<Integer> methodDeclarationCanFilterLineNumTreeSet) {
        int methodSignatureStartLineNum;
        // The signature starts on the line of the method name, so annotations or modifiers on
        // earlier lines fall outside the range.
        int position = node.getName().getStartPosition();
        methodSignatureStartLineNum = compilationUnit.getLineNumber(position);
        List<ASTNode> parameters = node.parameters();
        int methodSignatureEndLineNum = 0;
        TreeSet<Integer> paramEndLineNumTreeSet = new TreeSet<>();
        TreeSet<Integer> paramStartLineNumTreeSet = new TreeSet<>();
        TreeSet<Integer> thisMethodParamCanFilterLineNumTreeSet = new TreeSet<>();
        Map<String, Integer> indentStartLineNumMap = new HashMap<>();
        indentStartLineNumMap.put("startLineIndent", 0);
        // indentStartLineNumMap serves as a mutable int shared by the per-parameter calls. It
        // carries the '(' alignment column found for the first parameter.
        for (int i = 0; i < parameters.size(); i++) {
            ASTNode paramNode = parameters.get(i);
            int startPosition = paramNode.getStartPosition();
            int paramNodeLength = paramNode.getLength();
            // The end line is taken at the offset just past the parameter. The largest such line
            // becomes the signature end.
            int paramEndLineNum = compilationUnit.getLineNumber(startPosition + paramNodeLength);
            paramEndLineNumTreeSet.add(paramEndLineNum);
            int paramStartLineNum = compilationUnit.getLineNumber(startPosition);
            getMethodDeclarationCanFilterStartEndLineNumMap(i, paramStartLineNum,
                    methodSignatureStartLineNum, fileLines, paramStartLineNumTreeSet, thisMethodParamCanFilterLineNumTreeSet, indentStartLineNumMap);
        }
        // The signature line was added only to signal that the first parameter shares it. It is
        // not itself exempt.
        thisMethodParamCanFilterLineNumTreeSet.remove(methodSignatureStartLineNum);
        methodDeclarationCanFilterLineNumTreeSet.addAll(thisMethodParamCanFilterLineNumTreeSet);
        thisMethodParamCanFilterLineNumTreeSet.clear();
        if (!paramEndLineNumTreeSet.isEmpty()) {
            methodSignatureEndLineNum = paramEndLineNumTreeSet.last();
        }
        // A method with no parameters keeps end 0, and a one-line parameter list keeps end equal
        // to start, so neither records a range.
        if (methodSignatureEndLineNum > methodSignatureStartLineNum) {
            methodDeclarationStartEndLineNumMap.put(methodSignatureStartLineNum, methodSignatureEndLineNum);
        }
    }

    private void getMethodInvocationStartEndLineNumMap(CompilationUnit compilationUnit, MethodInvocation node,
                                                       Map<Integer, StringBuilder> methodInvocationStartMap,
                                                       Map<Integer, StringBuilder> methodInvocationEndMap) {
        // 获取方法调用语句的起始行和终止行，stringLength大的放入methodInvocationEndMap中
        int position = node.getStartPosition();
        int startLineNum = compilationUnit.getLineNumber(position);
        int length = node.getLength();
        // The end line is taken at the offset just past the call. Calls confined to one line are
        // ignored.
        int endLineNum = compilationUnit.getLineNumber(position + length);
        // 仅把跨多行的方法调用加入方法调用start、end行号Map
        if (endLineNum > startLineNum) {
            // Per start line, only the call with the longest AST text is kept, such as the outer
            // call of a chain a.b().c() over the inner a.b(). The same StringBuilder instance goes
            // into both maps so the start and end can later be paired by identity.
            if (!methodInvocationStartMap.containsKey(startLineNum)) {
                StringBuilder nodeStringBuilder = new StringBuilder(node.toString());
                methodInvocationStartMap.put(startLineNum, nodeStringBuilder);
                methodInvocationEndMap.put(endLineNum, nodeStringBuilder);
            } else {
                StringBuilder value = methodInvocationStartMap.get(startLineNum);
                if (node.toString().length() > value.length()) {
                    StringBuilder nodeStringBuilder = new StringBuilder(node.toString());
                    // When a longer call replaces a shorter one, the older end entry stays but is
                    // never paired, because its builder is gone from the start map. A later call
                    // ending on the same line overwrites the end entry, leaving the earlier start
                    // unpaired.
                    methodInvocationStartMap.put(startLineNum, nodeStringBuilder);
                    methodInvocationEndMap.put(endLineNum, nodeStringBuilder);
                }
            }
        }
    }

    private void getStringInfixExpressionStartEndLineNumMap(CompilationUnit compilationUnit, InfixExpression node,
                                                            Map<Integer, Integer> map) {
        // 获取node对象的起始行和终止行
        int position = node.getStartPosition();
        int startLineNum = compilationUnit.getLineNumber(position);
        int length = node.getLength();
        int endLineNum = compilationUnit.getLineNumber(position + length);
        // Expressions on a single line impose no range.
        if (endLineNum <= startLineNum) {
            return;
        }
        ASTNode parentNode = node.getParent();
        // 情况1 String str1 = "aa" + "bb" + "cc"
        if (parentNode instanceof VariableDeclarationFragment) {
            // This counts only when the concatenation is the whole initializer. One nested in a
            // call argument or in parentheses has a different parent and is ignored.
            VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) parentNode;
            ASTNode declarationNode = variableDeclarationFragment.getParent();
            // FieldDeclaration 成员变量
            if (declarationNode instanceof FieldDeclaration) {
                FieldDeclaration fieldDeclaration = (FieldDeclaration) declarationNode;
                // Field and local types are compared by text, so the declared type must read
                // exactly String.
                if (fieldDeclaration.getType().toString().equals(STRING_TYPE)) {
                    map.put(startLineNum, endLineNum);
                }
                // VariableDeclarationStatement 局部变量
            } else if (declarationNode instanceof VariableDeclarationStatement) {
                VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) declarationNode;
                if (variableDeclarationStatement.getType().toString().equals(STRING_TYPE)) {
                    map.put(startLineNum, endLineNum);
                }
            }
            // 情况2 str1 = "aa" + "bb" + "cc"
        } else if (parentNode instanceof Assignment) {
            // For an assignment, the range is recorded only if the target resolves to a String
            // local or a String parameter.
            setExpressionStartEndLine(parentNode, map, startLineNum, endLineNum);
        }
    }

    private void getTryStatementCanFilterLineNumTreeSet(CompilationUnit compilationUnit, Block node,
                                                        List<String> fileLines, TreeSet<Integer> tryStatementCanFilterLineNumTreeSet) {
        // This applies to the try body and also to the finally block, since both have the
        // TryStatement as direct parent. Catch blocks sit under a CatchClause and are not handled
        // here.
        ASTNode tryNode = node.getParent();
        if (!(tryNode instanceof TryStatement)) {
            return;
        }
        TryStatement tryStatement = (TryStatement) tryNode;
        int startLineNum = compilationUnit.getLineNumber(tryStatement.getStartPosition());
        // The range runs from the line of the try keyword to the line holding this block's opening
        // brace.
        int endLineNum = compilationUnit.getLineNumber(node.getStartPosition());
        // try与其块在同一行时，无需过滤
        if (startLineNum == endLineNum) {
            return;
        }
        String line = fileLines.get(startLineNum - 1);
        int indentNum = 0;
        char[] chars = line.toCharArray();
        // indentNum ends as the column just after the first '(' on the try line, for example 13
        // for eight spaces followed by "try (". Without a '(' it is the line length.
        for (char ch : chars) {
            indentNum++;
            if (ch == '(') {
                break;
            }
        }
        // Lines after the try line, through the block's opening line, are exempt when their
        // leading whitespace has exactly that width, such as resources aligned under the first
        // resource.
        for (int i = startLineNum + 1; i <= endLineNum; i++) {
            String indent = StringUtil.getIndent(fileLines.get(i - 1));
            if (indent.length() == indentNum) {
                tryStatementCanFilterLineNumTreeSet.add(i);
            }
        }
    }

    private void setExpressionStartEndLine(ASTNode parentNode, Map<Integer, Integer> map, int startLineNum, int endLineNum) {
        Assignment assignment = (Assignment) parentNode;
        // The target is compared as text, so qualified targets such as this.s never match a simple
        // variable name.
        String identifier = assignment.getLeftHandSide().toString();
        ASTNode expressionStatementNode = assignment.getParent();
        // Only a plain assignment statement placed directly in a block is considered.
        if (!(expressionStatementNode instanceof ExpressionStatement)) {
            return;
        }
        ExpressionStatement expressionStatement = (ExpressionStatement) expressionStatementNode;
        ASTNode blockNode = expressionStatement.getParent();
        if (!(blockNode instanceof Block)) {
            return;
        }
        Block block = (Block) blockNode;
        boolean exitFlag = false;
        // The local declaration is searched first. The method's parameters are checked only when
        // no local matched.
        exitFlag = judgeVariableExistFunctionBody(block, exitFlag, identifier, map, startLineNum, endLineNum);
        if (exitFlag) {
            return;
        }
        judgeVariableExistFormalParameter(block, identifier, map, startLineNum, endLineNum);
    }

    /**
     * Scans only the block's direct statements, whether they come before or after the assignment;
     * nested blocks are not searched. The incoming exitFlag is false at its one call site and
     * becomes true once the range is recorded.
     */
    private boolean judgeVariableExistFunctionBody(Block block, boolean exitFlag, String identifier, Map<Integer, Integer> map, int startLineNum, int endLineNum) {
        List statements = block.statements();
        for (Object object : statements) {
            if (!(object instanceof VariableDeclarationStatement)) {
                continue;
            }
            VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) object;
            if (!variableDeclarationStatement.getType().toString().equals(STRING_TYPE)) {
                continue;
            }
            List fragments = variableDeclarationStatement.fragments();
            for (Object obj : fragments) {
                if (!(obj instanceof VariableDeclarationFragment)) {
                    continue;
                }
                VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) obj;
                if (variableDeclarationFragment.getName().getIdentifier().equals(identifier)) {
                    // 变量是方法中声明的
                    map.put(startLineNum, endLineNum);
                    exitFlag = true;
                    break;
                }
            }
            if (exitFlag) {
                break;
            }
        }
        return exitFlag;
    }

    private void judgeVariableExistFormalParameter(Block block, String identifier, Map<Integer, Integer> map, int startLineNum, int endLineNum) {
        // Parameters apply only when the block is the method body itself, not a nested block.
        ASTNode methodDeclarationNode = block.getParent();
        if (!(methodDeclarationNode instanceof MethodDeclaration)) {
            return;
        }
        MethodDeclaration methodDeclaration = (MethodDeclaration) methodDeclarationNode;
        // 分析方法参数
        List parameters = methodDeclaration.parameters();
        for (Object obj : parameters) {
            if (!(obj instanceof SingleVariableDeclaration)) {
                continue;
            }
            SingleVariableDeclaration singleVariableDeclaration = (SingleVariableDeclaration) obj;
            if (singleVariableDeclaration.getType().toString().equals(STRING_TYPE)) {
                if (singleVariableDeclaration.getName().getIdentifier().equals(identifier)) {
                    // 变量是String型方法参数
                    map.put(startLineNum, endLineNum);
                    break;
                }
            }
        }
    }

    private Map<Integer, Integer> getMethodStartEndLineNumMap(Map<Integer, StringBuilder> methodInvocationStartMap,
                                                              Map<Integer, StringBuilder> methodInvocationEndMap) {
        Map<Integer, Integer> methodInvocationStartEndLineNumMap = new HashMap<>();
        // Pairs each start line with the end line holding the very same StringBuilder by
        // reference, not by content. Two calls with identical text on different lines therefore
        // stay apart. The nested scan costs starts times ends.
        Iterator<Map.Entry<Integer, StringBuilder>> startIterator = methodInvocationStartMap.entrySet().iterator();
        while (startIterator.hasNext()) {
            Map.Entry<Integer, StringBuilder> startNext = startIterator.next();
            Integer startMapKey = startNext.getKey();
            StringBuilder startMapValue = startNext.getValue();
            Iterator<Map.Entry<Integer, StringBuilder>> endIterator = methodInvocationEndMap.entrySet().iterator();
            while (endIterator.hasNext()) {
                Map.Entry<Integer, StringBuilder> endNext = endIterator.next();
                Integer endMapKey = endNext.getKey();
                StringBuilder endMapValue = endNext.getValue();
                if (startMapValue == endMapValue) {
                    methodInvocationStartEndLineNumMap.put(startMapKey, endMapKey);
                    break;
                }
            }
        }
        return methodInvocationStartEndLineNumMap;
    }

    /**
     * 获取方法定义中可以过滤的参数行号
     */
    public void getMethodDeclarationCanFilterStartEndLineNumMap(int i, int paramStartLineNum,
                                                                int methodSignatureStartLineNum, List<String> fileLines,
                                                                TreeSet<Integer> paramStartLineNumTreeSet,
                                                                TreeSet<Integer> thisMethodParamCanFilterLineNumTreeSet,
                                                                Map<String, Integer> indentStartLineNumMap) {
        // The alignment column left by earlier parameters of this method. It stays 0 unless the
        // first parameter sits on the signature line.
        int startLineIndent = indentStartLineNumMap.get("startLineIndent");
        // 第一个参数的startLineNumber和方法头的startLineNumber在一行
        if (i == 0 && methodSignatureStartLineNum == paramStartLineNum) {
            // 获取'('后首个非空格字符的位置
            String line = fileLines.get(methodSignatureStartLineNum - 1);
            char[] chars = line.toCharArray();
            boolean bracketFlag = false;
            // Counts characters through the first '(' and any spaces after it, stopping at the
            // next other character. For "void f(int a," the count is 7, the column of 'i'.
            for (char c : chars) {
                if (bracketFlag && c != ' ') {
                    break;
                }
                startLineIndent++;
                if (c == '(') {
                    bracketFlag = true;
                }
            }
            // This entry signals that alignment is in effect. The caller removes the signature
            // line afterwards.
            thisMethodParamCanFilterLineNumTreeSet.add(paramStartLineNum);
        }

        int nextLineIndent = 0;
        // 参数不在方法头所在行，且该行首次出现参数
        if (paramStartLineNum > methodSignatureStartLineNum &&
                !paramStartLineNumTreeSet.contains(paramStartLineNum)) {
            // Leading spaces of the first parameter on a later line. Another parameter on the same
            // line leaves this value at 0.
            String line = fileLines.get(paramStartLineNum - 1);
            char[] chars = line.toCharArray();
            for (char c : chars) {
                if (c != ' ') {
                    break;
                }
                nextLineIndent++;
            }
        }

        paramStartLineNumTreeSet.add(paramStartLineNum);

        // A later line is exempt only if the first parameter shared the signature line, making the
        // set non-empty, and its indent equals that column. For example, 7 spaces align it under
        // the 'i' above.
        if (nextLineIndent == startLineIndent &&
                !thisMethodParamCanFilterLineNumTreeSet.isEmpty()) {
            thisMethodParamCanFilterLineNumTreeSet.add(paramStartLineNum);
        }
        // Writes the column back so the next parameter's call reads the same value.
        indentStartLineNumMap.put("startLineIndent", startLineIndent);
    }

    /**
     * True when any exempt parameter line falls inside (start, end]. This selects the message that
     * also mentions aligning method parameters.
     */
    private boolean validateMethodLine(int startLineNum, int endLineNum, TreeSet<Integer> methodDeclarationCanFilterLineNumTreeSet) {
        for (Integer num : methodDeclarationCanFilterLineNumTreeSet) {
            if (num > startLineNum && num <= endLineNum) {
                return true;
            }
        }
        return false;
    }
}
