/*
 * Reports functions that call a db_create_<table>_obj… function without releasing the object
 * through a matching db_release_<table>_object call on every path. The collection pass walks each
 * top-level function definition. It records each creation under "calledName:line", each release's
 * table name and line under the enclosing function, and each label's line. A function with no
 * release at all is reported at its first line. Otherwise every if statement at or after the
 * creation is searched for returns and gotos that leave without a release of the same table. All
 * three maps are cleared after each file.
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
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTLabelStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;

public class DBObjectFreeChecker extends HadesChecker {

    /**
     * The whole callee name must match. Example: db_create_user_objList gives "user" in group 1.
     * The table part allows only letters and digits, and at least one word character must follow
     * "_obj", so db_create_user_obj alone does not match.
     */
    private static final String CREATE_DB_OBJECT = "db_create_([A-Za-z0-9]+)_obj(\\w+)";

    /**
     * \w includes underscores, so a name such as db_release_user_list_object also matches.
     */
    private static final String RELEASE_DB_OBJECT = "db_release_\\w+_object";

    private static final String EXTRA_MESSAGE = "The db_create must be free";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        createFunctionMap.clear();
        freeFunctionMap.clear();
        // Clearing happens only after check has produced this file's defects, so state never
        // carries over to the next file.
        functionLabelMap.clear();
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        IASTNode astNode = fileModel.getAstTranlationUnit();
        IASTNode[] nodeChildren = astNode.getChildren();
        for (IASTNode node : nodeChildren) {
            if (node instanceof IASTFunctionDefinition) {
                getCallDBObjFunction(node);
            }
        }
        if (createFunctionMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, IASTNode> entry : createFunctionMap.entrySet()) {
            String functionName =
                getDefineFunctionName(entry.getValue()) + ":"
                    + entry.getValue().getFileLocation().getStartingLineNumber();
            // No argument comparison is made here. Any release in the function lets the creation
            // go on to the per-branch search.
            if (!freeFunctionMap.containsKey(functionName)) {
                saveDefectInstance(entry.getValue().getFileLocation().getStartingLineNumber(), EXTRA_MESSAGE);
                continue;
            }
            String key = entry.getKey();
            checkFreeDB(key, entry.getValue(), functionName);
        }
    }

    /**
     * Visits every node of the function, so nested if statements are checked on their own as well.
     */
    private void checkFreeDB(String key, IASTNode node, String functionName) {
        if (node instanceof IASTIfStatement) {
            checkIfStatement(key, node, functionName);
        }
        IASTNode[] nodeChildren = node.getChildren();
        for (IASTNode child : nodeChildren) {
            checkFreeDB(key, child, functionName);
        }
    }

    private void checkIfStatement(String key, IASTNode node, String functionName) {
        int lineNum = Integer.parseInt(key.split(":")[1]);
        // Same skip rules as the backtrace check: an if on the line right after the creation, or
        // starting above it, is ignored.
        if (node.getFileLocation().getStartingLineNumber() - 1 == lineNum) {
            return;
        }
        if (lineNum > node.getFileLocation().getStartingLineNumber()) {
            return;
        }
        String createFunction = key.split(":")[0];
        // Recovers the table from the stored callee name. "db_create_user_objList:20" yields
        // "user", which is what the release side stores for db_release_user_object.
        String tableName = createFunction.substring("db_create_".length(), createFunction.indexOf("_obj", "db_create_".length()));
        IASTNode[] nodeChildren = node.getChildren();
        for (IASTNode child : nodeChildren) {
            searchIfReturn(child, node, tableName, functionName);
        }
    }

    private void collectFunctionsCalled(IASTNode node, IASTNode parentNode) {
        // Labels are recorded for every function during this pass, for later use by the goto
        // check.
        if (node instanceof IASTLabelStatement) {
            checkGoto(node, parentNode);
        }

        if (node instanceof IASTFunctionCallExpression) {
            String functionCalledName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().getRawSignature();
            if (isMacroExpansion(node)) {
                functionCalledName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().toString();
            }
            String funLineNum = String.valueOf(node.getFileLocation().getStartingLineNumber());
            if (Pattern.matches(CREATE_DB_OBJECT, functionCalledName)) {
                String tableName1 = functionCalledName.substring("db_create_".length(), functionCalledName.indexOf("_obj", "db_create_".length()));
                // Creations are keyed by callee name and line, not by the receiving variable. Two
                // creations of the same table on different lines are therefore tracked separately.
                createFunctionMap.put(functionCalledName + ":" + funLineNum, parentNode);
            }
            if (Pattern.matches(RELEASE_DB_OBJECT, functionCalledName)) {
                String functionName =
                    getDefineFunctionName(parentNode) + ":"
                        + parentNode.getFileLocation().getStartingLineNumber();
                // Takes the text between "db_release_" and the last "_object":
                // db_release_user_object gives "user".
                String tableName = functionCalledName.substring("db_release_".length(), functionCalledName.lastIndexOf("_object"));
                if (freeFunctionMap.containsKey(functionName)) {
                    List<String> freeObj = freeFunctionMap.get(functionName);
                    freeObj.add(tableName + ":" + funLineNum);
                    freeFunctionMap.put(functionName, freeObj);
                } else {
                    List<String> freeObj = new ArrayList<>();
                    freeObj.add(tableName + ":" + funLineNum);
                    freeFunctionMap.put(functionName, freeObj);
                }
            }
        }
        IASTNode[] nodeChildren = node.getChildren();
        for (IASTNode child : nodeChildren) {
            collectFunctionsCalled(child, parentNode);
        }
    }

    private void getCallDBObjFunction(IASTNode node) {
        IASTNode[] nodeChildren = node.getChildren();
        for (IASTNode nodeChild : nodeChildren) {
            // Passes the definition node down unchanged, so each nested call and label is
            // attributed to this function.
            collectFunctionsCalled(nodeChild, node);
        }
    }

    @Override
    public void writeDefectInstance(int startLine) {
        saveDefectInstance(startLine, EXTRA_MESSAGE);
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info;
            info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_DB_OBJECT_FREE;
            info.description = "The db_object must be free.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
