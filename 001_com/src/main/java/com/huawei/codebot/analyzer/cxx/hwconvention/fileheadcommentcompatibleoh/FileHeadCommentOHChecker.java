package com.huawei.codebot.analyzer.cxx.hwconvention.fileheadcommentcompatibleoh;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.hwconvention.fileheadcomment.CxxFileHeadCommentUtil;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class FileHeadCommentOHChecker extends CxxGenericDefectFixer {
    /**
     * Group numbers in the range patterns; CREATED_DATE_INDEX is group 2 of CREATED_DATE_PATTERN,
     * the year, because group 1 holds the keyword.
     */
    private static final int START_YEAR_INDEX = 1;
    private static final int END_YEAR_INDEX = 2;
    private static final int CREATED_DATE_INDEX = 2;

    /**
     * These message texts are also matched with contains in generateFixCode, so editing one
     * changes which fix a defect gets.
     */
    private static String extraMessageCopyrightYear = "The year of publication MUST "
            + "not greater than the current year, and first publication year "
            + "MUST not greater than last modified year.";
    private static final String EXTRA_MESSAGE_MODIFIED_YEAR = "The last modified year MUST not be earlier than current year";
    private static String extraMessageNoComments = "The copyright notice are null.";
    private static String extraMessagePosError = "Blank line before copyright statement.";
    private static String extraMessageKiaError = "Non-KIA comments before copyright statement.";
    private static String extraMessageCreatedDateError = "The created date is different with  start year in copyright statement.";

    /**
     * Each option is a '|'-separated list of names, with the quoted default used when the option
     * is unset.
     */
    private static final String CORPORATIONS_EN = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT_OH.name(),
            "corporations_en", "Example Corp.|Sample Chips Inc.");
    private static final String CORPORATIONS_EN_OH = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT_OH.name(),
            "corporations_en_oh", "Example Gadgets Inc.|Sample Devices Inc.");
    private static final String CORPORATIONS_ZH = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT_OH.name(),
            "corporations_zh", "示例科技|样本芯片");
    /**
     * Becomes the first English name, or else the first OH-style name; Chinese names never set it.
     */
    private static String recommendCorporation = null;
    /**
     * Regex fragment with an escaped dot; generateFixCode-side text strips the backslashes before
     * inserting it.
     */
    private static String suffixen = "";
    private static final List<Pattern> COPYRIGHT_PATTERNS = new ArrayList<>();
    private static final List<Pattern> COPYRIGHT_PATTERNS_C5 = new ArrayList<>();
    private static final Pattern CREATED_DATE_PATTERN;
    private static final boolean CHECK_MODIFIED_YEAR;
    private int startYear = 0;
    private int endYear = 0;
    /**
     * Start line of the comment being scanned; a line's offset within the comment is added to it
     * to get the reported file line.
     */
    private int startLineofComment = 0;
    private boolean hasCopyright = false;
    private boolean hasKeyInfoAssertComment = false;
    private String customizedCopyright = "";
    /**
     * Start year after the proposed year fix, used by checkCreatedDate when it rewrites a created
     * date.
     */
    private int newStartYear = 0;
    /**
     * Cleared once any block comment is seen before the first code line; comment-position checks
     * run only when it is false.
     */
    private boolean isLineCommentStyle = true;

    static {
        boolean isOpenSourceProject = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
                DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT_OH.name(),
                "is_open_source", false);
        // Closed-source projects must end the English notice with " All rights reserved."
        if (!isOpenSourceProject) {
            suffixen = " All rights reserved\\.";
        }
        for (String corporationEN : CORPORATIONS_EN.split("\\|")) {
            if (recommendCorporation == null) {
                recommendCorporation = corporationEN;
            }
            // Escapes '.' and '*' in the configured name before it is spliced into a regex.
            corporationEN = CxxCodeUtils.escapeSingleChar(new char[]{'.', '*'}, corporationEN);
            Pattern pattern = Pattern.compile(
                    "Copyright \\([cC]\\)\\s" + corporationEN.trim() + "\\s([1-2]\\d{3})-([1-9]\\d{3})\\." + suffixen);
            Pattern patternC5 = Pattern.compile(
                    "Copyright \\([cC]\\)\\s" + corporationEN.trim() + "\\s([1-2]\\d{3})\\." + suffixen);
            COPYRIGHT_PATTERNS.add(pattern);
            COPYRIGHT_PATTERNS_C5.add(patternC5);
        }
        for (String corporationENOH : CORPORATIONS_EN_OH.split("\\|")) {
            if (recommendCorporation == null) {
                recommendCorporation = corporationENOH;
            }
            corporationENOH = CxxCodeUtils.escapeSingleChar(new char[]{'.', '*'}, corporationENOH);
            Pattern pattern = Pattern.compile(
                "Copyright \\([cC]\\)\\s([1-2]\\d{3})-([1-9]\\d{3})\\s" + corporationENOH.trim());
            Pattern patternC5 = Pattern.compile(
                "Copyright \\([cC]\\)\\s([1-2]\\d{3})\\s" + corporationENOH.trim());
            COPYRIGHT_PATTERNS.add(pattern);
            COPYRIGHT_PATTERNS_C5.add(patternC5);
        }
        for (String corporationZH : CORPORATIONS_ZH.split("\\|")) {
            corporationZH = CxxCodeUtils.escapeSingleChar(new char[]{'.', '*'}, corporationZH);
            // Chinese forms end in ".*", so any text may follow the years.
            Pattern pattern = Pattern.compile(
                    "版权所有\\s\\([cC]\\)\\s" + corporationZH.trim() + "\\s([1-2]\\d{3})-([1-9]\\d{3}).*");
            // The single-year Chinese pattern also matches range lines, which is why
            // checkCopyright tries the range list first.
            Pattern patternC5 = Pattern.compile(
                    "版权所有\\s\\([cC]\\)\\s" + corporationZH.trim() + "\\s([1-2]\\d{3}).*");
            COPYRIGHT_PATTERNS.add(pattern);
            COPYRIGHT_PATTERNS_C5.add(patternC5);
        }
        // Case-insensitive; group 2 is the four-digit year, followed by month and day separated by
        // '-', '/' or '.', e.g. "Created: 2020/1/5" yields 2020.
        CREATED_DATE_PATTERN = Pattern.compile(
                "(create|created|created date)\\s*:\\s*([0-9]{4})[\\-\\/\\.](:?[0-9]{2}|[1-9]{1})[\\/\\-\\.](:?[0-9]{2}|[1-9]{1})",
                Pattern.CASE_INSENSITIVE);
        // When enabled, an end year before the current year is also a defect and is moved forward
        // to the current year.
        CHECK_MODIFIED_YEAR = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
                DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT_OH.name(),
                "check_modified_year", false);
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Without patterns nothing is checked and only the already collected defects are returned.
        if (!COPYRIGHT_PATTERNS.isEmpty()) {
            // Must run before check because the year and flag fields are instance state carried
            // over from the previous file.
            init();
            check(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
            if (!getArguments().isOnlyCheck()) {
                Calendar date = Calendar.getInstance();
                int year = date.get(Calendar.YEAR);
                if (recommendCorporation == null) {
                    recommendCorporation = "Example Corp.";
                }
                customizedCopyright = String
                        .format(Locale.ROOT, "/*\n * Copyright (c) %s %d-%d.%s\n */",
                            recommendCorporation, year, year, suffixen.replaceAll("\\\\", ""));
            }
        }
        return getCurrentFileDefectInstances();
    }

    /**
     * customizedCopyright is not reset here; it is rebuilt in detectDefectsForFileModel when
     * fixing is enabled.
     */
    private void init() {
        startYear = 0;
        endYear = 0;
        startLineofComment = 0;
        hasCopyright = false;
        hasKeyInfoAssertComment = false;
        newStartYear = 0;
        isLineCommentStyle = true;
    }

    private void check(String code, IASTTranslationUnit tsu) {
        final IASTComment[] comments = tsu.getComments();
        if (comments == null || comments.length == 0) {
            String defectMsg = getFixerInfo().getDescription() + extraMessageNoComments;
            saveDefectInstance(1, defectMsg);
            return;
        }
        int lineofFirstCode = CxxFileHeadCommentUtil.findFirstCodeLine(tsu);
        // One-based position of the current comment, used by the position rules in the
        // four-argument checkKIA.
        int item = 0;
        for (IASTComment comment : comments) {
            item++;
            startLineofComment = comment.getFileLocation().getStartingLineNumber();
            // Comments after the first code line are ignored; a first-code line of 0 or less
            // disables this cutoff.
            if (startLineofComment > lineofFirstCode && lineofFirstCode > 0) {
                break;
            }
            if (comment.isBlockComment()) {
                isLineCommentStyle = false;
            }
            dealCommt(comment, item, comments, code);
        }
        if (startYear == 0) {
            String defectMsg = getFixerInfo().getDescription() + extraMessageNoComments;
            saveDefectInstance(1, defectMsg);
        }
    }

    /**
     * Lines come from the raw comment text, so index i is the line offset inside the comment.
     */
    private void dealCommt(IASTComment comment, int item, IASTComment[] comments, String code) {
        List<String> codeList = StringUtil.getLines(comment.getRawSignature());
        for (int i = 0; i < codeList.size(); i++) {
            String line = codeList.get(i);
            if (StringUtils.isBlank(line)) {
                continue;
            }
            // A security marker seen in any earlier line stays set for the rest of the file and
            // relaxes the position checks.
            if (isSecCommentStart(line) && !hasKeyInfoAssertComment) {
                hasKeyInfoAssertComment = true;
            }
            checkKIA(item, comments, code, i, line);

            if (hasCopyright) {
                checkCreatedDate(line, i);
            }
        }
    }

    private void checkKIA(int item, IASTComment[] comments, String code, int i, String line) {
        if (hasCopyright) {
            return;
        }
        hasCopyright = checkCopyright(line, i);
        if (!hasCopyright) {
            return;
        }
        // Position checks run only when a block comment was seen in the header. isLineCommentStyle
        // is reset in init.
        if (!isLineCommentStyle) {
            checkKIA(code, item, comments, hasKeyInfoAssertComment);
        }
        checkCreatedDate(line, i);
    }

    private void checkInconsitentYears(
            final String line, int index, List<Integer> startYearLocs, List<Integer> endYearLocs) {
        // Defaults to the unchanged start year so checkCreatedDate has a value even when no year
        // defect is raised.
        newStartYear = startYear;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        if (isInconsitentYears(startYear, endYear, currentYear)) {
            Context context = new Context();
            context.add("fixedCode", getFixedCode(line, currentYear, startYearLocs, endYearLocs));
            String defectMsg;
            // With the option on and the end year behind, the modified-year message is used; any
            // other inconsistency gets the general year message.
            if (CHECK_MODIFIED_YEAR && endYear < currentYear) {
                defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_MODIFIED_YEAR;
            } else {
                defectMsg = getFixerInfo().getDescription() + extraMessageCopyrightYear;
            }
            saveDefectInstance(startLineofComment + index, defectMsg, context);
        }
    }

    /**
     * Defect if either year is in the future, the range is reversed, or, with the option on, the
     * end year is behind the current year.
     */
    private Boolean isInconsitentYears(int startYear, int endYear, int currentYear) {
        return (startYear > currentYear  || endYear > currentYear || startYear > endYear
                || (CHECK_MODIFIED_YEAR && endYear < currentYear));
    }

    private boolean checkCopyright(String line, int index) {
        for (Pattern copyrightPattern : COPYRIGHT_PATTERNS) {
            Matcher matcher = copyrightPattern.matcher(line);
            // find, not matches, so the notice may sit after comment markers such as " * ".
            if (matcher.find() && matcher.group(START_YEAR_INDEX) != null && matcher.group(END_YEAR_INDEX) != null) {
                List<Integer> startYearLocs = new ArrayList<>();
                List<Integer> endYearLocs = new ArrayList<>();
                startYear = Integer.parseInt(matcher.group(START_YEAR_INDEX));
                endYear = Integer.parseInt(matcher.group(END_YEAR_INDEX));
                // Character offsets [start, end) of each year in the line, used by getFixedCode to
                // splice in replacement years.
                startYearLocs.add(matcher.start(START_YEAR_INDEX));
                startYearLocs.add(matcher.end(START_YEAR_INDEX));
                endYearLocs.add(matcher.start(END_YEAR_INDEX));
                endYearLocs.add(matcher.end(END_YEAR_INDEX));
                checkInconsitentYears(line, index, startYearLocs, endYearLocs);
                return true;
            }
        }
        for (Pattern copyrightPatternC5 : COPYRIGHT_PATTERNS_C5) {
            Matcher matcher = copyrightPatternC5.matcher(line);
            int groupID = 1;
            if (matcher.find() && matcher.group(groupID) != null) {
                List<Integer> startYearLocs = new ArrayList<>();
                List<Integer> endYearLocs = new ArrayList<>();
                startYear = Integer.parseInt(matcher.group(groupID));
                // A single year is checked as if the range ended in the current year, so only a
                // future start year can fail. Both offset lists point at the same digits.
                endYear = Calendar.getInstance().get(Calendar.YEAR);
                endYearLocs.add(matcher.start(groupID));
                endYearLocs.add(matcher.end(groupID));
                startYearLocs.add(matcher.start(groupID));
                startYearLocs.add(matcher.end(groupID));
                checkInconsitentYears(line, index, startYearLocs, endYearLocs);
                return true;
            }
        }
        return false;
    }

    /**
     * Years are four digits, so each splice keeps the line length and the original offsets stay
     * valid for later splices. For example, with current year 2023, "2025-2026" becomes
     * "2023-2023".
     */
    private String getFixedCode(
            String line, int currentYear, List<Integer> startYearLocs, List<Integer> endYearLocs) {
        String fixedLine = line;
        newStartYear = startYear;
        int newEndYear = endYear;
        if (startYear > currentYear) {
            fixedLine = fixedLine.substring(
                    0, startYearLocs.get(0)) + currentYear + fixedLine.substring(startYearLocs.get(1));
            newStartYear = currentYear;
        }
        if (endYear > currentYear || (CHECK_MODIFIED_YEAR && endYear < currentYear)) {
            fixedLine = fixedLine.substring(
                    0, endYearLocs.get(0)) + currentYear + fixedLine.substring(endYearLocs.get(1));
            newEndYear = currentYear;
        }
        // After the clamping above, a reversed range is swapped: "2019-2017" becomes "2017-2019",
        // and newStartYear becomes 2017.
        if (newStartYear <= currentYear && newEndYear <= currentYear && newStartYear > newEndYear) {
            fixedLine = fixedLine.substring(0, startYearLocs.get(0)) + newEndYear
                    + fixedLine.substring(startYearLocs.get(1));
            fixedLine = fixedLine.substring(0, endYearLocs.get(0)) + newStartYear
                    + fixedLine.substring(endYearLocs.get(1));
            newStartYear = newEndYear;
        }
        return fixedLine;
    }

    /**
     * Compares against the parsed start year but writes newStartYear. For example, with a notice
     * "2025-2026" and current year 2023, "Created: 2020/1/5" becomes "Created: 2023/1/5".
     */
    private void checkCreatedDate(String line, int index) {
        Matcher matcherCreated = CREATED_DATE_PATTERN.matcher(line);
        if (matcherCreated.find() && matcherCreated.group(CREATED_DATE_INDEX) != null) {
            int createdYear = Integer.parseInt(matcherCreated.group(CREATED_DATE_INDEX));
            if (createdYear != startYear) {
                Context context = new Context();
                int startIndex = matcherCreated.start(CREATED_DATE_INDEX);
                int endIndex = matcherCreated.end(CREATED_DATE_INDEX);
                String fixedLine = line.substring(0, startIndex) + newStartYear + line.substring(endIndex);
                context.add("fixedCode", fixedLine);
                String defectMsg = getFixerInfo().getDescription() + extraMessageCreatedDateError;
                saveDefectInstance(startLineofComment + index, defectMsg, context);
            }
        }
    }

    private void checkKIA(String code, int item, IASTComment[] comments, boolean hasKeyInfoAssertComment) {
        if (item > 1) {
            // With no security marker ahead of it, any earlier comment is reported as a position
            // error.
            if (!hasKeyInfoAssertComment) {
                String defectMsg = getFixerInfo().getDescription() + extraMessagePosError;
                saveDefectInstance(startLineofComment, defectMsg);
            } else if (item == 4) {
                boolean commentAllBlockComment = comments[0].isBlockComment() && comments[1].isBlockComment()
                        && comments[2].isBlockComment();
                if (!commentAllBlockComment) {
                    String defectMsg = getFixerInfo().getDescription() + extraMessageKiaError;
                    saveDefectInstance(startLineofComment, defectMsg);
                }
            } else if (item == 5) {
                String commentNo1 = comments[0].getRawSignature().replaceAll("-", "").replaceAll(" ", "");
                String commentNo4 = comments[3].getRawSignature().replaceAll("-", "").replaceAll(" ", "");
                if (!commentNo1.equals(commentNo4) && !commentNo1.equals("/**/")) {
                    String defectMsg = getFixerInfo().getDescription() + extraMessageKiaError;
                    saveDefectInstance(startLineofComment, defectMsg);
                }
                boolean commentOneAndFourAllBlockComment = comments[0].isBlockComment() && comments[3].isBlockComment();
                if (!commentOneAndFourAllBlockComment) {
                    String defectMsg = getFixerInfo().getDescription() + extraMessageKiaError;
                    saveDefectInstance(startLineofComment, defectMsg);
                }
            } else {
                String defectMsg = getFixerInfo().getDescription() + extraMessageKiaError;
                saveDefectInstance(startLineofComment, defectMsg);
            }
        }
    }

    private boolean isSecCommentStart(String lineCode) {
        String line = lineCode.replaceAll(" ", "").replaceAll("-", "");
        return line.startsWith("/*CODEMARK") || line.startsWith("/*$$$!!Warning") || line.startsWith("/*!!Warning");
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        String message = defectWarning.getMessage();
        defectWarning.setFixDesc("Insert copyright");
        // For a missing notice, the header's line breaks are converted to the file's own, and the
        // header is placed in front of the reported line's text.
        if (message.contains(extraMessageNoComments)) {
            customizedCopyright = String.join(getLineBreak(), StringUtil.getLines(customizedCopyright));
            String fixedCode =
                    customizedCopyright + getLineBreak()
                            + getCurrentFileLines().get(defectWarning.getMainBuggyLineNumber() - 1);
            CxxCodeUtils.updateLine(defectWarning, defectWarning.getMainBuggyLineNumber(), fixedCode);
        } else if (defectWarning.getMessage().contains(extraMessageCopyrightYear)
                || defectWarning.getMessage().contains(extraMessageCreatedDateError)
                || defectWarning.getMessage().contains(EXTRA_MESSAGE_MODIFIED_YEAR)) {
            // Year and created-date defects carry the whole fixed line in their context. Position
            // and KIA defects get a fix description but no code change.
            String fixedCode = (String) defectWarning.getContext().get("fixedCode").get(0);
            CxxCodeUtils.updateLine(defectWarning, defectWarning.getMainBuggyLineNumber(), fixedCode);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created lazily; its description prefixes every defect message above.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT_OH;
            info.description = "File header comments must contain the copyright notice.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
