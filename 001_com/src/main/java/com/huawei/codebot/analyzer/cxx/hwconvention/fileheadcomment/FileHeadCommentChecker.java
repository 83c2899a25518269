package com.huawei.codebot.analyzer.cxx.hwconvention.fileheadcomment;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.cpp.semantics.EvalUtil;

public class FileHeadCommentChecker extends CxxGenericDefectFixer {
    /**
     * Group numbers in the range patterns: group 1 holds the first year and group 2 the last.
     */
    private static final int START_YEAR_INDEX = 1;
    private static final int END_YEAR_INDEX = 2;
    /**
     * Group 2 of CREATED_DATE_PATTERN is the four-digit year, and group 1 is the keyword.
     */
    private static final int CREATED_DATE_INDEX = 2;

    private static final String EXTRA_MESSAGE_COPYRIGHT_YEAR = "The year of publication MUST not greater than the current year, and first publication year MUST not "
            + "greater than last modified year.";

    private static final String EXTRA_MESSAGE_MODIFIED_YEAR = "The last modified year MUST not be earlier than current year";
    private static final String EXTRA_MESSAGE_NO_COMMENTS = "The copyright notice are null.";
    private static final String EXTRA_MESSAGE_POS_ERROR = "Blank line before copyright statement.";
    private static final String EXTRA_MESSAGE_KIA_ERROR = "Non-KIA comments before copyright statement.";
    private static final String EXTRA_MESSAGE_CREATED_DATE_ERROR =
            "The created date is different " + "with  start year in copyright statement.";
    /**
     * Organization names are separated by '|'. initArguments rereads these options on every run.
     */
    private static String corporationsEn = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT.name(), "corporations_en",
            "Acme Corp.|Globex Corp.");
    private static String corporationsZh = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT.name(), "corporations_zh",
            "示例集团|样例集团");
    private static String recommendCorporation = null;
    /**
     * Regex text that follows the years: the escaped rights phrase for non-open-source projects
     * and empty otherwise. Backslashes are stripped before it goes into the template.
     */
    private static String suffixEn = "";
    private static final List<Pattern> COPYRIGHT_PATTERNS = new ArrayList<>();
    private static final List<Pattern> COPYRIGHT_PATTERNS_C5 = new ArrayList<>();
    private EvalUtil.Pair<Integer, Integer> copyrightRange = null;
    /**
     * Matches case-insensitively text such as 'Created: 2020-3-07' or 'create : 2020/03/07'. The
     * parts may be separated by '-', '/' or '.'.
     */
    private static final Pattern CREATED_DATE_PATTERN = Pattern.compile("(create|created|created date)\\s*:\\s*([0-9]{4})[\\-\\/\\.](:?[0-9]{2}|[1-9]{1})[\\/\\-\\.]"
            + "(:?[0-9]{2}|[1-9]{1})", Pattern.CASE_INSENSITIVE);
    /**
     * When true, an end year earlier than the current year also counts as a defect.
     */
    private static boolean checkModifiedYear = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT.name(), "check_modified_year", false);
    private int startYear = 0;
    private int endYear = 0;
    /**
     * First line of the comment being scanned. A defect's line is this value plus the line's index
     * within the comment.
     */
    private int startLineofComment = 0;
    private boolean hasCopyright = false;
    /**
     * True once any scanned line starts a marker comment as isSecCommentStart defines it. It stays
     * set for the rest of the file.
     */
    private boolean hasKeyInfoAssertComment = false;
    private String customizedCopyright = "";
    /**
     * Start year after any correction by getFixedCode. A mismatched created date is rewritten to
     * this year.
     */
    private int newStartYear = 0;
    /**
     * Set to false at the first block comment seen, and init resets it for each file. The KIA layout
     * check runs only once it is false.
     */
    private boolean isLineCommentStyle = true;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        initArguments();
        if (!COPYRIGHT_PATTERNS.isEmpty()) {
            // The fields still hold the previous file's values, so they must be reset before
            // check.
            init();
            check(fileModel.getFileContent(), fileModel.getAstTranlationUnit());

            if (!getArguments().isOnlyCheck()) {
                Calendar date = Calendar.getInstance();
                int year = date.get(Calendar.YEAR);
                if (recommendCorporation == null) {
                    recommendCorporation = "Acme Corp.";
                }
                customizedCopyright = String.format(Locale.ROOT, "/*\n * Copyright (c) %s %d-%d.%s\n */", recommendCorporation, year, year, suffixEn.replaceAll("\\\\", ""));
            }
        }

        return getCurrentFileDefectInstances();
    }

    private void initArguments() {
        corporationsEn = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT.name(), "corporations_en",
                "Acme Corp.|Globex Corp.");
        corporationsZh = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT.name(), "corporations_zh",
                "示例集团|样例集团");
        checkModifiedYear = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT.name(), "check_modified_year", false);
        boolean isOpenSourceProject = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT.name(), "is_open_source", false);
        // The statics are shared by the checkers that IDE runs start in parallel, so each is
        // written once with its new value.
        if (!isOpenSourceProject) {
            // The dot is escaped because suffixEn becomes part of the English patterns. In an
            // open-source project the line ends at the dot after the year.
            suffixEn = " All rights reserved\\.";
        }
        else {
            suffixEn = "";
        }

        String firstCorporation = null;
        // Each name adds one range pattern and one single-year pattern. The first name becomes the
        // recommended one.
        for (String corporationEN : corporationsEn.split("\\|")) {
            if (firstCorporation == null) {
                firstCorporation = corporationEN;
            }
            corporationEN = CxxCodeUtils.escapeSingleChar(new char[] {'.', '*'}, corporationEN);
            // nosemgrep: java-no-redundant-escaping
            Pattern pattern = Pattern.compile("Copyright \\([cC]\\)\\s" + corporationEN.trim() + "\\s([1-2]\\d{3})-([1-9]\\d{3})\\." + suffixEn);
            // nosemgrep: java-no-redundant-escaping
            Pattern patternC5 = Pattern.compile("Copyright \\([cC]\\)\\s" + corporationEN.trim() + "\\s([1-2]\\d{3})\\." + suffixEn);
            COPYRIGHT_PATTERNS.add(pattern);
            COPYRIGHT_PATTERNS_C5.add(patternC5);
        }
        recommendCorporation = firstCorporation;

        for (String corporationZH : corporationsZh.split("\\|")) {
            corporationZH = CxxCodeUtils.escapeSingleChar(new char[] {'.', '*'}, corporationZH);
            // The Chinese patterns end in '.*' instead of the suffix, so any text may follow the
            // years.
            Pattern pattern = Pattern.compile("版权所有\\s\\([cC]\\)\\s" + corporationZH.trim() + "\\s([1-2]\\d{3})-([1-9]\\d{3}).*");
            // nosemgrep: java-no-redundant-escaping
            Pattern patternC5 = Pattern.compile("版权所有\\s\\([cC]\\)\\s" + corporationZH.trim() + "\\s([1-2]\\d{3}).*");
            COPYRIGHT_PATTERNS.add(pattern);
            COPYRIGHT_PATTERNS_C5.add(patternC5);
        }
    }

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
        IASTComment[] comments = tsu.getComments();
        if (comments == null || comments.length == 0) {
            String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_NO_COMMENTS;
            saveDefectInstance(1, defectMsg);
            return;
        }

        // Comments that start after the first code line are not part of the head. When the result
        // is -1, every comment is scanned.
        int lineofFirstCode = CxxFileHeadCommentUtil.findFirstCodeLine(tsu);
        int item = 0;
        for (IASTComment comment : comments) {
            item++;
            startLineofComment = comment.getFileLocation().getStartingLineNumber();
            if (startLineofComment > lineofFirstCode && lineofFirstCode > 0) {
                break;
            }
            if (comment.isBlockComment()) {
                isLineCommentStyle = false;
            }
            dealCommt(comment, item, comments, code);
        }

        if (startYear == 0) {
            String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_NO_COMMENTS;
            saveDefectInstance(1, defectMsg);
        }
    }

    private void dealCommt(IASTComment comment, int item, IASTComment[] comments, String code) {
        // Lines are indexed from 0 within the comment, so startLineofComment + i is the file line.
        // Blank lines are skipped but still counted.
        List<String> codeList = StringUtil.getLines(comment.getRawSignature());
        for (int i = 0; i < codeList.size(); i++) {
            String line = codeList.get(i);
            if (StringUtils.isBlank(line)) {
                continue;
            }
            if (isSecCommentStart(line) && !hasKeyInfoAssertComment) {
                hasKeyInfoAssertComment = true;
            }
            if (!hasCopyright) {
                hasCopyright = checkCopyright(line, i);
                copyrightRange = new EvalUtil.Pair<>(comment.getFileLocation().getStartingLineNumber(), comment.getFileLocation().getEndingLineNumber());
                if (hasCopyright) {
                    if (!isLineCommentStyle) {
                        checkKIA(code, item, comments, hasKeyInfoAssertComment);
                    }
                    checkCreatedDate(line, i);
                }
            }
            else {
                checkCreatedDate(line, i);
            }
        }
    }

    /**
     * First sets newStartYear to the parsed start, so a created-date fix uses it even when the
     * years are fine. A year defect with a corrected line is reported only when isIllegalYear
     * holds.
     */
    private void checkInconsitentYears(String line, int index, List<Integer> startYearLocs, List<Integer> endYearLocs) {
        newStartYear = startYear;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        if (isIllegalYear(currentYear)) {
            Context context = new Context();
            context.add("fixedCode", getFixedCode(line, currentYear, startYearLocs, endYearLocs));
            String defectMsg;
            // With check_modified_year on, an outdated end year gets its own message even if other
            // year rules also fail.
            if (checkModifiedYear && (endYear < currentYear)) {
                defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_MODIFIED_YEAR;
            }
            else {
                defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_COPYRIGHT_YEAR;
            }
            saveDefectInstance(startLineofComment + index, defectMsg, context);
        }
    }

    /**
     * Example with a current year of 2024: '2025-2026' fails as a future year and '2023-2020'
     * fails as reversed. '2019-2023' fails only when check_modified_year is on.
     */
    private boolean isIllegalYear(int currentYear) {
        return startYear > currentYear || endYear > currentYear || startYear > endYear
                || (checkModifiedYear && endYear < currentYear);
    }

    private boolean checkCopyright(String line, int index) {
        for (Pattern copyrightPattern : COPYRIGHT_PATTERNS) {
            Matcher matcher = copyrightPattern.matcher(line);
            if (!matcher.find() || matcher.group(START_YEAR_INDEX) == null || matcher.group(END_YEAR_INDEX) == null) {
                continue;
            }

            List<Integer> startYearLocs = new ArrayList<>();
            List<Integer> endYearLocs = new ArrayList<>();
            startYear = Integer.parseInt(matcher.group(START_YEAR_INDEX));
            endYear = Integer.parseInt(matcher.group(END_YEAR_INDEX));
            // Each pair is the [start, end) offset of a year within the line, which lets
            // getFixedCode splice in new years.
            startYearLocs.add(matcher.start(START_YEAR_INDEX));
            startYearLocs.add(matcher.end(START_YEAR_INDEX));
            endYearLocs.add(matcher.start(END_YEAR_INDEX));
            endYearLocs.add(matcher.end(END_YEAR_INDEX));

            checkInconsitentYears(line, index, startYearLocs, endYearLocs);
            return true;
        }
        // For a single-year line, the end year is taken to be the current year and both offset
        // pairs cover the same year, so a fix can rewrite only that one year.
        for (Pattern copyrightPatternC5 : COPYRIGHT_PATTERNS_C5) {
            Matcher matcher = copyrightPatternC5.matcher(line);
            int groupID = 1;
            if (!matcher.find() || matcher.group(groupID) == null) {
                continue;
            }

            List<Integer> startYearLocs = new ArrayList<>();
            List<Integer> endYearLocs = new ArrayList<>();
            startYear = Integer.parseInt(matcher.group(groupID));
            endYear = Calendar.getInstance().get(Calendar.YEAR);
            endYearLocs.add(matcher.start(groupID));
            endYearLocs.add(matcher.end(groupID));
            startYearLocs.add(matcher.start(groupID));
            startYearLocs.add(matcher.end(groupID));

            checkInconsitentYears(line, index, startYearLocs, endYearLocs);
            return true;
        }
        // No pattern matched this line, so dealCommt keeps scanning.
        return false;
    }

    /**
     * Fixes the years in order. A future start becomes the current year. A future end, or an
     * outdated one when check_modified_year is on, also becomes the current year. If the start
     * still comes after the end, the two are swapped.
     */
    private String getFixedCode(String line, int currentYear, List<Integer> startYearLocs, List<Integer> endYearLocs) {
        String fixedLine = line;
        newStartYear = startYear;
        int newEndYear = endYear;
        if (startYear > currentYear) {
            // A four-digit year replaces a four-digit year, so the line length stays the same and
            // the end-year offsets remain valid.
            fixedLine = fixedLine.substring(0, startYearLocs.get(0)) + currentYear + fixedLine.substring(startYearLocs.get(1));
            newStartYear = currentYear;
        }
        if (endYear > currentYear || (checkModifiedYear && (endYear < currentYear))) {
            fixedLine = fixedLine.substring(0, endYearLocs.get(0)) + currentYear + fixedLine.substring(endYearLocs.get(1));
            newEndYear = currentYear;
        }
        // Example with a current year of 2024: '2022-2019' keeps both years, is then swapped to
        // '2019-2022', and newStartYear becomes 2019. '2026-2027' becomes '2024-2024' with no
        // swap.
        if (newStartYear <= currentYear && newEndYear <= currentYear && newStartYear > newEndYear) {
            fixedLine = fixedLine.substring(0, startYearLocs.get(0)) + newEndYear + fixedLine.substring(startYearLocs.get(1));
            fixedLine = fixedLine.substring(0, endYearLocs.get(0)) + newStartYear + fixedLine.substring(endYearLocs.get(1));
            newStartYear = newEndYear;
        }
        return fixedLine;
    }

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
                String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_CREATED_DATE_ERROR;
                saveDefectInstance(startLineofComment + index, defectMsg, context);
            }
        }
    }

    private void checkKIA(String code, int item, IASTComment[] comments, boolean hasKeyInfoAssertComment) {
        if (item > 1) {
            if (!hasKeyInfoAssertComment) {
                Context context = new Context();
                List<String> codes = StringUtil.getLines(code);
                String moveCode = codes.subList(0, copyrightRange.getFirst() - 1).stream().collect(Collectors.joining(getLineBreak()));
                context.add("moveCode", getLineBreak() + moveCode);
                String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_POS_ERROR;
                saveDefectInstance(startLineofComment, defectMsg, context);
            }
            else {
                if (item == 4) {
                    boolean commentAllBlockComment =
                            comments[0].isBlockComment() && comments[1].isBlockComment() && comments[2].isBlockComment();
                    if (!commentAllBlockComment) {
                        String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_KIA_ERROR;
                        saveDefectInstance(startLineofComment, defectMsg);
                    }
                }
                else if (item == 5) {
                    String commentNo1 = comments[0].getRawSignature().replaceAll("-", "").replaceAll(" ", "");
                    String commentNo4 = comments[3].getRawSignature().replaceAll("-", "").replaceAll(" ", "");
                    if (!commentNo1.equals(commentNo4) && !commentNo1.equals("/**/")) {
                        String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_KIA_ERROR;
                        saveDefectInstance(startLineofComment, defectMsg);
                    }
                    boolean commentOneAndFourAllBlockComment = comments[0].isBlockComment() && comments[3].isBlockComment();
                    if (!commentOneAndFourAllBlockComment) {
                        String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_KIA_ERROR;
                        saveDefectInstance(startLineofComment, defectMsg);
                    }
                }
                else {
                    String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_KIA_ERROR;
                    saveDefectInstance(startLineofComment, defectMsg);
                }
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

        if (message.contains(EXTRA_MESSAGE_NO_COMMENTS)) {
            // The template's lines are rejoined with the file's line break and placed before the
            // current text of the defect line, which then replaces that line.
            customizedCopyright = String.join(getLineBreak(), StringUtil.getLines(customizedCopyright));
            String fixedCode = customizedCopyright + getLineBreak() + getCurrentFileLines().get(defectWarning.getMainBuggyLineNumber() - 1);
            CxxCodeUtils.updateLine(defectWarning, defectWarning.getMainBuggyLineNumber(), fixedCode);
        }
        else if (message.contains(EXTRA_MESSAGE_COPYRIGHT_YEAR) || message.contains(EXTRA_MESSAGE_CREATED_DATE_ERROR) || message.contains(
                EXTRA_MESSAGE_MODIFIED_YEAR)) {
            // Year and created-date defects carry the whole corrected line in their context under
            // fixedCode.
            String fixedCode = (String) defectWarning.getContext().get("fixedCode").get(0);
            CxxCodeUtils.updateLine(defectWarning, defectWarning.getMainBuggyLineNumber(), fixedCode);
        }
        else if (message.contains(EXTRA_MESSAGE_POS_ERROR)) {
            String moveCode = (String) defectWarning.getContext().get("moveCode").get(0);

            CxxCodeUtils.insert(defectWarning, copyrightRange.getSecond() + 1, 0, moveCode);

            CxxCodeUtils.deleteLines(defectWarning, 0, copyrightRange.getFirst() - 1);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once per instance. Every defect message starts with this description, and
        // generateFixCode tells defects apart by the suffix that follows it.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FILE_HEAD_COMMENT;
            info.description = "File header comments must contain the copyright notice.";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
