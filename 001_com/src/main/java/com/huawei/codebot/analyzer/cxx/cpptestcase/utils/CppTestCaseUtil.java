/*
 * Inspects C++ sources and CDT translation units for a test-case checker. It tells whether a model
 * is a .cpp file, and it collects each function definition that is not nested inside another
 * definition, with its line span and name, into a sorted set. From those names it decides whether
 * a file follows the configured pre-test, do-test and clean-up flow. Function names are compared
 * by their last "::" segment against name sets that TestCaseCheckUtil builds from the
 * configuration strings. A separate helper reports whether a line of text contains a path
 * separator.
 */
package com.huawei.codebot.analyzer.cxx.cpptestcase.utils;

import com.huawei.codebot.analyzer.cxx.testcase.FunctionInfo;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.utils.CollectionUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDefinition;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTProblemDeclaration;

public class CppTestCaseUtil {
    /**
     * C++ 源文件后缀
     */
    private static final String FILE_SUFFIX = ".cpp";

    /**
     * 检查文件是否为.cpp文件
     *
     * @param fileModel 传入的文件模型
     * @return true 符合要求，false 反之
     */
    public static boolean checkFileType(CxxFileModel fileModel) {
        // A null model or an empty path gives false; the suffix test is case-sensitive, so "a.CPP"
        // is rejected.
        if (null == fileModel) {
            return false;
        }
        String filePath = fileModel.getFilePath();
        return !StringUtils.isEmpty(filePath) && filePath.endsWith(FILE_SUFFIX);
    }

    /**
     * The TreeSet is built without a comparator, so entries are ordered and deduplicated by
     * FunctionInfo's own comparison.
     */
    public static NavigableSet<FunctionInfo> getFunctionSet(IASTTranslationUnit translationUnit) {
        NavigableSet<FunctionInfo> funcInfoSet = new TreeSet<>();
        recurseNodes(translationUnit, funcInfoSet);
        return funcInfoSet;
    }

    private static void recurseNodes(IASTNode parent, NavigableSet<FunctionInfo> funcInfoSet) {
        // Declarations the parser could not understand are skipped along with everything under
        // them.
        if (parent instanceof CPPASTProblemDeclaration) {
            return;
        }
        // A definition is recorded and its children are not visited, so definitions nested inside
        // it are not collected.
        if (parent instanceof CPPASTFunctionDefinition) {
            CPPASTFunctionDefinition node = (CPPASTFunctionDefinition) parent;
            int endingLineNumber = node.getFileLocation().getEndingLineNumber();
            FunctionInfo info = new FunctionInfo();
            int start = node.getFileLocation().getStartingLineNumber();
            info.setStartLine(start);
            info.setEndLine(endingLineNumber);
            String name = StringUtils.EMPTY;
            IASTNode[] children = parent.getChildren();
            // If several declarator children exist, the last one wins; with none, the name stays
            // empty. The name keeps its qualification, e.g. "Suite::SetUp".
            for (IASTNode child : children) {
                if (child instanceof CPPASTFunctionDeclarator) {
                    CPPASTFunctionDeclarator current = (CPPASTFunctionDeclarator) child;
                    name = current.getName().toString();
                }
            }
            info.setFuncName(name);
            funcInfoSet.add(info);
        } else {
            IASTNode[] nodes = parent.getChildren();
            for (IASTNode child : nodes) {
                recurseNodes(child, funcInfoSet);
            }
        }
    }

    /**
     * 判断是否为按照测试流程编写的用例集
     *
     * @param functionSet         用例集
     * @param preTestFuncConfig   预处理函数集
     * @param doTestFuncConfig    执行流程函数集
     * @param cleanTestFuncConfig 清理函数集
     * @return true 按照测试流程编写 反之
     */
    public static boolean isTestCase(List<FunctionInfo> functionSet, String preTestFuncConfig,
                                     String doTestFuncConfig, String cleanTestFuncConfig) {
        // 提取用例集中的函数名集
        Set<String> funcNameSet = functionSet.stream().map(functionInfo -> {
            String funcName = functionInfo.getFuncName();
            // Only the segment after the last "::" is kept, e.g. "Suite::SetUp" gives "SetUp".
            if (funcName.contains("::")) {
                return funcName.substring(funcName.lastIndexOf("::") + 2);
            }
            return funcName;
        }).collect(Collectors.toSet());
        // 获取所有测试用例相关函数
        Set<String> testCaseFuncSet = TestCaseCheckUtil.getTestCaseFuncSet(preTestFuncConfig, doTestFuncConfig,
                cleanTestFuncConfig);
        // 取出用例集与相关函数集合的交集（如果有交集，则认为用例集为按照流程编写）
        Set<String> caseFuncSet = funcNameSet.stream()
                .filter(testCaseFuncSet::contains)
                .collect(Collectors.toSet());
        // True as soon as one short name is in the configured set; an empty function list gives
        // false.
        return CollectionUtils.isNotEmpty(caseFuncSet);
    }

    /**
     * Strips qualification the same way as isTestCase, so "Suite::DoTest" is checked as "DoTest"
     * against the names derived from doTestFunc.
     */
    public static boolean isProcessFunc(FunctionInfo functionInfo, String doTestFunc) {
        String funcName = functionInfo.getFuncName();
        if (funcName.contains("::")) {
            funcName = funcName.substring(funcName.lastIndexOf("::") + 2);
        }
        Set<String> processFuncs = TestCaseCheckUtil.getTestProcessFunc(doTestFunc);
        return processFuncs.contains(funcName);
    }

    public static boolean hasPathConnector(String result) {
        // Any backslash counts, while '/' counts only inside a double-quoted string: a / b gives
        // false, but open("dir/f") gives true.
        if (result.contains("\\")) {
            return true;
        }
        if (result.contains("/")) {
            return isStr(result);
        }
        return false;
    }

    // 判断 '/' 是否出现在双引号包围的字符串内
    private static boolean isStr(String result) {
        // The deque never holds more than one quote and acts as an inside-quotes flag: the first
        // '"' pushes, the next one pops. For x = "a/b" the '/' is met while the flag is set, so
        // true is returned.
        ArrayDeque<Character> stack = new ArrayDeque<>();
        for (char charAt : result.toCharArray()) {
            if (charAt == '/' && !stack.isEmpty()) {
                return true;
            }
            if (charAt == '"' && stack.isEmpty()) {
                stack.push(charAt);
            } else if (charAt == '"'){
                stack.poll();
            }
        }
        return false;
    }
}
