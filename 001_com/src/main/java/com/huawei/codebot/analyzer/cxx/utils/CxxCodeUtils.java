/*
 * Static helpers for C/C++ analysis built on the Eclipse CDT parser. They strip comments and
 * string literals from source lines, turn AST node offsets into columns and indentation, and parse
 * a file into a translation unit. They also classify nodes (macro expansions, plain declarators,
 * nodes followed by parse problems), build function signatures with a visitor, and add edit
 * actions to a defect's fix option. Offsets flow from initPerLineOffsetOfFileCode into
 * calcNodeIndentation and on to calcLineIndentation, so all three must see the same text. The
 * class keeps no mutable state, only precompiled patterns and list-index constants.
 */
package com.huawei.codebot.analyzer.cxx.utils;

import com.huawei.codebot.analyzer.cxx.pclint.PclintUtils;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.codeparsing.cxx.PreprocessedFile;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.framework.utils.CodeUtils;
import com.huawei.codebot.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTMacroExpansionLocation;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNodeLocation;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTProblemHolder;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.parser.DefaultLogService;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IParserLogService;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTArrayDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTArrayDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static; callers pass every piece of context in as arguments.
 */
public class CxxCodeUtils {
    private static final Logger logger = LoggerFactory.getLogger(CxxCodeUtils.class);

    // 计算节点缩进中的四个参数
    private static final int INDENT_CNT = 4;
    /**
     * Positions inside each inner list of the map that transResultMapToNewMap reads: indent value,
     * line number, then parent-node mark.
     */
    private static final int INDENT_VAL_INDEX = 0;
    private static final int LINE_NUM_INDEX = 1;
    private static final int PARENT_NODE_MARK_INDEX = 2;

    /**
     * Matches any trailing whitespace, but trimEnd uses it only as a gate and then removes plain
     * spaces alone.
     */
    private static final Pattern TRAILING_SPACES = Pattern.compile("\\s+$");

    private static final Pattern LEADING_SPACES = Pattern.compile("^\\s+");

    /**
     * getIndentStr takes the start of the first match as the width of the line's leading
     * whitespace.
     */
    private static final Pattern NON_SPACES = Pattern.compile("\\S+");

    /**
     * Splits the code into lines and delegates, so the translation unit's comment line numbers
     * must refer to this same code.
     */
    public static String[] removeComment(final String code,
                                          IASTTranslationUnit translationUnit,
                                          final String replaceChar) {
        String[] codeList = CodeUtils.getLinesArray(code);
        return removeCodeListComment(codeList, translationUnit, replaceChar);
    }

    /**
     * Edits codeList in place and returns the same array; with no translation unit the lines come
     * back unchanged. Comment locations are 1-based, hence every index is line minus one.
     */
    public static String[] removeCodeListComment(final String[] codeList,
                                          IASTTranslationUnit translationUnit,
                                          final String replaceChar) {

        if (translationUnit == null) {
            return codeList;
        }

        IASTComment[] comments = translationUnit.getComments();

        for (IASTComment comment : comments) {

            if (comment.isBlockComment()) {
                int startLine = comment.getFileLocation().getStartingLineNumber();
                int endLine = comment.getFileLocation().getEndingLineNumber();
                String[] blockList = CodeUtils.getLinesArray(comment.getRawSignature());
                for (int i = startLine - 1; i < endLine; i++) {
                    String commentLine = blockList[i - (startLine - 1)];
                    // String.replace substitutes every occurrence of the comment text on that
                    // line, not only the one at the comment's position.
                    codeList[i] = codeList[i].replace(commentLine, replaceChar);
                }
            } else {
                // A line comment lies on one line, so only its starting line is edited.
                int line = comment.getFileLocation().getStartingLineNumber();
                final String commentLine = comment.getRawSignature();
                codeList[line - 1] = codeList[line - 1].replace(commentLine, replaceChar);
            }
        }

        return codeList;
    }

    /**
     * Same per-line replacement as removeCodeListComment but only for block comments. The
     * translation unit is dereferenced directly, so it must not be null here.
     */
    public static String[] removeBlockComment(final String code,
                                         IASTTranslationUnit translationUnit,
                                         final String replaceChar) {
        String[] codeList = CodeUtils.getLinesArray(code);
        IASTComment[] comments = translationUnit.getComments();

        for (IASTComment comment : comments) {

            if (comment.isBlockComment()) {
                int startLine = comment.getFileLocation().getStartingLineNumber();
                int endLine = comment.getFileLocation().getEndingLineNumber();
                String[] blockList = CodeUtils.getLinesArray(comment.getRawSignature());
                for (int i = startLine - 1; i < endLine; i++) {
                    String commentLine = blockList[i - (startLine - 1)];
                    codeList[i] = codeList[i].replace(commentLine, replaceChar);
                }
            }
        }

        return codeList;
    }

