/*
 * Static helpers shared by the C test-case rules. They read rule options as ';'-separated function
 * names, collect function definitions, comments and literals from the CDT translation unit, and
 * test raw source lines for call patterns, file suffixes and absolute paths. A rule typically
 * calls checkFileType, then isTestCase, then builds a name-to-start-line map from getFunctionSet
 * and asks checkPreFunction, checkProcessFunction or checkCleanUpFunction for a line. To skip hits
 * inside comments, it pairs getCommentMap with isComment. No state is kept between calls, and each
 * call splits its option string again.
 */
package com.huawei.codebot.analyzer.cxx.testcase.utils;

import com.huawei.codebot.analyzer.cxx.testcase.FunctionInfo;
import com.huawei.codebot.analyzer.cxx.testcase.constant.CharacterConstant;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTLiteralExpression;

/**
 * 测试用例检查工具类
 */
public class TestCaseCheckUtil {

    /**
     * Compared with String.endsWith, so the match is case-sensitive and only '.c' paths pass
     * checkFileType; '.h' and '.cpp' do not.
     */
    private static final String FILE_SUFFIX = ".c";

    /**
     * isTestCase compares with equals, so 'TRUE' or ' true' does not mark every file as a test
     * case.
     */
    private static final String FILE_IS_TEST_CASE = "true";

    /**
     * hasAbsolutePath needs the colon split to give exactly this many parts, drive and path.
     */
    private static final int PATH_LEN = 2;

    /**
     * Required length of the part before the colon in hasAbsolutePath: one drive letter.
     */
    private static final int DRIVE_LETTER = 1;

    /**
     * 清理函数检查
     *
     * @param funcMap 所有的函数
     * @param cleanFuncConfig 清理函数的配置
     * @return
     */
    public static int checkCleanUpFunction(Map<String, Integer> funcMap, String cleanFuncConfig) {
        // A one-element array lets the lambda below write the result; 0 is returned when no
        // configured clean-up name is defined, and when several match, the last one visited in the
        // map's iteration order wins.
        int[] line = {0};
        // 清理函数的列表
        Set<String> preFuncSet = getFuncSetFromArgs(cleanFuncConfig);

        funcMap.forEach((key, value) -> {
            if (preFuncSet.contains(key)) {
                line[0] = value;
            }
        });

        return line[0];
    }

    /**
     * 测试过程函数检查
     * @param funcMap
     * @param doTestFuncConfig
     * @return
     */
    public static int checkProcessFunction(Map<String, Integer> funcMap, String doTestFuncConfig) {
        // -1 is returned when none of the configured names is defined; the process-function
        // comment rule stops on that value.
        int[] line = {-1};
        // 测试过程函数的列表
        Set<String> preFuncSet = getFuncSetFromArgs(doTestFuncConfig);

        funcMap.forEach((key, value) -> {
            if (preFuncSet.contains(key)) {
                line[0] = value;
            }
        });

        return line[0];
    }

    /**
     * 将方法提取出来
     * @param funcKey
     * @return
     */
    private static Set<String> getFuncSetFromArgs(String funcKey) {
        // 配置中的函数列表
        List<String> funcFromConfig = getFuncFromConfig(funcKey);
        // The set gives constant-time lookups in the forEach loops and drops names listed twice in
        // the option.
        return new HashSet<>(funcFromConfig);
    }

    /**
     * 获取前置函数的起始位置来判断测试数据是否有先于该函数来编写
     *
     * @param funcMap
     * @return
     */
    public static int checkPreFunction(Map<String, Integer> funcMap, String preFuncConfig) {
        // Integer.MAX_VALUE is returned when no configured pre function is defined, which is
        // larger than any real line number.
        int[] line = {Integer.MAX_VALUE};
        // 前置函数的列表
        Set<String> preFuncSet = getFuncSetFromArgs(preFuncConfig);

        funcMap.forEach((key, value) -> {
            if (preFuncSet.contains(key)) {
                line[0] = value;
            }
        });

        return line[0];
    }

