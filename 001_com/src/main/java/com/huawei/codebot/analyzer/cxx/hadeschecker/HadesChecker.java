/*
 * Holds the three per-file maps that the release checkers fill, along with the branch checks they
 * call. A subclass first walks its functions, filling the create and free maps and recording
 * labels through the two-argument checkGoto. It then calls searchIfReturn on the children of each
 * relevant if statement. A return or goto found there passes only if a free of the same object
 * lies inside its enclosing block before it, or, for a goto, after its target label. Otherwise
 * writeDefectInstance reports the block's start line. Function keys combine getDefineFunctionName
 * with the definition's start line, so both passes must be given the same definition node.
 */
package com.huawei.codebot.analyzer.cxx.hadeschecker;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTLabelStatement;
import org.eclipse.cdt.core.dom.ast.IASTMacroExpansionLocation;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNodeLocation;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;

public class HadesChecker extends CxxGenericDefectFixer {

    // "<object>:<line>" -> enclosing function definition
    protected ConcurrentMap<String, IASTNode> createFunctionMap = new ConcurrentHashMap<>();

    // "<function>:<line>" -> list of "<freed object>:<line>"
    protected ConcurrentMap<String, List<String>> freeFunctionMap = new ConcurrentHashMap<>();

    // "<function>:<line>" -> label name -> label line
    protected ConcurrentMap<String, Map<String, Integer>> functionLabelMap = new ConcurrentHashMap<>();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Subclasses override this and getFixerInfo; the base versions return null.
        return null;
    }

    @Override
    public FixerInfo getFixerInfo() {
        return null;
    }

    /**
     * Recurses with the current node as the new parent. The parent handed to checkReturn and
     * checkGoto is therefore the statement's direct parent, usually the braced block of the
     * branch.
     */
    void searchIfReturn(IASTNode node, IASTNode parentNode, String createTable, String functionName) {
        if (node instanceof IASTReturnStatement) {
            checkReturn(node, parentNode, createTable, functionName);
        }
        if (node instanceof IASTGotoStatement) {
            checkGoto(node, parentNode, createTable, functionName);
        }
        IASTNode[] nodeChildren = node.getChildren();
        for (IASTNode child : nodeChildren) {
            searchIfReturn(child, node, createTable, functionName);
        }
    }

    private void checkGoto(IASTNode node, IASTNode parentNode, String equalsObj, String functionName) {
        List<String> backTraceLst = freeFunctionMap.get(functionName);
        int startLine = parentNode.getFileLocation().getStartingLineNumber();
        int endLine = node.getFileLocation().getStartingLineNumber();

        // No recorded frees for this function means any exit is reported.
        if (CollectionUtils.isEmpty(backTraceLst)) {
            writeDefectInstance(startLine);
            return;
        }

        boolean flag = false;
        for (String freeFunction : backTraceLst) {
            String freeObject = freeFunction.split(":")[0];
            int freeLine = Integer.parseInt(freeFunction.split(":")[1]);
            if (equalsObj.equals(freeObject) && startLine < freeLine && freeLine < endLine) {
                flag = true;
                break;
            }
        }
        if (flag) {
            return;
        }

        // A function with no labels, or a goto whose label was not recorded, is reported at once.
        if (!functionLabelMap.containsKey(functionName)) {
            writeDefectInstance(startLine);
            return;
        }
        String gotoLabel = ((IASTGotoStatement) node).getName().toString();
        Map<String, Integer> gotoMap = functionLabelMap.get(functionName);
        if (!gotoMap.containsKey(gotoLabel)) {
            writeDefectInstance(startLine);
            return;
        }
        // the object may also be freed after the goto target label
        boolean gotoFlag = false;
        for (String freeFunction : backTraceLst) {
            String freeObject = freeFunction.split(":")[0];
            int freeLine = Integer.parseInt(freeFunction.split(":")[1]);
            if (equalsObj.equals(freeObject) && gotoMap.get(gotoLabel) < freeLine) {
                gotoFlag = true;
                break;
            }
        }
        if (gotoFlag) {
            return;
        }
        writeDefectInstance(startLine);
    }

    /**
     * Uses the same window as the first test in checkGoto. The free must lie strictly after the
     * block's first line and strictly before the return's line, so a free on the return's own line
     * does not count.
     */
    private void checkReturn(IASTNode node, IASTNode parentNode, String equalsObj, String functionName) {
        int startLine = parentNode.getFileLocation().getStartingLineNumber();
        int endLine = node.getFileLocation().getStartingLineNumber();
        List<String> freeDBLst = freeFunctionMap.get(functionName);
        if (CollectionUtils.isEmpty(freeDBLst)) {
            writeDefectInstance(startLine);
            return;
        }
        boolean flag = false;
        for (String freeFunction : freeDBLst) {
            String freeObject = freeFunction.split(":")[0];
            int freeLine = Integer.parseInt(freeFunction.split(":")[1]);
            if (equalsObj.equals(freeObject) && startLine < freeLine && freeLine < endLine) {
                flag = true;
                break;
            }
        }
        if (flag) {
            return;
        }
        writeDefectInstance(startLine);
    }

    protected void writeDefectInstance(int startLine) {
        // Default message. Both subclasses override this method, and because checkReturn and
        // checkGoto call it virtually, their own messages are used.
        saveDefectInstance(startLine, "The db_sub_conn must be add_push_op(PUSH_CUR_DATA)");
    }

    /**
     * Maps label name to line under the function key. A second label with the same name in one
     * function overwrites the first line.
     */
    protected void checkGoto(IASTNode node, IASTNode parentNode) {
        String functionName =
            getDefineFunctionName(parentNode) + ":"
                + parentNode.getFileLocation().getStartingLineNumber();
        String labelName = ((IASTLabelStatement) node).getName().toString();
        if (functionLabelMap.containsKey(functionName)) {
            Map<String, Integer> labelMap = functionLabelMap.get(functionName);
            labelMap.put(labelName, node.getFileLocation().getStartingLineNumber());
            functionLabelMap.put(functionName, labelMap);
        } else {
            Map<String, Integer> labelMap = new HashMap<>();
            labelMap.put(labelName, node.getFileLocation().getStartingLineNumber());
            functionLabelMap.put(functionName, labelMap);
        }
    }

    String getDefineFunctionName(IASTNode funDef) {
        // The node must be an IASTFunctionDefinition, since it is cast before any check. When the
        // raw text of the declarator's parent starts with '(', the declaration specifier's raw
        // text is returned instead of the declarator name.
        IASTFunctionDeclarator declarator = ((IASTFunctionDefinition) funDef).getDeclarator();
        String funName = declarator.getName().toString();
        char firstCh = declarator.getParent().getRawSignature().charAt(0);
        if (firstCh == '(' && funDef instanceof IASTFunctionDefinition) {
            IASTFunctionDefinition functionDefinition = (IASTFunctionDefinition) funDef;
            funName = functionDefinition.getDeclSpecifier().getRawSignature();
            return funName;
        }
        return funName;
    }

    public boolean isMacroExpansion(IASTNode node) {
        // A node counts as macro-expanded if any of its locations is a macro expansion; a null
        // location array counts as not expanded.
        IASTNodeLocation[] locations = node.getNodeLocations();
        if (locations == null) {
            return false;
        }
        for (IASTNodeLocation location : locations) {
            if (location instanceof IASTMacroExpansionLocation) {
                return true;
            }
        }
        return false;
    }
}
