/*
 * Finds whitespace defects line by line with regular expressions: spaces just inside brackets,
 * missing spaces between '}' and a following keyword, after ',', between a keyword and '(' and
 * before '{', and trailing spaces. An AST visitor runs first; its ranges mark positions the line
 * checks skip, and its defect list is the one every line check appends to. Each entry pairs a line
 * and column with the full corrected line and a message. detectDefectsForFileModel turns every
 * entry into a defect that replaces that line.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * checker : WhitespaceNoTrailingFixer
 * 检查括号内侧的多余空格、'}'与catch/finally/else/while之间、','之后、关键字与'('之间、'{'之前缺少的空格，以及行尾多余空格
 * return : List of DefectInstance will be returned
 */
public class WhitespaceNoTrailingFixer extends JavaGenericDefectFixer {
    private final static String LEFT_SPACE = "Missing one space before ";
    private final static String RIGHT_SPACE = "Missing one space after ";
    private final static String NON_LEFT_SPACE = "Redundant space before ";
    private final static String NON_RIGHT_SPACE = "Redundant space after ";
    private final static String NON_SPACE_TAIL = "Redundant space at the end of line";
    /**
     * Group 1 is an opening bracket that is directly followed by a whitespace character.
     */
    private final static Pattern LEFT_PATTERN = Pattern.compile("([(\\[{])\\s");
    private final static Pattern RIGHT_PATTERN = Pattern.compile("\\s([)\\]}])");
    /**
     * Needs whitespace before the '}', so a '}' in the first column never matches.
     */
    private final static Pattern PATTERN_RIGHT_BRACE_KEYWORD = Pattern.compile("\\s(})(catch|finally|else|while)");
    /**
     * The class before the keyword keeps words that merely end in one, such as "elif(", from
     * matching; a keyword in the first column never matches either.
     */
    private final static Pattern PATTERN_LEFT_PARENTHESES = Pattern
            .compile("[^a-zA-Z0-9_$¥](switch|catch|if|while|for)(\\()");
    private final static Pattern PATTERN_COMMA = Pattern.compile("\\s*(,)\\S");
    private final static Pattern PATTERN_LEFT_BRACE = Pattern.compile("[^]({\\s](\\{)");
    /**
     * Read per instance, with a default of true. It only gates the trailing-space check in
     * checkByLine.
     */
    private final boolean IS_CHECK_WHITESPACE_IN_LINE_TRAIL =
            RuleOptions.getLocalOptionAsBoolean("WhitespaceNoTrailing", "isCheckWhiteSpaceInLineTrail", true);

    /**
     * Automatic detection and automatic modification of whitespace defects.
     *
     * @param javaClass A JavaClass object related to the file to be scanned
     * @return the list of DefectInstances found
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        final WhitespaceNoTrailingVisitor visitor = new WhitespaceNoTrailingVisitor(javaClass);
        javaClass.getCompilationUnit().accept(visitor);
        // Each entry is ((line, column), (corrected line, message)).
        checkByLine(visitor).forEach(pair -> {
            final int bugLineNum = pair.getKey().getLeft();
            final int bugColumn = pair.getKey().getRight();
            final String fixCode = pair.getValue().getLeft();
            final String msg = pair.getValue().getRight();
            // The same position serves as start and end of the defect, and the whole line is
            // replaced by the corrected text.
            final DefectInstance instance = createADummyDefectInstance(bugLineNum, bugColumn, bugLineNum, bugColumn);
            instance.setMessage(msg);
            JavaCodeUtils.updateLine(instance, bugLineNum, fixCode);
            instance.setFixDesc("Fix space");
            saveDefectInstance(instance);
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Lines over 10000 characters get a message-only defect with no fix and skip the regex checks.
     * The list returned is the visitor's own defect list with the line defects added.
     */
    private List<Pair<Pair<Integer, Integer>, Pair<String, String>>> checkByLine(final WhitespaceNoTrailingVisitor visitor) {
        final List<Range> ranges = visitor.getRanges();
        final List<Pair<Pair<Integer, Integer>, Pair<String, String>>> defects = visitor.getDefects();
        for (int i = 0; i < getCurrentFileLines().size(); ++i) {
            final String line = getCurrentFileLines().get(i);
            if (line.length() > 10000) {
                final int endColumn = line.length();
                final DefectInstance instance = createADummyDefectInstance(i + 1, 1, i + 1, endColumn);
                instance.setMessage("The length of current line exceeds 10000, and there may be a large number of spaces.");
                saveDefectInstance(instance);
            } else {
                checkSpacesInsideBrackets(ranges, defects, i);
                checkMissingSpaces(ranges, defects, i);
                // Only a trailing space character counts, not a tab; the reported column is that
                // of the line's last character.
                if (IS_CHECK_WHITESPACE_IN_LINE_TRAIL && line.endsWith(" ")) {
                    final String fixCode = JavaCodeUtils.trimTrailingWhitespace(line);
                    final int lineNum = i + 1;
                    final int column = line.length();
                    defects.add(Pair.of(Pair.of(lineNum, column), Pair.of(fixCode, NON_SPACE_TAIL)));
                }
            }
        }
        return defects;
    }

