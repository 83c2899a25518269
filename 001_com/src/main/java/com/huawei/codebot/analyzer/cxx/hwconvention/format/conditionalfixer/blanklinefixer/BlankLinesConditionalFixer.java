/*
 * Finds blank-line layout defects in C/C++ source and builds fixes that delete one line each.
 * detectDefectsForFileModel clears the per-file lists, walks the CDT syntax tree once to collect
 * special-node regions, brace-delimited blocks, type specifiers, namespaces and if statements,
 * then runs five checks in a fixed order. Each check reports lines through saveDefectInstance, and
 * duplicate reports for the same line are dropped at the end. AST line numbers are 1-based while
 * fileLines is indexed from 0, so most loops convert with +1 or -1. generateFixCode uses the
 * fileLines stored by the most recent detection, so it must run after detection of the same file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.blanklinefixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTNamespaceDefinition;

/**
 * 空白行规则检查和修复器的实现类
 *
 */
public class BlankLinesConditionalFixer extends CxxGenericDefectFixer
{
    // 特殊代码块（函数、宏、初始化等）
    private enum SpecialNodeType
    {
        // 函数定义
        FUNCTION("function"), 

        // 类、结构体、枚举类型声明和定义
        TYPE_DEFINITION("type definition"), 

        // 宏定义
        MACRO("macro"),

        // 变量声明和初始化表达式
        INIT_EXPRESSION("initialiation expression");

        /**
         * Readable label that checkSpecialNodeRegions puts into its defect message.
         */
        private String specialNodeType;

        SpecialNodeType(String specialNodeType)
        {
            this.specialNodeType = specialNodeType;
        }

        public String getType()
        {
            return specialNodeType;
        }
    }

    /**
     * Each entry is a two-element [startLine, endLine] list, 1-based and inclusive, appended in
     * traversal order and later sorted by start line.
     */
    private List<List<Integer>> specialNodeRegions = new ArrayList<List<Integer>>();
    /**
     * One label is appended in the same traversal step as each region, so this list always has the
     * same length as specialNodeRegions and is read with the same index.
     */
    private List<SpecialNodeType> specialNodeTypeList = new ArrayList<SpecialNodeType>();
    /**
     * Spans of every compound statement, including function bodies and nested blocks, used to
     * check the lines just inside their braces.
     */
    private List<List<Integer>> compoundStatementRegions = new ArrayList<List<Integer>>();
    /**
     * Struct, class, union and enum specifiers whose brace interiors checkSpecialNodeWithBrace
     * scans.
     */
    private List<IASTNode> specialNodesWithBrace = new ArrayList<IASTNode>();
    private List<IASTNode> ifStatementNodes = new ArrayList<IASTNode>();
    /**
     * Namespace bounds exempt blank lines near their opening and closing braces from
     * start-of-block and end-of-block reports.
     */
    private List<CPPASTNamespaceDefinition> namespaceDefinitions = new ArrayList<>();
    /**
     * Static, so all instances share it; it starts at 2 and is reloaded from the rule options when
     * the class loads and again at each detection.
     */
    private static int maxBlankLines = 2;
    
    // 源码文件每一行的数组
    private List<String> fileLines = new ArrayList<String>();

    // 读取规则选项中允许的连续空白行数
    static
    {
        // Falls back to the current value (2) when the rule option is absent.
        maxBlankLines = CXXRuleOptions.getLocalOptionAsInteger(DefectFixerType4C.C_RULE_ID_BLANK_LINE.name(), 
                           "max_blank_lines", maxBlankLines);
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning)
    {
        Integer mainBuggyLineNumber = defectWarning.getMainBuggyLineNumber();
        defectWarning.setFixDesc("Delete line");

        // 当前待修复的行号 = mainBuggyLineNumber，上一行代码的行号 = mainBuggyLineNumber - 1
        // 如果上一行代码为空行，就需要删除上一行，否则删除当前行即可
        if (mainBuggyLineNumber > 1)
        {
            // Index mainBuggyLineNumber - 2 is the 0-based slot of the 1-based line above the
            // reported one; the guard above keeps it non-negative.
            String lastLine = fileLines.get(mainBuggyLineNumber - 2);
            // Whitespace-only lines count as blank, the same test every check in this class uses.
            if (lastLine.isEmpty() || lastLine.matches("\\s*"))
            {
                CxxCodeUtils.deleteLines(defectWarning, mainBuggyLineNumber - 1, mainBuggyLineNumber - 1);
                return;
            }
        }
        CxxCodeUtils.deleteLines(defectWarning, mainBuggyLineNumber, mainBuggyLineNumber);
    }

