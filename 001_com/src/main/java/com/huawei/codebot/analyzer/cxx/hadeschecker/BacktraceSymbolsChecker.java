/*
 * Reports C functions that store a backtrace_symbols result in a declared variable but do not free
 * it on every path. Each top-level function definition is walked once to fill the inherited maps:
 * creation sites keyed "variable:line", free calls grouped under "function:definitionLine", and
 * goto labels. Each creation is then judged. If the function has no free at all, or a single free
 * of a different argument, the function's start line is reported. Otherwise each if statement at
 * or after the creation is searched for returns and gotos that leave without freeing the variable.
 */
package com.huawei.codebot.analyzer.cxx.hadeschecker;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTLabelStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.springframework.util.CollectionUtils;

public class BacktraceSymbolsChecker extends HadesChecker {

    private static final String BACKTRACE_SYMBOLS = "backtrace_symbols";

    private static final String FUNCTION_FREE = "free";

    private static final String EXTRA_MESSAGE = "The backtrace_symbols must be free";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // check runs first. The create and free maps are cleared only after it, so the next file
        // starts with them empty. The result is the defect list saved during check.
        check(fileModel);
        createFunctionMap.clear();
        freeFunctionMap.clear();
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        IASTNode astNode = fileModel.getAstTranlationUnit();
        IASTNode[] nodeChildren = astNode.getChildren();
        for (IASTNode node : nodeChildren) {
            if (node instanceof IASTFunctionDefinition) {
                getCallBacktraceFunction(node);
            }
        }
        // An empty map means no backtrace_symbols call was assigned in a declaration, so nothing
        // is reported.
        if (CollectionUtils.isEmpty(createFunctionMap)) {
            return;
        }
        for (Map.Entry<String, IASTNode> entry : createFunctionMap.entrySet()) {
            // The map value is the enclosing function definition. This rebuilds the same
            // "name:line" key that collectFunctionsCalled used for frees, and the reported line is
            // the function's first line, not the call's.
            String functionName =
                getDefineFunctionName(entry.getValue()) + ":"
                    + entry.getValue().getFileLocation().getStartingLineNumber();
            if (!freeFunctionMap.containsKey(functionName)) {
                saveDefectInstance(entry.getValue().getFileLocation().getStartingLineNumber(), EXTRA_MESSAGE);
                continue;
            }
            List<String> backTraceLst = freeFunctionMap.get(functionName);
            String key = entry.getKey();
            // Example: frees ["buf:30"] with key "strings:10" compare "buf" with "strings" and
            // report. With two or more frees, no name match is required here and the outcome is
            // left to the per-branch search below.
            if (backTraceLst.size() == 1 && !argNameEquals(backTraceLst, key)) {
                saveDefectInstance(entry.getValue().getFileLocation().getStartingLineNumber(), EXTRA_MESSAGE);
                continue;
            }
            checkBackTraceFree(key, entry.getValue(), functionName);
        }
    }

    /**
     * Compares only the text before the first colon of each entry: the first freed argument
     * against the variable name.
     */
    private boolean argNameEquals(List<String> backTraceLst, String key) {
        String freeObject = backTraceLst.get(0).split(":")[0];
        String equalsObj = key.split(":")[0];
        return equalsObj.equals(freeObject);
    }

    /**
     * Walks the whole function definition, including nodes already inside an if, so nested if
     * statements are examined on their own as well.
     */
    private void checkBackTraceFree(String key, IASTNode node, String functionName) {
        if (node instanceof IASTIfStatement) {
            checkIfStatement(key, node, functionName);
        }
        IASTNode[] nodeChildren = node.getChildren();
        for (IASTNode child : nodeChildren) {
            checkBackTraceFree(key, child, functionName);
        }
    }

    /**
     * Passes the definition node down unchanged, so every nested call and label is attributed to
     * this function.
     */
    private void getCallBacktraceFunction(IASTNode node) {
        IASTNode[] nodeChildren = node.getChildren();
        for (IASTNode nodeChild : nodeChildren) {
            collectFunctionsCalled(nodeChild, node);
        }
    }

    private void checkIfStatement(String key, IASTNode node, String functionName) {
        int lineNum = Integer.parseInt(key.split(":")[1]);
        if (lineNum > node.getFileLocation().getStartingLineNumber()) {
            return;
        }
        if (node.getFileLocation().getStartingLineNumber() - 1 == lineNum) {
            return;
        }
        String equalsObj = key.split(":")[0];
        IASTNode[] nodeChildren = node.getChildren();
        for (IASTNode child : nodeChildren) {
            searchIfReturn(child, node, equalsObj, functionName);
        }
    }

    private void collectFunctionsCalled(IASTNode node, IASTNode parentNode) {
        if (node instanceof IASTFunctionCallExpression) {
            // The raw text of the name expression is the callee as written. For a node that comes
            // from a macro expansion, the name expression's toString is used instead.
            String functionCalledName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().getRawSignature();
            if (isMacroExpansion(node)) {
                functionCalledName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().toString();
            }
            String funLineNum = String.valueOf(node.getFileLocation().getStartingLineNumber());
            // Only the form "T x = backtrace_symbols(...)" is tracked. A call under any other
            // parent, such as an assignment expression, is not recorded.
            if (BACKTRACE_SYMBOLS.equals(functionCalledName) && node.getParent() instanceof IASTEqualsInitializer) {
                IASTEqualsInitializer equalsInitializer = (IASTEqualsInitializer) node.getParent();
                if (equalsInitializer.getParent() instanceof IASTDeclarator) {
                    IASTDeclarator declarator = (IASTDeclarator) equalsInitializer.getParent();
                    // Two calls assigning the same variable on the same line share a key, so the
                    // later one overwrites the earlier.
                    String equalsObj = declarator.getName().toString();
                    // key format: "<variable>:<line>"
                    createFunctionMap.put(equalsObj + ":" + funLineNum, parentNode);
                }
            }
            if (FUNCTION_FREE.equals(functionCalledName)) {
                String functionName =
                    getDefineFunctionName(parentNode) + ":"
                        + parentNode.getFileLocation().getStartingLineNumber();
                IASTInitializerClause[] clauses = ((IASTFunctionCallExpression) node).getArguments();
                // A free() with no arguments returns from this node entirely, so its label check
                // and children are not visited.
                if (null == clauses || clauses.length < 1) {
                    return;
                }
                // The argument is kept as written. free(strings) matches variable strings, but
                // free((void *)strings) does not.
                String argName = clauses[0].getRawSignature();
                if (freeFunctionMap.containsKey(functionName)) {
                    List<String> freeObj = freeFunctionMap.get(functionName);
                    freeObj.add(argName + ":" + funLineNum);
                    freeFunctionMap.put(functionName, freeObj);
                } else {
                    List<String> freeObj = new ArrayList<>();
                    freeObj.add(argName + ":" + funLineNum);
                    freeFunctionMap.put(functionName, freeObj);
                }
            }
        }

        // Labels are recorded in this pass so the goto check can later look for a free after the
        // jump target.
        if (node instanceof IASTLabelStatement) {
            checkGoto(node, parentNode);
        }
        IASTNode[] nodeChildren = node.getChildren();
        for (IASTNode child : nodeChildren) {
            collectFunctionsCalled(child, parentNode);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first request and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info;
            info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_BACKTRACE_SYMBOLS_FREE;
            info.description = "The backtrace_symbols must be free.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public void writeDefectInstance(int startLine) {
        saveDefectInstance(startLine, EXTRA_MESSAGE);
    }
}
