/*
 * Reports local variables whose initializer is overwritten before it is ever read, and rewrites
 * such a declaration to drop the initializer. For each function definition it gathers the
 * initialized declarators and removes names that are const or that later take the result of a
 * resource call such as open or socket. It also maps each forward goto to its label line. Each
 * declaration is then judged within its nearest enclosing if, for, do, while, switch or the
 * function itself: the statements there are scanned in line order and classified by the first
 * event for the name (1 assignment, 2 use, 0 neither), and branches and loops are merged so that
 * an assignment on a path that may not run counts as 0. A result of 1, or an empty scope, saves a
 * defect carrying the declarator, which generateFixCode later reads back to rewrite the line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.redundantinit;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArrayDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCatchHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 避免两次赋值间存在无效赋值的修复代码生成类
 *
 */
public class RedundantInitFixer extends CxxGenericDefectFixer {
    /** 日志输出 */
    private static final Logger logger = LoggerFactory.getLogger(RedundantInitFixer.class);
    /** 没有使用flag */
    private static final int NO_USE_ASSIGN_FLAG = 0;
    /** 赋值flag */
    private static final int ASSIGN_FLAG = 1;
    /** 使用flag */
    private static final int USE_FLAG = 2;
    /** 预提示信息 */
    private static final String EXTRA_MESSAGE = "The redundantly initialized variable is ";
    /** 跳过的资源函数 */
    private static Set<String> resourceRelatedFunctions = new HashSet<String>();
    static {
        // Names are matched in needSkipFuncName against a callee written as a plain identifier, so
        // a call such as obj.open(p) never matches.
        resourceRelatedFunctions.add("open");
        resourceRelatedFunctions.add("socket");
        resourceRelatedFunctions.add("creat");
        resourceRelatedFunctions.add("dup");
        resourceRelatedFunctions.add("dup2");
    }
    /** goto和label 错误信息映射 */
    private Map<Integer, String> errorLinesMsg = new HashMap<Integer, String>();
    
    /** 逻辑运算符“&&”的值*/
    private Integer LOGICAL_AND = 15;
    /** 逻辑运算符“||”的值*/
    private Integer LOGICAL_OR = 16;
    /** 赋值运算符“=”的值*/
    private Integer ASSIGNMENT = 17;
    
    /**
     * 语法树节点遍历，找到所有的变量定义
     * @param fileModel 文件执行上下文
     */
    private void check(CxxFileModel fileModel) {
        // checkRedundantInit recurses down from the translation unit; findings are not returned
        // but stored through saveDefectInstance.
        checkRedundantInit(fileModel.getAstTranlationUnit());
    }

