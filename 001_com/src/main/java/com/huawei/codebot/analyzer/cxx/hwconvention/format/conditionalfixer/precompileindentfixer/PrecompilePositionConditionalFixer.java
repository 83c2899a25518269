/*
 * Flags preprocessing directives whose '#' is misplaced by scanning a comment-stripped copy of the
 * file line by line and tracking #if/#ifdef/#ifndef nesting. Three pieces of state move together:
 * the open-block count, the '#' column of each open opener, and whether that opener was itself
 * flagged. They are reset per file, pushed on an opener and popped on #endif. Outside any block,
 * indented directives other than openers and #endif are flagged; inside, a directive must sit at a
 * multiple of 4 within a set of allowed columns. A flagged line is fixed by trimming it so it
 * starts at column 0.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.precompileindentfixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preprocessing instructions that must be placed at the beginning of the line can be
 * indented in nested preprocessing.
 */
public class PrecompilePositionConditionalFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(PrecompilePositionConditionalFixer.class);

    private static final int INDENT_UNIT = 4;
    private static final boolean DETECT_INVALID_SEPARATIONS = false;

    private int ifsNestNum = 0; // if or ifdef or ifndef number

    /**
     * Column of '#' for each open opener, innermost last; index i belongs to nesting level i + 1.
     */
    private List<Integer> ifsIndentList = new ArrayList<>();

    /**
     * Parallel to ifsIndentList: false once that opener's own indent was flagged, so its
     * #else/#elif/#endif can be judged against it.
     */
    private List<Boolean> ifsIndentIsCorrectList = new ArrayList<>();

    private CxxFileModel cxxFileModel;

    /**
     *  define precompile type
     */
    private enum PretreatmentTypeEnum {
        IFS_TYPE, // current Pretreatment is  if or ifdef or ifndef
        ELSES_TYPE, // current Pretreatment is  else or elif
        ENDIF_TYPE, // current Pretreatment is  endif
        NOMAL_TYPE // current Pretreatment is others precompile or none precompile.
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_PRECOMPILE_POS;
            info.description =
                    "The number sign (#) must be placed at the beginning of a line for compilation preprocessing and "
                            + "can be indented in nested compilation preprocessing.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        cxxFileModel = fileModel;
        // Resets nesting state so a previous file's open blocks do not carry over into this one.
        init();
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void init() {
        ifsNestNum = 0;
        ifsIndentList.clear();
        ifsIndentIsCorrectList.clear();
    }

    private void check(CxxFileModel fileModel) {
        String[] lineCodes =
                CxxCodeUtils.removeComment(fileModel.getOriginalFileContent(), fileModel.getAstTranlationUnit(), "");
        // Array index plus one is the line number; a null or empty result checks nothing.
        if (lineCodes != null && lineCodes.length > 0) {
            for (int lineIndex = 0; lineIndex < lineCodes.length; lineIndex++) {
                String codeLine = lineCodes[lineIndex];
                int lineNum = lineIndex + 1;
                checkAllPrecompile(codeLine, lineNum);
            }
        }
    }

    private void checkAllPrecompile(String codeLine, int lineNum) {
        // Each pattern is anchored at line start and allows spaces around '#'; \b keeps #if from
        // matching #ifdef or #ifndef. Directives not listed here are ignored.
        boolean isInclude = judgePrecompileType(codeLine, "^\\s*#\\s*include\\b");
        boolean isDefine = judgePrecompileType(codeLine, "^\\s*#\\s*define\\b");
        boolean isPragma = judgePrecompileType(codeLine, "^\\s*#\\s*pragma\\b");
        boolean isError = judgePrecompileType(codeLine, "^\\s*#\\s*error\\b");
        boolean isUndef = judgePrecompileType(codeLine, "^\\s*#\\s*undef\\b");
        boolean isIfdef = judgePrecompileType(codeLine, "^\\s*#\\s*ifdef\\b");
        boolean isIf = judgePrecompileType(codeLine, "^\\s*#\\s*if\\b");
        boolean isIfndef = judgePrecompileType(codeLine, "^\\s*#\\s*ifndef\\b");
        boolean isElse = judgePrecompileType(codeLine, "^\\s*#\\s*else\\b");
        boolean isElif = judgePrecompileType(codeLine, "^\\s*#\\s*elif\\b");
        boolean isEndif = judgePrecompileType(codeLine, "^\\s*#\\s*endif\\b");
        boolean isPrecompileClause = isInclude || isDefine || isPragma || isError || isUndef || isIfdef || isIf
                || isIfndef || isElse || isElif || isEndif;
        if (!isPrecompileClause) {
            return;
        }

        // Character index of the first '#', so a tab counts as one column.
        int preClauseIndent = getPretreatmentIndent(codeLine);
        boolean isIfs = (isIf || isIfdef || isIfndef);

        // not nested, indented precompile command other than if, ifdef, ifndef or endif
        if (ifsNestNum == 0 && !isIfs && !isEndif && preClauseIndent != 0) {
            // At top level only column 0 is valid here; #if-family and #endif are checked by the
            // opener and endif steps below instead.
            saveDefectInstance(lineNum, cxxFileModel.getNonSpaceStartColumn(lineNum), "");
        } else if (ifsNestNum > 0) { // nested
            boolean isElses = (isElif || isElse);

            // nested elses precompile command
            if (isElses) { // elif | else
                // #else/#elif are compared at their own block's level, not one deeper.
                checkPreClauseIndentEndifAndElses(ifsNestNum, preClauseIndent, lineNum, PretreatmentTypeEnum.ELSES_TYPE);
            }

            // nested other precompile command(other then #if,#ifdef,#ifndef,elif,else,endif)
            if (!isElses && !isIfs && !isEndif) {
                // Ordinary directives are checked one level deeper than their block; inside a #if
                // at column 0 the allowed columns are 0 and 4, so a #define at column 8 is
                // flagged.
                checkPreClauseIndent(ifsNestNum + 1, preClauseIndent, lineNum, PretreatmentTypeEnum.NOMAL_TYPE);
            }
        }

        // nested #if or #ifdef or #ifndef precompile command
        if (isIfs) {
            // The opener is pushed before its check so the check can mark its own entry as wrong.
            ifsNestNum = ifsNestNum + 1;
            ifsIndentList.add(preClauseIndent);
            ifsIndentIsCorrectList.add(true);
            checkPreClauseIndent(ifsNestNum, preClauseIndent, lineNum, PretreatmentTypeEnum.IFS_TYPE);
        }

        // nested #endif
        if (isEndif) {
            // Checked before popping so the #endif is compared with the opener it closes.
            checkPreClauseIndentEndifAndElses(ifsNestNum, preClauseIndent, lineNum, PretreatmentTypeEnum.ENDIF_TYPE);
            ifsNestNum--;

            if (ifsNestNum > -1) { // remove element
                try {
                    // remove(int) removes by index; after the decrement the count equals the index
                    // of the block just closed. An out-of-range index is logged and the scan goes
                    // on.
                    ifsIndentList.remove(ifsNestNum);
                    ifsIndentIsCorrectList.remove(ifsNestNum);
                } catch (IndexOutOfBoundsException e) {
                    logger.error(getCurrentFilePath() + "---------" + e.getMessage());
                }
            }
        }

    }

    private void checkPreClauseIndentEndifAndElses(int ifsNestNum, int preClauseIndent, int lineNum,
            PretreatmentTypeEnum endifType) {
        // The regular check would accept the opener's column, so when the opener was flagged and
        // this directive repeats that column it is flagged here directly, reported along with its
        // wrong #if.
        if (ifsNestNum > 0 && !ifsIndentIsCorrectList.get(ifsNestNum - 1)
                && preClauseIndent == ifsIndentList.get(ifsNestNum - 1)) {
            // The_previous_IF_precompile_is_wrong_but_current_precompile_is_equal_to_if_precompile
            saveDefectInstance(lineNum, cxxFileModel.getNonSpaceStartColumn(lineNum), "");
        } else { // The_previous_IF_precompile_is_Nomal
            checkPreClauseIndent(ifsNestNum, preClauseIndent, lineNum, endifType);
        }
    }

    private void detectInvalidSeparations(String codeLine, int lineNum) {
        boolean hasNum = judgePrecompileType(codeLine, "#\\s*if\\s*\\d+\\b");
        if (hasNum) {
            saveDefectInstance(lineNum, cxxFileModel.getNonSpaceStartColumn(lineNum), "");
        }
    }

    private void checkPreClauseIndent(int nesetLevel, int currentIndent, int lineNum,
            PretreatmentTypeEnum preClauseType) {
        List<Integer> expectedIndentList = getExpectedNestIndent(nesetLevel, preClauseType);
        boolean isADefect;
        // Column 0 passes both tests, so a line trimmed by generateFixCode is accepted at any
        // nesting level; the reported column currentIndent + 1 is the 1-based column of '#'.
        if (currentIndent % INDENT_UNIT != 0) {
            isADefect = true;
            saveDefectInstance(lineNum, currentIndent + 1, "");
        } else if (!expectedIndentList.contains(currentIndent) && currentIndent != 0) {
            isADefect = true;
            saveDefectInstance(lineNum, currentIndent + 1, "");
        } else {
            isADefect = false;
        }
        // Only a flagged opener marks the innermost entry as wrong; the size guard skips marking
        // when the count and lists are out of step.
        if (isADefect && preClauseType.equals(PretreatmentTypeEnum.IFS_TYPE) && ifsNestNum > 0) {
            if (ifsNestNum > ifsIndentIsCorrectList.size()) {
                return;
            }
            ifsIndentIsCorrectList.set(ifsNestNum - 1, false);
        }
    }

    private List<Integer> getExpectedNestIndent(int nestLevel, PretreatmentTypeEnum preClauseType) {
        List<Integer> exceptedIndentList = new ArrayList<>();
        // Level 0 or 1 allows only column 0.
        if (nestLevel <= 1) {
            exceptedIndentList.add(0);
            return exceptedIndentList;
        }

        // Indexes come from the field ifsNestNum, not from nestLevel: listIndex is the innermost
        // open block and lastIndex its parent.
        int listIndex = ifsNestNum - 1;
        int lastIndex = ifsNestNum - 2;

        // #else/#elif/#endif must match the opener's column exactly, apart from column 0, which
        // the caller accepts anyway.
        if (preClauseType.equals(PretreatmentTypeEnum.ENDIF_TYPE)
                || preClauseType.equals(PretreatmentTypeEnum.ELSES_TYPE)) {
            if (listIndex >= 0) {
                exceptedIndentList.add(ifsIndentList.get(listIndex));
            }
            return exceptedIndentList;
        }

        // For example, an opener at level 3 whose parent sits at column 4 may use columns 0, 4, 8,
        // and (3 - 1) * 4 = 8.
        if (preClauseType.equals(PretreatmentTypeEnum.IFS_TYPE) && lastIndex > -1) {
            exceptedIndentList.add(0);
            exceptedIndentList.add(ifsIndentList.get(lastIndex));
            exceptedIndentList.add(ifsIndentList.get(lastIndex) + INDENT_UNIT);
        }

        if (preClauseType.equals(PretreatmentTypeEnum.NOMAL_TYPE) && listIndex > -1) {
            exceptedIndentList.add(0);
            exceptedIndentList.add(ifsIndentList.get(listIndex));
            exceptedIndentList.add(ifsIndentList.get(listIndex) + INDENT_UNIT);
        }

        exceptedIndentList.add((nestLevel - 1) * INDENT_UNIT);
        return exceptedIndentList;
    }

    private int getPretreatmentIndent(String codeLine) {
        return codeLine.indexOf("#");
    }

    private boolean judgePrecompileType(String codeLine, String regex) {
        return Pattern.compile(regex).matcher(codeLine).find();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) throws CodeBotRuntimeException {
        // get defect lines
        int bugLineNum = defectInstance.getMainBuggyLineNumber();

        // get defect file lines content and remove leading and trailing spaces
        String lineContent = getCurrentFileLines().get(bugLineNum - 1);
        // trim drops trailing whitespace as well as the leading indent.
        String fixCode = lineContent.trim();

        // perform the repair
        CxxCodeUtils.updateLine(defectInstance, bugLineNum, fixCode);
        defectInstance.setFixDesc("Remove spaces at the beginning of a line");
    }

}