    /**
     * @param lineCode 一行代码
     * @return 返回去除注释后的代码
     */
    public static String removeComment(final String lineCode) {
        if (lineCode == null || lineCode.isEmpty()) {
            return "";
        }

        String value = lineCode.replaceAll("//.*($|\n|\r\n)", "");
        value = value.replaceAll("(?s)/\\*.*?\\*/","");
        return value;
    }

    /**
     * pre processing
     *
     * @param rootNode 根节点
     * @return 行号到该行及之前所有行累计长度的映射
     */
    public static Map<Integer, Integer> initPerLineOffsetOfFileCode(final IASTNode rootNode) {
        Map<Integer, Integer> perLineOffsetOfFileCode = new HashMap<>();
        if (rootNode == null) {
            return new HashMap<>();
        }

        String[] fileCodeList = rootNode.getRawSignature().split("\\n");
        for (int i = 0; i < fileCodeList.length; i++) {
            if (i == 0) {
                perLineOffsetOfFileCode.put(0, getLineLength(i, fileCodeList));
            } else {
                int offset = perLineOffsetOfFileCode.get(i - 1) + getLineLength(i, fileCodeList);
                perLineOffsetOfFileCode.put(i, offset);
            }
        }

        return perLineOffsetOfFileCode;
    }

    /**
     * In both branches the result is the split piece's length plus one: "ab\r" gives 2+2 and "ab"
     * gives 2+1. A trailing \r therefore counts as part of a CRLF break.
     */
    private static int getLineLength(final int index, final String[] fileCodeList) {

        String lineStr = fileCodeList[index];

        String lineBreak = "";
        if (lineStr.endsWith("\r")) {
            lineStr = lineStr.substring(0, lineStr.length() - 1);
            lineBreak = "\r\n";
        } else {
            lineBreak = "\n";
        }

        int makeup = lineBreak.length();
        return lineStr.length() + makeup;
    }


    /**
     * 计算节点的缩进
     *
     * @param node                    节点
     * @param nodeLineIndex           节点所在行的索引
     * @param perLineOffsetOfFileCode 每行累计偏移
     */

    public static int calcNodeIndentation(final IASTNode node,
                                   final int nodeLineIndex,
                                   final Map<Integer, Integer> perLineOffsetOfFileCode) {

        if (nodeLineIndex >= perLineOffsetOfFileCode.size()) {
            return -1;
        }

        int indent = 0;
        if (nodeLineIndex >= 0) {
            int allPreLinesLength;
            if (nodeLineIndex == 0) {
                allPreLinesLength = 0;
            } else {
                allPreLinesLength = perLineOffsetOfFileCode.get(nodeLineIndex - 1);
            }

            indent = node.getFileLocation().getNodeOffset() - allPreLinesLength;
        }
        return indent;
    }