    /**
     * The check order matters, because mergeDuplicateFixedLines keeps the first report for a line,
     * so its message comes from the earliest check that flagged it.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
    {
        // The lists live on the instance and would otherwise still hold regions from a previously
        // analysed file, which would then be checked against this file's lines.
        clearAllPrivateVariables();

        IASTNode rootNode = fileModel.getAstTranlationUnit();

        // Kept in a field so generateFixCode can later inspect the line above a defect.
        fileLines = fileModel.getFileLines();

        // 读取最大允许的连续空白行数
        maxBlankLines = CXXRuleOptions.getLocalOptionAsInteger(DefectFixerType4C.C_RULE_ID_BLANK_LINE.name(),
                                                                             "max_blank_lines", maxBlankLines);

        // 遍历AST树
        traverseASTNode(rootNode);

        // 检查特殊代码块中的多余空白行
        checkSpecialNodeRegions(fileModel);

        // 检查复合语句代码块中的多余空白行
        checkCompoundStatement(fileModel);

        // 检查声明中和enum中多余的空白行（因为这两种类型特殊，需要进行专门检查）
        checkSpecialNodeWithBrace(fileModel);

        // 检查是否存在多个连续空白行，检查在代码块开始和结束处是否有多余空白行
        checkMultiBlankLines(fileModel);

        // 检查函数调用返回值和if语句之间的空白行
        checkFunctionReturnAndIfStat(fileModel);

        // 合并检测到的重复缺陷
        mergeDuplicateFixedLines(getCurrentFileDefectInstances());

        // Returns the same list that was just deduplicated in place.
        return getCurrentFileDefectInstances();
    }

    private void clearAllPrivateVariables()
    {
        specialNodeRegions.clear();
        specialNodeTypeList.clear();
        compoundStatementRegions.clear();
        ifStatementNodes.clear();
        specialNodesWithBrace.clear();
        namespaceDefinitions.clear();
    }

    /**
     * Recursive pre-order walk whose depth equals the AST depth. A node can land in several lists:
     * a struct specifier is both a special region and a brace node, and a function body is
     * recorded both inside a FUNCTION region and as a compound statement.
     */
    private void traverseASTNode(IASTNode node)
    {
        if (isSpecialNode(node))
        {
            // 记录特殊代码块的类型和区域
            Integer startLineNumber = node.getFileLocation().getStartingLineNumber();
            Integer endLineNumber = node.getFileLocation().getEndingLineNumber();
            List<Integer> region = new ArrayList<>();
            region.add(startLineNumber);
            region.add(endLineNumber);
            specialNodeRegions.add(region);
            recordTheTypeOfSpecialNodeRegion(node);
        }

        // The compound, namespace and type-specifier branches exclude each other, while the
        // special-node and if-statement tests are independent of them.
        if (node instanceof IASTCompoundStatement)
        {
            // 记录复合语句
            Integer startLineNumber = node.getFileLocation().getStartingLineNumber();
            Integer endLineNumber = node.getFileLocation().getEndingLineNumber();
            List<Integer> region = new ArrayList<>();
            region.add(startLineNumber);
            region.add(endLineNumber);
            compoundStatementRegions.add(region);
        }
        else if (node instanceof CPPASTNamespaceDefinition)
        {
            namespaceDefinitions.add((CPPASTNamespaceDefinition) node);
        }
        else if (node instanceof IASTCompositeTypeSpecifier || node instanceof IASTEnumerationSpecifier)
        {
            specialNodesWithBrace.add(node);
        }

        // 记录if语句节点
        if (node instanceof IASTIfStatement)
        {
            ifStatementNodes.add(node);
        }

        IASTNode[] children = node.getChildren();
        for (IASTNode child : children)
        {
            traverseASTNode(child);
        }
    }

