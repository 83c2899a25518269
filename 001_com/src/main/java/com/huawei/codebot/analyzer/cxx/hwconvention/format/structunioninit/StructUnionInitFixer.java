/*
 * Detects struct or union initialisations that set several members on one line, and rewrites each
 * such line so every member or statement gets its own line. detectDefectsForFileModel merges
 * 1-based line numbers from two scans, checkNode over the CDT AST and checkToken over the raw
 * text, then asks getFixedLine for each replacement. getFixedLine picks one of four splitting
 * cases, using getFixedLineStatementsOne for comma lists and getFixedLineStatementsTwo for ';'
 * lists. A null result drops the line; otherwise saveDefectInstance records an auto-fixed
 * DefectInstance that replaces it.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.structunioninit;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用编程规范C规则 2.11：结构体和联合体在按成员初始化时，每个成员初始化单独一行。
 */
@Deprecated
public class StructUnionInitFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(StructUnionInitFixer.class);
    /**
     * Used as line prefixes in patterns like \s*struct.*, which also match names that merely begin
     * with these words, e.g. "structure_t x = {".
     */
    private static final String INIT_TYPE_STRUCT = "struct";
    private static final String INIT_TYPE_UNION = "union";
    /**
     * Matches one member assignment .name = value with an optional trailing comma; in "{ .a = 1,
     * .b = 2 }" it finds ".a = 1," and ".b = 2", so the count is 2.
     */
    private static final String ASSIGN_PATTERN = "\\.\\w*?\\s*=\\s*[-a-zA-Z_0-9\"]*,?";
    /**
     * A region ends only when the trimmed line ends with these two characters; "}" or "} s;" does
     * not end it.
     */
    private static final String END_CHAR = "};";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        List<DefectInstance> defectInstances = new ArrayList<>();
        List<Integer> nodeLineNumber = checkNode(fileModel.getAstTranlationUnit());
        List<Integer> tokenLineNumber = checkToken(fileModel.getFileLines(), fileModel.getAstTranlationUnit());
        // removeAll then addAll keeps one copy of a line found by both scans: AST lines [3, 4] and
        // token lines [4, 7] become [3, 4, 7].
        nodeLineNumber.removeAll(tokenLineNumber);
        nodeLineNumber.addAll(tokenLineNumber);
        for (int lineNum : nodeLineNumber) {
            List<DefectInstance> returnInstance = new ArrayList<>();
            String lineContent = fileModel.getFileLines().get(lineNum - 1);
            // 生成修复后的代码
            String indentOfOriginalLine = StringUtil.getIndent(lineContent); // 当前行的缩进
            // The line's own indent is passed along so the split lines start at the original
            // column.
            String fixedLines = getFixedLine(lineContent, indentOfOriginalLine);
            if (fixedLines == null) {
                continue;
            }
            saveDefectInstance(returnInstance, fileModel, lineNum, fixedLines);
            defectInstances.addAll(returnInstance);
        }
        return defectInstances;
    }

    // token层的检查可能包含存在于结构体初始化时存在于ast层级无法识别的问题行
    private List<Integer> checkToken(List<String> codeList, IASTTranslationUnit translationUnit) {
        // Line-based scan. A region starts at a line beginning, after whitespace, with "struct" or
        // "union" and ending neither with ';' nor, as a function header does, with ')' or ") {".
        // It ends at the first line, that one included, whose trimmed text ends with "};". Inside
        // the region, a line is flagged when it holds more than one member assignment or more than
        // one ';'-separated piece.
        int lineNumber = 0;
        List<Integer> checkTokenLineNum = new ArrayList<>();
        // 匹配形如 .member = value 的成员赋值
        Pattern decPt = Pattern.compile(ASSIGN_PATTERN);
        Matcher decMt;
        boolean inStructUnion = false; // 是否在结构体或联合体中

        for (int i = 0; i < codeList.size(); i++) {
            String lineCode = codeList.get(i);

            // 判断是否进入一个未结束的结构体或联合体：以';'结尾的声明已结束，以')'或'{'前为')'结尾的函数头不是
            if (!lineCode.trim().endsWith(";") && !lineCode.trim().matches(".*\\)\\s*\\{?")
                    && Pattern.matches("\\s*" + INIT_TYPE_STRUCT + ".*|\\s*" + INIT_TYPE_UNION + ".*", lineCode)) {
                // Also opens a region for type definitions such as "struct T {"; "struct S s;" and
                // "struct S *f(int a) {" do not open one.
                inStructUnion = true;
            }

            // 判断结构体或联合体定义行的'{'是否位于行末
            if (!lineCode.trim().endsWith("{") &&
                    Pattern.matches("\\s*" + INIT_TYPE_STRUCT + ".*|\\s*" + INIT_TYPE_UNION + ".*", lineCode)) {
                // Applies to every struct/union line, inside a region or not, so "struct S s;" is
                // reported too; getFixedLine then finds no '{' and returns null, so no defect
                // results.
                checkTokenLineNum.add(i + 1);
            }

            // 判断当前行是否在结构体或联合体中
            if (inStructUnion) {
                int assignCount = 0; // 赋值个数

                // 统计当前行的成员赋值个数
                decMt = decPt.matcher(lineCode);
                while (decMt.find()) {
                    assignCount += 1;
                }
                // 定义行已记录时不再重复记录
                boolean recorded = checkTokenLineNum.contains(i + 1);
                if (assignCount > 1 && !recorded) {
                    lineNumber = i + 1;
                    checkTokenLineNum.add(lineNumber);
                } else if (!recorded) { // 通过分号判断是否含有同一行的变量赋值
                    // String.split drops trailing empty pieces: "a = 1;" gives one piece and is
                    // not reported, while "a = 1; b = 2;" gives two and is.
                    String[] lines = lineCode.trim().split(";");
                    int linesNum = lines.length;
                    if (linesNum > 1) {
                        lineNumber = i + 1;
                        checkTokenLineNum.add(lineNumber);
                    }
                }

                // 判断是否结束一个结构体或联合体
                if (lineCode.trim().endsWith(END_CHAR)) {
                    inStructUnion = false;
                }
            }
        }
        return checkTokenLineNum;
    }

    /**
     * 返回 {@link DefectFixerType4C#STRUCT_UNION_INIT} 类型的修复器信息。
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.STRUCT_UNION_INIT;
            info.description = "通用编程规范C规则 2.11 ：结构体和联合体在按成员初始化时，每个成员初始化单独一行";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * 基于ast语法树检查结构体或联合体初始化列表中成员赋值所在的行
     */
    private List<Integer> checkNode(IASTTranslationUnit translationUnit) {
        List<Integer> checkLineNumbers = new ArrayList<>();
        // getDeclarations yields top-level declarations only, so initialisations inside function
        // bodies are reached only by checkToken.
        IASTDeclaration[] declarations = translationUnit.getDeclarations();
        for (IASTDeclaration declaration : declarations) {
            if (declaration instanceof IASTSimpleDeclaration) {
                IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration) declaration;
                // A specifier written as "const struct S" does not start with "struct" and is
                // skipped.
                String decType = simpleDeclaration.getDeclSpecifier().getRawSignature();
                if (decType.startsWith(INIT_TYPE_STRUCT) || decType.startsWith(INIT_TYPE_UNION)) {
                    checkLineNumbers = checkDeclarator(simpleDeclaration.getDeclarators());
                }
            }
        }
        return checkLineNumbers;

    }

    private List<Integer> checkDeclarator(IASTDeclarator[] declarators) {
        List<Integer> lineList = new ArrayList<>();
        for (IASTNode child : declarators) {
            if (child instanceof IASTEqualsInitializer) {
                IASTNode[] child2 = child.getChildren();
                try {
                    if (child2[0] instanceof IASTInitializerList) {
                        IASTInitializerList listNode = (IASTInitializerList) child2[0];
                        IASTNode[] expList = listNode.getChildren();
                        // Only lists whose first element is a binary expression whose text
                        // contains '=' are read.
                        if (expList.length > 0 && expList[0] instanceof IASTBinaryExpression
                                && expList[0].getRawSignature().contains("=")) {
                            for (int i = 0; i < expList.length; i++) {
                                IASTBinaryExpression expNode = null;
                                if (expList[i] instanceof IASTBinaryExpression) {
                                    expNode = (IASTBinaryExpression) expList[i];
                                }
                                if (expNode != null) {
                                    Integer lineNo = expNode.getFileLocation().getStartingLineNumber();
                                    if (lineList.contains(lineNo)) {
                                        break;
                                    }
                                    lineList.add(lineNo);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("node doesn't need to be analyzed: " + e.getMessage());
                }
            }
        }

        return lineList;
    }


    private String getFixedLine(String defectContent, String indentOfOriginalLine) {
        String fixedLines = null;
        String line = defectContent.trim();
        // 1,不存在struct、union，多行赋值
        if (line.contains(",") && !Pattern.matches("\\s*" + INIT_TYPE_STRUCT + ".*|\\s*" + INIT_TYPE_UNION + ".*", line)) {
            fixedLines = getFixedLineStatementsOne(line, indentOfOriginalLine); // 案例一
        } else if (Pattern.matches("\\s*" + INIT_TYPE_STRUCT + ".*|\\s*" + INIT_TYPE_UNION + ".*", line)) {
            // Example with no indent: "struct S s = { .a = 1, .b = 2 };" splits into "struct S s =
            // " and " .a = 1, .b = 2 };", giving "struct S s = {", then ".a = 1," and ".b = 2 };"
            // on their own lines, each indented four spaces.
            String[] codes = line.split("\\{", 2);
            // Only the first '{' splits, so a nested initializer stays in the tail. If '{' is the
            // last character, the tail is empty and no fix is produced.
            if (codes.length > 1 && !codes[1].isEmpty()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append(indentOfOriginalLine);
                buffer.append(codes[0]);
                buffer.append("{");
                buffer.append(System.lineSeparator());
                String statements = "";
                // The line's indent plus four spaces, one level deeper, used for the members.
                String realIndent = StringUtil.getIndent(defectContent) + "    ";

                if (codes[1].contains(",")) {
                    statements = getFixedLineStatementsOne(codes[1], realIndent); // 案例二
                } else if (codes[1].split(";").length > 1) {
                    statements = getFixedLineStatementsTwo(codes[1], realIndent); // 案例三
                } else {
                    // A tail with neither commas nor several ';' pieces stays whole on the line
                    // below the '{'.
                    statements = codes[1];
                }
                buffer.append(realIndent);
                // The first piece already starts with realIndent; trimming and re-adding it avoids
                // doubling that indent.
                buffer.append(statements.trim());
                fixedLines = buffer.toString();
            } else { // {没有和struct在一行
                // 排除以struct开始但是整体不为结构体初始化的情况
                fixedLines = null;
            }
        } else if (line.split(";").length > 1) {
            // Case four: no comma and not a struct/union line; "a.x = 1; a.y = 2;" becomes "a.x =
            // 1;" and "a.y = 2;" on their own lines at the original indent. Lines matching no case
            // return null.
            fixedLines = getFixedLineStatementsTwo(line, indentOfOriginalLine); // 案例四
        }
        return fixedLines;
    }


    /**
     * 按逗号分割成员赋值，每个成员单独一行
     *
     * @param line 待分割的代码行
     * @param indentOfOriginalLine 每行使用的缩进
     * @return 分割后的代码
     */
    private String getFixedLineStatementsOne(String line, String indentOfOriginalLine) {
        // The lookbehind splits after each comma and keeps it on the left piece; a trailing empty
        // piece is dropped by split. Pieces are trimmed, re-indented and joined by the platform
        // line separator, with none after the last.
        String[] contents = line.split("(?<=,)");
        String fixedContent;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < contents.length - 1; i++) {
            fixedContent = contents[i];
            buffer.append(indentOfOriginalLine);
            buffer.append(fixedContent.trim());
            buffer.append(System.lineSeparator());
        }
        buffer.append(indentOfOriginalLine);
        buffer.append(contents[contents.length - 1].trim());
        return buffer.toString();
    }

    /**
     * 按分号分割结构体变量赋值，每条语句单独一行
     *
     * @param line 待分割的代码行
     * @param indentOfOriginalLine 每行使用的缩进
     * @return 分割后的代码
     */
    private String getFixedLineStatementsTwo(String line, String indentOfOriginalLine) {
        // Splitting removes every ';', so one is re-added after each piece, the last included;
        // "a=1; b=2" thus becomes "a=1;" and "b=2;".
        String[] lines = line.split(";");
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < lines.length - 1; i++) {
            buffer.append(indentOfOriginalLine);
            buffer.append(lines[i].trim());
            buffer.append(";");
            buffer.append(System.lineSeparator());
        }

        buffer.append(indentOfOriginalLine);
        buffer.append(lines[lines.length - 1].trim());
        buffer.append(";");
        return buffer.toString();
    }

    private void saveDefectInstance(List<DefectInstance> returnInstances, CxxFileModel fileModel, int buggyLineNumber,
                                    String fixedLines) {
        // Buggy and fixed positions are the same line, so CxxCodeUtils.updateLine gets that one
        // line number and the possibly multi-line fixedLines.
        DefectInstance defectInstance = new DefectInstance();
        defectInstance.setDefectType(this.getFixerInfo().type.toString());
        defectInstance.setMessage(this.getFixerInfo().description);
        defectInstance.setMainBuggyLineNumber(buggyLineNumber);
        defectInstance.setMainBuggyFilePath(fileModel.filePath);
        defectInstance.setMainFixedFilePath(fileModel.filePath);
        defectInstance.setMainFixedLineNumber(buggyLineNumber);
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
        CxxCodeUtils.updateLine(defectInstance, buggyLineNumber, fixedLines);
        returnInstances.add(defectInstance);
    }
}
