/*
 * Finds code lines that begin with a comma, lambda arrow or assignment operator, or that end with
 * a binary, ternary, member-access or method-reference symbol, and fixes each one by moving that
 * symbol onto the neighbouring code line. Detection walks every line outside block comments,
 * matches only the code before any same-line comment, records one defect per line and keeps it in
 * defectInstanceMap by line number. generateFixCode later reads that map to learn whether the
 * neighbouring code line, found by skipping blank and comment lines, has its own defect. It uses
 * this so the two fixes don't both rewrite the shared line, and so a symbol moving off that line
 * is carried over.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class LineWrapFixer extends JavaGenericDefectFixer {

    /**
     * '= ' needs its trailing space so that '==' at the start of a line is not taken for an
     * assignment; the compound assignments are listed whole.
     */
    private static final Pattern LEADING_SYMBOL_PATTERN = Pattern.compile(
            "^\\s*(->|,|= |\\+=|-=|\\*=|/=|&=|\\|=|\\^=|%=|>>>=|>>=|<<=)");

    /**
     * Anchored at the line end after optional whitespace; longer operators come before their
     * prefixes (>>> before >>, >= before >, && before &, :: before :), so 'a >>' reports '>>' and
     * not '>'.
     */
    private static final Pattern TRAILING_SYMBOL_PATTERN = Pattern.compile(
            "(\\.|::|\\?|:|\\+|-|\\*|/|%|\\^|>>>|>>|>=|>|<<|<=|<|==|!="
                    + "|&&|&|\\|\\||\\|)\\s*$");

    private static final String NON_LEADING_SYMBOL = "Do not start a line with symbol '";

    private static final String NON_TRAILING_SYMBOL = "Do not end a line with symbol '";

    /**
     * Context keys under which the matched leading and trailing symbols are stored; the fix
     * helpers and getSymbolCode read them back.
     */
    private static final String LINE_START_WITH_SYMBOL = "lineStartWithSymbol";

    private static final String LINE_END_WITH_SYMBOL = "lineEndWithSymbol";

    /**
     * Defects from detection keyed by line number; the fix helpers look here to see whether a
     * neighbouring code line has its own defect and which symbol it carries.
     */
    private final Map<Integer, DefectInstance> defectInstanceMap = new HashMap<>();

    /**
     * Reports at most one defect per line, combining a leading and a trailing symbol into a single
     * message joined by '; '.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass)
            throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Comment positions are computed once, reused for every line and stored on each defect for
        // the fix step.
        List<Range> commentRanges = JavaCodeUtils
                .getRange(compilationUnit, compilationUnit.getCommentList());

        for (int lineNum = 1; lineNum <= this.getCurrentFileLines().size(); lineNum++) {
            if (JavaCommentUtil.getBlockCmtLineNums(compilationUnit).contains(lineNum)) {
                continue;
            }
            // Only the code before a same-line comment is matched, so a symbol inside the comment
            // text is ignored.
            String content = lineSplit(commentRanges, lineNum).getLeft();
            Matcher matcher = LEADING_SYMBOL_PATTERN.matcher(content);
            String symbol1 = "";
            boolean hasDefect = false;
            int columnNum = 0;
            if (matcher.find()) {
                hasDefect = true;
                symbol1 = matcher.group(1);
                // 1-based column of the first occurrence: for '    , b' indexOf gives 4, so the
                // column is 5.
                columnNum = content.indexOf(symbol1) + 1;
            }
            matcher = TRAILING_SYMBOL_PATTERN.matcher(content);
            // case/default labels, lambda arrows and generic type endings may end a line
            String symbol2 = "";
            if (matcher.find()
                    && !content.trim().matches("(case(\\S|\\s)+|default)(\\s)*:")
                    && !content.trim().endsWith("->")
                    && !content.trim().matches(".*<(\\w|,|<|>|\\?| )*>")) {
                hasDefect = true;
                symbol2 = matcher.group(1);
                // When both symbols are present the column stays on the leading one.
                if (columnNum == 0) {
                    columnNum = content.lastIndexOf(symbol2) + 1;
                }
            }
            // The end column spans the longer of the two symbols: ',' at column 5 ends at 5, and a
            // trailing '>>>' at column 20 ends at 22.
            int endColumnNum = columnNum + Math.max(symbol1.length(), symbol2.length()) - 1;
            if (hasDefect) {
                DefectInstance instance = this.createADummyDefectInstance(
                        lineNum, columnNum, lineNum, endColumnNum);
                List<String> messages = new ArrayList<>();
                if (!symbol1.isEmpty()) {
                    messages.add(NON_LEADING_SYMBOL + symbol1 + "'.");
                    instance.getContext().add(LINE_START_WITH_SYMBOL, symbol1);
                }
                if (!symbol2.isEmpty()) {
                    messages.add(NON_TRAILING_SYMBOL + symbol2 + "'.");
                    instance.getContext().add(LINE_END_WITH_SYMBOL, symbol2);
                }
                instance.setMessage(StringUtils.join(messages, "; "));
                // The whole range list is stored as one context value; generateFixCode reads it
                // back with get(0).
                instance.getContext().add("comment", (Object) commentRanges);
                this.saveDefectInstance(instance);
                // Kept after saving so that the fix for a neighbouring line can see this defect.
                defectInstanceMap.put(lineNum, instance);
            }
        }
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        int lineNum = defectInstance.getMainBuggyLineNumber();
        String line = this.getCurrentFileLines().get(lineNum - 1);
        String message = defectInstance.getMessage();
        List<Range> ranges = (List<Range>) defectInstance.getContext().get("comment").get(0);

        String fixCode = "";
        if (message.contains(NON_LEADING_SYMBOL)) {
            fixCode = getFixCodeAndUpdateWarningPrevCodeLine(defectInstance, line, ranges, lineNum);
        }
        if (message.contains(NON_TRAILING_SYMBOL)) {
            fixCode = getFixCodeAndUpdateWarningNextCodeLine(defectInstance, ranges, lineNum);
        }

        defectInstance.setFixDesc("Wrap line");
        // Neighbouring lines have already been rewritten inside the helpers before this line is
        // replaced.
        JavaCodeUtils.updateLine(defectInstance, lineNum, fixCode);
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    /**
     * Removes the leading symbol from this line and appends it to the previous code line. If the
     * next code line also starts with a symbol, that symbol is appended here, because that line's
     * own fix leaves this line alone. Example: 'foo(a' followed by '    , b);' becomes 'foo(a,'
     * and '    b);'.
     */
    private String getFixCodeAndUpdateWarningPrevCodeLine(
            DefectInstance defectInstance, String line, List<Range> ranges, int lineNum) {
        String symbol = (String) defectInstance.getContext().get(LINE_START_WITH_SYMBOL).get(0);
        String indent = StringUtil.getIndent(line);
        int nextWarningLineNum = getNextWarningLineNum(ranges, lineNum);
        String fixSymbolCode = getSymbolCode(nextWarningLineNum, LINE_START_WITH_SYMBOL,
                NON_LEADING_SYMBOL);
        // Trimming first puts the symbol at index 0, matching where the pattern found it after the
        // indent.
        String codeTrimSymbol = line.trim().substring(symbol.length()).trim();
        updateWarningPrevCodeLine(lineNum, ranges, symbol, defectInstance);
        return StringUtils.isBlank(fixSymbolCode) ? (indent + codeTrimSymbol)
                : (indent + codeTrimSymbol + " " + fixSymbolCode);
    }

    /**
     * Walks forward from the line below, over blank lines and over lines whose first non-indent
     * column lies inside a comment, and returns the first code line.
     */
    private int getNextWarningLineNum(List<Range> ranges, int lineNum) {
        int nextLineNum = lineNum + 1;
        String nextLine = this.getCurrentFileLines().get(nextLineNum - 1);
        // skip comment lines and blank lines
        for (; JavaCodeUtils.isInRange(ranges, nextLineNum,
                StringUtil.getIndent(nextLine).length() + 1) || StringUtils
                .isBlank(nextLine); nextLineNum++, nextLine = this
                .getCurrentFileLines().get(nextLineNum - 1)) {
        }
        return nextLineNum;
    }

    private void updateWarningPrevCodeLine(
            int lineNum, List<Range> ranges, String symbol, DefectInstance defectInstance) {
        int prevLineNum = getPrevWarningLineNum(ranges, lineNum);
        Pair<String, String> split = lineSplit(ranges, prevLineNum);
        String content = split.getLeft();
        String comment = split.getRight();
        // A comma is attached without a space ('foo(a,'); any other symbol gets one ('x =').
        String center = symbol.equals(",") ? symbol : (" " + symbol);
        // The symbol goes between the code and its same-line comment, so it does not end up inside
        // the comment.
        String prevFixCode = content + center + comment;
        // Skipped when the previous code line has its own defect, whose fix rewrites that line.
        if (!defectInstanceMap.containsKey(prevLineNum)) {
            JavaCodeUtils.updateLine(defectInstance, prevLineNum, prevFixCode);
        }
    }

    /**
     * Cuts the last occurrence of the symbol from this line and prefixes it to the next code line,
     * keeping any same-line comment at the end. A trailing symbol recorded for the previous code
     * line is put in front of this line. Example: 'String s = a +' followed by '    b;' becomes
     * 'String s = a' and '    + b;'.
     */
    private String getFixCodeAndUpdateWarningNextCodeLine(
            DefectInstance defectInstance, List<Range> ranges, int lineNum) {
        String symbol = (String) defectInstance.getContext().get(LINE_END_WITH_SYMBOL).get(0);
        Pair<String, String> split = lineSplit(ranges, lineNum);
        String content = split.getLeft();
        String comment = split.getRight();
        // If the same line also has a leading defect, its symbol is dropped here too, because this
        // result replaces the one built for the leading defect.
        if (defectInstance.getMessage().contains(NON_LEADING_SYMBOL)) {
            String leading = (String) defectInstance.getContext().get(LINE_START_WITH_SYMBOL).get(0);
            content = StringUtil.getIndent(content) + content.trim().substring(leading.length()).trim();
        }
        int prevWarningLineNum = getPrevWarningLineNum(ranges, lineNum);
        String fixSymbolCode = getSymbolCode(prevWarningLineNum, LINE_END_WITH_SYMBOL,
                NON_TRAILING_SYMBOL);
        // lastIndexOf follows the pattern's end-of-line anchor; content may still end in the space
        // that lineSplit leaves before a comment, which trimTrailingWhitespace removes.
        int index = content.lastIndexOf(symbol);
        String codeTrimSymbol = JavaCodeUtils.trimTrailingWhitespace(content.substring(0, index)) + comment;
        updateWarningNextCodeLine(lineNum, ranges, symbol, defectInstance);
        String space = "";
        // '.' and '::' join the next line without a space, as in '.foo()'; other symbols are
        // followed by one.
        if (!symbol.equals(".") && !symbol.equals("::")) {
            space = " ";
        }
        return StringUtils.isBlank(fixSymbolCode) ? (StringUtil.getIndent(content) + codeTrimSymbol.trim()) :
                (StringUtil.getIndent(content) + fixSymbolCode + space + codeTrimSymbol.trim());
    }

    /**
     * Mirror of getNextWarningLineNum: walks backward from the line above over blank and comment
     * lines.
     */
    private int getPrevWarningLineNum(List<Range> ranges, int lineNum) {
        int prevLineNum = lineNum - 1;
        String prevLine = this.getCurrentFileLines().get(prevLineNum - 1);
        // skip comment lines and blank lines
        for (; JavaCodeUtils.isInRange(ranges, prevLineNum,
                StringUtil.getIndent(prevLine).length() + 1) || StringUtils
                .isBlank(prevLine); prevLineNum--, prevLine = this
                .getCurrentFileLines().get(prevLineNum - 1)) {
        }
        return prevLineNum;
    }

    private void updateWarningNextCodeLine(
            int lineNum, List<Range> ranges, String symbol, DefectInstance defectInstance) {
        int nextLineNum = getNextWarningLineNum(ranges, lineNum);
        String nextLine = this.getCurrentFileLines().get(nextLineNum - 1);
        String center = !symbol.equals(".") && !symbol.equals("::") ? symbol + " "
                : symbol;
        String nextFixCode = StringUtil.getIndent(nextLine) + center + nextLine.trim();
        // Normally skipped when the next code line has its own defect, but for '.' and '?' the
        // prefix is written anyway.
        if (!defectInstanceMap.containsKey(nextLineNum) || (
                defectInstanceMap.containsKey(nextLineNum) && (symbol.equals(".") || symbol
                        .equals("?")))) {
            JavaCodeUtils.updateLine(defectInstance, nextLineNum, nextFixCode);
        }
    }

    /**
     * Returns the symbol stored under the given key for lineNum, or an empty string when that line
     * has no defect or its message shows no defect of that kind.
     */
    private String getSymbolCode(int lineNum, String symbol, String warningMessage) {
        String fixSymbolCode = "";
        if (defectInstanceMap.containsKey(lineNum)) {
            DefectInstance defectInstance = defectInstanceMap.get(lineNum);
            if (defectInstance.getMessage()
                    .contains(warningMessage)) {
                fixSymbolCode = (String) defectInstance.getContext().get(symbol).get(0);
            }
        }
        return fixSymbolCode;
    }

    /**
     * Splits a line into code and trailing comment, using only comment ranges that start and end
     * on this line and taking the earliest start column. Columns are 1-based: in 'a + b; // x' the
     * comment starts at column 8, giving content 'a + b; ' and comment ' // x'. With no such
     * comment the whole line is content and the comment is empty.
     */
    private Pair<String, String> lineSplit(List<Range> commentRanges, int lineNum) {
        String line = this.getCurrentFileLines().get(lineNum - 1);
        String content = line;
        String comment = "";
        int index = commentRanges
                .stream()
                .filter(range -> range.getxFrom() == lineNum && lineNum == range.getxTo())
                .min(Comparator.comparingInt(Range::getyFrom))
                .map(Range::getyFrom)
                .orElse(-1);
        if (index > 0) {
            content = line.substring(0, index - 1);
            comment = " " + line.substring(index - 1);
        }
        return Pair.of(content, comment);
    }


    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first call and cached in the inherited field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.LINE_WRAP;
            fixerInfo.description = DefectFixerType4Java.LINE_WRAP.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