    /**
     * Must accept exactly the node kinds isSpecialNode accepts, so that every recorded region gets
     * exactly one label and the two lists stay aligned.
     */
    private void recordTheTypeOfSpecialNodeRegion(IASTNode node)
    {
        if (node instanceof IASTFunctionDefinition)
        {
            specialNodeTypeList.add(SpecialNodeType.FUNCTION);
        }
        else if (node instanceof IASTCompositeTypeSpecifier || node instanceof IASTEnumerationSpecifier)
        {
            specialNodeTypeList.add(SpecialNodeType.TYPE_DEFINITION);
        }
        else if (node instanceof IASTPreprocessorMacroDefinition)
        {
            specialNodeTypeList.add(SpecialNodeType.MACRO);
        }
        else if (node instanceof IASTDeclarationStatement || node instanceof IASTEqualsInitializer)
        {
            specialNodeTypeList.add(SpecialNodeType.INIT_EXPRESSION);
        }
    }

    /**
     * Decides which nodes get a region checked for runs of two or more blank lines, regardless of
     * maxBlankLines.
     */
    private boolean isSpecialNode(IASTNode node)
    {
        // 根据规则定义，判断node是否为特殊类型的AST节点
        return node instanceof IASTFunctionDefinition // 函数定义
            || node instanceof IASTCompositeTypeSpecifier // 类或结构体定义
            || node instanceof IASTEnumerationSpecifier // 枚举定义
            || node instanceof IASTPreprocessorMacroDefinition // 宏定义
            || node instanceof IASTDeclarationStatement // 声明语句
            || node instanceof IASTEqualsInitializer; // 初始化表达式
    }

    public void checkSpecialNodeRegions(CxxFileModel fileModel)
    {
        // 按照起始行号对list进行排序
        Collections.sort(specialNodeRegions, new Comparator<List<Integer>>()
        {
            @Override
            public int compare(List<Integer> region1, List<Integer> region2)
            {
                // Sorts by start line only; Collections.sort is stable, so regions with equal
                // starts keep their traversal order.
                return region1.get(0).compareTo(region2.get(0));
            }
        });

        for (int i = 0; i < specialNodeRegions.size(); i++)
        {
            List<Integer> nodeRegion = specialNodeRegions.get(i);
            Integer startLineNumber = nodeRegion.get(0);
            Integer endLineNumber = nodeRegion.get(1);

            // Reset per region, so a blank run that begins before the region counts only from its
            // first line inside the region.
            Boolean isPreviousLineEmpty = false;

            // 遍历该节点所对应的所有行，检查是否存在多余的连续空白行
            for (int lineIndex = startLineNumber - 1; lineIndex < endLineNumber; lineIndex++)
            {
                // Starting at startLineNumber - 1 and stopping before endLineNumber visits the
                // 1-based lines start through end inclusive.
                String lineContent = fileModel.getFileLines().get(lineIndex);
                if (lineContent.isEmpty() || lineContent.matches("\\s*"))
                {
                    if (isPreviousLineEmpty)
                    {
                        // The label is read with the same index i as the region being scanned.
                        String defectMsg = String.format(
                            Locale.ROOT, "Do not put two or more continuous blank lines inside %s",
                            specialNodeTypeList.get(i).getType());

                        // 保存缺陷报告
                        saveDefectInstance(lineIndex + 1, 1, defectMsg);
                    }
                    else
                    {
                        isPreviousLineEmpty = true;
                    }
                }
                else
                {
                    isPreviousLineEmpty = false;
                }
            }
        }
    }

