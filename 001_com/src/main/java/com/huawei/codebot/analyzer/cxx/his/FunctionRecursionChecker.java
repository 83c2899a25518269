/*
 * Reports direct recursion and two-function mutual recursion among the functions defined in one
 * file. Functions are identified by a key of name plus parameter or argument count, e.g. "fact1".
 * check runs three passes in a fixed order: the first registers every definition's key with an
 * empty set, the second fills each set with the keys of defined functions it calls, and the third
 * reports a self-call or a callee that calls straight back. The map is emptied afterwards, so it
 * holds state only during one file; longer cycles such as a to b to c to a are not found.
 */
package com.huawei.codebot.analyzer.cxx.his;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks functions for direct and mutual recursion.
 */
public class FunctionRecursionChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(FunctionRecursionChecker.class);
    private static final String EXTRA_MESSAGE1 = "Function %s calls itself.";
    private static final String EXTRA_MESSAGE2 = "Function %s calls function %s with each other.";

    // key: FunName + FunArgs, value: defined functions it calls
    private Map<String, HashSet<String>> fucDefiniteInfo = new ConcurrentHashMap<>();

    private void check(CxxFileModel fileModel) {
        IASTNode astNode = fileModel.getAstTranlationUnit();

        // get information about the definition of all functions.
        getAllDefinitionFunction(astNode);

        // collect function call information.
        getAllDefinitionFunctionCalledInfo(astNode);

        // analysis
        checkAllRecursion(astNode);

        // Emptying at the end keeps keys from one file from matching calls in the next.
        clearPrivateVariables(fucDefiniteInfo);
    }


    /**
     * Does not descend into a definition, so only definitions outside other definitions are
     * registered.
     */
    private void getAllDefinitionFunction(IASTNode node) {
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            if (child instanceof IASTFunctionDefinition) {
                IASTFunctionDeclarator declarator = ((IASTFunctionDefinition) child).getDeclarator();
                int funArgs = functionCalledArgs(declarator);
                String funName = getDefineFunctionName(child);
                String flagName = funName + funArgs;
                // Duplicate keys, as from two definitions with one name and count, end with a
                // single set; all puts happen before any call is collected, so that set is fed by
                // both definitions.
                fucDefiniteInfo.put(flagName, new HashSet<>());
            } else {
                getAllDefinitionFunction(child);
            }
        }
    }

    /**
     * Gives declarations and calls comparable counts so that definition keys and call keys line
     * up: int f(int a, int b) and f(x, y) both give 2.
     */
    private int functionCalledArgs(IASTNode node) {
        int argsNumber = 0;
        if (node instanceof IASTStandardFunctionDeclarator) {
            IASTParameterDeclaration[] params = ((IASTStandardFunctionDeclarator) node).getParameters();
            argsNumber = params.length;
            // A lone void parameter means no parameters, so int f(void) gives 0 and matches a call
            // f().
            if (argsNumber == 1 && "void".equals(params[0].getRawSignature().trim())) {
                argsNumber = 0;
            }
            return argsNumber;
        }
        if (node instanceof IASTFunctionCallExpression) {
            return ((IASTFunctionCallExpression) node).getArguments().length;
        }
        // Otherwise treats the first child as the name and the rest as parameters or arguments. For example,
        // foo(a, b) has 3 children, giving 2.
        argsNumber = node.getChildren().length - 1;
        return argsNumber;
    }

    // Getting the difinition function name
    private String getDefineFunctionName(IASTNode funDef) {
        IASTFunctionDeclarator declarator = ((IASTFunctionDefinition) funDef).getDeclarator();
        String funName = declarator.getName().toString();
        // When the declarator parent's source text starts with '(', the declaration specifier's
        // text becomes the name instead of the declarator's name.
        char firstCh = declarator.getParent().getRawSignature().charAt(0);
        if (firstCh == '(') {
            if (funDef instanceof IASTFunctionDefinition) {
                IASTFunctionDefinition functionDefinition = (IASTFunctionDefinition) funDef;
                funName = functionDefinition.getDeclSpecifier().getRawSignature();
                return funName;
            }
        }
        return funName;
    }

    // get all function called informartion.
    private void getAllDefinitionFunctionCalledInfo(IASTNode Node) {
        IASTNode[] children = Node.getChildren();
        for (IASTNode child : children) {
            if (child instanceof IASTFunctionDefinition) {
                IASTFunctionDeclarator declarator = ((IASTFunctionDefinition) child).getDeclarator();
                int funArgs = functionCalledArgs(declarator);
                String funName = getDefineFunctionName(child);
                String thisFun = funName + funArgs;
                // Walks the same definitions the same way as getAllDefinitionFunction and builds
                // the same key, so thisFun is already registered.
                collectFunctionsCalled(child, thisFun);
            } else {
                getAllDefinitionFunctionCalledInfo(child);
            }
        }
    }

    private void collectFunctionsCalled(IASTNode node, String thisFun) {
        // judge the function called by defined functions:
        if (node instanceof IASTFunctionCallExpression) {
            String functionCalledName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().getRawSignature();
            if (CxxCodeUtils.isMacroExpansion(node)) {
                functionCalledName = ((IASTFunctionCallExpression) node).getFunctionNameExpression().toString();
            }
            int funCalledArgs = functionCalledArgs(node);
            // A call is keyed like a definition; foo(1, 2) becomes "foo2" and is kept only if some
            // definition has that key, so library calls and calls with another argument count are
            // skipped.
            String funCalled = functionCalledName + funCalledArgs;
            if (fucDefiniteInfo.containsKey(funCalled)) {
                // Being a set, repeated calls to one callee are stored once.
                fucDefiniteInfo.get(thisFun).add(funCalled);
            }
        }
        // Descends into call arguments too, so g in f(g(x)) is found.
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            collectFunctionsCalled(child, thisFun);
        }
    }


    private void checkAllRecursion(IASTNode Node) {
        IASTNode[] nodes = Node.getChildren();
        for (IASTNode node : nodes) {
            if (node instanceof IASTFunctionDefinition) {
                IASTFunctionDeclarator declarator = ((IASTFunctionDefinition) node).getDeclarator();
                int funArgs = functionCalledArgs(declarator);
                String funName = getDefineFunctionName(node);
                String thisFun = funName + funArgs;
                HashSet<String> thisFunCalling = fucDefiniteInfo.get(thisFun);
                for (String funCall : thisFunCalling) {
                    // A function whose set holds its own key calls itself, e.g. fact1 calling
                    // fact(n - 1).
                    if (funCall.equals(thisFun)) {
                        String defectMsg = getFixerInfo().getDescription()
                                + String.format(Locale.ENGLISH, EXTRA_MESSAGE1, funCall.substring(0, funCall.length() - 1));
                        saveDefectInstance(node.getFileLocation().getStartingLineNumber(), defectMsg);
                    } else {
                        // get the functions called by the called function.
                        HashSet<String> funCalledCall = fucDefiniteInfo.get(funCall);
                        // Every key in a set was registered in the first pass, so the callee's set
                        // exists.
                        dealfunCalledCall(funCalledCall, funCall, thisFun, node);
                    }
                }
            } else {
                // Non-definition nodes are searched so definitions in namespaces or class bodies
                // are analysed too.
                checkAllRecursion(node);
            }
        }
    }

    /**
     * Finds two-function cycles. If a0 calls b0 and b0 calls a0, this reports "Function a calls
     * function b with each other." at a's first line, and the pass over b later reports the same
     * pair at b's line.
     */
    private void dealfunCalledCall(HashSet<String> funCalledCall, String funCall, String thisFun, IASTNode node) {
        // judge whether the called function calls this function back.
        for (String funCalled : funCalledCall) {
            if (funCalled.equals(thisFun)) {
                String defectMsg = getFixerInfo().getDescription()
                        + String.format(Locale.ENGLISH, EXTRA_MESSAGE2, funCalled.substring(0, funCalled.length() - 1), funCall.substring(0, funCall.length() - 1));
                saveDefectInstance(node.getFileLocation().getStartingLineNumber(), defectMsg);
            }
        }
    }

    private void clearPrivateVariables(Map<String, HashSet<String>> hashMap) {
        for (Map.Entry<String, HashSet<String>> entry : hashMap.entrySet()) {
            hashMap.get(entry.getKey()).clear();
        }
        hashMap.clear();
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FUNCTION_RECURSION_CALL;
            info.description = "The number of recursions must be 0.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
