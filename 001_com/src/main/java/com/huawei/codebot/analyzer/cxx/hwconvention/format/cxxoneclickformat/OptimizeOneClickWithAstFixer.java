/*
 * Walks the C/C++ AST of the current file and fixes two constructs. A single-line enum definition
 * is split so that each enumerator starts on its own line. Each initializer list goes to
 * InitializerIndentFormatter, and commas are normalized on every line the list spans. A per-line
 * offset map from CxxCodeUtils is rebuilt on each detection call and shared with both analyses, so
 * CDT file offsets can be turned into positions inside a line. Descent stops at an enum or
 * initializer list, so lists nested inside a handled one are not visited on their own.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <b>功能描述：通过AST遍历来对一键format后的代码文件进行检查和修复<b><br>
 * 
 */
public class OptimizeOneClickWithAstFixer extends CxxGenericDefectFixer {

    private final static Logger logger = LoggerFactory.getLogger(OptimizeOneClickWithAstFixer.class);
    // 每行的相对于文件开始位置的偏移量，需要在使用前进行初始化
    private Map<Integer, Integer> perLineOffsetOfFileCode = new HashMap<>();

    /**
     * 输入文件模型的检测入口
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // 初始化偏移量map
        perLineOffsetOfFileCode.clear();
        // Built from this file model's translation unit before traversal, because both analyses
        // read it.
        perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());
        IASTNode rootNode = fileModel.getAstTranlationUnit();
        // 遍历ast树
        traverseASTNode(rootNode, fileModel);
        return this.getCurrentFileDefectInstances();
    }

    /**
     * 
     * 【功能描述：递归遍历ast树】
     *
     * @param node 当前节点
     * @param fileModel 当前文件模型
     */
    private void traverseASTNode(IASTNode node, CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Enum and initializer-list nodes are handled whole and their children are not visited;
        // every other node recurses into all its children.
        if (node instanceof IASTEnumerationSpecifier) {
            analyzeEnumer((IASTEnumerationSpecifier) node, fileModel);
        } else if (node instanceof IASTInitializerList) {
            analyzeInitializer((IASTInitializerList) node);
        } else {
            // 遍历该节点的所有子节点，使用遍历对应孩子的方法
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                traverseASTNode(child, fileModel);
            }
        }
    }

    private void analyzeEnumer(IASTEnumerationSpecifier enumNode, CxxFileModel fileModel) {
        int startLineNum = enumNode.getFileLocation().getStartingLineNumber();
        int endLineNum = enumNode.getFileLocation().getEndingLineNumber();
        // 只处理单行的enum
        if (startLineNum != endLineNum) {
            return;
        }

        int startPos = 0;// cdt里位置从0开始
        if (startLineNum > 1) {
            // perLineOffsetOfFileCode存放的是换行符的位置
            startPos = perLineOffsetOfFileCode.get(startLineNum - 2);
        }
        String enumLine = getCurrentFileLines().get(startLineNum - 1);
        // The indent is the count of leading whitespace characters, rebuilt as that many spaces,
        // and members get four more. For example, two leading tabs give an enum indent of 2 spaces
        // and a member indent of 6.
        int preIndentLength = enumLine.length() - enumLine.replaceAll("^\\s*", "").length();
        String indentOfEnum = new String(new char[preIndentLength]).replace('\0', ' ');
        String indentOfMembers = new String(new char[preIndentLength + 4]).replace('\0', ' ');

        IASTEnumerationSpecifier.IASTEnumerator[] enumerators = enumNode.getEnumerators();
        // An enum with no enumerators is left unchanged.
        if (enumerators == null || enumerators.length == 0) {
            return;
        }
        // 要设定每个成员的新起行的位置
        List<Integer> insertPos = new ArrayList<>();// 在行中的偏移
        // 先获取每个成员在行中的起始偏移
        for (IASTEnumerationSpecifier.IASTEnumerator member : enumerators) {
            int memberPos = member.getFileLocation().getNodeOffset() - startPos;
            insertPos.add(memberPos);
        }
        // 获取最后一个成员尾部,即光标开始检测的位置
        IASTEnumerationSpecifier.IASTEnumerator lastMember = enumerators[enumerators.length - 1];
        String lastMemberCode = lastMember.getRawSignature();
        // The closing-brace search starts after the last enumerator's raw text, so a "}" earlier
        // in the line is not taken as the end of the enum.
        int lastMemberEndPos = lastMember.getFileLocation().getNodeOffset() - startPos + lastMemberCode.length();

        String fixedContent = "";
        boolean findEndOfEnum = false;
        // Rebuilds the line character by character. Before each enumerator start, trailing
        // whitespace is trimmed and a line break plus member indent is added; the first "}" after
        // the last member gets the same treatment with the enum indent. So "enum E { A, B };"
        // becomes "enum E {", "    A,", "    B", "};".
        for (int i = 0; i < enumLine.length(); i++) {
            if (insertPos.contains(i)) {
                fixedContent = fixedContent.replaceAll("\\s*$", "") + fileModel.getLineBreak() + indentOfMembers;
            }
            if (!findEndOfEnum && i >= lastMemberEndPos) {
                if (enumLine.charAt(i) == '}') {
                    fixedContent = fixedContent.replaceAll("\\s*$", "") + fileModel.getLineBreak() + indentOfEnum;
                    findEndOfEnum = true;
                }
            }
            fixedContent += enumLine.charAt(i);
        }
        // The single original line is replaced by the multi-line text.
        saveDefectInstanceWithFixedLine(startLineNum, fixedContent);
    }

    private void analyzeInitializer(IASTInitializerList initNode) {
        // A new formatter is created for each list; it returns fixed lines keyed by 1-based line
        // number.
        InitializerIndentFormatter initilizerFixer = new InitializerIndentFormatter(perLineOffsetOfFileCode, this,
                getCurrentFileModel().getAstTranlationUnit());
        Map<Integer, String> fixedLineMap = initilizerFixer.checkAllDeclaratorOfFile(initNode);
        for (Map.Entry<Integer, String> entry : fixedLineMap.entrySet()) {
            Integer defectLine = entry.getKey();
            String fixedLine = entry.getValue();
            // Comma normalization is applied on top of the formatter's output as well, so every
            // line in the list's range gets it.
            fixedLine = fixComma(fixedLine);
            saveDefectInstanceWithFixedLine(defectLine,fixedLine);
        }
        // 修复其余行中不规范的逗号
        for (int i = initNode.getFileLocation().getStartingLineNumber() - 1; i <= initNode.getFileLocation()
                .getEndingLineNumber() - 1; i++) {
            // i is a 0-based index over the list's span. Lines the formatter already fixed are
            // skipped, and every other line is saved, even if fixComma left it unchanged.
            if (!fixedLineMap.containsKey(i + 1)) {
                String fixedLine = getCurrentFileLines().get(i);
                fixedLine = fixComma(fixedLine);
                // 变量初始化，变量名和"="间去掉多个空格
                if (i == initNode.getFileLocation().getStartingLineNumber() - 1) {
                    // Only on the list's first line, whitespace around "=" before "{" collapses to
                    // single spaces, so "int a[]   ={" becomes "int a[] = {".
                    fixedLine = fixedLine.replaceAll("(\\S+)\\s*=\\s*\\{", "$1 = {");
                }
                saveDefectInstanceWithFixedLine(i + 1, fixedLine);
            }
        }
    }

    /**
     * 【功能描述：修复不规范的逗号：逗号前去掉空白，逗号后保留原有空白，没有空白时补一个空格】
     * 
     * @param code 需要修复的代码行
     * @return 修复后的代码行
     */
    private String fixComma(String code) {
        // Lines with no whitespace at all, including empty lines, are returned as they are.
        if (code == null || code.matches("\\S*")) {
            return code;
        }
        // Strings and comments are blanked to the same length in a copy, so positions matched in
        // cleanCode index directly into code, and commas inside literals or comments are ignored.
        String cleanCode = CodeUtils.replaceStrLiteralKeepSameLength(code, " ");
        cleanCode = CodeUtils.replaceCommentWithSameLengthSpace(cleanCode);
        if (!cleanCode.contains(",")){
            return code;
        }

        StringBuilder sb = new StringBuilder();
        int preIndex = 0;
   
        // Only group 2, the comma position, is used; the text between consecutive commas is cut
        // from the original code.
        String fixPattern = "(\\s*)(,)(\\s*)(\\S?)";
        Matcher fixMatcher = Pattern.compile(fixPattern).matcher(cleanCode);
        while (fixMatcher.find()) {
            int index = fixMatcher.start(2);
            String sub;
            // Text before the first comma loses its trailing whitespace. A later piece starts just
            // after the previous comma: leading whitespace is kept and trailing whitespace
            // dropped, or one space is added if there is none.
            if (preIndex == 0) {
                sub = code.substring(preIndex, index).replaceAll("\\s*$","");
            } else {
                String codeAfterComma = code.substring(preIndex + 1, index);
                if (codeAfterComma.matches("^\\s+.*")) {
                    sub = "," + codeAfterComma.replaceAll("\\s*$","");
                } else {
                    sub = ", " + codeAfterComma.trim();
                }
            }
            sb.append(sub);
            preIndex = index;
        }
        // The tail after the last comma keeps leading whitespace, gets one space if it starts with
        // a non-blank, or stays a bare comma if empty. For example, "a , b,c" gives "a, b, c".
        if(preIndex>0){
            String codeAfterComma = code.substring(preIndex + 1);
            String sub;
            if (codeAfterComma.matches("^\\s+.*")) {
                sub = ","+codeAfterComma;
            } else if(codeAfterComma.equals("")){
                sub = ",";
            }else{
                sub = ", "+codeAfterComma.trim();
            }
            sb.append(sub);
        }
        // sb stays empty when the only matched comma sits at index 0, and then the original line
        // is returned.
        return sb.length() > 0 ? sb.toString() : code;
    }

    /**
     * 
     * 【功能描述： 返回fixer描述信息】
     * 
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built on first call and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.OPTIMIZE_ONE_CLICK_WITH_AST;
            info.description = "优化一键format的修复部分场景效果不佳";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