    /**
     * Each fix is built from the original line, so several matches on one line yield separate
     * full-line fixes, each correcting one spot.
     */
    private void checkSpacesInsideBrackets(final List<Range> ranges, final List<Pair<Pair<Integer, Integer>, Pair<String, String>>> defects,
                                           final int i) {
        String msg;
        String fixCode;
        final String line = getCurrentFileLines().get(i);
        Matcher matcher = LEFT_PATTERN.matcher(line);
        int lineNum;
        int column;
        while (matcher.find()) {
            // The bracket's 0-based index, which is also what the range check receives.
            column = matcher.start(1);
            lineNum = i + 1;
            if (JavaCodeUtils.isInRange(ranges, lineNum, column)) {
                continue;
            }
            // An opening bracket followed by a comment keeps its space
            if (line.substring(column + 1).trim().startsWith("/")) {
                continue;
            }
            // Everything after the bracket is trimmed, which also drops trailing spaces. Example:
            // "foo( a)" becomes "foo(a)", reported at column 5, the space.
            fixCode = line.substring(0, matcher.start(1)) + matcher.group(1) + line.substring(matcher.end(1)).trim();
            msg = NON_RIGHT_SPACE + "'" + matcher.group(1) + "'";
            defects.add(Pair.of(Pair.of(lineNum, column + 2), Pair.of(fixCode, msg)));
        }
        matcher = RIGHT_PATTERN.matcher(line);
        while (matcher.find()) {
            column = matcher.start(1);
            lineNum = i + 1;
            if (JavaCodeUtils.isInRange(ranges, lineNum, column)) {
                continue;
            }
            // A closing bracket at the start of a line keeps its indentation
            if (line.substring(0, column).trim().isEmpty()) {
                continue;
            }
            // A for loop with an empty update part keeps the space before ')'
            if (line.matches("\\s+(for)\\s\\(.*;\\s\\)\\s\\{")) {
                continue;
            }
            // Example: "foo(a )" becomes "foo(a)", reported at 6, the bracket's 0-based index,
            // which as a 1-based column points at the space.
            fixCode = JavaCodeUtils.trimTrailingWhitespace(line.substring(0, matcher.start(1))) + matcher.group(1)
                    + line.substring(matcher.end(1));
            msg = NON_LEFT_SPACE + "'" + matcher.group(1) + "'";
            defects.add(Pair.of(Pair.of(lineNum, column), Pair.of(fixCode, msg)));
        }
    }

    private void checkMissingSpaces(final List<Range> ranges, final List<Pair<Pair<Integer, Integer>, Pair<String, String>>> defects,
                                    final int i) {
        String fixCode;
        String msg;
        final String line = getCurrentFileLines().get(i);
        // '}' directly followed by catch/finally/else/while
        Matcher matcher = PATTERN_RIGHT_BRACE_KEYWORD.matcher(line);
        int column;
        int lineNum;
        while (matcher.find()) {
            // start() is the whitespace before '}', so column is the brace's 0-based index and
            // column + 2 the keyword's 1-based column. Example: "    }else {" becomes "    } else
            // {", reported at column 6.
            column = matcher.start() + 1;
            lineNum = i + 1;
            if (JavaCodeUtils.isInRange(ranges, lineNum, column)) {
                continue;
            }
            fixCode = line.substring(0, matcher.start(1)) + "} " + line.substring(matcher.end(1));
            msg = RIGHT_SPACE + "'}'";
            defects.add(Pair.of(Pair.of(lineNum, column + 2), Pair.of(fixCode, msg)));
        }
        // ',' not followed by a space
        matcher = PATTERN_COMMA.matcher(line);
        while (matcher.find()) {
            // 1-based column of the comma. Example: "f(a,b)" becomes "f(a, b)", reported at column
            // 4; in "a,b,c" each comma gets its own match.
            column = matcher.start(1) + 1;
            lineNum = i + 1;
            if (JavaCodeUtils.isInRange(ranges, lineNum, column)) {
                continue;
            }
            fixCode = line.substring(0, matcher.start(1)) + ", " + line.substring(matcher.end(1));
            msg = "Missing one space after ',' or Redundant space before ','";
            defects.add(Pair.of(Pair.of(lineNum, column), Pair.of(fixCode, msg)));
        }
        // switch/catch/if/while/for directly followed by '('
        matcher = PATTERN_LEFT_PARENTHESES.matcher(line);
        while (matcher.find()) {
            // The range check uses the keyword's position; the reported column is then moved to
            // the '(' in 1-based form. Example: "    if(x) {" becomes "    if (x) {", reported at
            // column 7.
            column = matcher.start() + 1;
            lineNum = i + 1;
            if (JavaCodeUtils.isInRange(ranges, lineNum, column)) {
                continue;
            }
            column = matcher.start(2) + 1;
            fixCode = line.substring(0, matcher.start(2)) + " (" + line.substring(matcher.end(2));
            msg = "Missing one space before '('";
            defects.add(Pair.of(Pair.of(lineNum, column), Pair.of(fixCode, msg)));
        }
        // '{' not preceded by whitespace, ']', '(' or '{'
        matcher = PATTERN_LEFT_BRACE.matcher(line);
        while (matcher.find()) {
            // Example: "if (x){" becomes "if (x) {", reported at column 7.
            column = matcher.start(1) + 1;
            lineNum = i + 1;
            if (JavaCodeUtils.isInRange(ranges, lineNum, column)) {
                continue;
            }
            fixCode = line.substring(0, matcher.start(1)) + " {" + line.substring(matcher.end(1));
            msg = "Missing one space before '{'";
            defects.add(Pair.of(Pair.of(lineNum, column), Pair.of(fixCode, msg)));
        }
    }

    /**
     * Get the info of current defect fix.
     *
     * @return - A {@link FixerInfo} object containing the {@link DefectFixerType4Java} enum constant and description string
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field; later calls return the same
        // object.
        if (fixerInfo == null) {
            final FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.WHITESPACE_NO_TRAILING;
            fixerInfo.description = DefectFixerType4Java.WHITESPACE_NO_TRAILING.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