    public void checkCompoundStatement(CxxFileModel fileModel)
    {
        // 按照起始行号对list进行排序
        Collections.sort(compoundStatementRegions, new Comparator<List<Integer>>()
        {
            @Override
            public int compare(List<Integer> region1, List<Integer> region2)
            {
                return region1.get(0).compareTo(region2.get(0));
            }
        });

        for (int i = 0; i < compoundStatementRegions.size(); i++)
        {
            List<Integer> compoundStatementRegion = compoundStatementRegions.get(i);
            Integer compoundStartLineNumber = compoundStatementRegion.get(0);
            Integer compoundEndLineNumber = compoundStatementRegion.get(1);

            // 检查代码块起始的{部分是否存在多余空白行
            for (int lineIndex = compoundStartLineNumber; lineIndex < compoundEndLineNumber - 1; lineIndex++)
            {
                // The forward loop starts at index compoundStartLineNumber, which is the 0-based
                // slot of the line after the opening line, and ends before the closing line.
                String lineContent = fileModel.getFileLines().get(lineIndex);
                if (lineContent.isEmpty() || lineContent.matches("\\s*"))
                {
                    defectOfRedundantLinesPreCodeBlock(lineIndex + 1);
                }
                else
                {
                    // Only the blank lines directly after the opening line are reported; the first
                    // code line ends the scan.
                    break;
                }
            }

            // 检查代码块结束的}部分是否存在多余空白行
            for (int lineIndex = compoundEndLineNumber - 2; lineIndex > compoundStartLineNumber; lineIndex--)
            {
                // Walks backward from the line just above the closing line, stopping before the
                // opening line.
                String lineContent = fileModel.getFileLines().get(lineIndex);
                if (lineContent.isEmpty() || lineContent.matches("\\s*"))
                {
                    defectOfRedundantLinesAfterCodeBlock(lineIndex + 1);
                }
                else
                {
                    break;
                }
            }
        }
    }

    /**
     * Same interior scan as checkCompoundStatement, but for type specifiers, using the parent
     * node's span and raw text to find the line that holds the opening brace, which may be below
     * the line where the declaration starts.
     */
    public void checkSpecialNodeWithBrace(CxxFileModel fileModel)
    {
        for (IASTNode node : specialNodesWithBrace)
        {
            String signature;
            int startLine, endLine;
            if (node instanceof CPPASTNamespaceDefinition)
            {
                signature = node.getRawSignature();

                startLine = node.getFileLocation().getStartingLineNumber();
                endLine = node.getFileLocation().getEndingLineNumber();
            }
            else
            {
                String specName = "";
                if (node instanceof IASTCompositeTypeSpecifier)
                {
                    IASTCompositeTypeSpecifier specifier = (IASTCompositeTypeSpecifier) node;
                    specName = specifier.getName().toString();
                }
                else if (node instanceof IASTEnumerationSpecifier)
                {
                    IASTEnumerationSpecifier enumSpecifier = (IASTEnumerationSpecifier) node;
                    specName = enumSpecifier.getName().toString();
                }
            
                // The parent, such as the enclosing declaration, supplies the line range and raw
                // text; a node is skipped when its name text does not occur in that text.
                IASTNode parent = node.getParent();
                startLine = parent.getFileLocation().getStartingLineNumber();
                endLine = parent.getFileLocation().getEndingLineNumber();
                signature = parent.getRawSignature();

                if (signature.indexOf(specName) == -1)
                {
                    continue;
                }
            }
            
            int ind = signature.indexOf("{");
            String conetentBefore = signature.substring(0, ind + 1);
            String[] lines = conetentBefore.split(fileModel.getLineBreak());

            // 左花括号所在的行号
            int braceStartLine = (startLine + lines.length - 1);
            // The parent's last line is treated as the closing-brace line, mirroring
            // compoundEndLineNumber above.
            int braceEndLine = (endLine);

            // 检查代码块起始的{部分是否存在多余空白行
            for (int lineIndex = braceStartLine; lineIndex < braceEndLine - 1; lineIndex++)
            {
                // braceStartLine is the 1-based brace line, so used as a 0-based index it points
                // to the line after the brace.
                String lineContent = fileModel.getFileLines().get(lineIndex);
                if (lineContent.isEmpty() || lineContent.matches("\\s*"))
                {
                    defectOfRedundantLinesPreCodeBlock(lineIndex + 1);
                }
                else
                {
                    break;
                }
            }

            // 检查代码块结束的}部分是否存在多余空白行
            for (int lineIndex = braceEndLine - 2; lineIndex > braceStartLine; lineIndex--)
            {
                String lineContent = fileModel.getFileLines().get(lineIndex);
                if (lineContent.isEmpty() || lineContent.matches("\\s*"))
                {
                    defectOfRedundantLinesAfterCodeBlock(lineIndex + 1);
                }
                else
                {
                    break;
                }
            }
        }
    }