    /**
     * 遍历生成的ast
     * @param node ast节点
     */
    private void checkRedundantInit(IASTNode node) {
        // Recursion stops at the first function definition on each path, so every per-function
        // collection below is built once from the whole definition and nothing inside it is
        // visited again by this method.
        if (node instanceof IASTFunctionDefinition) {
            // decNameMaps holds one single-entry map (initializer line to name) per declaration;
            // decMapNode keys declarators by that same line, so two declarators on one line keep
            // only the last one put.
            List<Map<Integer, String>> decNameMaps = new ArrayList<Map<Integer, String>>();
            Map<Integer, IASTNode> decMapNode = new HashMap<Integer, IASTNode>();
            getDecVarName(node, decNameMaps, decMapNode);
            // The skip set is keyed only by name, so a name that is declared const or assigned
            // from a resource call anywhere in the function exempts every declaration with that
            // name, in any block.
            Set<String> decVarNameSkipSet = new HashSet<String>();
            getNeedSkipDecVarName(node, decVarNameSkipSet);
            getNeedSkipConstDecVar(node, decVarNameSkipSet);
            // goStartEnd maps each goto line to its label line; it is built once per function and
            // filtered again for each declaration.
            TreeMap<Integer, Integer> goStartEnd = new TreeMap<Integer, Integer>();
            getGotoAndLabelLineNum(node, goStartEnd);
            for (Map<Integer, String> decNameMap : decNameMaps) {
                for (Entry<Integer, String> entry : decNameMap.entrySet()) {
                    String decName = entry.getValue();
                    if (decVarNameSkipSet.contains(decName)) {
                        continue;
                    }
                    int decLine = entry.getKey();
                    IASTNode decNode = decMapNode.get(decLine);
                    // When several declarators share one declaration, e.g. int a = 0, b = 0; on
                    // one line, decMapNode holds b's declarator for that line; searching the
                    // siblings by name restores a's own declarator, so the scope walk and the fix
                    // text use the right one.
                    if (decNode != null && decNode.getParent() instanceof IASTSimpleDeclaration) {
                        for (IASTDeclarator sibling : ((IASTSimpleDeclaration) decNode.getParent()).getDeclarators()) {
                            if (sibling.getName().getRawSignature().equals(decName)) {
                                decNode = sibling;
                                break;
                            }
                        }
                    }
                    // Climbs from the declarator to the nearest if, for, do, while, switch or
                    // function definition; plain braces are not a stop, so a declaration in a bare
                    // { } block is judged against the whole function body.
                    IASTNode analysisScopeNode = getTopParentNodeOfBlock(decNode);
                    dealOneDecReturnFlag(decName, decLine, analysisScopeNode, goStartEnd, decNode);
                }
            }
        } else {
            // Any node other than a function definition is only a path to one, so declarations
            // outside functions are never analysed.
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                checkRedundantInit(child);
            }
        }
    }
    
    /*
     * 找到该块内的所有赋值/使用后再进行判定
     */
    private void dealOneDecReturnFlag(String decName, Integer decLine, IASTNode analysisScopeNode,
            TreeMap<Integer, Integer> goStartEnd, IASTNode decNode) {
        // Collects the scope's statements that may touch the variable, orders them by starting
        // line, and saves a defect when the merged first event is an assignment or when nothing is
        // left to check; a merged result of 0 or 2 leaves the declaration alone.
        List<IASTNode> needCheckNodes = new ArrayList<IASTNode>();
        // 根据分析范围节点的类型获取需要检查的节点
        if (analysisScopeNode instanceof IASTSwitchStatement) {
            needCheckNodes = getScopeIsSwitchNeedCheck(analysisScopeNode, decLine);
        } else if (analysisScopeNode instanceof IASTIfStatement) {
            getScopeIsIfNeedCheck(analysisScopeNode, decLine, needCheckNodes);
        } else if (analysisScopeNode instanceof IASTForStatement) {
            getScopeIsForNeedCheck(analysisScopeNode, decLine, needCheckNodes);
        } else if (analysisScopeNode instanceof IASTDoStatement) {
            getScopeIsDoWhileNeedCheck(analysisScopeNode, decLine, needCheckNodes);
        } else if (analysisScopeNode instanceof IASTWhileStatement) {
            getScopeIsWhileNeedCheck(analysisScopeNode, decLine, needCheckNodes);
        } else {
            needCheckNodes = getScopeIsFuncNodeNeedCheck(analysisScopeNode, decLine, goStartEnd);
        }
        // Keying by starting line both sorts the nodes and folds statements that begin on the same
        // line into one entry: the node put last for a line replaces the earlier one.
        TreeMap<Integer, IASTNode> nodes = new TreeMap<Integer, IASTNode>();
        for (IASTNode node : needCheckNodes) {
            nodes.put(node.getFileLocation().getStartingLineNumber(), node);
        }
        // An empty scope is reported here, before getGotoLabelDifferentBranchReturnFlag runs,
        // because that method reads nodes.lastEntry(), which is null for an empty map.
        if (nodes.size() == 0) {
            Context context = new Context();
            context.add("decNode", decNode);
            String defectMsg = getFixerInfo().description + EXTRA_MESSAGE + decName;
            saveDefectInstance(decLine.intValue(), defectMsg, context);
            return;
        }
        int result = getGotoLabelDifferentBranchReturnFlag(nodes, decName, decLine, goStartEnd);
        // Only ASSIGN_FLAG leads to a report: the initial value is overwritten before any read on
        // the analysed path.
        if (result == 1) {
            Context context = new Context();
            context.add("decNode", decNode);
            String defectMsg = getFixerInfo().description + EXTRA_MESSAGE + decName;
            saveDefectInstance(decLine.intValue(), defectMsg, context);
        }
    }

    /*
     * 获取节点集合中第一次被赋值还是被使用(需要处理assign)
     */
    private int getListOfNodesReturnFlag(TreeMap<Integer, IASTNode> nodes, String decVarName) {
        int returnValue = -1;
        for (Entry<Integer, IASTNode> nodeEntry : nodes.entrySet()) {
            returnValue = getNodeUseOrAssigen(nodeEntry.getValue(), decVarName);
            if (returnValue == ASSIGN_FLAG || returnValue == USE_FLAG) {
                break;
            }
        }
        if (returnValue < 0) {
            returnValue = NO_USE_ASSIGN_FLAG;
        }
        return returnValue;
    }
    
    /**
     * 处理有goto和label和没有的情况
     * @param nodes 待处理的节点集合
     * @param decVarName  变量名称
     * @param decLine 变量声明行号
     * @param goStartEnd goto行号与label行号的映射
     * @return 是否存在连续赋值
     */
    private int getGotoLabelDifferentBranchReturnFlag(TreeMap<Integer, IASTNode> nodes, String decVarName,
            Integer decLine, TreeMap<Integer, Integer> goStartEnd) {
        // nodeLastLine is the starting line of the last statement in scope; a goto and label pair
        // matters only if either end lies strictly between the declaration line and that line.
        int nodeLastLine = nodes.lastEntry().getValue().getFileLocation().getStartingLineNumber();
        TreeMap<Integer, Integer> gotoLableLine = new TreeMap<Integer, Integer>();
        for (Iterator<Entry<Integer, Integer>> it = goStartEnd.entrySet().iterator(); it.hasNext();) {
            Entry<Integer, Integer> entry = it.next();
            int gotoLine = entry.getKey();
            int lableLine = entry.getValue();
            // 跳过向后跳转的goto
            if (gotoLine > lableLine) {
                continue;
            }
            // && binds tighter than ||, so the test reads as (goto inside the window) or (label
            // inside the window). Example: declaration at 10 and last node at 40; a goto at 15
            // with its label at 50 is kept because the goto falls inside.
            if (decLine < gotoLine && gotoLine < nodeLastLine || (decLine < lableLine && lableLine < nodeLastLine)) {
                gotoLableLine.put(gotoLine, lableLine);
            }
        }
        // Without a relevant forward jump the scope is a straight sequence, and the first event
        // decides.
        if (gotoLableLine.size() == 0) {
            return getListOfNodesReturnFlag(nodes, decVarName);
        }
        return getNodeResultWhenGotoJump(nodes, gotoLableLine, decVarName);
    }

    /*
     * 找到解决存在goto跳转及标签的问题
     */
    private int getNodeResultWhenGotoJump(TreeMap<Integer, IASTNode> nodes, TreeMap<Integer, Integer> gotoLableLine,
            String decVarName) {
        // Merges one verdict per goto and label pair: all 1 gives 1, all 0 gives 0, any mix of
        // only 1 and 0 still gives 1, and any 2 gives 2. Example: [1, 0] gives 1 and [1, 2] gives
        // 2. The list is never empty here because the caller passes at least one pair.
        List<Integer> allGoToReturn = getAllGoToReturn(nodes, gotoLableLine, decVarName);
        int assCount = 0;
        int noCount = 0;
        for (int returnValue : allGoToReturn) {
            if (returnValue == ASSIGN_FLAG) {
                assCount++;
            }
            if (returnValue == NO_USE_ASSIGN_FLAG) {
                noCount++;
            }
        }
        int size = allGoToReturn.size();
        if (assCount == size) {
            return ASSIGN_FLAG;
        } else if (noCount == size) {
            return NO_USE_ASSIGN_FLAG;
        } else if (noCount + assCount == size) {
            return ASSIGN_FLAG;
        }
        return USE_FLAG;
    }

    /*
     * 剥离所有与goto有关系的节点,可能嵌套
     */
    private List<Integer> getAllGoToReturn(TreeMap<Integer, IASTNode> nodes, TreeMap<Integer, Integer> gotoLableLine,
            String decVarName) {
        // Each pair is judged on its own against the full node set, never against the splits made
        // for other pairs.
        List<Integer> allGoToReturn = new ArrayList<Integer>();
        for (Entry<Integer, Integer> entry : gotoLableLine.entrySet()) {
            int gotoLine = entry.getKey();
            int lableLine = entry.getValue();
            TreeMap<Integer, IASTNode> leftNodes = new TreeMap<Integer, IASTNode>();
            TreeMap<Integer, IASTNode> rightNodes = new TreeMap<Integer, IASTNode>();
            // Splits the scope into two paths. Left holds every node before the label line, the
            // goto's own line included. Right holds the nodes before the goto followed by those
            // from the label on, skipping the jumped-over span. Example: goto at 20, label at 30,
            // nodes at 15, 20, 25, 30, 35 give left {15, 20, 25} and right {15, 30, 35}.
            for (Entry<Integer, IASTNode> nodeEntry : nodes.entrySet()) {
                Integer nodeLine = nodeEntry.getKey();
                IASTNode node = nodeEntry.getValue();
                if (nodeLine < gotoLine) {
                    leftNodes.put(nodeLine, node);
                    rightNodes.put(nodeLine, node);
                } else if (nodeLine < lableLine) {
                    leftNodes.put(nodeLine, node);
                } else {
                    rightNodes.put(nodeLine, node);
                }
            }
            // 获取左分支
            int leftResult = getListOfNodesReturnFlag(leftNodes, decVarName);
            // 获取右分支
            int rightResult = getListOfNodesReturnFlag(rightNodes, decVarName);
            // 都是赋值返回1，都未使用或一个赋值一个未使用返回0，其余返回2
            if (leftResult == ASSIGN_FLAG && rightResult == ASSIGN_FLAG) {
                allGoToReturn.add(ASSIGN_FLAG);
            } else if (leftResult == NO_USE_ASSIGN_FLAG && rightResult == NO_USE_ASSIGN_FLAG) {
                allGoToReturn.add(NO_USE_ASSIGN_FLAG);
            } else if (leftResult + rightResult == 1) {
                allGoToReturn.add(NO_USE_ASSIGN_FLAG);
            } else {
                allGoToReturn.add(USE_FLAG);
            }
        }
        return allGoToReturn;
    }

    /**
     * 获取一个节点的返回标记
     */
    private int getNodeUseOrAssigen(IASTNode node, String decVarName) {
        // Control statements get branch-aware rules. Every other node, whether an expression, an
        // expression statement, a compound block or a declaration, is scanned by
        // getOtherNodeReturnFlag, which hands any nested control statement back to this method.
        if (node instanceof IASTIfStatement) {
            return getIfNodeReturnFlag(node, decVarName);
        } else if (node instanceof IASTForStatement) {
            return getForNodeReturnFlag(node, decVarName);
        } else if (node instanceof IASTDoStatement) {
            return getDoWhileNodeReturnFlag(node, decVarName);
        } else if (node instanceof IASTWhileStatement) {
            return getWhileNodeReturnFlag(node, decVarName);
        } else if (node instanceof IASTSwitchStatement) {
            return getSwitchNodeReturnFlag(node, decVarName);
        } else {
            return getOtherNodeReturnFlag(node, decVarName);
        }
    }

    /*
     * 获取其它节点的标记
     */
    private int getOtherNodeReturnFlag(IASTNode node, String decVarName) {
        // Both scans share childNodes, where they record nested if, for, do, while and switch
        // statements by line instead of descending into them; the direct assignments and uses
        // found outside those statements are then merged with the child verdicts.
        TreeMap<Integer, IASTNode> assignMapNode = new TreeMap<Integer, IASTNode>();
        TreeMap<Integer, IASTNode> useMapNode = new TreeMap<Integer, IASTNode>();
        TreeMap<Integer, IASTNode> childNodes = new TreeMap<Integer, IASTNode>();
        getAssignMap(node, decVarName, assignMapNode, childNodes);
        getUseMap(node, decVarName, useMapNode, childNodes);
        if (childNodes.size() == 0) {
            return getOtherNodeReturnFlagWhenNoChild(assignMapNode, useMapNode);
        }
        return getOtherNodeReturnFlagWhenHasChilds(assignMapNode, useMapNode, childNodes, decVarName);
    }

    /*
     * 获取其它节点的标记
     */
    private int getOtherNodeReturnFlagWhenHasChilds(TreeMap<Integer, IASTNode> assignMapNode,
            TreeMap<Integer, IASTNode> useMapNode, TreeMap<Integer, IASTNode> childNodes, String decVarName) {
        // 这里的处理主要是针对子节点中也有逻辑分支
        int childFist = -1;
        // childFist ends as the line of the first child that decides, or of the last child if none
        // does; returnValue cannot stay -1 here because childNodes is never empty when this method
        // is called.
        int returnValue = -1;
        for (Entry<Integer, IASTNode> nodeEntry : childNodes.entrySet()) {
            returnValue = getNodeUseOrAssigen(nodeEntry.getValue(), decVarName);
            childFist = nodeEntry.getKey();
            if (returnValue == ASSIGN_FLAG || returnValue == USE_FLAG) {
                break;
            }
        }
        return getReturnFlag(assignMapNode, useMapNode, returnValue, childFist);
    }

    /**
     * 处理其它节点有子节点的情况
     */
    private int getReturnFlag(TreeMap<Integer, IASTNode> assignMapNode, TreeMap<Integer, IASTNode> useMapNode,
            int returnValue, int childFist) {
        int useFirst;
        int assignFirst;
        if (assignMapNode.size() == 0 && useMapNode.size() == 0) {
            if (returnValue > 0) {
                return returnValue;
            } else {
                return NO_USE_ASSIGN_FLAG;
            }
        } else if (assignMapNode.size() == 0) {
            useFirst = useMapNode.firstKey();
            if (returnValue <= 0) {
                return USE_FLAG;
            } else if (childFist < useFirst) {
                return returnValue;
            } else if (useFirst < childFist) {
                return USE_FLAG;
            }
        } else if (useMapNode.size() == 0) {
            assignFirst = assignMapNode.firstKey();
            if (returnValue <= 0) {
                return ASSIGN_FLAG;
            } else if (childFist < assignFirst) {
                return returnValue;
            } else if (assignFirst < childFist) {
                return ASSIGN_FLAG;
            }
        } else {
            assignFirst = assignMapNode.firstKey();
            useFirst = useMapNode.firstKey();
            TreeMap<Integer, Integer> treeMap = new TreeMap<Integer, Integer>();
            if (returnValue > 0) {
                treeMap.put(assignFirst, ASSIGN_FLAG);
                treeMap.put(useFirst, USE_FLAG);
                treeMap.put(childFist, returnValue);
                return treeMap.firstEntry().getValue();
            } else {
                treeMap.put(assignFirst, ASSIGN_FLAG);
                treeMap.put(useFirst, USE_FLAG);
                return treeMap.firstEntry().getValue();
            }
        }
        return NO_USE_ASSIGN_FLAG;
    }

    /*
     * 获取其它节点的标记
     */
    private int getOtherNodeReturnFlagWhenNoChild(TreeMap<Integer, IASTNode> assignMapNode,
            TreeMap<Integer, IASTNode> useMapNode) {
        // Only direct events exist here: none gives 0, only uses give 2, only assignments give 1,
        // and with both kinds the earlier line wins.
        if (assignMapNode.size() == 0 && useMapNode.size() == 0) {
            return NO_USE_ASSIGN_FLAG;
        } else if (assignMapNode.size() == 0) {
            return USE_FLAG;
        } else if (useMapNode.size() == 0) {
            return ASSIGN_FLAG;
        } else {
            // 考虑a = a +1这种情况
            int assignFirst = assignMapNode.firstKey();
            int useFirst = useMapNode.firstKey();
            if (assignFirst > useFirst) {
                return USE_FLAG;
            } else if (assignFirst < useFirst) {
                return ASSIGN_FLAG;
            } else if (assignFirst == useFirst) {
                // On the same line the node offsets decide. The assignment node is the whole
                // binary expression, which starts at its left operand, and getUseMap never records
                // that left operand. Example: in a = a + 1 at offset 100, the assignment sits at
                // 100 and the read of a at 104, so the result is 2.
                int useOffset = useMapNode.firstEntry().getValue().getFileLocation().getNodeOffset();
                int assignOffset = assignMapNode.firstEntry().getValue().getFileLocation().getNodeOffset();
                if (useOffset > assignOffset) {
                    return USE_FLAG;
                } else {
                    return ASSIGN_FLAG;
                }
            }
        }
        return NO_USE_ASSIGN_FLAG;
    }

    /*
     * 获取for循环节点的标记为
     */
    private int getForNodeReturnFlag(IASTNode node, String decVarName) {
        // Checks the parts in the order initializer, condition, iteration, body, and returns the
        // first deciding header verdict unchanged. Example: for (a = 0; a < n; ...) gives 1 from
        // the initializer.
        IASTForStatement forSta = (IASTForStatement) node;
        IASTStatement exp1 = forSta.getInitializerStatement();
        int result = -1;
        if (exp1 != null) {
            result = getNodeUseOrAssigen(exp1, decVarName);
            if (result == USE_FLAG || result == ASSIGN_FLAG) {
                return result;
            }
        }

        IASTExpression exp2 = forSta.getConditionExpression();
        if (exp2 != null) {
            result = getNodeUseOrAssigen(exp2, decVarName);
            if (result == USE_FLAG || result == ASSIGN_FLAG) {
                return result;
            }
        }

        IASTExpression exp3 = forSta.getIterationExpression();
        if (exp3 != null) {
            result = getNodeUseOrAssigen(exp3, decVarName);
            if (result == USE_FLAG || result == ASSIGN_FLAG) {
                return result;
            }
        }

         IASTStatement sta = forSta.getBody();
        if (sta != null) {
            result = getNodeUseOrAssigen(sta, decVarName);
            // A body assignment counts as 0 because the body may run zero times, so it cannot
            // prove the initial value is overwritten; a body use still returns 2.
            if (result == ASSIGN_FLAG) {
                return NO_USE_ASSIGN_FLAG;
            }
            return result;
        }
        return NO_USE_ASSIGN_FLAG;
    }

    /*
     * for循环的节点(可能的循环节点)
     */
    private void getScopeIsForNeedCheck(IASTNode node, int lineNo, List<IASTNode> needCheck) {
        // Header parts are taken only when they start on or after the declaration line, so for
        // (int i = 0; i < n; i++) on one line includes all three. Body statements come only from a
        // braced body, and all of them are taken regardless of their line.
        IASTForStatement forSta = (IASTForStatement) node;
        IASTStatement exp1 = forSta.getInitializerStatement();
        if (exp1 != null && exp1.getFileLocation().getStartingLineNumber() >= lineNo) {
            needCheck.add(exp1);
        }

        IASTExpression exp2 = forSta.getConditionExpression();
        if (exp2 != null && exp2.getFileLocation().getStartingLineNumber() >= lineNo) {
            needCheck.add(exp2);
        }

        IASTExpression exp3 = forSta.getIterationExpression();
        if (exp3 != null && exp3.getFileLocation().getStartingLineNumber() >= lineNo) {
            needCheck.add(exp3);
        }

        IASTStatement body = forSta.getBody();
        if (body != null && body instanceof IASTCompoundStatement) {
            IASTCompoundStatement compound = (IASTCompoundStatement) body;
            IASTStatement[] statements = compound.getStatements();
            for (int i = 0; i < statements.length; i++) {
                IASTStatement sta = statements[i];
                needCheck.add(sta);
            }
        }
    }
    
    /*
     * 获取while子节点
     */
    private void getScopeIsWhileNeedCheck(IASTNode node, int lineNo, List<IASTNode> needCheck) {
        // Same rules as the for scope: the condition is taken when it starts on or after the
        // declaration line, and every statement of a braced body is taken; an unbraced body
        // contributes nothing.
        IASTWhileStatement whileSta = (IASTWhileStatement) node;
        IASTExpression exp1 = whileSta.getCondition();
        if (exp1 != null && exp1.getFileLocation().getStartingLineNumber() >= lineNo) {
            needCheck.add(exp1);
        }
        IASTStatement body = whileSta.getBody();
        if (body != null && body instanceof IASTCompoundStatement) {
            IASTCompoundStatement compound = (IASTCompoundStatement) body;
            IASTStatement[] statements = compound.getStatements();
            for (int i = 0; i < statements.length; i++) {
                IASTStatement sta = statements[i];
                needCheck.add(sta);
            }
        }
    }

    /*
     * 获取dowhile子节点
     */
    private void getScopeIsDoWhileNeedCheck(IASTNode node, int lineNo, List<IASTNode> needCheck) {
        // Body statements are added before the condition here, but the order of this list does not
        // matter because dealOneDecReturnFlag re-sorts it by line.
        IASTDoStatement whileSta = (IASTDoStatement) node;
        IASTStatement body = whileSta.getBody();
        if (body != null && body instanceof IASTCompoundStatement) {
            IASTCompoundStatement compound = (IASTCompoundStatement) body;
            IASTStatement[] statements = compound.getStatements();
            for (int i = 0; i < statements.length; i++) {
                IASTStatement sta = statements[i];
                needCheck.add(sta);
            }
        }

        IASTExpression exp1 = whileSta.getCondition();
        if (exp1 != null && exp1.getFileLocation().getStartingLineNumber() >= lineNo) {
            needCheck.add(exp1);
        }
    }

    /*
     * 获取while的循环节点
     */
    private int getWhileNodeReturnFlag(IASTNode node, String decVarName) {
        // The condition is judged first because it runs before the body; as in a for loop, an
        // assignment found only in the body is downgraded to 0 because the body may never run.
        IASTWhileStatement whileSta = (IASTWhileStatement) node;

        IASTExpression exp1 = whileSta.getCondition();
        int result = -1;
        if (exp1 != null) {
            result = getNodeUseOrAssigen(exp1, decVarName);
            if (result == USE_FLAG || result == ASSIGN_FLAG) {
                return result;
            }
        }

         IASTStatement sta = whileSta.getBody();
        if (sta != null) {
            result = getNodeUseOrAssigen(sta, decVarName);
            if (result == ASSIGN_FLAG) {
                return NO_USE_ASSIGN_FLAG;
            }
            return result;
        }
        return NO_USE_ASSIGN_FLAG;
    }

    /**
     * Unlike while, a body assignment is returned as 1, because a do body always runs once before
     * the condition; the condition is looked at only when the body decides nothing.
     */
    private int getDoWhileNodeReturnFlag(IASTNode node, String decVarName) {
        IASTDoStatement whileSta = (IASTDoStatement) node;

        IASTStatement sta = whileSta.getBody();
       int result = -1;
        if (sta != null) {
            result = getNodeUseOrAssigen(sta, decVarName);
            if (result == USE_FLAG || result == ASSIGN_FLAG) {
                return result;
            }
        }

        IASTExpression exp1 = whileSta.getCondition();
        if (exp1 != null) {
            result = getNodeUseOrAssigen(exp1, decVarName);
            if (result == USE_FLAG || result == ASSIGN_FLAG) {
                return result;
            }
        }
        
        return NO_USE_ASSIGN_FLAG;
    }

    /**
     * 跳过来自资源性的函数
     */
    private boolean needSkipFuncName(IASTNode node, Set<String> resourceRelatedFunctions) {
        // The cast requires the caller to pass an IASTBinaryExpression. Only a call by plain
        // identifier on the right-hand side counts: fd = open(path, flags) gives true, while fd =
        // obj.open() gives false.
        IASTNode op2 = ((IASTBinaryExpression) node).getOperand2();
        if (op2 instanceof IASTFunctionCallExpression) {
            IASTExpression func = ((IASTFunctionCallExpression) op2).getFunctionNameExpression();
            if (func instanceof IASTIdExpression) {
                String funcName = ((IASTIdExpression) func).getName().toString();
                if (resourceRelatedFunctions.contains(funcName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取使用操作
     */
    private void getUseMap(IASTNode node, String decVarName, Map<Integer, IASTNode> useMapNode,
            Map<Integer, IASTNode> useMapNodeB) {
        // Records every IASTIdExpression whose text equals the name as a use keyed by line, so
        // several uses on one line keep only the last node put; nested control statements go to
        // useMapNodeB and are not entered.
        if (node instanceof IASTIdExpression) {
            IASTIdExpression expression = (IASTIdExpression) node;
            if (expression.getRawSignature().equals(decVarName)) {
                int lineNo = expression.getFileLocation().getStartingLineNumber();
                useMapNode.put(lineNo, node);
            }
        } else if (node instanceof IASTBinaryExpression) {
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression) node;
            // For a plain assignment the left side is a write, so it is entered only when it is a
            // subscript such as buf[i] = x, whose index is read; the right side is always entered.
            if (binaryExpression.getOperator() == ASSIGNMENT.intValue()) {
                IASTNode child = binaryExpression.getOperand1();
                if (child instanceof IASTArraySubscriptExpression) {
                    getUseMap(binaryExpression.getOperand1(), decVarName, useMapNode, useMapNodeB);
                }
                child = binaryExpression.getOperand2();
                if (child != null) {
                    getUseMap(child, decVarName, useMapNode, useMapNodeB);
                }
            } else {
                IASTNode child = binaryExpression.getOperand1();
                if (child != null) {
                    getUseMap(binaryExpression.getOperand1(), decVarName, useMapNode, useMapNodeB);
                }
                child = binaryExpression.getOperand2();
                if (child != null) {
                    getUseMap(binaryExpression.getOperand2(), decVarName, useMapNode, useMapNodeB);
                }
            }

        } else if (node instanceof IASTUnaryExpression) {
            // Unary operators count their operand as read, so a++ and &a both record a use of a.
            IASTUnaryExpression unaryExpression = (IASTUnaryExpression) node;
            getUseMap(unaryExpression.getOperand(), decVarName, useMapNode, useMapNodeB);
        } else if (node instanceof IASTReturnStatement) {
            IASTReturnStatement statement = (IASTReturnStatement) node;
            if (statement.getReturnValue() != null) {
                getUseMap(statement.getReturnValue(), decVarName, useMapNode, useMapNodeB);
            }
        } else if (node instanceof IASTFieldReference) {
            // A member access whose field name equals the variable name also counts as a use, and
            // the whole access is still entered, so s.a marks a use of a on that line.
            IASTFieldReference fieldReference = (IASTFieldReference) node;
            if (fieldReference.getFieldName() != null
                    && fieldReference.getFieldName().getRawSignature().equals(decVarName)) {
                int lineNo = fieldReference.getFileLocation().getStartingLineNumber();
                useMapNode.put(lineNo, node);
            }
            Stream.of(node.getChildren())
                    .forEach(childNode -> getUseMap(childNode, decVarName, useMapNode, useMapNodeB));
        } else if (isLoopExpr(node)) {
            int lineNo = node.getFileLocation().getStartingLineNumber();
            useMapNodeB.put(lineNo, node);
        } else {
            // A null node fails every instanceof test above and ends up here, which is what makes
            // an absent operand harmless.
            if (node == null) {
                return;
            }
            Stream.of(node.getChildren())
            .forEach(childNode -> getUseMap(childNode, decVarName, useMapNode, useMapNodeB));
        }
    }

    /**
     * Marks the statement kinds that have their own branch rules; both map scans stop at these
     * nodes and leave them to be judged through getNodeUseOrAssigen.
     */
    private boolean isLoopExpr(IASTNode node) {
        return node instanceof IASTIfStatement || node instanceof IASTForStatement
                || node instanceof IASTDoStatement || node instanceof IASTWhileStatement
                || node instanceof IASTSwitchStatement;
    }

    /***** 特殊处理获取map *******/
    private void getAssignMap(IASTNode node, String decVarName,
            Map<Integer, IASTNode> assignMapNode, Map<Integer, IASTNode> assignMapNodeB) {
        // Only a plain = whose left side resolves through CxxCodeUtils.getIdExpressionName to the
        // name counts as an assignment. The operands of && and || are entered to find assignments
        // inside them, while any other binary operator is neither recorded nor entered.
        if (node instanceof IASTBinaryExpression) {
            int lineNo = node.getFileLocation().getStartingLineNumber();
            int op = ((IASTBinaryExpression) node).getOperator();
            if (op == LOGICAL_AND || op == LOGICAL_OR) {
                IASTNode[] children = node.getChildren();
                for (IASTNode child : children) {
                    getAssignMap(child, decVarName, assignMapNode, assignMapNodeB);
                }                
            } else if (op == ASSIGNMENT.intValue()) {
                String preName = null;
                try {
                    IASTNode[] children = node.getChildren();
                    IASTNode preNode = children[0];
                    // Writes to a member, such as s.a = 1, are not counted as assignments.
                    if (preNode instanceof IASTFieldReference) {
                        return;
                    }
                    preName = CxxCodeUtils.getIdExpressionName(preNode);
                } catch (Exception e) {
                    logger.error("no variable name in " + node.getRawSignature());
                    logger.error(e.getMessage());
                }
                if (preName != null && preName.equals(decVarName)) {
                    assignMapNode.put(lineNo, node);
                }
            } 
        } else if (isLoopExpr(node)) {
            int lineNo = node.getFileLocation().getStartingLineNumber();
            assignMapNodeB.put(lineNo, node);
        } else {
            // Catch handlers are not searched, so assignments inside a catch block are not
            // counted.
            if (node instanceof ICPPASTCatchHandler) {
                return;
            }
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getAssignMap(child, decVarName, assignMapNode, assignMapNodeB);
            }
        }
    }

    /**
     * 获取不需要的const修饰的变量声明
     */
    private void getNeedSkipConstDecVar(IASTNode node, final Set<String> decVarNameSet) {
        // Visits only declaration specifiers. For each const specifier in a simple declaration,
        // the name of the first declarator is added, e.g. const int a = 1, b = 2; adds only a. A
        // declaration with no declarators is passed over.
        node.accept(new ASTVisitor() {
            {
                // This runs in the anonymous visitor's instance initializer; CDT calls
                // visit(IASTDeclSpecifier) only when this flag is set.
                shouldVisitDeclSpecifiers = true;
            }

            @Override
            public int visit(IASTDeclSpecifier declSpec) {
                if (declSpec.isConst() && declSpec.getParent() instanceof IASTSimpleDeclaration) {
                    IASTSimpleDeclaration declaration = (IASTSimpleDeclaration) declSpec.getParent();
                    if (declaration.getDeclarators().length == 0) {
                        return super.visit(declSpec);
                    }
                    decVarNameSet.add(declaration.getDeclarators()[0].getName().toString());
                }
                return super.visit(declSpec);
            }
        });
    }

    /**
     * 收集由资源类函数返回值赋值的变量名，这些变量需要跳过
     */
    private void getNeedSkipDecVarName(IASTNode node, Set<String> decVarNameSet) {
        // Adds the left-hand name of each assignment whose right side calls a function in
        // resourceRelatedFunctions, e.g. fd = open(p, 0) adds fd, unless needSkipStatement rejects
        // it. A declaration initializer such as int fd = open(p, 0) is not a binary expression, so
        // only later assignments count. Like getAssignMap, it enters && and || operands but no
        // other binary operator.
        if (node instanceof IASTBinaryExpression) {
            int op = ((IASTBinaryExpression) node).getOperator();
            if (op == LOGICAL_AND || op == LOGICAL_OR) {
                IASTNode[] children = node.getChildren();
                for (IASTNode child : children) {
                    getNeedSkipDecVarName(child, decVarNameSet);
                }
            } else if (op == ASSIGNMENT.intValue()) {
                if (needSkipStatement(node)) {
                    return;
                }
                String preName = null;
                try {
                    IASTNode[] children = node.getChildren();
                    IASTNode preNode = children[0];
                    if (preNode instanceof IASTFieldReference) {
                        return;
                    }
                    preName = CxxCodeUtils.getIdExpressionName(preNode);
                } catch (Exception e) {
                    logger.error("no variable name in " + node.getRawSignature());
                    logger.error(e.getMessage());
                }
                // preName is null when the left side could not be read, and in that case the
                // resource test is not made.
                if (preName != null && needSkipFuncName(node, resourceRelatedFunctions)) {
                    decVarNameSet.add(preName);
                }
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getNeedSkipDecVarName(child, decVarNameSet);
            }
        }
    }

    /**
     * 获取if的子节点，需要处理else
     */
    private void getScopeIsIfNeedCheck(IASTNode node, int lineNo, List<IASTNode> needCheck) {
        // If the condition ends after the declaration line, the condition alone is the scope and
        // no branch is collected. Otherwise a braced then block ending after that line contributes
        // all of its statements.
        IASTIfStatement iastIfStatement = (IASTIfStatement) node;
        IASTExpression exp = iastIfStatement.getConditionExpression();
        if (exp != null && exp.getFileLocation().getEndingLineNumber() > lineNo) {
            needCheck.add(exp);
            return;
        }

        IASTStatement thenClause = iastIfStatement.getThenClause();
        if (thenClause != null && thenClause.getFileLocation().getEndingLineNumber() > lineNo) {
            if (thenClause instanceof IASTCompoundStatement) {
                IASTCompoundStatement compound = (IASTCompoundStatement) thenClause;
                IASTStatement[] statements = compound.getStatements();
                for (int i = 0; i < statements.length; i++) {
                    IASTStatement sta = statements[i];
                    needCheck.add(sta);
                }
            }
        }

        IASTStatement elseClause = iastIfStatement.getElseClause();
        if (elseClause != null && elseClause.getFileLocation().getStartingLineNumber() < lineNo) {
            if (elseClause instanceof IASTIfStatement) {
                getScopeIsIfNeedCheck(elseClause, lineNo, needCheck);
            }
            if (elseClause instanceof IASTCompoundStatement) {
                IASTCompoundStatement elseCompound = (IASTCompoundStatement) elseClause;
                IASTStatement[] statements = elseCompound.getStatements();
                for (int i = 0; i < statements.length; i++) {
                    IASTStatement sta = statements[i];
                    needCheck.add(sta);
                }
            }
        }
    }

    /**
     * 获取if节点的返回标记，区分是否有else分支
     */
    private int getIfNodeReturnFlag(IASTNode node, String decVarName) {
        // A deciding condition is returned at once because it always runs. With an else, the
        // branches merge as follows: both 1 gives 1, any 2 gives 2, and everything else gives 0,
        // since an assignment on only one path does not cover the other. Without an else, a then
        // assignment becomes 0 for the same reason.
        IASTIfStatement ifSta = (IASTIfStatement) node;
        IASTExpression exp = ifSta.getConditionExpression();
        int expResult = -1;
        int thenResult = -1;
        int elseResult = -1;
        
        if (exp != null) {
            expResult = getNodeUseOrAssigen(exp, decVarName);
            if (expResult == USE_FLAG || expResult == ASSIGN_FLAG) {
                return expResult;
            }
        }
        IASTStatement thenClause = ifSta.getThenClause();
        IASTStatement elseClause = ifSta.getElseClause();
        
        if (thenClause != null) {
            thenResult = getNodeUseOrAssigen(thenClause, decVarName);
        }
        if (elseClause != null) {
            elseResult = getNodeUseOrAssigen(elseClause, decVarName);
            if (thenResult == ASSIGN_FLAG && elseResult == ASSIGN_FLAG) {
                return ASSIGN_FLAG;
            } else if (thenResult == NO_USE_ASSIGN_FLAG && elseResult == NO_USE_ASSIGN_FLAG) {
                return NO_USE_ASSIGN_FLAG;
            } else if (thenResult == USE_FLAG || elseResult == USE_FLAG) {
                return USE_FLAG;
            } else if ((thenResult == NO_USE_ASSIGN_FLAG && elseResult == ASSIGN_FLAG)
                    || (thenResult == ASSIGN_FLAG && elseResult == NO_USE_ASSIGN_FLAG)) {
                return NO_USE_ASSIGN_FLAG;
            }
            return NO_USE_ASSIGN_FLAG;
        }
        // 没有else分支时
        if (thenResult == ASSIGN_FLAG) {
            return NO_USE_ASSIGN_FLAG;
        }
        // thenResult is -1 when there is no then clause; the callers in this class treat a
        // negative verdict like 0.
        return thenResult;
    }

    /**
     * 获取fun的子节点
     */
    private List<IASTNode> getScopeIsFuncNodeNeedCheck(IASTNode node, int lineNo, Map<Integer, Integer> goStartEnd) {
        // Takes every top-level statement of the function body, including those before the
        // declaration and the declaration itself; nested blocks are judged through the statements
        // that contain them.
        List<IASTNode> needCheck = new ArrayList<IASTNode>();
        if (node instanceof IASTFunctionDefinition) {
            IASTFunctionDefinition iastFunctionDefinition = (IASTFunctionDefinition) node;
            IASTStatement body = iastFunctionDefinition.getBody();
            if (body instanceof IASTCompoundStatement) {
                IASTCompoundStatement compound = (IASTCompoundStatement) body;
                IASTStatement[] statements = compound.getStatements();
                for (int i = 0; i < statements.length; i++) {
                    IASTStatement sta = statements[i];
                    needCheck.add(sta);
                }
            }
        }
        return needCheck;
    }

    /**
     * 获取switch的flag
     */
    private int getSwitchNodeReturnFlag(IASTNode node, String decVarName) {
        // The controller expression runs first, so a decision there is final; after it, only a
        // braced body is judged, case by case.
        IASTSwitchStatement switchSta = (IASTSwitchStatement) node;
        IASTExpression exp = switchSta.getControllerExpression();

        int result = -1;
        if (exp != null) {
            result = getNodeUseOrAssigen(exp, decVarName);
            if (result == USE_FLAG || result == ASSIGN_FLAG) {
                return result;
            }
        }
        IASTStatement body = switchSta.getBody();
        if (body instanceof IASTCompoundStatement) {
            return getSwitchNodeBodyReturnFlag((IASTCompoundStatement)body, decVarName);
        }
        return NO_USE_ASSIGN_FLAG;
    }

    /**
     * 根据分支计算switch的节点状态
     */
    private int getSwitchNodeBodyReturnFlag(IASTCompoundStatement body, String decVarName) {
        // Cuts the body into groups, each starting at a case or default label, with any statements
        // before the first label forming a group of their own. Each group is judged by its first
        // event, and the results merge: all 1 gives 1, all 0 gives 0, any 2 gives 2, and a mix of
        // 1 and 0 gives 0. Example: a case 1 that assigns a and a case 2 holding only break give
        // [1, 0], and so 0.
        IASTStatement[] statements = body.getStatements();
        TreeMap<Integer, IASTNode> nodes = new TreeMap<Integer, IASTNode>();
        List<Integer> returnLs = new ArrayList<Integer>();
        int max = statements.length;

        for (int i = 0; i < max; i++) {
            IASTStatement sta = statements[i];
            if (sta instanceof IASTCaseStatement || sta instanceof IASTDefaultStatement) {
                if (nodes.size() > 0) {
                    returnLs.add(getListOfNodesReturnFlag(nodes, decVarName));
                }
                nodes.clear();
            }
            nodes.put(sta.getFileLocation().getStartingLineNumber(), sta);
            // The last statement closes the final group, because no later label will flush it.
            if (i == max - 1) {
                if (nodes.size() > 0) {
                    returnLs.add(getListOfNodesReturnFlag(nodes, decVarName));
                }
                nodes.clear();
            }
        }

        int countUse = 0;
        int countAss = 0;
        int countNo = 0;
        for (Integer returnValue : returnLs) {
            if (returnValue == USE_FLAG) {
                countUse++;
            }
            if (returnValue == ASSIGN_FLAG) {
                countAss++;
            }
            if (returnValue == NO_USE_ASSIGN_FLAG) {
                countNo++;
            }
        }
        if (countAss == returnLs.size()) {
            return ASSIGN_FLAG;
        } else if (countNo == returnLs.size()) {
            return NO_USE_ASSIGN_FLAG;
        } else if (countUse > 0) {
            return USE_FLAG;
        }
        return NO_USE_ASSIGN_FLAG;
    }

    /**
     * 获取switch中需要检测的语句
     */
    private List<IASTNode> getScopeIsSwitchNeedCheck(IASTNode node, int lineNo) {
        // As with if, a controller expression that ends after the declaration line is the whole
        // scope.
        List<IASTNode> needCheck = new ArrayList<IASTNode>();
        if (node instanceof IASTSwitchStatement) {
            IASTSwitchStatement switchStatement = (IASTSwitchStatement) node;
            IASTExpression exp = switchStatement.getControllerExpression();
            if (exp != null && exp.getFileLocation().getEndingLineNumber() > lineNo) {
                needCheck.add(exp);
                return needCheck;
            }
            IASTStatement body = switchStatement.getBody();
            if (body instanceof IASTCompoundStatement) {
                IASTCompoundStatement compound = (IASTCompoundStatement) body;
                IASTStatement[] statements = compound.getStatements();
                int lowerIndex = 0;
                int biggerIndex = statements.length;
                for (int index = 0; index < statements.length; index++) {
                    IASTStatement sta = statements[index];
                    if (sta instanceof IASTCaseStatement || sta instanceof IASTDefaultStatement) {
                        int startLine = sta.getFileLocation().getStartingLineNumber();
                        if (startLine < lineNo) {
                            lowerIndex = index;
                        }
                        if (startLine > lineNo) {
                            biggerIndex = index;
                            break;
                        }
                    }
                }
                for (int i = lowerIndex; i < biggerIndex; i++) {
                    IASTStatement sta = statements[i];
                    needCheck.add(sta);
                }
                return needCheck;
            }
        }
        return needCheck;
    }

    /**
     * 检查节点是否跳过在if，while，for中
     */
    private boolean needSkipStatement(IASTNode node) {
        // Walks up from the assignment. Reaching an expression statement or the function
        // definition first returns false, so an ordinary statement such as fd = open(p, 0); is
        // never rejected. Reaching if, for, do, while, case or switch first returns true when the
        // path enters it from a compound statement; otherwise checkStmt decides.
        boolean ret = false;
        IASTNode son = node;
        IASTNode parent = node.getParent();
        while (true) {
            if (isStmt(parent)) {
                if (son instanceof IASTCompoundStatement) {
                    ret = true;
                    break;
                }
                ret = checkStmt(parent, son);
                break;
            }
            if (parent instanceof IASTFunctionDefinition) {
                break;
            }
            if (parent instanceof IASTExpressionStatement) {
                break;
            }
            son = parent;
            parent = parent.getParent();
        }
        return ret;
    }

    /**
     * Compares source text, not nodes. It returns true when the then or else text of an if, or the
     * body text of a for or while, contains the child's text; do, case and switch parents always
     * give false. Example: for if ((fd = open(p, 0)) < 0), the child is the condition, and the
     * result is true only if that same text also appears in a branch.
     */
    private boolean checkStmt(IASTNode parent, IASTNode son) {
        if (parent instanceof IASTIfStatement) {
            IASTIfStatement statement = (IASTIfStatement) parent;
            IASTNode thenClause = statement.getThenClause();
            if (thenClause != null) {
                String clauseSignature = thenClause.getRawSignature();
                if (clauseSignature.contains(son.getRawSignature())) {
                    return true;
                }
            }
            IASTNode elseClause = statement.getElseClause();
            if (elseClause != null) {
                String clauseSignature = elseClause.getRawSignature();
                if (clauseSignature.contains(son.getRawSignature())) {
                    return true;
                }
            }
        } else if (parent instanceof IASTForStatement) {
            IASTForStatement forStatement = (IASTForStatement) parent;
            if (forStatement.getBody().getRawSignature().contains(son.getRawSignature())) {
                return true;
            }
        } else if (parent instanceof IASTWhileStatement) {
            IASTWhileStatement whileStatement = (IASTWhileStatement) parent;
            if (whileStatement.getBody().getRawSignature().contains(son.getRawSignature())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否控制语句
     */
    private boolean isStmt(IASTNode node) {
        // Unlike isLoopExpr, this also counts case labels.
        return node instanceof IASTIfStatement || node instanceof IASTForStatement
                || node instanceof IASTDoStatement || node instanceof IASTWhileStatement
                || node instanceof IASTCaseStatement || node instanceof IASTSwitchStatement;
    }

    /**
     * 获取带初始化的变量定义名称及其所在行号，跳过指针、数组、bool及{}初始化的变量
     */
    private void getDecVarName(IASTNode node, List<Map<Integer, String>> decInitName,
            Map<Integer, IASTNode> decMapNode) {
        // Recursion ends at the first declarator on each path, so a declarator's nested parts are
        // never visited; any node that is not a declarator is searched through all of its
        // children.
        if (node instanceof IASTDeclarator) {
            if (CxxCodeUtils.isMacroExpansion(node)) {
                return;
            }
            // A function definition's declarator is a function declarator, so rejecting it here
            // also means parameters are never collected.
            if (node instanceof IASTArrayDeclarator || node instanceof IASTFunctionDeclarator
                    || node instanceof IASTParameterDeclaration) {
                return;
            }
            IASTDeclarator declarator = (IASTDeclarator) node;
            // 跳过带指针修饰的变量
            if (declarator.getPointerOperators().length != 0) {
                return;
            }
            // 跳过bool类型的变量
            IASTNode parent = node.getParent();
            if (parent instanceof IASTSimpleDeclaration) {
                IASTDeclSpecifier specifier = ((IASTSimpleDeclaration) parent).getDeclSpecifier();
                // The test is on the whole specifier text, so only a specifier that is exactly
                // bool, in any letter case, or _Bool is skipped; one carrying other words, such as
                // static bool, does not match.
                if (specifier != null && (specifier.getRawSignature().equals("_Bool")
                        || specifier.getRawSignature().equalsIgnoreCase("bool"))) {
                    return;
                }
            }

            IASTInitializer initializer = declarator.getInitializer();
            if (initializer != null) {
                // 跳过数组{}赋值
                if (initializer instanceof IASTEqualsInitializer) {
                    // The check is on the initializer's text, so any brace initializer is skipped,
                    // e.g. struct S s = {0} as well as int a[2] = {0}.
                    String exp1 = initializer.getChildren()[0].getRawSignature();
                    if (exp1.startsWith("{")) {
                        return;
                    }
                }
                int lineNo = initializer.getFileLocation().getStartingLineNumber();
                Map<Integer, String> decNameLine = new HashMap<Integer, String>();
                String varName = declarator.getName().getRawSignature();
                if (StringUtils.isBlank(varName)) {
                    return;
                }
                decNameLine.put(lineNo, varName);
                // 避免重复添加
                if (!decInitName.contains(decNameLine)) {
                    decInitName.add(decNameLine);
                }
                // Overwrites any declarator already stored for this line; checkRedundantInit looks
                // up the right one by name when the declarators share one declaration.
                decMapNode.put(lineNo, node);
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getDecVarName(child, decInitName, decMapNode);
            }
        }
    }

    /**
     * 获取一个块的分析范围，if,for,while,dowhile,swtich,func
     */
    private IASTNode getTopParentNodeOfBlock(IASTNode node) {
        // Callers pass only nodes under a function definition, so the walk always stops at a match
        // before running out of parents.
        if (node instanceof IASTIfStatement || node instanceof IASTForStatement || node instanceof IASTDoStatement
                || node instanceof IASTWhileStatement || node instanceof IASTSwitchStatement
                || node instanceof IASTFunctionDefinition) {
            return node;
        }
        return getTopParentNodeOfBlock(node.getParent());
    }

    /**
     * 获取函数体内的goto语句行号与其标签行号的映射
     */
    private void getGotoAndLabelLineNum(IASTNode node, TreeMap<Integer, Integer> goStartEnd) {
        // Labels are located by scanning the function's source text line by line rather than the
        // tree; a goto whose label is not found is left out of goStartEnd.
        Map<Integer, String> goLineNumLable = new HashMap<Integer, String>();
        getGotoMap(node, goLineNumLable);
        String codeStr = node.getRawSignature();
        String[] codes = codeStr.split("\n");
        int length = codes.length;
        int start = node.getFileLocation().getStartingLineNumber();
        Map<String, Integer> lableLineNum = new HashMap<String, Integer>();
        for (String label : goLineNumLable.values()) {
            for (int i = 0; i < length; i++) {
                // The label line is the first line of the function text whose trimmed content
                // starts with the label name followed by a colon. Lines count from the
                // function's first line: a match at index 12 in a function starting on line 40
                // gives line 52.
                String trimmedCode = codes[i].trim();
                // The colon must follow the label after optional spaces, so for the label out, the
                // line out2: is rejected because the text after out is 2:.
                if (trimmedCode.startsWith(label)
                        && trimmedCode.substring(label.length()).trim().startsWith(":")) {
                    lableLineNum.put(label, start + i);
                    break;
                }
            }
        }
        for (Entry<Integer, String> entry : goLineNumLable.entrySet()) {
            Integer num = entry.getKey();
            String label = entry.getValue();
            if (lableLineNum.containsKey(label)) {
                goStartEnd.put(num, lableLineNum.get(label));
            }
        }
    }

    /**
     * 获取函数内的goto语句
     */
    private void getGotoMap(IASTNode node, Map<Integer, String> goLineNumLable) {
        if (node instanceof IASTGotoStatement) {
            IASTGotoStatement gotoStatement = (IASTGotoStatement) node;
            // Keyed by the goto's starting line, so of several gotos on one line only the last one
            // found remains; nothing under a goto statement is searched further.
            goLineNumLable.put(node.getFileLocation().getStartingLineNumber(), gotoStatement.getName().toString());
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getGotoMap(child, goLineNumLable);
            }
        }
    }

    /**
     * 单个文件检查缺陷
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // check fills the inherited defect list through saveDefectInstance, and that list is read
        // back here.
        check(fileModel);
        return this.getCurrentFileDefectInstances();
    }

    /**
     * 修复代码,去除没必要的初始化赋值
     */
    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        int mainFixedLineNumber = defectWarning.getMainBuggyLineNumber();
        if (defectWarning.getContext().containsKey("decNode")) {
            IASTNode decNode = (IASTNode) defectWarning.getContext().get("decNode").get(0);
            // The buggy line is the initializer line; file lines are indexed from 0, hence the -1.
            String code = getCurrentFileModel().getFileLines().get(mainFixedLineNumber - 1);
            String fixedLineContent = "";
            if (decNode instanceof IASTDeclarator) {
                IASTDeclarator declarator = (IASTDeclarator) decNode;
                // Replaces the declarator text with its bare name, e.g. int a = 0; becomes int a;.
                // String.replace changes every occurrence on the line, and if the declarator spans
                // several lines its text is not found and the line is written back unchanged.
                fixedLineContent = code.replace(decNode.getRawSignature(), declarator.getName().toString());
            }
            CxxCodeUtils.updateLine(defectWarning, mainFixedLineNumber, fixedLineContent);
        }
    }

    /**
     * 获取一个fixer info
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field; the description also prefixes
        // every defect message saved by dealOneDecReturnFlag.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_REDUNDANT_INIT;
            info.description = "Forbid invalid and redundant variable initialization.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }

}