    /**
     * 构造ASTTranslationUnit
     *
     * @param cCodeFile 需要解析的文件
     * @return ASTTranslationUnit
     */
    public static IASTTranslationUnit createTranslationUnit(String cCodeFile) {

        IASTTranslationUnit translationUnit = null;
        FileContent fileContent = null;

        //使用中间变换过的文件解析ast
        fileContent = FileContent.createForExternalFileLocation(cCodeFile);

        Map<String, String> definedSymbols = new HashMap<>();
        String[] includePaths = new String[0];

        IScannerInfo info = new ScannerInfo(definedSymbols, includePaths);
        IParserLogService log = new DefaultLogService();
        IncludeFileContentProvider emptyIncludes = IncludeFileContentProvider.getEmptyFilesProvider();

        int opts = 8;
        try {
            translationUnit =
                    GPPLanguage.getDefault().getASTTranslationUnit(fileContent, info, emptyIncludes, null, opts, log);

        } catch (CoreException e) {
            logger.error("produce translationUnit for " + cCodeFile + " failed");
            logger.error(e.getMessage());
        } finally {
            // The file is deleted in finally whether or not parsing succeeded, so callers must
            // pass a file they are willing to lose, such as a temporary copy.
            boolean delete = new File(cCodeFile).delete();
            if (!delete) {
                logger.error("delete file failed.");
            }
        }

        return translationUnit;
    }
    /**
     * @param node 要判断的node
     * @return 是否为宏展开
     */
    public static boolean existMacroExpansion(IASTNode node) {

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


    /**
     * @param filePath 要解析的文件
     * @throws IOException
     */
    public static CxxFileModel getCxxFileModel(final String filePath) throws IOException {

        if (!Files.exists(Paths.get(filePath))) {
            logger.error("can not find file {}", filePath);
            return null;
        }

        CxxCodeAnalyzer cxxCodeAnalyzer = new CxxCodeAnalyzer();
        PreprocessedFile processedFile = CxxCodeAnalyzer.preprocess(filePath, true);
        CxxFileModel fileModel = cxxCodeAnalyzer.extractCxxFileModel(filePath, processedFile);
        if (fileModel == null) {
            logger.error("fileModel is null for file: " + filePath);
            return null;
        }

        if (StringUtils.isBlank(fileModel.getFileContent())) {
            logger.error("file content is null or empty. " + filePath);
            return null;
        }

        int retryTimes = 5;
        int cnt = 0;

        // cnt runs from 0 and the loop gives up only once cnt exceeds 5, so at most six retry
        // attempts are made after the first missing AST.
        while (fileModel.getAstTranlationUnit() == null) {

            if (cnt > retryTimes) return null;

            FileUtils.writeResultsToNewFile(processedFile.getModifiedFilePath(), processedFile.getFileContent(),
                    processedFile.getCharset());

            logger.error("retry to create ast unit times: " + cnt);
            IASTTranslationUnit translationUnit = CxxCodeAnalyzer.getTranslationUnit(processedFile);
            if (translationUnit != null) {
                logger.info("retry success in {} time.", cnt);
                fileModel.setAstTranlationUnit(translationUnit);
                break;
            }
            cnt++;
        }
        return fileModel.getAstTranlationUnit() != null ? fileModel : null;
    }

    /**
     * Comments go before literals so that a quote inside a comment cannot switch string mode on;
     * for `x = 1; // "` the comment is gone before the quote is scanned.
     */
    public static String removeCommentAndStrLiteral(String lineCode) {
        return CxxCodeUtils.removeStrLiteral(CxxCodeUtils.removeComment(lineCode));

    }

    /**
     * Keeps the quote characters and drops whatever lies between them. For example, `s = "a,b"; c
     * = 'x';` becomes `s = ""; c = '';`.
     */
    public static String removeStrLiteral(String lineCode) {
        if (lineCode == null || lineCode.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();

        boolean isString = false;
        boolean isChar = false;

        char[] charArray = lineCode.toCharArray();
        for (int idx = 0; idx < charArray.length; ++idx) {
            char ch = charArray[idx];
            // An unescaped double quote flips string mode and is kept. A double quote after a
            // backslash is dropped without flipping, so "a\"b" yields "" as one literal.
            if (ch == '"') {
                if (idx == 0) {
                    isString = !isString;
                    sb.append(ch);
                } else if (charArray[idx - 1] != '\\') {
                    isString = !isString;
                    sb.append(ch);
                }
            } else if (ch == '\'' && !isString) {
                isChar = !isChar;
                sb.append(ch);
            } else {
                if (!isString && !isChar) {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 统计子串在文本中不重叠出现的次数
     */
    public static int subStringNumbers(String text, String specialStr) {
        // Searching resumes just after each match, so for "aaaa" and "aa" the matches start at 0
        // and 2 and the count is 2.
        int kk = 0, aa = 0;
        int aaLength = specialStr.length();
        while (aa != -1) {
            aa = text.indexOf(specialStr, aa);
            if (aa != -1) {
                kk++;
                aa += aaLength;
            }
        }
        return kk;
    }

    /**
     * @param node 要判断的node
     * @return 是否是宏展开
     */
    public static boolean isMacroExpansion(IASTNode node) {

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

    /**
     * 获取成员函数的函数声明符
     */
    public static ArrayList<CPPASTFunctionDeclarator> getCPPFunctionDeclarators(IASTDeclaration declaration) {
        ArrayList<CPPASTFunctionDeclarator> functionDeclarators = new ArrayList<>();
        if (declaration instanceof IASTSimpleDeclaration) {
            IASTSimpleDeclaration memberDeclaration = (IASTSimpleDeclaration) declaration;
            IASTDeclarator[] declarators = memberDeclaration.getDeclarators();
            for (IASTDeclarator declarator : declarators) {
                if (declarator instanceof CPPASTFunctionDeclarator) {
                    CPPASTFunctionDeclarator functionDeclarator = (CPPASTFunctionDeclarator) declarator;
                    functionDeclarators.add(functionDeclarator);
                }
            }
        }
        return functionDeclarators;
    }

    /**
     * 获取包含==或!=的条件表达式
     */
    public static ArrayList<IASTBinaryExpression> getEqualAndNotEqualConditions(IASTExpression condition) {

        ArrayList<IASTBinaryExpression> comparisonConditions = new ArrayList<IASTBinaryExpression>();
        if (condition instanceof IASTBinaryExpression) {
            IASTBinaryExpression binaryExpression = (IASTBinaryExpression) condition;
            int op = binaryExpression.getOperator();
            if (op == IASTBinaryExpression.op_equals || op == IASTBinaryExpression.op_notequals) {
                comparisonConditions.add(binaryExpression);
            } else if (op == IASTBinaryExpression.op_logicalAnd || op == IASTBinaryExpression.op_logicalOr) {
                comparisonConditions.addAll(getEqualAndNotEqualConditions(binaryExpression.getOperand1()));
                comparisonConditions.addAll(getEqualAndNotEqualConditions(binaryExpression.getOperand2()));
            }
        }
        return comparisonConditions;
    }

    /**
     * 解析从AST获得的签名信息  并去除多余的空格和换行符
     */
    public static String parseSignatureFromAST(IASTFunctionDeclarator functionDeclarator) {
        SignatureVisitor signatureVisitor = new SignatureVisitor();
        functionDeclarator.accept(signatureVisitor);
        String signature = signatureVisitor.getSignature();

        return signature;
    }

    /**
     * @param lineCode 一行代码
     * @return 行首空格和tab的个数
     */
    public static int calcLineIndent(String lineCode) {
        int cnt = 0;
        for (char chr : lineCode.toCharArray()) {
            if (chr == ' ' || chr == '\t') {
                cnt++;
            } else {
                break;
            }
        }

        return cnt;
    }

    /**
     * 移除尾部空格
     *
     * @param string string
     * @return string
     */
    public static String trimEnd(String string) {
        String ret = string;
        if (TRAILING_SPACES.matcher(ret).find()) {
            int i = ret.length();
            for (int iter = ret.length() - 1; iter >= 0 && ret.charAt(iter) == ' '; --iter) {
                --i;
            }
            ret = ret.substring(0, i);
        }
        return ret;
    }

    /**
     * 移除前部空格
     *
     * @param string string
     * @return string
     */
    public static String trimBegin(String string) {
        String ret = string;
        if (LEADING_SPACES.matcher(ret).find()) {
            int i = 0;
            for (int iter = 0; iter < string.length() && ret.charAt(iter) == ' '; ++iter) {
                ++i;
            }
            ret = ret.substring(i);
        }
        return ret;
    }

    /**
     * 解析签名的辅助visitor
     */
    public static class SignatureVisitor extends ASTVisitor {

        /**
         * Used in leave to collapse every run of whitespace, including CR and LF, into a single
         * space.
         */
        private static final Pattern MULTIPLY_WHITE_SPACE_REPLACE_PATTERN = Pattern.compile("(\\s|\r|\n)+");

        protected String mSignature;

        public SignatureVisitor() {
            // Both flags are required; without the parameter flag visit(IASTParameterDeclaration)
            // would never run and the signature would show no parameters.
            shouldVisitDeclarators = true;
            shouldVisitParameterDeclarations = true;
            mSignature = "";
        }

        public String getSignature() { return mSignature; }

        @Override
        public int visit(IASTDeclarator declarator) {

            if (declarator instanceof IASTFunctionDeclarator) {

                IASTFunctionDeclarator functionDeclarator = (IASTFunctionDeclarator) declarator;

                // Walks up to the nearest enclosing class, struct or union to prefix "Name::". An
                // out-of-line definition such as A::f has no such ancestor, but its qualified name
                // already carries the prefix.
                IASTNode current = declarator.getParent();
                String className = "";
                while (current != null) {
                    if (current instanceof IASTCompositeTypeSpecifier) {
                        className = ((IASTCompositeTypeSpecifier) current).getName().toString() + "::";
                        break;
                    }
                    current = current.getParent();
                }
                mSignature = className + functionDeclarator.getName().toString() + "(";
                return PROCESS_CONTINUE;
            }
            return PROCESS_CONTINUE;
        }

        @Override
        public int leave(IASTDeclarator declarator) {
            if (declarator instanceof IASTFunctionDeclarator) {

                IASTFunctionDeclarator functionDeclarator = (IASTFunctionDeclarator) declarator;
                // const follows ")" with no space between, and whitespace is collapsed only now
                // that the whole signature is built.
                mSignature += ")";
                if (functionDeclarator instanceof ICPPASTFunctionDeclarator) {
                    ICPPASTFunctionDeclarator cppFuncDeclarator = (ICPPASTFunctionDeclarator) functionDeclarator;
                    if (cppFuncDeclarator.isConst()) {
                        mSignature += "const";
                    }
                }
                Matcher matcher = MULTIPLY_WHITE_SPACE_REPLACE_PATTERN.matcher(mSignature);
                mSignature = matcher.replaceAll(" ");
            }
            return PROCESS_CONTINUE;
        }

        @Override
        public int visit(IASTParameterDeclaration parameterDeclaration) {

            // Every parameter after the first is preceded by a bare comma, with no space.
            if (!mSignature.endsWith("(")) {
                mSignature += ",";
            }

            IASTDeclSpecifier specifier = parameterDeclaration.getDeclSpecifier();
            // The declaration specifier is copied as written, so it keeps qualifiers such as
            // const.
            mSignature += specifier.getRawSignature();

            IASTDeclarator declarator = parameterDeclaration.getDeclarator();
            String declaratorRawSignature = declarator.getRawSignature();
            // The first whole-word occurrence of the parameter name is removed from the declarator
            // text. For "*p" this leaves "*". For an unnamed parameter the name is empty, so the
            // whole text is kept.
            String declaratorSignature = declaratorRawSignature.replaceFirst(
                    "\\b" + Pattern.quote(declarator.getName().toString()) + "\\b", "").trim();
            if (!declaratorSignature.isEmpty()) {
                mSignature += " " + declaratorSignature;
            }

            return PROCESS_CONTINUE;
        }
    }

    /**
     * Detects line comments that hold a commented-out conditional directive with no space after
     * the slashes: "  //#endif" matches, "// #endif" does not.
     */
    public static boolean isPrecompileComment(String comment) {
        String trimComment = comment.trim();
        return trimComment.startsWith("//#if") || trimComment.startsWith("//#endif") || trimComment.startsWith("//#else") || trimComment.startsWith("//#elif");
    }

    /**
     * Prefix tests, so "#ifdef" and "#ifndef" also match, while "# if" with a space after the hash
     * does not.
     */
    public static boolean isPreCompile(String code) {
        String trimCode = code.trim();
        return trimCode.startsWith("#if") || trimCode.startsWith("#else") || trimCode.startsWith("#elif") || trimCode.startsWith("#endif");
    }

    /**
     * Returns the leading whitespace of the line; "\t  x = 1" gives "\t  ". A line with no
     * non-space character gives "" because position stays 0.
     */
    public static String getIndentStr(String defectLine) {
        Matcher matcher = NON_SPACES.matcher(defectLine);
        int position = 0;
        if (matcher.find()) {
            position = matcher.start();
        }
        return defectLine.substring(0, position);
    }

    /**
     * 转义特殊字符,如 | , ^  等等
     * @param chars,特殊字符集合, originalStr,原字符串
     * @return String 转义后字符串
     */
    public static String escapeSingleChar(char[] chars, String originalStr) {
        for (char specicalChar : chars) {
            originalStr= originalStr.replace(String.valueOf(specicalChar), "\\" + specicalChar);
        }
        return originalStr;
    }
    /**
     * 判断含模板的字符串是否含有多个参数
     * @param code,含模板的字符串
     * @return boolean
     */
    public static boolean hasMultipleArguments(String code) {
        Deque<Character> stack = new LinkedList<>();
        for(int i = code.indexOf('<'); i < code.length(); i++) {
            char ch = code.charAt(i);
            if(ch == '<' || ch == '(') {
                stack.push(ch);
            }
            if(!stack.isEmpty() && (ch == '>' || ch == ')')) {
                stack.pop();
            }
            if(ch == ',' && stack.size() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 语法解析失败判断
     */
    public static boolean mayParseError(IASTNode node) {

        // 获取该节点父节点的所有孩子节点
        IASTNode parent = node.getParent();
        if (parent == null) {
            return false;
        }

        IASTNode[] brotherNodes = node.getParent().getChildren();

        // 找到当前节点在父节点中的位置index
        int index = Arrays.asList(brotherNodes).indexOf(node);

        // 判断index+1所在的节点是不是ProblemHolder 节点,是表示解析失败
        return index < brotherNodes.length - 1 && (brotherNodes[index + 1] instanceof IASTProblemHolder);
    }

    /**
     * 修改一行代码
     */
    public static void updateLine(final DefectInstance defectInstance, final int lineNum, final String fixCode) {

        if (defectInstance == null) {
            return;
        }

        FixOption option = getUniqueFixOption(defectInstance);
        option.addAction(new FixAction(
                new FixRange(lineNum, 0, lineNum, null), fixCode,
                new File(defectInstance.getMainBuggyFilePath()).toURI().toString()));
    }

    /**
     * 插入
     */
    public static void insert(final DefectInstance defectInstance, final int insertLineNum, final int insertColumnNum, final String insertCode) {

        if (defectInstance == null) {
            return;
        }

        FixOption option = getUniqueFixOption(defectInstance);
        option.addAction(new FixAction(
                new FixRange(insertLineNum, insertColumnNum, insertLineNum, insertColumnNum), insertCode,
                new File(defectInstance.getMainBuggyFilePath()).toURI().toString()));
    }

    /**
     * 修改连续多行代码
     */
    public static void updateRangeLine(final DefectInstance defectInstance, final int startLineNum, final int endLineNum, final String fixCode) {

        if (defectInstance == null) {
            return;
        }

        FixOption option = getUniqueFixOption(defectInstance);
        option.addAction(new FixAction(
                new FixRange(startLineNum, 0, endLineNum, null), fixCode,
                new File(defectInstance.getMainBuggyFilePath()).toURI().toString()));
    }

    /**
     * 删除多行代码
     */
    public static void deleteLines(final DefectInstance defectInstance, final int from, final int to) {

        if (defectInstance == null) {
            return;
        }

        FixOption option = getUniqueFixOption(defectInstance);
        option.addAction(new FixAction(
                new FixRange(from, 0, to + 1, 0), "",
                new File(defectInstance.getMainBuggyFilePath()).toURI().toString()));
    }

    /**
     * Every edit helper goes through here, so all their actions gather on the one option the
     * defect returns.
     */
    public static FixOption getUniqueFixOption(final DefectInstance defectInstance) {
        return defectInstance.getUniqueFixOption();
    }

    /**
     * 获取变量表达式IASTIdExpression下的名字
     */
    public static String getIdExpressionName(IASTNode node) {
        String expName = "";
        if (!(node instanceof IASTIdExpression)) {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                expName = getIdExpressionName(child);
                if (!expName.isEmpty()) {
                    return expName;
                }
            }
            return expName;
        } else {
            expName = node.getRawSignature();
            return expName;
        }
    }

    /**
     * 通过地址计算行数 减去只有反斜杠的行
     *
     * @param codeList 代码
     * @param start    起始地址
     * @param end      截止地址
     */
    public static Integer getAbsoluteLength(String[] codeList, Integer start, Integer end) {
        Integer length = end - start + 1;
        String[] code = Arrays.copyOfRange(codeList, start, end + 1);
        Integer blankRow = 0;
        for (int i = 0; i < code.length; i++) {
            //去除只有反斜杠的行
            if (code[i] != null && Pattern.matches("\\s*\\\\\\s*", code[i])) {
                blankRow++;
            }
        }
        return length - blankRow;
    }

    /**
     * 获取switch的绝对列
     *
     * @param list    代码
     * @param astNode 节点
     * @return 列
     */
    public static int getSwitchStartPosition(List<String> list, IASTNode astNode) {
        int index = astNode.getFileLocation().getStartingLineNumber();
        if (index <= list.size()) {
            return list.get(index - 1).indexOf("switch");
        }
        return -1;
    }

    /**
     * 判断代码行是否已某指定字符结尾
     */
    public static boolean endsWith(String lineCode, String suffix) {
        String value = lineCode.trim();

        if (value.endsWith("\\")) {
            value = value.substring(0, value.length() - 1);
            value = value.trim();
        }

        return value.endsWith(suffix);
    }

    /**
     * 方法名: isDeclarator
     * 功能: 判断当前节点是否为声明
     */
    public static boolean isDeclarator(IASTNode node){
        if(!(node.getClass().equals(CPPASTDeclarator.class)
                ||node.getClass().equals(CASTDeclarator.class)
                ||node.getClass().equals(CASTArrayDeclarator.class)
                ||node.getClass().equals(CPPASTArrayDeclarator.class))){
            return false;
        }
        return true;
    }

    /**
     * @return 当前系统时间戳
     */
    public static String getTimeStamp() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return sdf.format(new Date());
    }

    /**
     * 对字符串查看是否满足正则
     */
    public static boolean regexSearch(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }




    /**
     * 获取需要格式化的代码起点
     *
     * @param inputIndex     意义暂时不明确
     * @param fileLines      解析出来的所有代码行
     * @param lineBreak      换行符类型
     * @return 需要格式化的代码起点
     */
    public static Integer getPreCodeLineIndex(Integer inputIndex, List<String> fileLines, String lineBreak) {
        int index = inputIndex;
        // 多行注释的标志
        int multiCommentLinesFlag = 0;
        String commentLines = "";
        int startIndexToFormat = index;


        // 以下当while判断真的时候 使用continue来继续循环
        while (index >= 0) {
            // Each line is restored by CodeUtils.restoreConditionPreCompileStmt before the tests
            // below, so they see the restored text.
            String line = fileLines.get(index);
            // 代码还原，还原宏定义、if、define等
            line =  CodeUtils.restoreConditionPreCompileStmt(line);
            // Blank lines are skipped without changing the multi-line comment state.
            if (regexSearch("^\\s*$", line)) {
                // 空行
                index--;
                continue;
            } else if (regexSearch("^\\s*//", line)
                    || (regexSearch("^\\s*\\/\\*", line) && regexSearch("\\*\\/\\s*$", line))||regexSearch("^\\s*\\/\\*[^\\*\\/]+\\*/\\s*//",line)) {
                // 对应下面三种情况：单行注释、单行多行注释、/*fdsafods*/ // fdafdsafaf
                commentLines = line + lineBreak + commentLines;
                index--;
                continue;
            } else if (regexSearch("\\*\\/\\s*$", line) && !regexSearch("\\s*\\/\\*", line)){
                // 多行注释的结尾行
                multiCommentLinesFlag = 1;
                commentLines = line + lineBreak + commentLines;
                index--;
                continue;
            } else if ((regexSearch("\\/\\*[^\\*\\/]+$", line) || regexSearch("/\\*$", line)) && multiCommentLinesFlag == 1) {
                // 有* / 注释的下一行是前面有代码的右多行注释的情况，或者 是右多行注释
                multiCommentLinesFlag = 0;
                commentLines = line + lineBreak + commentLines;
                // index is decremented before the break below, so it already points above the
                // opener; the final check steps back to that opener line.
                index--;
                // If the opener line itself starts with a comment, the comment block continues
                // upward; otherwise code precedes the comment on that line and the walk stops.
                if (regexSearch("^\\s*//", line) || regexSearch("^\\s*/\\*", line))
                    // 多行注释就不停
                    continue;
                else
                    break;
            } else {
                if (multiCommentLinesFlag == 1) {
                    // 抵在多行注释下面
                    commentLines = line + lineBreak + commentLines;
                    index--;
                } else {
                    // 其他情况退出
                    break;
                }
            }
        }

        // When the line just after the stop opens an unclosed block comment after code, that line
        // becomes the start; otherwise the start is the line where the walk stopped.
        if (index == inputIndex) {
            startIndexToFormat = index;
        } else if (regexSearch("\\/\\*[^\\*\\/]+$", fileLines.get(index + 1)) && !regexSearch("^\\s*/\\*", fileLines.get(index + 1))) {
            // 对应右多行注释情况  返回上一行作为起始行
            startIndexToFormat = index + 1;
        } else {
            startIndexToFormat = index;
        }

        return startIndexToFormat;
    }

    /**
     * 计算代码行缩进
     */
    public static int calcIndent(String codeLine){
        char[]lineChar=codeLine.toCharArray();
        int cnt=0;

        for (int i = 0; i < lineChar.length && Character.isWhitespace(lineChar[i]); i++) {
            cnt++;
        }
        return cnt;
    }


    /**
     * 文件读取转换为预处理文件
     *
     * @param filePath 文件路径
     * @return 预处理文件
     */
    public static PreprocessedFile readFileToPreFile(String filePath) throws IOException {
        boolean hasExternC = false;
        if (StringUtils.isBlank(filePath)) {
            logger.warn("File path to be read is null");
            return new PreprocessedFile(hasExternC,"");
        }
        Charset charset = FileUtils.detectCharset(filePath);
        StringBuilder fileData = new StringBuilder(1000);
        byte[] bytes = Files.readAllBytes(Paths.get(filePath));
        String con = new String(bytes, charset);
        con = con.replace("\r", "");
        String[] list = con.split("\n");
        String lineContentTrim = "";
        for (String lineContent : list) {
            // A byte order mark is removed wherever it occurs in the line, not only at its start.
            if (lineContent.startsWith("\uFEFF")) {
                lineContent = lineContent.replace("\uFEFF", "");
            }
            lineContentTrim = lineContent.trim();
            // Any directive beginning "#if", including "#ifdef X" and "#ifndef X", is replaced
            // whole by "#if 1", and every #elif becomes "#elif 1". As a result each first
            // conditional branch is parsed as active.
            if (lineContentTrim.startsWith("#if")) {
                lineContent = "#if 1";
            }
            if (lineContentTrim.startsWith("#elif")) {
                lineContent = "#elif 1";
            }
            // Records whether any line starts with extern "C" or extern "c".
            if (!hasExternC && lineContentTrim.startsWith("extern \"C\"")
                    || lineContent.trim().startsWith("extern \"c\"")) {
                hasExternC = true;
            }
            fileData.append(lineContent + "\n");
        }
        return new PreprocessedFile(hasExternC,fileData.toString());
    }

    /**
     * 判断是否需要去检查ArrayList（对象{}列表）的格式
     *
     * @param lineCode 当前代码行
     * @param indent   之前发现的缩进
     * @return 是否需要检查
     */
    public static boolean needCheckArrayList(String lineCode, int indent) {
        boolean needCheck = true;
        if (lineCode.matches(".*}\\s*,\\s*\\{.*")) {
            // 判断之前是否已经格式化出问题，当之前的,后面没有}的时候，则表示并非是多个{}列表。
            char[] lineCodeChrArr = lineCode.toCharArray();
            for (int indx = indent - 1; indx >= 0; indx--) {
                if (lineCodeChrArr[indx] == ',') {
                    for (int indx2 = indx - 1; indx2 >= 0; indx2--) {
                        if (lineCodeChrArr[indx2] == '}' && isAllWhiteSpace(lineCodeChrArr,indx,indx2)) {
                            needCheck = false;
                            break;
                        }
                    }
                }
            }
        }
        return needCheck;
    }

    /**
     * Only ' ' counts as white space here, so a tab between the brace and the comma gives false;
     * adjacent positions give true.
     */
    private static boolean isAllWhiteSpace(char[] lineCodeChrArr, int indx, int indx2) {
        if (indx - indx2 == 1) {
            return true;
        }
        boolean isAllWhiteSpace = true;
        for (int tmpIndex = indx2 + 1; tmpIndex < indx; tmpIndex++) {
            if (lineCodeChrArr[tmpIndex] != ' ') {
                isAllWhiteSpace = false;
                break;
            }
        }
        return isAllWhiteSpace;
    }


    /**
     * Handles only function definitions and stores two tags under the plain function name: purity
     * first, then whether parameters are modified. The purity check receives localFunctions as
     * filled so far, before this function's own entry. A later definition with the same name
     * overwrites the earlier entry.
     */
    public static void visitDeclaration(IASTDeclaration declaration, List<String> pureFunctions, Map<String, List<String>> localFunctions) {
        if (declaration instanceof IASTFunctionDefinition) {
            IASTFunctionDeclarator declarator = ((IASTFunctionDefinition) declaration).getDeclarator();
            String functionName = declarator.getName().toString();
            boolean isPure = PclintUtils.checkFunctionPurity((IASTFunctionDefinition) declaration, pureFunctions, localFunctions);
            boolean hasModifyparams = PclintUtils.checkFunctionModifyItsParams((IASTFunctionDefinition) declaration);
            List<String> result = new ArrayList<>();
            if (isPure) {
                result.add("PURE");
            } else {
                result.add("IMPURE");
            }

            if (hasModifyparams) {
                result.add("MODIFY_PARAMS");
            } else {
                result.add("NOT_MODIFY_PARAMS");
            }

            localFunctions.put(functionName, result);
        }
    }

    /**
     * 获取节点所在行首个非空白字符的列
     *
     * @param list    代码
     * @param astNode 节点
     * @return 列
     */
    public static int getStartPosition(List<String> list, IASTNode astNode) {
        int index = astNode.getFileLocation().getStartingLineNumber();
        if (index <= list.size()) {
            String line= list.get(index - 1);
            for (int i = 0; i < line.length(); i++) {
                if(line.charAt(i)!=' ' && line.charAt(i)!='\t')
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 用于计算字符串中某个字符出现的次数
     *
     * @param value 需要检查的字符串
     * @param c     检查的字符
     * @return 字符出现的次数
     */
    public static int getCharCnt(String value, char c) {
        int cnt = 0;

        if (value == null || value.isEmpty()) {
            return cnt;
        }
        
        for (char v : value.toCharArray()) {
            if (v == c) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * 通过当前节点算出与之相关的缩进
     *
     * @param node                    节点
     * @param perLineOffsetOfFileCode 每行累计偏移
     * @param codeList                代码行
     * @return 缩进的实际值
     */
    public static int calcLineIndentation(IASTNode node, Map<Integer, Integer> perLineOffsetOfFileCode, List<String> codeList) {
        int lineNum = node.getFileLocation().getStartingLineNumber();
        int currentIndentation = calcNodeIndentation(node, lineNum - 1, perLineOffsetOfFileCode);
        if (currentIndentation < 0)
            currentIndentation = 0;
        String substring = codeList.get(lineNum - 1).substring(0, currentIndentation);
        return calcTabIndentation(substring);
    }
    
    /**
     * 计算一行代码的缩进，每个tab额外加5
     *
     * @param codeLine 代码行
     * @return res
     */
    public static int calcTabIndentation(String codeLine) {
        int res = codeLine.length();
        for (int j = 0; j < codeLine.length(); j++) {
            if (codeLine.charAt(j) == '\t') {
                res += 5;
            }
        }
        return res;
    }

    /**
     * 将原始返回的缩进结果map转化为以父节点标记为key的map，
     * 值中的每项为[缩进值, 行号, 节点深度]
     */
    public static Map<Integer, List<List<Integer>>> transResultMapToNewMap(Map<Integer, List<List<Integer>>> indentRetMap) {
        Map<Integer, List<List<Integer>>> newIndentRetMap = new HashMap<>();
        if (indentRetMap == null) {
            return newIndentRetMap;
        }
        List<List<Integer>> indentListTmp;
        Set<Integer> nodeMarkSet=new HashSet<>();
        for (Map.Entry<Integer, List<List<Integer>>> entry : indentRetMap.entrySet()) {
            List<List<Integer>> indentList = entry.getValue();
            int nodeDeep = entry.getKey();
            for(List<Integer> indent : indentList){
                int indentVal=indent.get(INDENT_VAL_INDEX);
                int lineNum=indent.get(LINE_NUM_INDEX);
                int nodeMarking = indent.get(PARENT_NODE_MARK_INDEX);
                // nodeMarkSet mirrors the keys already in the new map, so an existing list is
                // reused and appended to. The put below is what registers a new list.
                if(nodeMarkSet.contains(nodeMarking)){
                    indentListTmp=newIndentRetMap.get(nodeMarking);
                }else{
                    indentListTmp=new ArrayList<>();
                    nodeMarkSet.add(nodeMarking);
                }
                List<Integer> indentTmp=new ArrayList<>();
                indentTmp.add(indentVal);
                indentTmp.add(lineNum);
                indentTmp.add(nodeDeep);
                indentListTmp.add(indentTmp);
                // 重新组织了一下 nodeMarking 相同的放到一起 有重复的
                newIndentRetMap.put(nodeMarking,indentListTmp);
            }
        }
        return newIndentRetMap;
    }

}