    /**
     * 获取所有的代码注释
     *
     * @param fileModel
     * @return
     */
    public static IASTComment[] getComments(CxxFileModel fileModel) {
        IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();

        return comments;
    }


    /**
     * 测试过程函数处理
     *
     * @param funcDeclare
     * @param doTestFuncConfig
     * @return 是否存在
     */
    public static boolean isTestProcessFunc(String funcDeclare, String doTestFuncConfig) {
        // Null or empty text gives false before the option is parsed.
        if (StringUtil.isEmpty(funcDeclare)) {
            return false;
        }

        Set<String> doTestFuncSet = getFuncSetFromArgs(doTestFuncConfig);

        for (String temp : doTestFuncSet) {
            // The name plus '(' may appear anywhere in the text, so 'x_tc_do_test(' also counts;
            // text ending with ';' (CharacterConstant.COLON) is rejected. Example: 'void
            // tc_do_test(void)' gives true, 'void tc_do_test(void);' gives false.
            if (funcDeclare.contains(temp + "(") && !funcDeclare.endsWith(CharacterConstant.COLON)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否是断言函数
     *
     * @param funcDeclare
     * @param assetFuncConfig
     * @return 是否存在
     */
    public static boolean isAssertFunction(String funcDeclare, String assetFuncConfig) {
        if (StringUtil.isEmpty(funcDeclare)) {
            return false;
        }

        Set<String> assertFuncSet = getJsonArrFuncSet(assetFuncConfig);

        // 判断是否调用了断言函数
        for (String temp : assertFuncSet) {
            // Plain substring test with no '(' appended, so a configured 'ASSERT' also matches
            // 'ASSERT_EQ(' or any word that contains it.
            if (funcDeclare.contains(temp)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> getJsonArrFuncSet(String funcKey) {
        // Uses the same ';' split as getFuncSetFromArgs; duplicate names collapse in the set.
        Set<String> assertFuncSet = new HashSet<>(16);
        assertFuncSet.addAll(getFuncFromConfig(funcKey));
        return assertFuncSet;
    }

    /**
     * 将注释进行封装
     *
     * @param fileModel
     * @return
     */
    public static Map<Integer, Integer> getCommentMap(CxxFileModel fileModel) {
        IASTComment[] comments = getComments(fileModel);

        // The key is a comment's first line and the value its last. Two comments starting on the
        // same line share one key, so only the end of the one put last is kept. Insertion order
        // follows the comment array.
        Map<Integer, Integer> commentLineMap = new LinkedHashMap<>(comments.length);
        for (IASTComment comment : comments) {
            IASTFileLocation fileLocation = comment.getFileLocation();
            commentLineMap.put(fileLocation.getStartingLineNumber(), fileLocation.getEndingLineNumber());
        }

        return commentLineMap;
    }

    /**
     * 判断当前行是否是注释
     *
     * @param currentLine
     * @param commentLineMap
     * @return
     */
    public static boolean isComment(int currentLine, Map<Integer, Integer> commentLineMap) {
        boolean[] isComment = new boolean[1];
        commentLineMap.forEach((start, end) -> {
            if (currentLine >= start && currentLine <= end) {
                isComment[0] = true;
            }
        });

        return isComment[0];
    }

    /**
     * 方法是否是存在代码中，排除注释情况
     *
     * @param currentCode
     * @param targetFunc
     * @return
     */
    public static boolean containsTargetFunc(String currentCode, String targetFunc) {
        // Null or empty input on either side gives false.
        if (StringUtils.isEmpty(currentCode) || StringUtils.isEmpty(targetFunc)) {
            return false;
        }

        // Every occurrence on the line is inspected.
        int index = currentCode.indexOf(targetFunc);
        if (index < 0) {
            return false;
        }

        // A match at column 0 has no preceding character and counts at once.
        if (index == 0) {
            return true;
        }

        // Example with 'system(': in 'ret = system(c)' the hit at index 6 follows a space and
        // gives true; 'mysystem(c)' and 'x=system(c)' have a letter or '=' before the hit and give
        // false.
        while (index > 0) {
            // 目标前一位字符为空白字符时返回true
            String prefix = currentCode.substring(index - 1, index);
            // Stripping whitespace from the single preceding character leaves an empty string
            // exactly when that character is whitespace.
            String result = prefix.replaceAll("\\s*", "");
            if (StringUtils.isEmpty(result)) {
                return true;
            }
            // Searching from index + 1 moves past the current hit; indexOf returns -1 once none
            // remain, which ends the loop.
            index = currentCode.indexOf(targetFunc, index + 1);
        }

        return false;
    }

    /**
     * 判断数据是否是存储介质文件
     *
     * @param codeLine
     * @param storageSuffixes
     * @return
     */
    public static boolean containsTargetSuffix(String codeLine, List<String> storageSuffixes) {
        if (StringUtils.isEmpty(codeLine) || CollectionUtils.isEmpty(storageSuffixes)) {
            return false;
        }

        // All whitespace is removed first, so 'f( "a.xls" )' is tested as 'f("a.xls")'; length is
        // taken after this removal.
        String trimCode = codeLine.replaceAll("\\s*", "");
        int length = trimCode.length();

        for (String storageSuffix : storageSuffixes) {
            // 先判断是否包含在字符串中
            int index = trimCode.indexOf(storageSuffix);
            // 若字符串中存在该类型的后缀就判断后缀后面是否是引号
            if (index >= 0) {
                int nextIndex = index + storageSuffix.length();
                // A suffix that ends the line counts without a quote, e.g. the line 'name.xls';
                // past this check nextIndex + 1 is within length, so the substring below is in
                // range.
                if (nextIndex >= length) {
                    return true;
                }
                // Example: for '"a.xlsb"', '.xlsx' is absent and '.xls' is followed by 'b', so the
                // loop ends and false is returned.
                String next = trimCode.substring(nextIndex, nextIndex + 1);
                // When no quote follows, the remaining suffixes are still tried.
                // "\"r.xlsx\"" gives true because a quote follows ".xlsx".
                if (CharacterConstant.END_TAR.equals(next)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * 递归遍历代码树，获取所有的字面量及其所在行
     *
     * @param translationUnit
     * @return
     */
    public static Set<Map<String, Integer>> getVariablesAndParameters(IASTTranslationUnit translationUnit) {
        // Each literal becomes a one-entry map of its raw text to its start line. Equal text on
        // the same line collapses into one set entry, while the same text on different lines stays
        // separate.
        Set<Map<String, Integer>> list = new HashSet<>(16);
        parseNode(translationUnit, list);

        return list;
    }

    /**
     * 解析抽象树节点
     *
     * @param node
     * @param list
     */
    private static void parseNode(IASTNode node, Set<Map<String, Integer>> list) {
        // Only the C parser's literal node class is matched; the recursion below visits every
        // child whether or not this node matched.
        if (node instanceof CASTLiteralExpression) {
            Map<String, Integer> map = new HashMap<>(1);
            map.put(node.getRawSignature(), node.getFileLocation().getStartingLineNumber());
            list.add(map);
        }

        IASTNode[] nodes = node.getChildren();
        for (IASTNode ele : nodes) {
            parseNode(ele, list);
        }
    }

    /**
     * 判断文件是否是测试用例
     *
     * @param fileModel           文件模型
     * @param preFuncConfig       预处理方法
     * @param doTestFuncConfig    测试过程方法
     * @param cleanFuncConfig     清理方法
     * @param allFileIsTestCase   是否所有的都是测试用例文件
     * @return 是否
     */
    public static boolean isTestCase(CxxFileModel fileModel, String preFuncConfig, String doTestFuncConfig, String cleanFuncConfig, String allFileIsTestCase) {
        // 配置为所有文件都是测试用例时直接返回
        if (FILE_IS_TEST_CASE.equals(allFileIsTestCase)) {
            // The exact-"true" option returns before the translation unit is walked.
            return true;
        }

        // 获取所有的方法
        NavigableSet<FunctionInfo> functionSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        // Names are compared exactly with the configured ones; one defined pre, process or
        // clean-up function is enough to make the file a test case.
        Set<String> funcNameSet = functionSet.stream().map(FunctionInfo::getFuncName).collect(Collectors.toSet());
        Set<String> testCaseFuncSet = getTestCaseFuncSet(preFuncConfig, doTestFuncConfig, cleanFuncConfig);
        // 是否存在测试方法
        Set<String> caseFuncSet = funcNameSet.stream().filter(testCaseFuncSet::contains).collect(Collectors.toSet());

        return CollectionUtils.isNotEmpty(caseFuncSet);
    }

    /**
     * 获取测试用例中所有的方法名称配置
     *
     * @param preFuncConfig
     * @param doTestFuncConfig
     * @param cleanFuncConfig
     * @return
     */
    public static Set<String> getTestCaseFuncSet(String preFuncConfig, String doTestFuncConfig, String cleanFuncConfig) {
        // Union of the three option lists; an empty or null option adds nothing.
        Set<String> testCaseFuncSet = new HashSet<>(16);

        testCaseFuncSet.addAll(getFuncFromConfig(preFuncConfig));
        testCaseFuncSet.addAll(getFuncFromConfig(doTestFuncConfig));
        testCaseFuncSet.addAll(getFuncFromConfig(cleanFuncConfig));

        return testCaseFuncSet;
    }

    /**
     * 拉取配置文件的方法名称
     *
     * @param funcConfig
     * @return
     */
    public static List<String> getFuncFromConfig(String funcConfig) {
        if (StringUtils.isNotEmpty(funcConfig)) {
            // Only the whole string is trimmed, not each entry, so 'a; b' yields 'a' and ' b', and
            // 'a;;b' yields an empty entry between them. Trailing empty parts are dropped by
            // split, and the list returned by Arrays.asList is fixed-size.
            String[] funcArr = funcConfig.trim().split(";");
            return Arrays.asList(funcArr);
        }

        // A null or empty option gives a new empty list, so callers can always iterate or addAll.
        return new ArrayList<>(0);
    }

    /**
     * 获取测试过程函数
     *
     * @param doTestFuncConfig
     * @return
     */
    public static Set<String> getTestProcessFunc(String doTestFuncConfig) {
        // Same ';' split as checkProcessFunction uses, returned as a set.
        return getFuncSetFromArgs(doTestFuncConfig);
    }

    /**
     * 获取测试清理函数
     *
     * @param cleanFuncConfig
     * @return
     */
    public static Set<String> getPostFunc(String cleanFuncConfig) {
        // Same ';' split as checkCleanUpFunction uses, returned as a set.
        return getFuncSetFromArgs(cleanFuncConfig);
    }

    /**
     * 获取日志记录函数
     *
     * @param logFuncConfig
     * @return
     */
    public static Set<String> getLogFunc(String logFuncConfig) {
        // Same ';' split as the other option readers; the set form lets callers test membership.
        return getJsonArrFuncSet(logFuncConfig);
    }

    /**
     * 递归遍历树获取所有的函数定义
     *
     * @param translationUnit
     * @return
     */
    public static NavigableSet<FunctionInfo> getFunctionSet(IASTTranslationUnit translationUnit) {
        // A TreeSet, so FunctionInfo's natural ordering decides the iteration order, and
        // definitions that ordering treats as equal are kept once.
        NavigableSet<FunctionInfo> funcInfoSet = new TreeSet<>();
        recurseNodes(translationUnit, funcInfoSet);

        return funcInfoSet;
    }

    /**
     * 递归抽象树所有节点
     *
     * @param node
     * @param funcInfoSet
     */
    private static void recurseNodes(IASTNode node, NavigableSet<FunctionInfo> funcInfoSet) {
        // A definition is recorded and its children are not visited, so definitions nested inside
        // it are not collected; other nodes are searched recursively.
        if (node instanceof IASTFunctionDefinition) {
            FunctionInfo info = new FunctionInfo();
            info.setStartLine(node.getFileLocation().getStartingLineNumber());
            info.setEndLine(node.getFileLocation().getEndingLineNumber());

            IASTParameterDeclaration[] params = new IASTParameterDeclaration[0];

            if (node instanceof IASTFunctionDeclarator) {
                if (node instanceof IASTStandardFunctionDeclarator) {
                    params = ((IASTStandardFunctionDeclarator) node).getParameters();
                    IASTName name = ((IASTStandardFunctionDeclarator) node).getName();
                    info.setFuncName(name.toString());
                }
            } else {
                // Otherwise the declarator is expected as the second child, after the declaration
                // specifiers; if that child is not a standard function declarator, setFuncName is
                // not called and the parameter list stays empty.
                IASTNode[] children = node.getChildren();
                if (children[1] instanceof IASTStandardFunctionDeclarator) {
                    params = ((IASTStandardFunctionDeclarator) children[1]).getParameters();
                    IASTName name = ((IASTStandardFunctionDeclarator) children[1]).getName();
                    info.setFuncName(name.toString());
                }
            }

            List<String> paramsList = new ArrayList<>(10);
            for (IASTParameterDeclaration param : params) {
                String paramValue = param.getDeclarator().getRawSignature();
                paramsList.add(paramValue);

                // \W strips every non-word character, so '*buf' gives 'buf'; the stripped form is
                // added only when it differs from the raw declarator.
                String processedParamValue = paramValue.replaceAll("\\W", "");
                if (!processedParamValue.equals(paramValue)) {
                    paramsList.add(processedParamValue);
                }

                String paramType = param.getDeclSpecifier().getRawSignature();
                // Only the type text is checked for duplicates; declarator texts are always added.
                // Example: 'int f(char *buf, int a, int b)' gives ['*buf', 'buf', 'char', 'a',
                // 'int', 'b'].
                if (!paramsList.contains(paramType)) {
                    paramsList.add(paramType);
                }
            }

            info.setParamNames(paramsList);

            funcInfoSet.add(info);
        } else {
            IASTNode[] nodes = node.getChildren();
            for (IASTNode ele : nodes) {
                recurseNodes(ele, funcInfoSet);
            }
        }
    }

    /**
     * 判断代码文件类型，若不是.c文件直接跳过
     *
     * @param fileModel
     * @return
     */
    public static boolean checkFileType(CxxFileModel fileModel) {
        // A null model or a null or empty path gives false.
        if (fileModel == null) {
            return false;
        }

        String filePath = fileModel.getFilePath();
        return !StringUtils.isEmpty(filePath) && filePath.endsWith(FILE_SUFFIX);
    }

    /**
     * 判断字符串是否是绝对路径
     * windows 判断字符串是否是绝对路径
     *
     * @param codeLine
     * @return 绝对路径返回true, 否则返回false
     */
    public static boolean hasAbsolutePath(String codeLine) {
        // All double quotes are removed and the ends trimmed, so the method expects just the
        // literal's text: '"C:/x"' becomes 'C:/x', while 'path = "C:/x"' leaves 'path = C' before
        // the colon and fails the drive-letter test.
        String result = codeLine.replace(CharacterConstant.END_TAR, "").trim();

        // 以/开头的路径是linux的绝对路径
        if (result.startsWith(CharacterConstant.LEFT_SLASH)) {
            // Example: '/tmp/a' returns true here without any colon check.
            return true;
        }

        if (!result.contains(CharacterConstant.SEMICOLON)) {
            return false;
        }

        // SEMICOLON holds ':'. split drops trailing empty parts, so 'C:' gives one part and
        // returns false, and 'a:b:c' gives three parts.
        String[] pathArr = result.split(CharacterConstant.SEMICOLON);

        if (pathArr.length != PATH_LEN) {
            return false;
        }

        if (pathArr[0].length() != DRIVE_LETTER) {
            return false;
        }

        // Example: 'C:/data' splits into 'C' and '/data' and gives true; '1:/data' fails the
        // alphabetic test.
        return Character.isAlphabetic(pathArr[0].charAt(0)) && pathArr[1].startsWith("/");
    }
}
