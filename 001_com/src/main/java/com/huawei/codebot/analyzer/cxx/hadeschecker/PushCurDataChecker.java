/*
 * Flags functions that call db_sub_with_conn without an earlier db_sub_add_push_op call, in the
 * same function, whose second argument is exactly PUSH_CUR_DATA. check walks each top-level
 * function definition. collectFunctionsCalled records sub calls by line, and qualifying push calls
 * by the name of the enclosing function, into two instance maps. check then compares the two maps,
 * and the maps are cleared after each file so nothing carries over. Each defect is reported at the
 * enclosing function's first line, not at the call itself.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTNode;

/**
 * NPU数据类计算函数下，db_sub子依赖后，必须以ADD_PUSH_OP (PUSH_CUR_DATA)的方式立刻push。
 *
 */
public class PushCurDataChecker extends HadesChecker {
    private static final String DB_SUB_WITH_CONN = "db_sub_with_conn";
    private static final String DB_SUB_ADD_PUSH = "db_sub_add_push_op";
    private static final String PUSH_CUR_DATA = "PUSH_CUR_DATA";
    private static final String EXTRA_MESSAGE = "The db_sub_conn must be add_push_op(PUSH_CUR_DATA)";
    /**
     * Key is the called name, a colon and the call's line, e.g. "db_sub_with_conn:12". The value
     * is the enclosing function definition, not the call, so two sub calls on one line share one
     * entry.
     */
    private ConcurrentMap<String, IASTNode> dbSubFunctionMap = new ConcurrentHashMap<>();
    /**
     * Maps an enclosing function name to the "db_sub_add_push_op:<line>" entries of its qualifying
     * push calls; functions with the same name share one list.
     */
    private ConcurrentMap<String, List<String>> dbSubAddPushMap = new ConcurrentHashMap<>();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        // Clearing only after check lets the defect list be built from this file's maps, and
        // leaves both maps empty for the next file.
        dbSubFunctionMap.clear();
        dbSubAddPushMap.clear();
        return getCurrentFileDefectInstances();
    }

    private void checkAddPushOp(String key, IASTNode node, String functionName) {
        // Splitting "db_sub_with_conn:12" on ':' leaves 12 at index 1; the matched names contain
        // no colon, so index 1 is the line.
        int subConnLine = Integer.parseInt(key.split(":")[1]);
        List<String> appPushOpLst = dbSubAddPushMap.get(functionName);
        boolean flag = false;
        for (String appPush : appPushOpLst) {
            int appPushLine = Integer.parseInt(appPush.split(":")[1]);
            if (subConnLine > appPushLine) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            saveDefectInstance(node.getFileLocation().getStartingLineNumber(), EXTRA_MESSAGE);
        }
    }

    private void check(CxxFileModel fileModel) {
        IASTNode astNode = fileModel.getAstTranlationUnit();
        IASTNode[] children = astNode.getChildren();
        for (IASTNode child : children) {
            // Only direct children of the translation unit are visited, so definitions nested in a
            // namespace or class body are not examined.
            if (child instanceof IASTFunctionDefinition) {
                // 解析每个函数，提取出函数中db_sub调用+add op(PUSH_CUR_DATA)
                getCallDBSubFunction(child);
            }
        }
        if (dbSubFunctionMap.isEmpty()) {
            return;
        }
        // 检查push op必须在sub依赖之前
        for (Map.Entry<String, IASTNode> entry : dbSubFunctionMap.entrySet()) {
            String functionName = getDefineFunctionName(entry.getValue());
            // A function with sub calls but no qualifying push at all is flagged once for each
            // recorded sub call.
            if (!dbSubAddPushMap.containsKey(functionName)) {
                saveDefectInstance(entry.getValue().getFileLocation().getStartingLineNumber(), EXTRA_MESSAGE);
                continue;
            }
            String key = entry.getKey();
            checkAddPushOp(key, entry.getValue(), functionName);
        }
    }

    // parent是以上遍历中获取的孩子节点，并不是发现调用的直系父节点，举例：
    // IASTInitializerClauses -> IASTCompoundStatement -> IASTFunctionDefinition
    private void collectFunctionsCalled(IASTNode node, IASTNode parentNode) {
        if (node instanceof IASTFunctionCallExpression) {
            String funLineNum = String.valueOf(node.getFileLocation().getStartingLineNumber());
            String functionCalledName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().getRawSignature();
            // For calls that come from a macro expansion, the name is taken from the name
            // expression's toString rather than its raw source text.
            if (isMacroExpansion(node)) {
                functionCalledName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().toString();
            }
            if (DB_SUB_WITH_CONN.equals(functionCalledName)) {
                dbSubFunctionMap.put(functionCalledName + ":" + funLineNum, parentNode);
            }
            if (DB_SUB_ADD_PUSH.equals(functionCalledName)) {
                checkSubAddPush(functionCalledName, funLineNum, node, parentNode);
            }
        }
        // Recursion continues below a matched call too, so calls nested in arguments are also
        // recorded, all with the same function definition as parent.
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            collectFunctionsCalled(child, parentNode);
        }
    }

    // 获取被调用的db_sub函数
    private void getCallDBSubFunction(IASTNode node) {
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            collectFunctionsCalled(child, node);
        }
    }

    // 检查ADD_PUSH_OP的第二个参数是否为PUSH_CUR_DATA
    private void checkSubAddPush(String functionCalledName, String funLineNum, IASTNode node, IASTNode parentNode) {
        IASTInitializerClause[] clauses = ((IASTFunctionCallExpression) node).getArguments();
        // Calls with fewer than two arguments cannot carry PUSH_CUR_DATA as the second one, so
        // they are ignored.
        if (clauses.length <= 1) {
            return;
        }
        String argName = clauses[1].getRawSignature();
        // Compares exact raw source text, so a differently spelled but equivalent argument does
        // not count.
        if (argName.equals(PUSH_CUR_DATA)) {
            String functionName = getDefineFunctionName(parentNode);
            // The list is created on a function's first qualifying push and appended to
            // afterwards.
            if (dbSubAddPushMap.containsKey(functionName)) {
                List<String> dbPushLst = dbSubAddPushMap.get(functionName);
                dbPushLst.add(functionCalledName + ":" + funLineNum);
                dbSubAddPushMap.put(functionName, dbPushLst);
            } else {
                List<String> dbPushLst = new ArrayList<>();
                dbPushLst.add(functionCalledName + ":" + funLineNum);
                dbSubAddPushMap.put(functionName, dbPushLst);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field; later calls return the same
        // object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_PUSH_CUR_DATA;
            info.description = "The db_sub_conn must be add_push_op(PUSH_CUR_DATA).";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
