/*
 * Finds switch indentation defects in a parsed C/C++ file and stores the data needed to fix
 * misplaced case and default labels. An AST visitor passes every statement to
 * checkSwitchStatement, which measures the switch line's start column and checks that it is a
 * multiple of four. The body's children are then grouped under their labels, statements deeper in
 * each group are checked, and each label is compared with the switch column plus four. A misplaced
 * label is stored with a Context holding the label, its re-indented replacement text and a block
 * size. Switch line ranges of some defects go into a list that is cleared for each file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.switchindentfixer;

import com.google.common.collect.Range;
import com.google.common.primitives.Ints;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;

public class SwitchIndentationDefectVisitor extends CxxGenericDefectFixer {

    private static final int CODE_INDENTATION_LENGTH = 4;

    /**
     * Closed line ranges of whole switch statements that were flagged for a misaligned switch
     * keyword or for a label on the switch line.
     */
    private List<Range> switchDefectBlockLineRanges = new ArrayList<Range>();

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field, so later calls return the
        // same object.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_SWITCH_INDENTATION;
            fixerInfo.description = "Indent the case or default statement in a switch statement block.";
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
        throws CodeBotRuntimeException {

        // Cleared so that ranges from the previous file do not carry over into this one.
        switchDefectBlockLineRanges.clear();

        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                checkSwitchStatement(fileModel.getFileLines(),statement);
                // Returning PROCESS_CONTINUE lets the visitor go down into nested statements, so
                // switches inside switches are checked too.
                return PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    protected void checkSwitchStatement(List<String> codeList,IASTStatement statement) {
        if (statement instanceof IASTSwitchStatement && !CxxCodeUtils.isMacroExpansion(statement)) {
            IASTNode[] switchNode = statement.getChildren();
            if (switchNode.length < 1) {
                return;
            }
            // This is the column of the first non-blank character on the switch's starting line,
            // not the column of the keyword itself; it is -1 on a tab or a missing line.
            int switchStartingColumn = getStartPosition(codeList,statement);
            int switchStateLineNo = statement.getFileLocation().getStartingLineNumber();
            if (switchStartingColumn == -1) {
                return;
            }
            // Example: a switch line starting at column 6 gives 6 % 4 = 2, which is reported, and
            // its labels are then not checked.
            if (switchStartingColumn % CODE_INDENTATION_LENGTH != 0) {
                String defectMsg = String.format(Locale.ROOT,
                    "Current indentation of switch-statement is [%d], it is not correct.", switchStartingColumn);
                saveDefectInstance(switchStateLineNo, switchStartingColumn, defectMsg);
                saveSwitchBlockRange(statement);
                return;
            }
            // The last child is used as the body, whose children are the labels and statements in
            // source order.
            IASTNode contentNode = switchNode[switchNode.length - 1];
            IASTNode[] childNodes = contentNode.getChildren();
            // This call also reports indentation defects inside each label's group; it returns
            // null when the body has no children or no labels.
            Map<IASTNode, List<IASTNode>> caseOrDefaultBlockNodes = getAllChildsNodesOfCaseAndDefault(childNodes,codeList);
            if(caseOrDefaultBlockNodes == null){
                return;
            }
            for (IASTNode childNode : childNodes) {
                if (childNode instanceof IASTCaseStatement || childNode instanceof IASTDefaultStatement) {
                    // A label on the switch's own line is reported at the switch column with no
                    // fix text, and the switch's range is recorded.
                    if (childNode.getFileLocation().getStartingLineNumber() == switchStateLineNo) {
                        String defectMsg = "Can not put case/default keyword on the same line with switch keyword.";
                        saveDefectInstance(childNode.getFileLocation().getStartingLineNumber(), switchStartingColumn,
                            defectMsg);
                        saveSwitchBlockRange(statement);
                    } else {

                        int startingColumn = getStartPosition(codeList,childNode);
                        // Example: a switch at column 4 gives a target of 8, so a label starting
                        // at column 6 is reported as "6, it should be 8".
                        int targetIndent = switchStartingColumn+CODE_INDENTATION_LENGTH;

                        if (startingColumn != targetIndent) {
                            String defectMsg = String.format(Locale.ROOT,
                                "Current indentation of case/default is [%d], it should be [%d].", startingColumn,targetIndent);
                            String fixedCodeSnippet = generateFixedCodeSnippet(targetIndent,childNode,caseOrDefaultBlockNodes.get(childNode));
                            int caseOrDefaultBlockSize = getBlockSize(caseOrDefaultBlockNodes,childNode);
                            // The same key holds three values in order: the label node, the
                            // replacement text and the block size.
                            Context context = new Context();
                            context.add("fixedCode", childNode);
                            context.add("fixedCode", fixedCodeSnippet);
                            context.add("fixedCode", caseOrDefaultBlockSize);
                            saveDefectInstance(childNode.getFileLocation().getStartingLineNumber(), startingColumn,
                                defectMsg, context);
                        }
                    }
                }
            }
        }
    }

    /**
     * For a group that is only one compound statement, returns the block's ending line minus the
     * label's line (label on 10, brace closing on 13 gives 3). Otherwise it returns the number of
     * statements in the group, not a line count.
     */
    private int getBlockSize(Map<IASTNode, List<IASTNode>> caseOrDefaultBlockNodes,IASTNode childNode){
        List<IASTNode> childNodes = caseOrDefaultBlockNodes.get(childNode);
        if(childNodes.size()==1 && childNodes.get(0) instanceof IASTCompoundStatement){
            int endLineNumber = childNodes.get(0).getFileLocation().getEndingLineNumber();
            int startLineNumber = childNode.getFileLocation().getStartingLineNumber();
            return endLineNumber-startLineNumber;
        }
        return childNodes.size();
    }

    /**
     * Joins the re-indented label text and each child's re-indented text with line breaks, with no
     * break after the last one.
     */
    private String generateFixedCodeSnippet(int targetCaseOrDefaultIndent, IASTNode caseOrDefaultNode,List<IASTNode> childs){
        StringBuilder fixedCode = new StringBuilder();
        String targetCaseOrDefaultStr = generateTargetStr(targetCaseOrDefaultIndent,caseOrDefaultNode);
        fixedCode.append(targetCaseOrDefaultStr).append(getLineBreak());

        // When the first child shares the label's line, that line is written once through the
        // child, so the separate label text is dropped.
        if(childs.size()>0 && childs.get(0).getFileLocation().getStartingLineNumber() == caseOrDefaultNode.getFileLocation().getStartingLineNumber()){
            fixedCode.setLength(0);
        }
        for(int i=0;i<childs.size();i++){
            IASTNode child = childs.get(i);
            String targetChildStr = generateTargetStr(targetCaseOrDefaultIndent,child);
            if(i == 0 && child.getFileLocation().getStartingLineNumber() == caseOrDefaultNode.getFileLocation().getStartingLineNumber()){
                // The shared label line keeps the label's indent instead of the body indent.
                int firstBreak = targetChildStr.indexOf(getLineBreak());
                // For a one-line child, firstBreak is -1 and only the label's line is kept.
                targetChildStr = targetCaseOrDefaultStr + (firstBreak < 0 ? "" : targetChildStr.substring(firstBreak));
            }
            fixedCode.append(targetChildStr);
            if(i != childs.size()-1){
                fixedCode.append(getLineBreak());
            }
        }
        return fixedCode.toString();
    }

    /**
     * Takes whole source lines from the node's first line to its last line and replaces each
     * line's leading whitespace. Label lines all get the target indent. For any other node, a line
     * whose indent is at most four beyond the target gets target + 4, and a deeper line gets its
     * own indent + 4. Example with a target of 8: a line at 10 moves to 12, and a line at 16 moves
     * to 20.
     */
    private String generateTargetStr(int targetCaseOrDefaultIndent,IASTNode node){
        int targetIndent = targetCaseOrDefaultIndent;
        int startLineIndex = node.getFileLocation().getStartingLineNumber()-1;
        int endLineIndex = node.getFileLocation().getEndingLineNumber()-1;
        List<String> lines = getCurrentFileLines();
        StringBuilder targetStr = new StringBuilder();
        for(int i=startLineIndex;i<=endLineIndex;i++){
            String lineCode = lines.get(i);
            int indent = CxxCodeUtils.calcLineIndent(lineCode);

            if(!(node instanceof IASTCaseStatement) && !(node instanceof IASTDefaultStatement)){
                if(indent - targetCaseOrDefaultIndent <= CODE_INDENTATION_LENGTH){
                    targetIndent = targetCaseOrDefaultIndent+CODE_INDENTATION_LENGTH;
                }else{
                    targetIndent = indent+CODE_INDENTATION_LENGTH;
                }
            }
            // Padding an empty string to a width of targetIndent gives that many spaces.
            String blankStr = String.format(Locale.ROOT, "%" + targetIndent + "s", "");
            // the appended "#" keeps trailing whitespace, so only leading whitespace is stripped
            String tmp = blankStr + (lineCode + "#").trim();
            // Removes the "#" marker, leaving the line's text and its trailing whitespace.
            targetStr.append(tmp.substring(0, tmp.length() - 1));
            if(i<endLineIndex){
                targetStr.append(getLineBreak());
            }
        }
        return targetStr.toString();
    }


    /**
     * Because a range that covers both end lines blocks the add, a switch flagged twice, or a
     * switch nested inside a recorded one, adds no second range.
     */
    private void saveSwitchBlockRange(IASTStatement switchStmt) {
        int startLineNo = switchStmt.getFileLocation().getStartingLineNumber();
        int endLineNo = switchStmt.getFileLocation().getEndingLineNumber();
        if (!alreadyInRange(startLineNo, endLineNo)) {
            switchDefectBlockLineRanges.add(Range.closed(startLineNo, endLineNo));
        }
    }

    private boolean alreadyInRange(int startLineNo, int endLineNo) {
        return switchDefectBlockLineRanges.stream()
            .anyMatch(range -> range.containsAll(Ints.asList(startLineNo, endLineNo)));
    }

    /**
     * Groups the body's children by label. Each label opens a new group under the next index, and
     * any other node joins the current group. Example: [case A, s1, s2, default, s3] gives {0:
     * [s1, s2], 1: [s3]}. The returned map pairs each label node with its group.
     */
    private Map<IASTNode,List<IASTNode>> getAllChildsNodesOfCaseAndDefault(IASTNode[] nodes,List<String> codeList){
        if(nodes!=null && nodes.length >0){
            Map<Integer,List<IASTNode>> nodesInCaseOrDefault = new HashMap<>();
            List<IASTNode> indentOfCaseAndDefault = new ArrayList<>();
            List<IASTNode> childrenNodes = new ArrayList<>();

            int i=0;
            for(IASTNode node:nodes){
                if(node instanceof IASTCaseStatement || node instanceof IASTDefaultStatement){
                    indentOfCaseAndDefault.add(node);
                    if(i>0){
                        nodesInCaseOrDefault.put(i-1,childrenNodes);
                        childrenNodes = new ArrayList<>();
                    }
                    i++;

                }else{
                    childrenNodes.add(node);
                }
            }

            // Stores the group of the last label, which no later label closes.
            if(i>0){
                nodesInCaseOrDefault.put(i-1,childrenNodes);
            }

            checkIndentInCaseAndDefaultNode(indentOfCaseAndDefault,nodesInCaseOrDefault,codeList);

            if(indentOfCaseAndDefault.size()>0 && nodesInCaseOrDefault.size()>0){
                Map<IASTNode,List<IASTNode>> result = new HashMap<>();
                for(int index=0;index<indentOfCaseAndDefault.size();index++){
                    IASTNode caseOrDefaultNode = indentOfCaseAndDefault.get(index);
                    List<IASTNode> childs = nodesInCaseOrDefault.get(index);
                    result.put(caseOrDefaultNode,childs);
                }
                return result;
            }else{
                return null;
            }
        }
        return null;
    }

    /**
     * Walks each child and all of its descendants depth-first with an explicit stack. Any node
     * that starts on a line below the label is reported when that line's first non-blank column is
     * less than four past the label's line column. Example: a label at 4 and a line at 6 gives 6 -
     * 4 = 2 < 4, so it is reported. Nodes on the label's own line are skipped, but their children
     * are still visited.
     */
    private void checkAllChildrenIndentOfCaseAndDefault(IASTNode caseOrDefaultNode,List<IASTNode> childrenNodes,List<String> codeList){
        if(caseOrDefaultNode == null || childrenNodes.size()==0){
            return;
        }
        int caseOrDefaultIndent = getStartPosition(codeList,caseOrDefaultNode);
        int caseOrDefaultStartingLine = caseOrDefaultNode.getFileLocation().getStartingLineNumber();
        for(IASTNode node:childrenNodes){
            Stack<IASTNode> nodeStack = new Stack<>();
            nodeStack.push(node);
            while(!nodeStack.empty()){
                IASTNode currentNode = nodeStack.pop();
                int currentNodeStartingLine = currentNode.getFileLocation().getStartingLineNumber();
                if(currentNodeStartingLine > caseOrDefaultStartingLine) {
                    int nodeIndent = getStartPosition(codeList, currentNode);
                    if (nodeIndent - caseOrDefaultIndent < CODE_INDENTATION_LENGTH) {
                        String defectMsg = "Current line's indentation is not correct.";
                        saveDefectInstance(currentNode.getFileLocation().getStartingLineNumber(), nodeIndent,
                            defectMsg);
                    }
                }
                for(IASTNode child:currentNode.getChildren()){
                    nodeStack.push(child);
                }
            }
        }

    }
    /**
     * Label i is checked against group i, as built by getAllChildsNodesOfCaseAndDefault.
     */
    private void checkIndentInCaseAndDefaultNode(List<IASTNode> indentOfCaseAndDefault,Map<Integer,List<IASTNode>> nodesInCaseOrDefault,List<String> codeList){
        if(indentOfCaseAndDefault.size()>0 && nodesInCaseOrDefault.size()>0){
            for(int i=0;i< indentOfCaseAndDefault.size();i++){
                IASTNode caseOrDefaultNode = indentOfCaseAndDefault.get(i);
                List<IASTNode> childrenNodes = nodesInCaseOrDefault.get(i);
                checkAllChildrenIndentOfCaseAndDefault(caseOrDefaultNode,childrenNodes,codeList);
            }
        }
    }

    /**
     * Makes the same label column check as checkSwitchStatement, but it stores no fix context.
     */
    private void checkIndentOfCaseAndDefaultNode(IASTNode node,List<String> codeList,int switchStartingColumn){
        int startingColumn = getStartPosition(codeList,node);
        int targetIndent = switchStartingColumn+CODE_INDENTATION_LENGTH;

        if (startingColumn != targetIndent) {
            String defectMsg = String.format(Locale.ROOT,
                "Current indentation of cast/default is [%d], it should be [%d].", startingColumn,targetIndent);
            saveDefectInstance(node.getFileLocation().getStartingLineNumber(), startingColumn,
                defectMsg);
        }
    }

    /**
     * Scans the node's starting line for the first character that is neither a space nor a tab and
     * returns its 0-based index. A tab met before that character is reported at its 1-based column
     * and gives -1. Example: "  \tcase" reports column 3. A blank line or a line number past the
     * list also gives -1.
     */
    protected int getStartPosition(List<String> list,IASTNode astNode) {
        int lineNo = astNode.getFileLocation().getStartingLineNumber();
        if (lineNo <= list.size()) {
            String line = list.get(lineNo - 1);
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) != ' ' && line.charAt(i) != '\t') {
                    //return the actual start column(position)
                    return i;
                } else if (line.charAt(i) == '\t') {
                    String defectMsg = "Can not use TAB to indent.";
                    saveDefectInstance(lineNo, i + 1, defectMsg);
                    return -1;
                }
            }
        }
        return -1;
    }
}
