/*
 * Finds lines of a C/C++ file where two or more declarators start on the same line and the line
 * contains '=', and attaches an automatic fix that rewrites that line as several lines. checkNode
 * walks the syntax tree and records the starting line of each declarator of non-struct simple
 * declarations. detectDefectsForFileModel treats a line seen twice as a hit, skips for statements
 * and asks getFixedLines for the replacement text. getFixedLines picks a rewriting strategy from
 * the line's semicolons, commas and '=' signs, and saveDefectInstance stores the result as a fixed
 * defect.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.variabledenotinoneline;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.AnalyzerConst;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class VariableDefineNotOneLine extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(VariableDefineNotOneLine.class);

    /**
     * The greedy first group runs up to the last ';', which isSpecialVarDefine uses to detect a
     * second semicolon.
     */
    private Pattern specialContent = Pattern.compile("(^.*)(;)(.*)");

    /**
     * Must match the whole line: 'for', optional whitespace, then a parenthesised part.
     */
    private Pattern forStatement = Pattern.compile("^.*for\\s*\\(.*\\).*\\s*");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        if (logger.isDebugEnabled()) {
            logger.debug("[INFO] VariableDefineNotOneLine begin" + fileModel.filePath);
        }
        List<DefectInstance> defectInstances = new ArrayList<>();
        IASTTranslationUnit astTranslationUnit = fileModel.getAstTranlationUnit();
        List<Integer> beginLineList = new ArrayList<>();
        List<Integer> endLineList = new ArrayList<>();
        checkNode(astTranslationUnit, beginLineList, endLineList);
        // These lines are indexed by tree line numbers minus one, so this relies on the raw
        // signature lining up with the file's lines.
        String[] lineContents = astTranslationUnit.getRawSignature().split("\n");
        Set<Integer> temp = new HashSet<>();
        Set<Integer> diffLines = new HashSet<>();
        // temp holds lines seen once, so a line reaches the checks below only on its second or
        // later declarator, and diffLines stops a line from being reported twice. Example: 'int a
        // = 1, b = 2;' records its line twice, and the second entry yields one defect.
        for (Integer ele : beginLineList) {
            if (!temp.contains(ele)) {
                temp.add(ele);
                continue;
            }
            if (diffLines.contains(ele)) {
                continue;
            }
            if (lineContents[ele - 1].indexOf("=") != -1) {
                List<DefectInstance> returnInstance = new ArrayList<>();
                String fixedLines = null;
                String defectContent = lineContents[ele - 1];
                if (isForStatement(defectContent)) {
                    continue;
                }
                String indentOfOriginalLine = StringUtil.getIndent(defectContent);
                fixedLines = getFixedLines(defectContent, indentOfOriginalLine);
                // Null means no strategy applied, e.g. a line with '=' but neither ';' nor ','.
                // Such a line gets no defect.
                if (fixedLines == null) {
                    continue;
                }
                this.saveDefectInstance(returnInstance, fileModel, ele, fixedLines);
                diffLines.add(ele);
                defectInstances.addAll(returnInstance);
            }
        }
        return defectInstances;
    }

    private String getFixedLines(String defectContent, String indentOfOriginalLine) {
        String fixedLines = null;
        // Semicolons without commas mean separate declarations share the line. Splitting with
        // limit -1 keeps the trailing empty piece, which the loop drops, so 'int a = 1; int b =
        // 2;' gives two indented lines, each ending in ';' and a line separator. Text after the
        // final ';' is not carried over.
        if (defectContent.contains(";") && !defectContent.contains(",")) {
            String[] fixedOriLines = defectContent.split(";", -1);
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < fixedOriLines.length - 1; i++) {
                String finalLine = fixedOriLines[i] + ";";
                buffer.append(indentOfOriginalLine);
                buffer.append(finalLine.trim());
                buffer.append(System.lineSeparator());
            }
            fixedLines = buffer.toString();
            return fixedLines;
        }

        // Order matters: lines with two or more semicolons are handled first, then lines where
        // every comma piece has '=', then the general case.
        if (defectContent.contains(",")) {
            if (isSpecialVarDefine(defectContent)) {
                return getSpecialFixedContent(defectContent, indentOfOriginalLine);
            } else if (isSpecialVarDefineTwo(defectContent)) {
                return getSpecialFixedContentTwo(defectContent, indentOfOriginalLine);
            } else {
                return getFixedContent(defectContent, indentOfOriginalLine);
            }
        }

        return null;
    }

    private boolean isSpecialVarDefineTwo(String defectContent) {
        // True when every comma-separated piece contains '='.
        String[] tempCode = defectContent.split(",");
        for (String code : tempCode) {
            if (!code.contains("=")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: '    int a = 1, b = 2;' splits into '    int a = 1' and ' b = 2;'. The first keeps
     * its indent and gains ';'. The second gets the indent plus the type from getDefine, giving '
     * int b = 2;'. The last piece keeps its own ';', so none is added.
     */
    private String getSpecialFixedContentTwo(String defectContent, String indentOfOriginalLine) {
        String fixedContent = "";
        StringBuffer buffer = new StringBuffer();
        String[] codeParts = defectContent.split(",");
        String firstPartCode = codeParts[0];
        String define = getDefine(firstPartCode);
        buffer.append(firstPartCode).append(";");
        for (int i = 1; i < codeParts.length; i++) {
            buffer.append(System.lineSeparator());
            buffer.append(indentOfOriginalLine);
            buffer.append(define).append(" ").append(codeParts[i].trim());
            if (i < codeParts.length - 1) {
                buffer.append(";");
            }
        }
        fixedContent = buffer.toString();
        return fixedContent;
    }

    /**
     * The first token is returned if it is a listed type. Otherwise every token before the
     * variable name is returned, e.g. "const int".
     */
    private String getDefine(String firstPartCode) {
        String define = "";
        // Only the text before the first '=' is tokenised, so '  const int x = 5' gives const, int
        // and x.
        String[] firstPartCodes = firstPartCode.split("=")[0].trim().split("\\s+");
        for (String type : AnalyzerConst.VARIABLE_TYPES) {
            define = firstPartCodes[0];
            if (define.equals(type)) {
                return define;
            }
        }

        define = StringUtils.join(firstPartCodes, " ", 0, firstPartCodes.length - 1);
        return define;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.VARIABLE_DEFINE_NOT_ONE_LINE;
            info.description = "通用编程规范C规则2.9/C++规则3.10.1：多个变量定义和赋值语句不允许写在一行";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }

    private void checkNode(IASTNode parent, List<Integer> beginLineList, List<Integer> endLineList) {
        // Declarations whose specifier text starts with 'struct' are not recorded, and simple
        // declarations are not descended into further.
        if (parent instanceof IASTSimpleDeclaration) {
            IASTNode[] childs = parent.getChildren();
            // Counting starts at the second child, so for a declaration whose children are its
            // specifier followed by its declarators, only the declarators are recorded.
            for (int i = 1; i < childs.length; i++) {
                int beginLine = childs[i].getFileLocation().getStartingLineNumber();
                int endLine = childs[i].getFileLocation().getEndingLineNumber();
                if (!((IASTSimpleDeclaration) parent).getDeclSpecifier().toString().trim().startsWith("struct")) {
                    beginLineList.add(beginLine);
                    endLineList.add(endLine);
                }
            }
        } else {
            IASTNode[] nodes = parent.getChildren();
            for (IASTNode node : nodes) {
                this.checkNode(node, beginLineList, endLineList);
            }
        }
    }

    private void saveDefectInstance(List<DefectInstance> returnInstances, CxxFileModel fileModel, int buggyLineNumber,
                                    String fixedLines) {
        // Each instance is marked fixed with AUTOFIX status, its buggy and fixed locations point
        // at the same file and line, and the whole line is replaced by fixedLines.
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

    private String getFixedContent(String defectContent, String indentOfOriginalLine) {
        String fixedContent = null;
        if (StringUtils.isEmpty(defectContent)) {
            return null;
        }
        String[] tempCode = defectContent.split(",");
        List<Boolean> hasEqual = new ArrayList<>();
        for (String code : tempCode) {
            hasEqual.add(code.contains("="));
        }

        // Both the all-'=' case and the fallback split at commas. Only a line where the last piece
        // alone has '=' shares its initialiser.
        if (!hasEqual.contains(false)) {
            fixedContent = getAllEqualFixedContent(defectContent, indentOfOriginalLine);
        } else if (lastHasEqual(hasEqual)) {
            fixedContent = getLastEqualFixedContent(defectContent, indentOfOriginalLine);
        } else {
            fixedContent = getAllEqualFixedContent(defectContent, indentOfOriginalLine);
        }

        return fixedContent;
    }

    private boolean lastHasEqual(List<Boolean> hasEqual) {
        // Removes the last entry from the caller's list as a side effect. Example: [false, true]
        // loses its last entry, leaves no true, and returns true.
        if (hasEqual.get(hasEqual.size() - 1).equals(true)) {
            hasEqual.remove(hasEqual.size() - 1);
            if (!hasEqual.contains(true)) {
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Expects the first comma piece to hold a type token and a name. Example: 'int a, b = 0;'
     * splits at '=' into 'int a, b ' and ' 0;'. The type is 'int' and the names are 'a' and ' b ',
     * so each output line holds the type, one name, ' = ' and ' 0;'.
     */
    private String getLastEqualFixedContent(String defectContent, String indentOfOriginalLine) {
        String[] equalSymbol = defectContent.split("=");
        String result = equalSymbol[1];
        String ahead = equalSymbol[0];
        String[] temp = ahead.split(",");
        String symbolPlus = StringUtil.trimStringTail(StringUtil.trimStringHead(temp[0]));
        String[] symbolOne = symbolPlus.split("\\s+");
        String symbol = symbolOne[0];
        String variable = symbolOne[1];
        temp[0] = variable;
        temp[0] = variable;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < temp.length; i++) {
            String code = symbol + " " + temp[i] + " = " + result;
            buffer.append(indentOfOriginalLine);
            buffer.append(code.trim());
            buffer.append(System.lineSeparator());
        }
        String fixedContent = buffer.toString();

        return fixedContent;
    }

    /**
     * Every piece but the last is trimmed and keeps a trailing ',' on its own line. The last piece
     * is appended untrimmed and without a line separator, so 'int a = 1, b' becomes 'int a = 1,'
     * followed by the indent plus ' b'.
     */
    private String getAllEqualFixedContent(String defectContent, String indentOfOriginalLine) {
        String fixedContent = "";
        String[] temp = defectContent.split(",");
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < temp.length - 1; i++) {
            buffer.append(indentOfOriginalLine);
            String fixedContentPart = temp[i] + ",";
            buffer.append(fixedContentPart.trim());
            buffer.append(System.lineSeparator());
        }
        buffer.append(indentOfOriginalLine);
        buffer.append(temp[temp.length - 1]);
        fixedContent = buffer.toString();
        return fixedContent;
    }


    private boolean isSpecialVarDefine(String content) {
        // Example: 'int a, b; int c;' gives a first group of 'int a, b; int c', which contains
        // ';', so the result is true. A line with a single semicolon gives false.
        String temp = StringUtils.trim(content);
        Matcher specialMatcher = specialContent.matcher(temp);
        String contentBefore = "";
        if (specialMatcher.matches()) {
            contentBefore = specialMatcher.group(1);
        }
        if (contentBefore.contains(";")) {
            return true;
        }
        return false;
    }

    private String getSpecialFixedContent(String defectContent, String indentOfOriginalLine) {
        String fixedContent = null;
        String temp = StringUtils.trim(defectContent);
        // Each ';'-separated statement is rewritten by getFixedContent and placed on its own
        // indented line. The split removes the semicolons themselves.
        String[] list = temp.split(";");
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            String code = list[i];
            String fixedCon = getFixedContent(code, indentOfOriginalLine).trim();
            buffer.append(indentOfOriginalLine);
            buffer.append(fixedCon);
            buffer.append(System.lineSeparator());
        }
        fixedContent = buffer.toString();
        return fixedContent;

    }

    private boolean isForStatement(String lineContent) {
        Matcher forStatementMatcher = forStatement.matcher(lineContent);
        if (forStatementMatcher.matches()) {
            return true;
        }
        return false;
    }
}