    private boolean isBeforeNamespaceEnd(int lineNum) {
        for (CPPASTNamespaceDefinition namespaceDefinition : namespaceDefinitions) {
            int endLine = namespaceDefinition.getFileLocation().getEndingLineNumber();

            if (endLine == (lineNum + 1)) {
                return true;
            }
        }
        return false;
    }
    private boolean isAfterNamespaceBegin(int lineNum) {
        for (CPPASTNamespaceDefinition namespaceDefinition : namespaceDefinitions) {
            int startLine = namespaceDefinition.getFileLocation().getStartingLineNumber();

            if (startLine == (lineNum - 1) || startLine == (lineNum - 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the compound, type-specifier and whole-file checks, so the namespace exemption
     * applies to all three.
     */
    private void defectOfRedundantLinesAfterCodeBlock(int lineNum)
    {
        // 判断是否为命名空间结束处的空白行，如果不是，则记录缺陷报告
        if (!isBeforeNamespaceEnd(lineNum))
        {
            String defectMsg = "Do not add blank lines at the end of a code block defined by braces.";
            saveDefectInstance(lineNum, 1, defectMsg);
        }
    }

    private void defectOfRedundantLinesPreCodeBlock(int lineNum)
    {
        // 判断是否为命名空间起始处的空白行，如果不是，则记录缺陷报告
        if (!isAfterNamespaceBegin(lineNum))
        {
            String defectMsg = "Do not add blank lines on the start of a code block defined by braces.";
            saveDefectInstance(lineNum, 1, defectMsg);
        }
    }

    private List<DefectInstance> checkMultiBlankLines(CxxFileModel fileModel)
    {
        List<String> fileLines = fileModel.getFileLines();

        List<DefectInstance> returnInstances = new ArrayList<DefectInstance>();
        int previousEmptyLineNumber = 0;
        boolean isAfterLeftBrace = false;

        // 记录当前连续空白行的行索引，遇到右大括号时用于报告代码块结束处的空白行
        List<Integer> continuousBlankLineIndexList = new ArrayList<Integer>();

        for (int lineIndex = 0; lineIndex < fileLines.size(); lineIndex++)
        {
            String lineContent = fileLines.get(lineIndex);

            // 根据空白行数量进行缺陷报告和修正
            if (lineContent.isEmpty() || lineContent.matches("\\s*"))
            {
                // The counter stops growing at maxBlankLines, so the comparison stays true for the
                // rest of the run.
                if (previousEmptyLineNumber >= maxBlankLines)
                {
                    String defectMsg =
                        String.format(Locale.ROOT, "Do not use more than %d continuous blank lines.", maxBlankLines);

                    // 保存缺陷报告
                    saveDefectInstance(lineIndex + 1, 1, defectMsg);
                }
                else
                {
                    previousEmptyLineNumber++;
                }

                // The flag stays set across the whole blank run after a lone opening brace,
                // because only non-blank lines change it.
                if (isAfterLeftBrace)
                {
                    // 记录代码块起始处的空白行的缺陷报告
                    defectOfRedundantLinesPreCodeBlock(lineIndex + 1);
                }
                continuousBlankLineIndexList.add(lineIndex);
            }
            else
            {
                previousEmptyLineNumber = 0;

                // 判断该行是否为左大括号，设置左大括号标志
                if (lineContent.matches("\\s*extern +\"C\" +\\{\\s*") // 特殊性较高的extern C代码块
                    || lineContent.matches("\\s*\\{\\s*")) // 普通的左大括号代码块
                {
                    // Only a line holding nothing but "{" or extern "C" "{" sets the flag; a brace
                    // ending a code line such as "if (x) {" does not, and those blocks are handled
                    // by checkCompoundStatement.
                    isAfterLeftBrace = true;
                }
                else
                {
                    isAfterLeftBrace = false;

                    // 判断该行是否为右大括号，如果是，则记录之前存储的紧邻右大括号的空白行
                    if (lineContent.matches("\\s*\\}\\s*") && continuousBlankLineIndexList.size() > 0)
                    {
                        for (int blankLineIndex : continuousBlankLineIndexList)
                        {
                            // 记录右大括号结束处的可能存在的需要删除空白行的缺陷报告
                            defectOfRedundantLinesAfterCodeBlock(blankLineIndex + 1);
                        }
                    }
                }

                // Cleared on every non-blank line, so only the blank run directly above a closing
                // brace gets reported.
                continuousBlankLineIndexList.clear();
            }
        }
        return returnInstances;
    }

    private void checkFunctionReturnAndIfStat(CxxFileModel fileModel)
    {
        for (IASTNode ifStatementNode : ifStatementNodes)
        {
            // 获取if语句的前一个兄弟节点
            IASTNode parentNode = ifStatementNode.getParent();
            IASTNode[] brotherNodes = parentNode.getChildren();
            int index = Arrays.asList(brotherNodes).indexOf(ifStatementNode);
            // An if statement that is its parent's first child has no preceding sibling to pair
            // with.
            if (index == 0) // 表示if语句是第一个语句，跳过
            {
                continue;
            }

            IASTNode prevBrother = brotherNodes[index - 1];

            String leftVariableName = null;
            IASTNode rightNode = null;

            if (getLeftVarAndRightNode(prevBrother).get(0) instanceof String)
            {
                leftVariableName = (String) getLeftVarAndRightNode(prevBrother).get(0);
            }
            if (getLeftVarAndRightNode(prevBrother).get(1) instanceof IASTNode)
            {
                rightNode = (IASTNode) getLeftVarAndRightNode(prevBrother).get(1);
            }

            if (leftVariableName != null && rightNode != null)
            {
                // 判断if语句的条件中是否使用了该变量
                IASTNode conditionNode = ifStatementNode.getChildren()[0];
                // Child 0 of the if statement is taken as its condition, and the whole subtree
                // under it is gathered for the name search.
                List<IASTNode> allChildren = new ArrayList<IASTNode>();
                getAllChildren(conditionNode, allChildren);
                if (!existInCondition(leftVariableName, allChildren))
                {
                    continue;
                }

                // 判断rightNode节点中是否包含函数调用
                boolean hasFuncCallStatementNode = false;
                // The call may sit anywhere inside the right-hand side, for example "ret =
                // Check(Foo());".
                hasFuncCallStatementNode = findFuncCallNode(rightNode);
                if (!hasFuncCallStatementNode)
                {
                    continue;
                }

                // 这两个语句之间插入了空行，进行缺陷记录与修复
                int prevEndLine = prevBrother.getFileLocation().getEndingLineNumber();
                int ifStartLine = ifStatementNode.getFileLocation().getStartingLineNumber();
                for (int lineIndex = prevEndLine; lineIndex < ifStartLine - 1; lineIndex++)
                {
                    // Indices from prevEndLine up to ifStartLine - 2 are the lines strictly
                    // between the two statements; each blank one among them is reported, even if
                    // comment lines are mixed in.
                    String lineContent = fileModel.getFileLines().get(lineIndex);
                    if (lineContent.isEmpty() || lineContent.matches("\\s*"))
                    {
                        String defectMsg = "Return value judgment should follow the function call.";
                        saveDefectInstance(lineIndex + 1, 1, defectMsg);
                    }
                }
            }
        }
    }

    // 获取等号左边的变量和右边另一子节点
    private List<Object> getLeftVarAndRightNode(IASTNode prevBrother)
    {
        // Returns a two-element list, [left name or null, right node or null]. For a declaration
        // statement, child 0 is the simple declaration, and its child 1 is taken as the first
        // declarator, which needs a name child and an equals-initializer child. For an expression
        // statement, any binary expression is accepted, with operand 0 as the left side and
        // operand 1 as the right side.
        List<Object> result = new ArrayList<Object>();
        String leftVariableName = null;
        IASTNode rightNode = null;

        if (prevBrother instanceof IASTDeclarationStatement) // 变量声明语句
        {
            if (prevBrother.getChildren()[0].getChildren().length >= 2)
            {
                IASTNode declaratorNode = prevBrother.getChildren()[0].getChildren()[1];
                if (declaratorNode instanceof IASTDeclarator && declaratorNode.getChildren().length >= 2)
                {
                    leftVariableName = declaratorNode.getChildren()[0].getRawSignature();

                    // 获取rightNode
                    if (declaratorNode.getChildren().length >= 2
                        && declaratorNode.getChildren()[1] instanceof IASTEqualsInitializer)
                    {
                        rightNode = declaratorNode.getChildren()[1];
                    }
                }
            }
        } 
        else if (prevBrother instanceof IASTExpressionStatement) // 等号赋值语句
        {
            IASTNode binaryExpression = prevBrother.getChildren()[0];
            if (binaryExpression instanceof IASTBinaryExpression && binaryExpression.getChildren().length >= 2)
            {
                leftVariableName = binaryExpression.getChildren()[0].getRawSignature();
    
                // 获取rightNode
                rightNode = binaryExpression.getChildren()[1];
            }
        }

        result.add(leftVariableName);
        result.add(rightNode);
        return result;
    }

    /**
     * Matches by exact source text against each IASTName in the condition subtree, so a left side
     * written as a longer expression only matches a name node with identical text.
     */
    private boolean existInCondition(String leftVariableName, List<IASTNode> allChildren)
    {
        boolean existInCondition = false;
        for (IASTNode child : allChildren)
        {
            if (!(child instanceof IASTName)) // 非名称节点
            {
                continue;
            }

            String conditionVariableName = child.getRawSignature();
            if (leftVariableName.equals(conditionVariableName))
            {
                existInCondition = true;
                break;
            }
        }

        return existInCondition;
    }

    /**
     * Tests the node itself first, then every descendant.
     */
    private boolean findFuncCallNode(IASTNode sourceNode)
    {
        if (isFuncCallNode(sourceNode))
        {
            return true;
        }

        List<IASTNode> allChildren = new ArrayList<IASTNode>();
        getAllChildren(sourceNode, allChildren);

        for (IASTNode node : allChildren)
        {
            if (isFuncCallNode(node))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A call counts only when its callee expression has a file location and is not a unary
     * expression, such as a parenthesised or dereferenced callee.
     */
    private boolean isFuncCallNode(IASTNode node)
    {
        if (!(node instanceof IASTFunctionCallExpression))
        {
            return false;
        }

        IASTNode funcName = ((IASTFunctionCallExpression) node).getFunctionNameExpression();
        if (funcName == null || funcName.getFileLocation() == null)
        {
            return false;
        }

        if (funcName instanceof IASTUnaryExpression)
        {
            return false;
        }

        return true;
    }

    /**
     * Appends every descendant in pre-order, but not the starting node itself.
     */
    private void getAllChildren(IASTNode node, List<IASTNode> allChildren)
    {
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children)
        {
            allChildren.add(child);
            getAllChildren(child, allChildren);
        }
    }

    /**
     * Built on first use and cached in the inherited fixerInfo field.
     */
    @Override
    public FixerInfo getFixerInfo()
    {
        if (fixerInfo == null)
        {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_BLANK_LINE;
            info.description = "Arrange blank lines reasonably keep the code compact.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Keeps the first defect for each file path plus line number and removes later ones in place,
     * so the order of checks in detectDefectsForFileModel decides which message survives.
     */
    @Override
    public void mergeDuplicateFixedLines(List<DefectInstance> defectInstances)
    {
        Set<String> visitedLineNumbers = new HashSet<>();
        // Removing through the iterator avoids a ConcurrentModificationException while filtering
        // the list being walked.
        Iterator<DefectInstance> iterator = defectInstances.iterator();
        while (iterator.hasNext())
        {
            DefectInstance defectInstance = iterator.next();
            String key = defectInstance.getMainBuggyFilePath() + defectInstance.getMainBuggyLineNumber();
            if (visitedLineNumbers.contains(key))
            {
                // 如果该文件的该行已经记录过缺陷，则删除当前元素
                iterator.remove();
            }
            else
            {
                // 否则，记录该文件的该行
                visitedLineNumbers.add(key);
            }
        }
    }
}
