/*
 * Reports each throw expression in a C++ function body whose thrown type is not covered by the
 * function's exception specification or by a built-in type caught in the same body. The
 * translation unit is walked depth-first with an explicit stack. For each function definition that
 * has both a declarator and a compound body, three things are gathered: the throw-list items, the
 * thrown types keyed by line, and the caught simple types. check then compares them. The flags
 * isThrowAnyType and isThrowNoneType are instance state written while the throw list is read, so
 * they must be set before check runs for the same function.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTTypeId;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTCatchHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 函数声明的throw列表中没有该异常 <br>
 */
public class UncaughtExpNotOnThrowListChecker extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(UncaughtExpNotOnThrowListChecker.class);

    /**
     * True when the current declarator has neither a throw list nor a throw clause; check then
     * reports nothing for that function.
     */
    private boolean isThrowAnyType;

    /**
     * True when the declarator has an empty throw(), so every throw in the body is reported
     * regardless of any catch.
     */
    private boolean isThrowNoneType;

    /**
     * Keys are compared with IASTLiteralExpression.getKind() values; each value is a comma-joined
     * list of type names that throw-list and catch items are later searched for as substrings.
     */
    private Map<Integer, String> kindMatchMap;

    /**
     * check file
     *
     * @param fileModel instance
     * @return List DefectInstance
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // The flags and the map live on the instance and would otherwise carry over from the
        // previous file.
        init();
        checkFuncDefinition(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void init() {
        // Starting with isThrowAnyType set means nothing is reported until a declarator has been
        // examined.
        isThrowAnyType = true;
        isThrowNoneType = false;
        if (kindMatchMap != null) {
            kindMatchMap.clear();
        }
        initKindMatchMap();
    }

    private void initKindMatchMap() {
        if (kindMatchMap != null) {
            kindMatchMap.clear();
        } else {
            kindMatchMap = new HashMap<>();
        }
        kindMatchMap.put(0, "int");
        // Example: a literal of kind 1 yields "float,double", and a throw-list item "double"
        // covers it because the comparison uses String.contains.
        kindMatchMap.put(1, "float,double");
        kindMatchMap.put(2, "char");
        kindMatchMap.put(3, "string,const char *,const char*");
    }

    private void checkFuncDefinition(CxxFileModel fileModel) {
        // Children are pushed in order and popped last-first, so nodes are visited in reverse
        // order, which is harmless because each definition is checked on its own. The walk
        // continues below a definition, so definitions nested in namespaces or class bodies are
        // reached too.
        Stack<IASTNode> nodeStack = new Stack<>();
        nodeStack.push(fileModel.getAstTranlationUnit());
        while (!nodeStack.empty()) {
            IASTNode currentNode = nodeStack.pop();
            if (currentNode instanceof IASTFunctionDefinition) {
                visitFuncDefinition((IASTFunctionDefinition) currentNode);
            }
            for (IASTNode child : currentNode.getChildren()) {
                nodeStack.push(child);
            }
        }
    }

    private void visitFuncDefinition(IASTFunctionDefinition funcDefinition) {
        // Null and problem nodes are logged and skipped; a definition without a function
        // declarator child or a compound body is ignored without a message.
        if (funcDefinition == null || funcDefinition instanceof IASTProblem) {
            logger.error("func node is null or problem.");
            return;
        }
        List<IASTNode> funDefChildrenList = new ArrayList<>(Arrays.asList(funcDefinition.getChildren()));
        Optional<IASTNode> functionDeclaratorOpt =
            funDefChildrenList.stream().filter(child -> child instanceof IASTFunctionDeclarator).findAny();
        Optional<IASTNode> funBodyOpt =
            funDefChildrenList.stream().filter(child -> child instanceof IASTCompoundStatement).findAny();
        if (functionDeclaratorOpt.isPresent() && funBodyOpt.isPresent()) {
            checkAllThrowStat(
                (IASTFunctionDeclarator) functionDeclaratorOpt.get(),
                (IASTCompoundStatement) funBodyOpt.get());
        }
    }

    private void checkAllThrowStat(IASTFunctionDeclarator functionDeclarator, IASTCompoundStatement funBody) {
        // This call must come first because it also sets the flags that check reads.
        List<String> throwListItems = getThrowListItem(functionDeclarator);
        Map<Integer, String> throwStateLineNoAndTypeInFuncBody = getThrowStateInFunBody(funBody);
        List<String> catchTypesList = getTypesInCatch(funBody);
        check(throwListItems, throwStateLineNoAndTypeInFuncBody, catchTypesList);
    }

    /**
     * Collects, lowercased, the built-in type specifiers of every catch handler anywhere in the
     * body, e.g. catch (int e) adds "int"; class-type catches add nothing.
     */
    private List<String> getTypesInCatch(IASTCompoundStatement funBody) {
        List<String> ret = new ArrayList<>();
        Stack<IASTNode> nodeStack = new Stack<>();
        nodeStack.push(funBody);
        while (!nodeStack.empty()) {
            IASTNode currentNode = nodeStack.pop();
            if (currentNode instanceof CPPASTCatchHandler) {
                CPPASTCatchHandler catchHandler = (CPPASTCatchHandler) currentNode;
                // The handler's first child is taken as its exception declaration, and only its
                // IASTSimpleDeclSpecifier children count.
                List<IASTNode> catchTypeNodes = Arrays.asList(catchHandler.getChildren()[0].getChildren());
                for (IASTNode typeNode : catchTypeNodes) {
                    if (typeNode instanceof IASTSimpleDeclSpecifier) {
                        ret.add(typeNode.getRawSignature().toLowerCase(Locale.ROOT));
                    }
                }
            }
            for (IASTNode child : currentNode.getChildren()) {
                nodeStack.push(child);
            }
        }
        return ret;
    }

    private void check(List<String> throwListItems, Map<Integer, String> throwStateLineNoAndTypeInFuncBody, List<String> catchTypesList) {
        // A function with no recorded throws is never reported.
        if (throwStateLineNoAndTypeInFuncBody.size() <= 0) {
            return;
        }
        if (isThrowAnyType) {
            return;
        }
        for (Map.Entry<Integer, String> entry : throwStateLineNoAndTypeInFuncBody.entrySet()) {
            Integer lineNo = entry.getKey();
            // With an empty throw() every throw line is reported; otherwise a line is reported
            // only when its type name contains no throw-list item and no caught type.
            if (isThrowNoneType) {
                saveDefectInstance(lineNo, getFixerInfo().description);
            } else {
                String throwTypeName = entry.getValue();
                // Example: for f() throw(int) with throw 3.5, "float,double" contains neither
                // "int" nor any caught type, so the line is reported; a catch (double d) in the
                // body would cover it.
                if (!isListContentInThrowKind(throwTypeName, throwListItems) && !isListContentInThrowKind(throwTypeName, catchTypesList)) {
                    saveDefectInstance(lineNo, getFixerInfo().description);
                }
            }
        }
    }

    /**
     * Returns true on the first list item that is a substring of the thrown type name, and false
     * for an empty list.
     */
    private boolean isListContentInThrowKind(String throwTypeName, List<String> list) {
        for (String listItem : list) {
            if (throwTypeName.contains(listItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a map from the starting line of each throw operand to its type name: literal kinds
     * via kindMatchMap, identifiers via the expression type's toString(). Because the line is the
     * key, several throws starting on one line keep only the last one visited.
     */
    private Map<Integer, String> getThrowStateInFunBody(IASTCompoundStatement funBody) {
        Map<Integer, String> throwStateLineNoAndTypeMap = new HashMap<>();
        Stack<IASTNode> nodeStack = new Stack<>();
        nodeStack.push(funBody);
        while (!nodeStack.empty()) {
            IASTNode currentNode = nodeStack.pop();

            if (currentNode instanceof IASTUnaryExpression) {

                IASTUnaryExpression unaryExpression = (IASTUnaryExpression) currentNode;
                int operator = unaryExpression.getOperator();
                // Throw expressions with no child operand are not recorded.
                if (operator == IASTUnaryExpression.op_throw && unaryExpression.getChildren().length > 0) {
                    IASTNode expChild = unaryExpression.getChildren()[0];
                    String throwType = "";
                    if (expChild instanceof IASTLiteralExpression) {
                        IASTLiteralExpression literal = (IASTLiteralExpression) expChild;
                        // literal kinds without a known type name are treated as unknown types
                        throwType = kindMatchMap.getOrDefault(literal.getKind(), "");
                    }
                    if (expChild instanceof IASTIdExpression) {
                        IASTIdExpression idExpression = (IASTIdExpression) expChild;
                        throwType = idExpression.getExpressionType().toString();
                    }
                    throwStateLineNoAndTypeMap.put(expChild.getFileLocation().getStartingLineNumber(), throwType);
                }
            }
            for (IASTNode child : currentNode.getChildren()) {
                nodeStack.push(child);
            }
        }
        return throwStateLineNoAndTypeMap;
    }

    /**
     * Throw-list items are the declarator's IASTTypeId children as lowercased raw text, e.g. f()
     * throw(int, char) gives [int, char].
     */
    private List<String> getThrowListItem(IASTFunctionDeclarator functionDeclarator) {
        List<String> ret = new ArrayList<>();
        IASTNode[] children = functionDeclarator.getChildren();
        ret =
            Arrays.asList(children)
                .stream()
                .filter(child -> child instanceof IASTTypeId)
                .map(node -> node.getRawSignature().toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());
        isTheFuncThrowAnyType(ret, functionDeclarator);
        return ret;
    }

    /**
     * Removing the function name leaves text that begins with the parameter list, and (?s) lets
     * the pattern span line breaks. Example: f() throw() leaves "() throw()", which matches, and
     * with an empty list sets isThrowNoneType. f(int a) does not match and sets isThrowAnyType,
     * while f() throw(int) has a non-empty list and clears both.
     */
    private void isTheFuncThrowAnyType(List<String> retList, IASTFunctionDeclarator functionDeclarator) {
        try {
            String funcDeclStr = functionDeclarator.getRawSignature();
            String funcName = functionDeclarator.getName().toString();
            String funcDeclStrRmFuncName = funcDeclStr.replace(funcName, "");
            boolean withThrowState = funcDeclStrRmFuncName.matches("(?s)\\s*\\(.*\\)\\s*throw\\s*\\(.*\\).*");
            boolean isThrowListEmpty = retList.isEmpty();
            if (!isThrowListEmpty) {
                isThrowNoneType = false;
                isThrowAnyType = false;
            }
            if (withThrowState && isThrowListEmpty) {
                isThrowNoneType = true;
                isThrowAnyType = false;
            }
            if (!withThrowState && isThrowListEmpty) {
                isThrowNoneType = false;
                isThrowAnyType = true;
            }
        } catch (PatternSyntaxException e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_UNCAUGHT_EXCEPTION_NOT_ON_THROW_LIST;
            info.description = "uncaught exception 'name' not on throw-list of function symbol.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
