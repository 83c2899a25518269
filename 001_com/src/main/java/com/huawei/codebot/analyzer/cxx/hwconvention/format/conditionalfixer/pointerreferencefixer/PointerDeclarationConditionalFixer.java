/*
 * Checks the spacing around the pointer '*' (or the reference '&', depending on SYMBOL) in C/C++
 * declarations and records defects that carry a suggested replacement line. A visitor over the
 * declarators collects (first, last) pairs for each run of pointer nodes. Declarations with
 * several declarators are set aside and always judged by the follow-variable-name rule. For every
 * other pair, the characters just before and after the run are read from the file text and tested
 * against the configured follow mode. Helpers share per-pair state in instance fields, so the
 * order of calls within one pair matters. Follow-variable-name defects are merged into one
 * rewritten line per source line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.pointerreferencefixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPointer;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTAliasDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTReferenceOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指针和引用的声明符合条件的修复器，考虑的因素有
 *    1) 指针/引用紧跟变量名/类型
 *    2) 指针的类型和变量名可以各带一个空格
 */
public class PointerDeclarationConditionalFixer extends CxxGenericDefectFixer {
    /**
     * Public and mutable. initFields only checks whether it contains '*' to choose pointer mode or
     * reference mode, and its text is spliced into defect messages.
     */
    public String SYMBOL = "pointer(*)";
    private static final Logger logger = LoggerFactory.getLogger(PointerDeclarationConditionalFixer.class);
    private static final String ONE_SPACE = " ";
    private static final String EMPTY_STR = "";
    /**
     * Returned by getCharBeforeOrAfterPointer when a neighbouring character cannot be read;
     * callers then skip the pair.
     */
    private static final char INVALID_CHAR = '`';
    /**
     * The shortest keyword ("const", 5 chars) and the longest ("__restrict__", 12 chars) set the
     * size of the text windows scanned around a pointer run.
     */
    private static final List<String> SPECIAL_KEYWORDS_BEFORE_OR_AFTER_POINTER_REF = Arrays.asList(
            "const",
            "restrict",
            "__restrict__"
    );
    /**
     * Matches a keyword at the very end of the text before the pointer, preceded by whitespace, a
     * parenthesis or an angle bracket, e.g. the window " char const " before "*p".
     */
    private static final Pattern SPECIAL_KEYWORDS_PATTERN =
            Pattern.compile("[\\s\\(\\)<>](const|restrict|__restrict__)\\s*$");
    /**
     * Matches a keyword at the start of the text after the pointer, optionally after whitespace,
     * followed by whitespace, a parenthesis or an angle bracket, e.g. " const p".
     */
    private static final Pattern SPECIAL_KEYWORDS_TEMPLATE_PATTERN =
            Pattern.compile("^\\s*(const|restrict|__restrict__)[\\s\\(\\)<>]");
    /**
     * Starts as "*&" but is overwritten with the symbol text last sliced from a line by
     * generateTargetStr or generateDefectInfo, so messages show the most recently sliced symbol;
     * when passed as the symbol argument, only its non-emptiness matters.
     */
    private String POINTER_REF = "*&";
    /**
     * True only while checkPointerInMultiVarDefinitionLine calls saveDefectIns, so target-string
     * selection and message formatting switch to the multi-variable variant.
     */
    private boolean isPointersInMultiVarDefinitionsInOneLine = false;
    /**
     * Set by isPointerReferenceCase: true when the '&' is not the very next character after the
     * last '*' (column distance other than 1).
     */
    private boolean hasSpacesBetweenPointerAndRef = false;
    /**
     * File offset of the '&' in a "*&" form, computed by isPointerReferenceCase and converted to a
     * column in the line by getPosOfRefInPointerRef.
     */
    private int refPosInPointerRefCase = 0;
    private boolean isCheckingRef = false;
    private boolean isCheckingPointer = false;
    /**
     * True when pointers are being checked and the current run is followed by '&' on the same line
     * (pointer-reference form); recomputed for every pair.
     */
    private boolean needCheckPointerRef;
    /**
     * True only for paths ending in ".c"; a missing space before a pointer that precedes
     * const/restrict is reported only in such files.
     */
    private boolean isCFile = true;
    /**
     * Starting line number mapped to the follow-variable-name defects found on that line, merged
     * into one defect per line after all pairs are checked.
     */
    private Map<Integer, List<DefectInfo>> defectsMapWhenFollowVarName;
    private CxxFileModel cxxFileModel = null;

    /**
     * 指针和引用紧跟方式的配置
     */
    private enum PointerAndRefFollowsConfig {
        /**
         * The first argument is the option value read from the rule options; the second is
         * appended to SYMBOL in messages, e.g. "pointer(*)-should-follow-variable-name".
         */
        FOLLOW_VAR_NAME("0", "-should-follow-variable-name"),
        FOLLOW_TYPE("1", "-should-follow-type"),
        FOLLOW_BOTH("2", "-can-follow-both-variable-name-and-type");

        private String followConfig;

        private String description;

        PointerAndRefFollowsConfig(String followConfig, String description) {
            this.followConfig = followConfig;
            this.description = description;
        }

        public String getFollowConfig() {
            return followConfig;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Stays FOLLOW_BOTH when no option for the active mode is configured.
     */
    private PointerAndRefFollowsConfig pointerAndRefFollowsConfig = PointerAndRefFollowsConfig.FOLLOW_BOTH;
    /**
     * The entry at index n-2 is subtracted from a file offset to get a column on line n (see
     * getPosOfRefInPointerRef), so it serves as the start offset of line n.
     */
    private Map<Integer, Integer> perLineOffsetOfFileCode = new HashMap<>();
    /**
     * Set per pair by isSpecialCase; it also makes generateDefectMsg use the two-placeholder
     * message format.
     */
    private boolean noSpacesBeforeAndAfterPointer;
    /**
     * Each inner list holds the pointer pairs of one simple declaration with more than one
     * declarator; it is filled during the AST walk and consumed by
     * checkPointerInMultiVarDefinitionLine.
     */
    private List<List<Pair<IASTNode, IASTNode>>> pointersInMultiVarDefinitionInOneLine = new ArrayList<>();
    /**
     * With the default true, only ' ' counts as a space in isSpace; when false, a tab counts too.
     */
    private boolean checkTab = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
            DefectFixerType4C.C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME.name(),
            "check_tab",
            true);

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on the first call and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME;
            info.description = "The pointer type asterisk \"*\" follows the variable name or the type. Do not leave " +
                    "spaces on both sides and always use at least one space.";

            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Must be set before checking, because every column lookup goes through cxxFileModel.
        cxxFileModel = fileModel;
        // Resets per-file state left over from the previous file before the new file is analysed.
        initFields(fileModel);
        checkPointerFollow(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void initFields(CxxFileModel fileModel) {
        String filePath = fileModel.getFilePath();
        isCFile = filePath.endsWith(".c");
        perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());
        // Cleared because the AST visitor only appends to this list.
        pointersInMultiVarDefinitionInOneLine.clear();
        needCheckPointerRef = false;
        hasSpacesBetweenPointerAndRef = false;
        refPosInPointerRefCase = 0;
        defectsMapWhenFollowVarName = new HashMap<>();
        // Exactly one of the two modes is on: any '*' in SYMBOL selects pointer mode, otherwise
        // reference mode.
        if (SYMBOL.contains("*")) {
            isCheckingPointer = true;
            isCheckingRef = false;
        } else {
            isCheckingPointer = false;
            isCheckingRef = true;
        }
        initFollowConfig();
    }

    private void initFollowConfig() {
        // Under the inherited C-standard flag, pointer checking ignores the options and always
        // requires the '*' to follow the variable name.
        if (IS_CHECKING_C_STANDARD_5 && isCheckingPointer) {
            pointerAndRefFollowsConfig = PointerAndRefFollowsConfig.FOLLOW_VAR_NAME;
            return;
        }
        String configPointerValue = CXXRuleOptions.getLocalOrGlobalOption(
                DefectFixerType4C.C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME.name(),
                "pointer_follow_type_or_var"
        );
        String configRefValue = CXXRuleOptions.getLocalOrGlobalOption(
                DefectFixerType4C.C_RULE_ID_POINTER_DECLARE_FOLLOW_NAME.name(),
                "reference_follow_type_or_var"
        );
        // Only the option that matches the active mode counts; since the modes are exclusive, at
        // most one of these is true. If neither is true, the previous setting is kept.
        boolean configPointer = (configPointerValue != null && isCheckingPointer);
        boolean configRef = (configRefValue != null && isCheckingRef);
        if (configPointer || configRef) {
            String cfgVal = "";
            if (configPointer) {
                cfgVal = configPointerValue;
            }
            if (configRef) {
                cfgVal = configRefValue;
            }
            if (cfgVal.equals(PointerAndRefFollowsConfig.FOLLOW_VAR_NAME.getFollowConfig())) {
                pointerAndRefFollowsConfig = PointerAndRefFollowsConfig.FOLLOW_VAR_NAME;
            } else if (cfgVal.equals(PointerAndRefFollowsConfig.FOLLOW_TYPE.getFollowConfig())) {
                pointerAndRefFollowsConfig = PointerAndRefFollowsConfig.FOLLOW_TYPE;
            } else {
                // Any value other than "0" or "1" falls back to FOLLOW_BOTH.
                pointerAndRefFollowsConfig = PointerAndRefFollowsConfig.FOLLOW_BOTH;
            }
        }
    }

    /**
     * 指针位于函数定义的函数声明符的参数声明中时，可能是解析错误，返回true
     */
    private boolean maybeParseFault(Pair<IASTNode, IASTNode> pointerNodePair) {
        IASTNode pointerNode = pointerNodePair.getKey();
        IASTNode prevPointerNode = null;
        boolean isParameter = false;
        boolean isInFunctionDeclarator = false;
        // 沿父节点向上查找，判断指针所在的声明位置
        while (pointerNode != null && pointerNode != prevPointerNode) {
            prevPointerNode = pointerNode;
            if (pointerNode instanceof IASTParameterDeclaration) {
                isParameter = true;
            }
            if (pointerNode instanceof IASTFunctionDeclarator) {
                isInFunctionDeclarator = true;
            }
            if (pointerNode instanceof IASTFunctionDefinition) {
                return isParameter && isInFunctionDeclarator;
            }
            pointerNode = pointerNode.getParent();
        }

        return false;
    }

    private boolean isAnonymousParameter(Pair<IASTNode, IASTNode> pointerNodePair) {
        IASTNode multiPointerStartPointerNode = pointerNodePair.getKey();
        IASTNode multiPointerEndPointerNode = pointerNodePair.getValue();
        int curLineNo = multiPointerStartPointerNode.getFileLocation().getStartingLineNumber();
        int lineIndex = curLineNo - 1;
        String curLineStr = getCurrentFileModel().getFileLines().get(lineIndex);
        int startPointerPos = CxxCodeUtils.calcNodeIndentation(multiPointerStartPointerNode, lineIndex, perLineOffsetOfFileCode);
        int endPointerPos = CxxCodeUtils.calcNodeIndentation(multiPointerEndPointerNode, lineIndex, perLineOffsetOfFileCode);
        // Returns false when a computed column lies past the end of the line or the '&' column
        // cannot be derived.
        if (startPointerPos > curLineStr.length() || endPointerPos > curLineStr.length()) {
            return false;
        }
        if (needCheckPointerRef) {
            int refPosInPointerRef = getPosOfRefInPointerRef(curLineNo);
            if (refPosInPointerRef < 1) {
                return false;
            }
            endPointerPos = refPosInPointerRef;
        }
        String varName = curLineStr.substring(endPointerPos + 1).trim();
        // 参数名称有可能是注释
        return varName.startsWith("/*");
    }

    private void checkPointerFollow(CxxFileModel fileModel) {
        // AST node offsets are used directly as indices into this string.
        String fileCodeStr = CxxCodeAnalyzer.rmIllegalChar(fileModel.getFileContent());
        // Collecting the pairs also fills pointersInMultiVarDefinitionInOneLine as a side effect,
        // so the multi-variable check must run after this call.
        List<Pair<IASTNode, IASTNode>> allPointerNodePairList = getMultiPointerPair(fileModel.getAstTranlationUnit());
        // check pointers in multi variables definition in one line
        checkPointerInMultiVarDefinitionLine(fileCodeStr);
        // Tested only after the multi-variable check, so those declarations are still reported
        // when no other pairs exist.
        if (allPointerNodePairList.isEmpty()) {
            return;
        }
        for (Pair<IASTNode, IASTNode> pointerNodePair : allPointerNodePairList) {
            // Per-pair state is reset first. needCheckPointerRef must be computed before
            // isAnonymousParameter because that method reads it.
            noSpacesBeforeAndAfterPointer = false;
            needCheckPointerRef = false;
            refPosInPointerRefCase = 0;
            needCheckPointerRef = isCheckingPointer && isPointerReferenceCase(pointerNodePair, fileCodeStr);
            if (isAnonymousParameter(pointerNodePair)) {
                continue;
            }
            if (maybeParseFault(pointerNodePair) || isSpecialCase(fileCodeStr, pointerNodePair)) {
                continue;
            }
            IASTNode multiPointerStartPointerNode = pointerNodePair.getKey();
            IASTNode multiPointerEndPointerNode = pointerNodePair.getValue();
            int pointerStartPos = multiPointerStartPointerNode.getFileLocation().getNodeOffset();
            int pointerEndPos = multiPointerEndPointerNode.getFileLocation().getNodeOffset();
            // An rvalue reference "&&" is a single node whose offset points at the first '&'; the
            // increment moves the end to the second one.
            if (isRValueReferenceNode(multiPointerEndPointerNode)) {
                pointerEndPos++;
            }
            if (pointerStartPos > fileCodeStr.length() || pointerEndPos < 1) {
                return;
            }
            // In the "*&" form, the character after is taken right after the '&', not after the
            // last '*'.
            char charPrePointer = fileCodeStr.charAt(pointerStartPos - 1);
            char charBackPointer = fileCodeStr.charAt(pointerEndPos + 1);
            if (needCheckPointerRef) {
                charBackPointer = fileCodeStr.charAt(refPosInPointerRefCase + 1);
            }
            if (pointerAndRefFollowsConfig == PointerAndRefFollowsConfig.FOLLOW_BOTH) {
                // 符合条件FOLLOW_BOTH进行检测
                checkPointerCanFollowBoth(charPrePointer, charBackPointer, pointerNodePair);
            } else if (pointerAndRefFollowsConfig == PointerAndRefFollowsConfig.FOLLOW_TYPE) {
                // 符合条件FOLLOW_TYPE进行检测
                checkPointerShouldFollowType(charPrePointer, charBackPointer, pointerNodePair);
            } else {
                // FOLLOW_VAR_NAME
                // 符合条件FOLLOW_VAR_NAME进行检测
                checkPointerShouldFollowVarName(charPrePointer, charBackPointer, pointerNodePair);
            }
        }
        // 对于指针紧跟变量名（pointer-follow-var-name），由于有多个指针可能在同一行的情况，那么指示器定位、确定错误总数等会受到前面指针的影响
        // 因此需要对于一行的指针进行单独定义DefectInstance
        generateDefectInstanceForFollowVarName();
    }

    /**
     * Under FOLLOW_BOTH, "int*a" (no space on either side) and "int * a" (spaces on both sides)
     * are defects; exactly one space on one side passes.
     */
    private void checkPointerCanFollowBoth(char charPrePointer,
                                           char charBackPointer,
                                           Pair<IASTNode, IASTNode> pointerNodePair) {
        if (!isValidCharPreAndBackPointer(charPrePointer, charBackPointer)) {
            return;
        }
        // A line break after the symbol is not treated as "no space after", so "int*" at the end
        // of a line is not flagged this way.
        boolean noSpacesBeforeAndAfter = !isSpace(charPrePointer) && !isSpace(charBackPointer) && !isEnter(charBackPointer);
        boolean hasSpacesBeforeAndAfterPointer = isSpace(charPrePointer) && isSpace(charBackPointer);
        boolean isCurPointerNeedCheck = noSpacesBeforeAndAfter || hasSpacesBeforeAndAfterPointer;
        if (!needCheckPointerRef) {
            checkPointerFollowAsConfig(isCurPointerNeedCheck, pointerNodePair);
        } else {
            checkRefOfPointerFollowedBoth(pointerNodePair, hasSpacesBeforeAndAfterPointer, noSpacesBeforeAndAfter);
        }
    }

    /**
     * Under FOLLOW_TYPE a plain pointer with a space before it is flagged: "int *a" is reported,
     * "int* a" passes. "int*a" never gets here, because isSpecialCase reports it and returns true
     * first.
     */
    private void checkPointerShouldFollowType(char charPrePointer,
                                              char charBackPointer,
                                              Pair<IASTNode, IASTNode> pointerNodePair) {
        if (!isValidCharPreOrBackPointer(charPrePointer, true)) {
            return;
        }
        boolean hasSpaceBeforePointerOrRef = isSpace(charPrePointer);
        boolean isPointerRefWithNoSpaces = !isSpace(charPrePointer) && !isSpace(charBackPointer);
        if (!needCheckPointerRef) {
            checkPointerFollowAsConfig(hasSpaceBeforePointerOrRef, pointerNodePair);
        } else {
            String defectMsg = "";
            int curLineNo = pointerNodePair.getKey().getFileLocation().getStartingLineNumber();
            String curLineStr = getCurrentFileLines().get(curLineNo - 1);
            // When '*' and '&' are separated, e.g. "int * & a", only the form with no space
            // outside them (such as "int* &a") is accepted. The two suggestions are "int* &a" (the
            // run kept as written, neighbouring spaces trimmed) and "int*& a" (the run squeezed,
            // then one space).
            if (hasSpacesBetweenPointerAndRef) {
                if (isPointerRefWithNoSpaces) {
                    return;
                }
                // The symbol argument only matters through emptiness: an empty string keeps inner
                // spaces, while the non-empty POINTER_REF squeezes them out.
                String targetStr = generateTargetStr(pointerNodePair, "", "", "").trim();
                String targetStr1 = generateTargetStr(pointerNodePair, "", ONE_SPACE, POINTER_REF).trim();
                defectMsg = String.format(Locale.ROOT, "You choose to check pointer's-reference-followed-by-type, " +
                                "and avoid having spaces before and after * and &, [%s] should be [%s] or [%s].",
                        curLineStr.trim(), targetStr, targetStr1);
                int column = cxxFileModel.getColumnNumber(pointerNodePair.getKey().getFileLocation());
                saveDefectInstance(curLineNo, column, defectMsg);
            } else {
                // Here '&' directly follows '*'. Later message assignments overwrite earlier ones,
                // so the last matching condition decides the text; e.g. "int *& a" gets the
                // both-sides message.
                boolean isPointerRefHasSpacesBeforeAndAfter = isSpace(charPrePointer) && isSpace(charBackPointer);
                // do not include tab, so must be a space manually
                String targetStr = generateTargetStr(pointerNodePair, EMPTY_STR, ONE_SPACE, EMPTY_STR).trim();
                // Spaces on both sides imply a space before, so this equals
                // isPointerRefWithNoSpaces || hasSpaceBeforePointerOrRef.
                boolean needSaceDefect = isPointerRefWithNoSpaces || isPointerRefHasSpacesBeforeAndAfter || hasSpaceBeforePointerOrRef;
                if (isPointerRefWithNoSpaces) {
                    defectMsg = String.format(Locale.ROOT, "The pointer's reference can't have no spaces before " +
                                    "and after it, [%s] should be [%s].",
                            curLineStr.trim(), targetStr);
                }
                if (isPointerRefHasSpacesBeforeAndAfter) {
                    defectMsg = String.format(Locale.ROOT, "The pointer's reference can't have spaces both before " +
                                    "and after it, [%s] should be [%s].",
                            curLineStr.trim(), targetStr);
                }
                if (hasSpaceBeforePointerOrRef && !isPointerRefHasSpacesBeforeAndAfter) {
                    defectMsg = String.format(Locale.ROOT, "You choose to check pointer's-reference-followed-by-type, "
                                    + "[%s] should be [%s].",
                            curLineStr.trim(), targetStr);
                }
                if (needSaceDefect) {
                    int column = cxxFileModel.getColumnNumber(pointerNodePair.getKey().getFileLocation());
                    saveDefectInstance(curLineNo, column, defectMsg);
                }
            }
        }
    }

    private void checkPointerShouldFollowVarName(char charPrePointer,
                                                 char charBackPointer,
                                                 Pair<IASTNode, IASTNode> pointerNodePair) {
        // Only the character after is validated, so ')', ',' or '>' after the run stops the check.
        if (!isValidCharPreOrBackPointer(charBackPointer, false)) {
            return;
        }
        boolean hasSpaceAfterPointerOrRef = isSpace(charBackPointer);
        int curLineNo = pointerNodePair.getKey().getFileLocation().getStartingLineNumber();
        if (!needCheckPointerRef) {
            if (hasSpaceAfterPointerOrRef) {
                // Defects are not saved here; they are grouped by line and merged later so that
                // several pointers on one line shift each other's columns correctly.
                addDefectsWhenFollowVarName(curLineNo, pointerNodePair, EMPTY_STR);
            }
        } else {
            boolean isPointerRefWithNoSpaces = !isSpace(charPrePointer) && !isSpace(charBackPointer);
            if (hasSpacesBetweenPointerAndRef) {
                if (isPointerRefWithNoSpaces) {
                    return;
                }
                addDefectsWhenFollowVarName(curLineNo, pointerNodePair, POINTER_REF);
            } else {
                boolean isPointerRefHasSpacesBeforeAndAfter = isSpace(charPrePointer) && isSpace(charBackPointer);
                boolean needSaveDefect = isPointerRefWithNoSpaces || isPointerRefHasSpacesBeforeAndAfter || hasSpaceAfterPointerOrRef;
                if (needSaveDefect) {
                    addDefectsWhenFollowVarName(curLineNo, pointerNodePair, EMPTY_STR);
                }
            }
        }
    }

    /**
     * Builds a DefectInfo whose start/end are the run's inclusive columns in the original line and
     * whose replacement is " " plus the symbol text. A non-empty symbol squeezes spaces out, e.g.
     * "* &" becomes "*&". For "int* a;" this gives columns 3..3 and replacement " *". Returns null
     * on out-of-range columns, and also sets POINTER_REF.
     */
    private DefectInfo generateDefectInfo(Pair<IASTNode, IASTNode> pointerNodePair, String symbol) {
        try {
            IASTNode multiPointerStartPointerNode = pointerNodePair.getKey();
            IASTNode multiPointerEndPointerNode = pointerNodePair.getValue();
            int curLineNo = multiPointerStartPointerNode.getFileLocation().getStartingLineNumber();
            String curLineStr = getCurrentFileModel().getFileLines().get(curLineNo - 1);
            int startPointerPos = CxxCodeUtils.calcNodeIndentation(multiPointerStartPointerNode, curLineNo - 1,
                    perLineOffsetOfFileCode);
            int endPointerPos = CxxCodeUtils.calcNodeIndentation(multiPointerEndPointerNode, curLineNo - 1,
                    perLineOffsetOfFileCode);
            if (startPointerPos > curLineStr.length() || endPointerPos > curLineStr.length()) {
                return null;
            }
            if (needCheckPointerRef) {
                // In the "*&" form, the snippet end becomes the '&' column so the replacement
                // covers both symbols.
                int refPosInPointerRef = getPosOfRefInPointerRef(curLineNo);
                if (refPosInPointerRef < 1) {
                    return null;
                }
                endPointerPos = refPosInPointerRef;
            }
            String symbolStr = curLineStr.substring(startPointerPos, endPointerPos + 1);
            if (!symbol.equals("")) {
                symbolStr = symbolStr.replaceAll(ONE_SPACE, EMPTY_STR);
            }
            POINTER_REF = symbolStr;
            String buggyCodeSnippet = curLineStr;
            String fixedCodeSnippet = ONE_SPACE + symbolStr;
            int snippetStartIndex = startPointerPos;
            int snippetEndIndex = endPointerPos;
            // 用'#'来标识头和尾，解决尾部为空格无法截取的问题
            String targetStrTmp = ("#" + curLineStr.substring(0, startPointerPos)).trim() + fixedCodeSnippet
                    + (curLineStr.substring(endPointerPos + 1) + "#").trim();
            int column = cxxFileModel.getColumnNumber(pointerNodePair.getKey().getFileLocation());
            return new DefectInfo(buggyCodeSnippet, fixedCodeSnippet, snippetStartIndex, snippetEndIndex, column);
        } catch (StringIndexOutOfBoundsException e) {
            logger.error("StringIndexOutOfBoundsException: " + e.getMessage());
            return null;
        }
    }

    /**
     * FOLLOW_BOTH for the "*&" form. If '*' and '&' are separated, no space on either side is
     * accepted; otherwise three forms are suggested, e.g. "int * & a" gives "int* &a", "int*& a"
     * and "int *&a". If they are adjacent, "int*&a" and "int *& a" are both flagged with "int*& a"
     * and "int *&a" as suggestions.
     */
    private void checkRefOfPointerFollowedBoth(Pair<IASTNode, IASTNode> pointerNodePair,
                                               boolean pointerRefHasSpaceBeforeAndAfter,
                                               boolean noSpacesBeforeAndAfter) {
        String defectMsg = "";
        int curLineNo = pointerNodePair.getKey().getFileLocation().getStartingLineNumber();
        String curLineStr = getCurrentFileLines().get(curLineNo - 1);
        if (hasSpacesBetweenPointerAndRef) {
            if (noSpacesBeforeAndAfter) {
                return;
            }
            String targetStr = generateTargetStr(pointerNodePair, "", "", "").trim();
            String targetStr1 = generateTargetStr(pointerNodePair, "", ONE_SPACE, POINTER_REF).trim();
            String targetStr2 = generateTargetStr(pointerNodePair, ONE_SPACE, "", POINTER_REF).trim();
            defectMsg = String.format(Locale.ROOT, "The pointer's reference has spaces both before " +
                            "and after it, [%s] should be [%s] or [%s] or [%s].",
                    curLineStr.trim(), targetStr, targetStr1, targetStr2);
            int column = cxxFileModel.getColumnNumber(pointerNodePair.getKey().getFileLocation());
            saveDefectInstance(curLineNo, column, defectMsg);
        } else {
            String targetStr = generateTargetStr(pointerNodePair, "", ONE_SPACE, "").trim();
            String targetStr1 = generateTargetStr(pointerNodePair, ONE_SPACE, "", "").trim();
            if (noSpacesBeforeAndAfter) {
                defectMsg = String.format(Locale.ROOT, "The pointer's reference can't have no spaces neither " +
                                "before nor after it, [%s] should be [%s] or [%s].",
                        curLineStr.trim(), targetStr, targetStr1);
                int column = cxxFileModel.getColumnNumber(pointerNodePair.getKey().getFileLocation());
                saveDefectInstance(curLineNo, column, defectMsg);
            }
            if (pointerRefHasSpaceBeforeAndAfter) {
                defectMsg = String.format(Locale.ROOT, "The pointer's reference can't have spaces both before " +
                                "and after it, [%s] should be [%s] or [%s].",
                        curLineStr.trim(), targetStr, targetStr1);
                int column = cxxFileModel.getColumnNumber(pointerNodePair.getKey().getFileLocation());
                saveDefectInstance(curLineNo, column, defectMsg);
            }
        }
    }

    /**
     * Returns true to skip the regular follow-mode check. This happens when a neighbour is
     * unreadable, when ';' or '(' follows the run, or in reference mode when the '&' belongs to a
     * "*&" form. The const/restrict and no-space cases are also reported here and return true, so
     * they are not reported twice.
     */
    private boolean isSpecialCase(String fileCodeStr, Pair<IASTNode, IASTNode> pointerNodePair) {
        char charBeforePointer = getCharBeforePointer(pointerNodePair, fileCodeStr);
        char charAfterPointer = getCharAfterPointer(pointerNodePair, fileCodeStr);
        if (charBeforePointer == INVALID_CHAR || charAfterPointer == INVALID_CHAR || charAfterPointer == ';'
                || charAfterPointer == '(') {
            return true;
        }
        int curLineNo = pointerNodePair.getKey().getFileLocation().getStartingLineNumber();
        String curLineStr = getCurrentFileModel().getFileLines().get(curLineNo - 1);

        // 检测模式为指针但符合引用情况的，单独检测
        needCheckPointerRef = isCheckingPointer && isPointerReferenceCase(pointerNodePair, fileCodeStr);
        // 检测模式为引用，但是实际不符合引用情况但是符合指针引用的，跳过不检测
        boolean skipCheckPointerRef = isCheckingRef && isPointerReferenceCase(pointerNodePair, fileCodeStr);
        if (skipCheckPointerRef) {
            return skipCheckPointerRef;
        }
        if (needCheckPointerRef) {
            charAfterPointer = fileCodeStr.charAt(refPosInPointerRefCase + 1);
        }
        // A '(' , ',' or '<' before, or a ')', ',' or '>' after, marks a parameter, argument or
        // template context, e.g. "f(int*)" or "<T*>"; such pairs are not checked.
        if (!isValidCharPreAndBackPointer(charBeforePointer, charAfterPointer)) {
            return true;
        }
        boolean isPointerBackOrAfterConstOrRestrict = checkConstAndRestrict(fileCodeStr, curLineStr, charBeforePointer,
                charAfterPointer, curLineNo, pointerNodePair);
        noSpacesBeforeAndAfterPointer = isNoSpacesBeforeAndAfterPointer(charBeforePointer, charAfterPointer,
                isPointerBackOrAfterConstOrRestrict, pointerNodePair);
        if (noSpacesBeforeAndAfterPointer) {
            checkNoSpacesBeforeAndAfterPointer(pointerNodePair);
        }

        return isPointerBackOrAfterConstOrRestrict || noSpacesBeforeAndAfterPointer;
    }

    /**
     * Applies only outside the "*&" form and outside const/restrict contexts, which are handled by
     * their own checks.
     */
    private boolean isNoSpacesBeforeAndAfterPointer(char charBeforePointer,
                                                    char charAfterPointer,
                                                    boolean isPointerBackOrAfterConstOrRestrict,
                                                    Pair<IASTNode, IASTNode> pointerNodePair) {

        // using别名声明中指针后紧跟';'的情况不算缺陷
        boolean isAliasDeclar = false;
        // Inside a using-alias declaration such as "using P = int*;", a ';' right after the symbol
        // is not a defect.
        IASTNode parent = pointerNodePair.getKey() != null ? pointerNodePair.getKey().getParent() : null;
        while (parent != null) {
            if (parent instanceof CPPASTAliasDeclaration) {
                isAliasDeclar = true;
                break;
            }
            parent = parent.getParent();
        }
        return (!needCheckPointerRef && !isSpace(charBeforePointer) && !isSpace(charAfterPointer)
                && !isEnter(charAfterPointer) && !(charAfterPointer == ';' && isAliasDeclar)
                && !isPointerBackOrAfterConstOrRestrict);
    }

    /**
     * In reference mode with a node starting and ending on '&', scans left from the '&' over
     * spaces for a '*'; in pointer mode, scans right from the last '*' over spaces for a '&'. Any
     * other character ends the scan with false. On success it records the column distance; e.g.
     * "int *&a" gives distance 1 (adjacent) and "int * &a" gives 2. In reference mode the distance
     * is negative.
     */
    private boolean isPointerReferenceCase(Pair<IASTNode, IASTNode> pointerNodePair, String fileCodeStr) {
        boolean ret = false;
        int lineNo = pointerNodePair.getKey().getFileLocation().getStartingLineNumber();
        String curLineStr = getCurrentFileLines().get(lineNo - 1);
        int pointerStartPos = pointerNodePair.getKey().getFileLocation().getNodeOffset();
        int pointerEndPos = pointerNodePair.getValue().getFileLocation().getNodeOffset();
        char startPointerChar = fileCodeStr.charAt(pointerStartPos);
        char endPointerChar = fileCodeStr.charAt(pointerEndPos);
        int endPointerIndexInCurLine = CxxCodeUtils.calcNodeIndentation(pointerNodePair.getValue(), lineNo - 1,
                perLineOffsetOfFileCode);
        int startPointerIndexInCurLine = CxxCodeUtils.calcNodeIndentation(pointerNodePair.getKey(), lineNo - 1,
                perLineOffsetOfFileCode) - 1;
        int refIndex = -1;
        char[] curLineArray = curLineStr.toCharArray();
        boolean ischeckRef = isCheckingRef && startPointerChar == '&' && endPointerChar == '&';
        if (ischeckRef) {
            for (int i = endPointerIndexInCurLine - 1; i >= 0; i--) {
                char curChar = curLineArray[i];
                if (curChar != ' ' && curChar != '*') {
                    ret = false;
                    break;
                }
                if (curChar == '*') {
                    refIndex = i;
                    ret = true;
                    break;
                }
            }
        } else {
            for (int i = endPointerIndexInCurLine + 1; i < curLineArray.length; i++) {
                char curChar = curLineArray[i];
                if (curChar != ' ' && curChar != '&') {
                    ret = false;
                    break;
                }
                if (curChar == '&') {
                    refIndex = i;
                    ret = true;
                    break;
                }
            }
        }
        if (ret) {
            int diff = refIndex - endPointerIndexInCurLine;
            hasSpacesBetweenPointerAndRef = (diff != 1);
            // The file offset of the '&' is the offset of the pair's end plus the column distance,
            // since both lie on the same line.
            refPosInPointerRefCase = pointerEndPos + diff;
        }
        return ret;
    }

    // 当一个行变量定义中含有多个变量时，修复器默认都使用'int *a, *b;'的写法，也就是默认使用指针紧跟变量名
    private void checkPointerInMultiVarDefinitionLine(String fileCodeStr) {
        if (pointersInMultiVarDefinitionInOneLine.size() <= 0) {
            return;
        }
        for (List<Pair<IASTNode, IASTNode>> sameLinePointers : pointersInMultiVarDefinitionInOneLine) {
            for (Pair<IASTNode, IASTNode> pointerPair : sameLinePointers) {
                char charBeforePointer = getCharBeforePointer(pointerPair, fileCodeStr);
                if (charBeforePointer != INVALID_CHAR && !isSpace(charBeforePointer)) {
                    String specialMsg = "This line has more than one variables' definition, the " + SYMBOL +
                            "-should-follow-variable-name. So [%s] should be [%s]";
                    // The flag is raised only around this call so that getTargetStrOfNormalCase
                    // and generateDefectMsg pick the follow-variable-name target and the
                    // two-placeholder format.
                    isPointersInMultiVarDefinitionsInOneLine = true;
                    saveDefectIns(pointerPair, specialMsg);
                    isPointersInMultiVarDefinitionsInOneLine = false;
                }
            }
        }
    }

    /**
     * 获取指针前的字符
     */
    private char getCharBeforePointer(Pair<IASTNode, IASTNode> pointerPair, String fileCodeStr) {
        boolean getCharBeforePointer = true;

        return getCharBeforeOrAfterPointer(pointerPair, getCharBeforePointer, fileCodeStr);
    }

    /**
     * 获取指针后面的字符
     */
    private char getCharAfterPointer(Pair<IASTNode, IASTNode> pointerPair, String fileCodeStr) {
        boolean getCharBeforePointer = false;

        return getCharBeforeOrAfterPointer(pointerPair, getCharBeforePointer, fileCodeStr);
    }

    private char getCharBeforeOrAfterPointer(Pair<IASTNode, IASTNode> pointerPair,
                                             boolean getCharBeforePointer,
                                             String fileCodeStr) {
        IASTNode firstPointerNode = pointerPair.getKey();
        IASTNode lastPointerNode = pointerPair.getValue();
        // Returns INVALID_CHAR when either node lacks a file location or the adjacent index is not
        // below the text length.
        if (firstPointerNode.getFileLocation() != null && lastPointerNode.getFileLocation() != null) {
            int pointerStartPos = firstPointerNode.getFileLocation().getNodeOffset();
            int pointerEndPos = lastPointerNode.getFileLocation().getNodeOffset();
            if (isRValueReferenceNode(lastPointerNode)) {
                pointerEndPos++;
            }
            if (pointerStartPos - 1 < fileCodeStr.length() && pointerEndPos + 1 < fileCodeStr.length()) {
                if (getCharBeforePointer) {
                    return fileCodeStr.charAt(pointerStartPos - 1);
                }

                return fileCodeStr.charAt(pointerEndPos + 1);
            }

            return INVALID_CHAR;
        }

        return INVALID_CHAR;
    }

    /**
     * 检测位于const, restrict关键字附近的指针或引用
     *
     * @param fileCodeStr       整个文件的代码
     * @param curLineStr        当前指针定义所在行代码
     * @param charPrePointer    指针节点前一个字符
     * @param charBackPointer   指针节点后一个字符
     * @param curLineNo         当前指针所在行, 起始为1
     * @param pointerNodePair   指针节点对
     * @return true             当前指针定义是有const, restrict的情况
     * false            当前指针定义不是有const, restrict的情况
     */
    private boolean checkConstAndRestrict(String fileCodeStr,
                                          String curLineStr,
                                          char charPrePointer,
                                          char charBackPointer,
                                          int curLineNo,
                                          Pair<IASTNode, IASTNode> pointerNodePair) {
        // Two independent checks, both reporting directly. In a C file, a keyword right after the
        // run with no space before the symbol is flagged, e.g. "int* const p;" with suggestion
        // "int * const p;". In pointer mode, a keyword right before the run with no space before
        // it is flagged. Either keyword makes the result true even when nothing is reported.
        int pointerStartPos = pointerNodePair.getKey().getFileLocation().getNodeOffset();
        int pointerEndPos = pointerNodePair.getValue().getFileLocation().getNodeOffset();
        boolean isPointerPreOfConstOrRestrict = isPointerPreConstOrRestrict(pointerEndPos, fileCodeStr);
        boolean isPointerBackOfConstOrRestrict = isPointerBackConstOrRestrict(pointerStartPos, fileCodeStr);
        if (isPointerPreOfConstOrRestrict && isCFile && !isSpace(charPrePointer)) {
            String targetStr = hasSpacesBeforeAndAfterPointerTargetStr(pointerNodePair);
            String defectMsg = String.format(Locale.ROOT,
                    "The variable is modified by const or restrict, %s cannot follow the variable or type. So [%s] " +
                            "should be [%s].",
                    POINTER_REF, curLineStr.trim(), targetStr.trim());
            int column = cxxFileModel.getColumnNumber(pointerNodePair.getKey().getFileLocation());
            saveDefectInstance(curLineNo, column, defectMsg);
        }

        if (isPointerBackOfConstOrRestrict && isCheckingPointer) {
            if (needCheckPointerRef) {
                pointerEndPos = refPosInPointerRefCase;
            }
            if (!isSpace(charPrePointer)) {
                String targetStr = pointerFollowVarNameTargetStr(pointerNodePair).trim();
                String targetStr1 = hasSpacesBeforeAndAfterPointerTargetStr(pointerNodePair).trim();
                if (needCheckPointerRef) {
                    // In the "*&" form, both suggestions keep the squeezed "*&" and differ only in
                    // whether a space follows it.
                    targetStr = generateTargetStr(pointerNodePair, ONE_SPACE, ONE_SPACE, POINTER_REF);
                    targetStr1 = generateTargetStr(pointerNodePair, ONE_SPACE, EMPTY_STR, POINTER_REF);
                }
                String defectMsg = String.format(Locale.ROOT,
                        "The %s is back of const or restrict, must have spaces between %s and const or restrict." +
                                " So [%s] should be [%s] or [%s].",
                        POINTER_REF, POINTER_REF, curLineStr.trim(), targetStr.trim(), targetStr1.trim());
                int column = cxxFileModel.getColumnNumber(pointerNodePair.getKey().getFileLocation());
                saveDefectInstance(curLineNo, column, defectMsg);
            }
        }

        return isPointerPreOfConstOrRestrict || isPointerBackOfConstOrRestrict;
    }

    /**
     * 指针/引用都没有空格
     *
     * @param pointerNodePair 需要送过来节点
     */
    private void checkNoSpacesBeforeAndAfterPointer(Pair<IASTNode, IASTNode> pointerNodePair) {
        String specialMsg = "The " + SYMBOL + " can't have no spaces neither before nor after it. [%s] should be"
                + " [%s]";
        saveDefectIns(pointerNodePair, specialMsg);
    }

    /**
     * Returns (primary suggestion, alternative or ""). FOLLOW_TYPE outside multi-variable lines
     * gives the type form; FOLLOW_VAR_NAME or a multi-variable line gives the variable-name form;
     * FOLLOW_BOTH gives the type form with the variable-name form as alternative. Only the primary
     * becomes the stored replacement line.
     */
    private Pair<String, String> getTargetStrOfNormalCase(Pair<IASTNode, IASTNode> pointerNodePair) {
        if (pointerAndRefFollowsConfig == PointerAndRefFollowsConfig.FOLLOW_TYPE && !isPointersInMultiVarDefinitionsInOneLine) {
            return new ImmutablePair<>(pointerFollowTypeTargetStr(pointerNodePair), EMPTY_STR);
        }
        if (shouldPointerFollowVarName()) {
            return new ImmutablePair<>(pointerFollowVarNameTargetStr(pointerNodePair), EMPTY_STR);
        }

        return new ImmutablePair<>(pointerFollowTypeTargetStr(pointerNodePair), pointerFollowVarNameTargetStr(pointerNodePair));
    }

    boolean shouldPointerFollowVarName() {
        return (pointerAndRefFollowsConfig == PointerAndRefFollowsConfig.FOLLOW_VAR_NAME)
                || isPointersInMultiVarDefinitionsInOneLine;
    }

    /**
     * 根据不同的配置，进行检测
     *
     * @param isCurPointerNeedCheck 当前指针或引用是否需要检测
     * @param pointerNodePair 指针或者引用的节点
     */
    private void checkPointerFollowAsConfig(boolean isCurPointerNeedCheck, Pair<IASTNode, IASTNode> pointerNodePair) {
        // The template has three placeholders (follow description, current line, target), matching
        // the three-argument branch of generateDefectMsg.
        if (isCurPointerNeedCheck) {
            String specialMsg = "You choose to check " + SYMBOL + "%s, so [%s] should be [%s]";
            saveDefectIns(pointerNodePair, specialMsg);
        }
    }

    /**
     * 保存缺陷，只保存不修复，加个context，方便进行批量修复
     *
     * @param pointerNodePair 指针节点对
     * @param specialMsg      缺陷提示信息
     */
    private void saveDefectIns(Pair<IASTNode, IASTNode> pointerNodePair, String specialMsg) {
        // The replacement line is stored under "fixedCode" in the context, which is read when the
        // line is rewritten; the message is built separately.
        int curLineNo = pointerNodePair.getKey().getFileLocation().getStartingLineNumber();
        String defectMsg = generateDefectMsg(specialMsg, curLineNo, pointerNodePair);
        String fixedStr = getTargetStrOfNormalCase(pointerNodePair).getKey();
        int column = cxxFileModel.getColumnNumber(pointerNodePair.getKey().getFileLocation());
        Context context = new Context();
        context.add("fixedCode", fixedStr);
        saveDefectInstance(curLineNo, column, defectMsg, context);
    }

    private String generateDefectMsg(String specialMsg, int curLineNo, Pair<IASTNode, IASTNode> pointerNodePair) {
        String curLineStr = getCurrentFileModel().getFileLines().get(curLineNo - 1);
        String targetStr = getTargetStrOfNormalCase(pointerNodePair).getKey().trim();
        String targetStr1 = getTargetStrOfNormalCase(pointerNodePair).getValue().trim();
        String defectMsg;
        // Templates from checkNoSpacesBeforeAndAfterPointer and the multi-variable check have only
        // two placeholders, so the follow description is left out for them.
        if (!noSpacesBeforeAndAfterPointer && !isPointersInMultiVarDefinitionsInOneLine) {
            defectMsg = String.format(Locale.ROOT, specialMsg, pointerAndRefFollowsConfig.getDescription(),
                    curLineStr.trim(), targetStr.trim());
        } else {
            defectMsg = String.format(Locale.ROOT, specialMsg, curLineStr.trim(), targetStr.trim());
        }
        // A non-empty alternative suggestion is appended as " or [..]", e.g. under FOLLOW_BOTH.
        if (!targetStr1.equals(EMPTY_STR)) {
            defectMsg = String.format(Locale.ROOT, "%s or [%s]", defectMsg, targetStr1);
        }

        defectMsg += ".";

        return defectMsg;
    }

    /**
     * For "int*a;" this yields "int *a;", the type form yields "int* a;", and the both-spaces form
     * yields "int * a;".
     */
    private String pointerFollowVarNameTargetStr(Pair<IASTNode, IASTNode> pointerNodePair) {
        return generateTargetStr(pointerNodePair, ONE_SPACE, EMPTY_STR, EMPTY_STR);
    }

    private String pointerFollowTypeTargetStr(Pair<IASTNode, IASTNode> pointerNodePair) {
        return generateTargetStr(pointerNodePair, EMPTY_STR, ONE_SPACE, EMPTY_STR);
    }

    private String hasSpacesBeforeAndAfterPointerTargetStr(Pair<IASTNode, IASTNode> pointerNodePair) {
        return generateTargetStr(pointerNodePair, ONE_SPACE, ONE_SPACE, EMPTY_STR);
    }

    /**
     * Rebuilds the whole line with the symbol run replaced by before-insert + symbol +
     * after-insert, trimming only the whitespace that touched the run. For "int * a;" with ("", "
     * ", "") this gives "int* a;". Returns "" when columns fall outside the line or the '&' column
     * is unknown. Also overwrites POINTER_REF.
     */
    private String generateTargetStr(Pair<IASTNode, IASTNode> pointerNodePair,
                                     String insertStrBeforePointer,
                                     String insertStrAfterPointer,
                                     String symbol) {
        try {
            IASTNode multiPointerStartPointerNode = pointerNodePair.getKey();
            IASTNode multiPointerEndPointerNode = pointerNodePair.getValue();
            int curLineNo = multiPointerStartPointerNode.getFileLocation().getStartingLineNumber();
            String curLineStr = getCurrentFileModel().getFileLines().get(curLineNo - 1);
            int startPointerPos = CxxCodeUtils.calcNodeIndentation(multiPointerStartPointerNode, curLineNo - 1,
                    perLineOffsetOfFileCode);
            int endPointerPos = CxxCodeUtils.calcNodeIndentation(multiPointerEndPointerNode, curLineNo - 1,
                    perLineOffsetOfFileCode);
            if (isRValueReferenceNode(multiPointerEndPointerNode)) {
                endPointerPos++;
            }
            if (startPointerPos > curLineStr.length() || endPointerPos > curLineStr.length()) {
                return "";
            }
            if (needCheckPointerRef) {
                int refPosInPointerRef = getPosOfRefInPointerRef(curLineNo);
                if (refPosInPointerRef < 1) {
                    return "";
                }
                endPointerPos = refPosInPointerRef;
            }

            String symbolStr = curLineStr.substring(startPointerPos, endPointerPos + 1);
            // A non-empty symbol argument removes spaces inside the run, turning "* &" into "*&".
            if (!symbol.equals("")) {
                symbolStr = symbolStr.replaceAll(ONE_SPACE, EMPTY_STR);
            }
            POINTER_REF = symbolStr;
            // 用'#'来标识头和尾，解决尾部为空格无法截取的问题
            String targetStrTmp = ("#" + curLineStr.substring(0, startPointerPos)).trim() + insertStrBeforePointer + symbolStr
                    + insertStrAfterPointer + (curLineStr.substring(endPointerPos + 1) + "#").trim();
            // Strips the two '#' guards that kept the line's own leading and trailing whitespace
            // from being trimmed.
            return targetStrTmp.substring(1, targetStrTmp.length() - 1);
        } catch (StringIndexOutOfBoundsException e) {
            logger.error("StringIndexOutOfBoundsException:" + e.getMessage());
            return "";
        }
    }

    private int getPosOfRefInPointerRef(int curLineNo) {
        // Returns -1 for a line number outside the offset table, so callers can tell "unknown"
        // from a real column.
        if (curLineNo > perLineOffsetOfFileCode.size() || curLineNo < 1) {
            logger.error(String.format(Locale.ROOT, "The the num %d is bigger than the list's size.",
                    curLineNo, perLineOffsetOfFileCode.size()));
            return -1;
        }
        // On the first line the file offset is already the column.
        if (curLineNo == 1) {
            return refPosInPointerRefCase;
        }
        return refPosInPointerRefCase - perLineOffsetOfFileCode.get(curLineNo - 2);
    }

    /**
     * 检测指针前面是否紧邻const或restrict关键字，如
     * const int * const * b;
     * int restrict * __restrict__* const c;
     */
    private boolean isPointerBackConstOrRestrict(int pointerStartPos, String fileCodeStr) {
        // Scans the 12 characters before the run when that many exist, otherwise only 5; fewer
        // than 5 preceding characters give false. Example: in "static char const *p" the window "
        // char const " matches.
        int maxStartPos = pointerStartPos - getMinLengthOfSpecialKeyWords();
        int minStartPos = pointerStartPos - getMaxLengthOfSpecialKeyWords();
        if (maxStartPos < 0) {
            return false;
        }
        int startPos = maxStartPos;
        if (minStartPos >= 0) {
            startPos = minStartPos;
        }
        String substr = fileCodeStr.substring(startPos, pointerStartPos);
        return SPECIAL_KEYWORDS_PATTERN.matcher(substr).find();
    }

    private boolean isPointerPreConstOrRestrict(int pointerEndPos, String fileCodeStr) {
        // The window starts right after the last pointer node and ends at most 12 offsets past it
        // (5 near the end of the text). The pattern is anchored at its start, so only a keyword
        // directly after the run matches.
        int maxEndPos = pointerEndPos + getMaxLengthOfSpecialKeyWords();
        int minEndPos = pointerEndPos + getMinLengthOfSpecialKeyWords();
        if (minEndPos > fileCodeStr.length()) {
            return false;
        }
        int endPos = minEndPos;
        if (maxEndPos <= fileCodeStr.length()) {
            endPos = maxEndPos;
        }
        String substr = fileCodeStr.substring(pointerEndPos + 1, endPos);
        return SPECIAL_KEYWORDS_TEMPLATE_PATTERN.matcher(substr).find();
    }

    private boolean isSpace(char charPreOrBackPointer) {
        return (charPreOrBackPointer == ' ') || (!checkTab && charPreOrBackPointer == '\t');
    }

    private boolean isEnter(char charPreOrBackPointer) {
        return charPreOrBackPointer == '\r' || charPreOrBackPointer == '\n';
    }

    private boolean isValidCharPreAndBackPointer(char charPrePointer, char charBackPointer) {
        return isValidCharPreOrBackPointer(charPrePointer, true) && isValidCharPreOrBackPointer(charBackPointer, false);
    }

    /**
     * INVALID_CHAR is never valid. Before the run, '(' ',' '<' are rejected; after it, ')' ',' '>'
     * are rejected.
     */
    private boolean isValidCharPreOrBackPointer(char charPreOrBackPointer, boolean isCharPrePointer) {
        if (charPreOrBackPointer == INVALID_CHAR) {
            return false;
        }
        boolean ret;
        if (isCharPrePointer) {
            ret = charPreOrBackPointer != '(' && charPreOrBackPointer != ',' && charPreOrBackPointer != '<';
        } else {
            ret = charPreOrBackPointer != ')' && charPreOrBackPointer != ',' && charPreOrBackPointer != '>';
        }

        return ret;
    }

    private boolean isRValueReferenceNode(IASTNode node) {
        return node instanceof CPPASTReferenceOperator && ((CPPASTReferenceOperator) node).isRValueReference();
    }

    /**
     * Walks every declarator. Macro expansions and likely misparses are skipped together with
     * their children. Declarators of a simple declaration with several declarators go to the
     * multi-variable list rather than the returned list.
     */
    private List<Pair<IASTNode, IASTNode>> getMultiPointerPair(IASTNode root) {
        List<Pair<IASTNode, IASTNode>> pointerNodePairList = new ArrayList<>();
        root.accept(new ASTVisitor() {
            {
                shouldVisitDeclarators = true;
            }

            @Override
            public int visit(IASTDeclarator declNode) {
                IASTNode declNodeParent = declNode.getParent();
                if (CxxCodeUtils.isMacroExpansion(declNode) || mayParseError(declNodeParent, declNode)) {
                    return PROCESS_SKIP;
                }
                if (declNodeParent instanceof IASTSimpleDeclaration
                        && hasMultiDeclarators((IASTSimpleDeclaration) declNodeParent)) {
                    pointersInMultiVarDefinitionInOneLine.add(
                            getPointersInMultiVarDefinitionInOneLine((IASTSimpleDeclaration) declNodeParent));

                    return PROCESS_CONTINUE;
                }
                pointerNodePairList.addAll(getAllPointersInDeclarator(declNode));

                return PROCESS_CONTINUE;
            }
        });

        return pointerNodePairList;
    }

    /**
     * A declarator without an initializer is treated as a possible misparse when the parent of its
     * enclosing node is an if, for or while statement.
     */
    private boolean mayParseError(IASTNode node, IASTDeclarator declNode) {
        IASTNode parent = node.getParent();

        return declNode.getInitializer() == null && (parent instanceof IASTIfStatement
        || parent instanceof IASTForStatement || parent instanceof IASTWhileStatement);
    }

    private List<Pair<IASTNode, IASTNode>> getPointersInMultiVarDefinitionInOneLine(IASTSimpleDeclaration declNodeParent) {
        List<Pair<IASTNode, IASTNode>> ret = new ArrayList<>();
        List<IASTNode> childsDeclarators = Arrays.asList(declNodeParent.getDeclarators());
        for (IASTNode child : childsDeclarators) {
            if (child instanceof IASTDeclarator) {
                ret.addAll(getAllPointersInDeclarator(child));
            }
        }

        return ret;
    }

    /**
     * Pointer mode collects the '*' runs; reference mode collects only the first reference
     * operator, paired with itself.
     */
    private List<Pair<IASTNode, IASTNode>> getAllPointersInDeclarator(IASTNode declaratorNode) {
        List<Pair<IASTNode, IASTNode>> ret = new ArrayList<>();
        List<IASTNode> declChildren = Arrays.asList(declaratorNode.getChildren());
        if (isCheckingPointer && hasPointerNode(declChildren)) {
            ret.addAll(checkDeclChildren(declChildren));
        }
        if (isCheckingRef && hasReferenceOperator(declChildren)) {
            ret.addAll(getReferenceOperator(declChildren));
        }

        return ret;
    }

    private List<Pair<IASTNode, IASTNode>> getReferenceOperator(List<IASTNode> declChildren) {
        Optional<IASTNode> refNodeOptional = declChildren.stream().filter(child ->
                (child instanceof CPPASTReferenceOperator)).findFirst();

        // Called only after hasReferenceOperator found a reference operator, so the Optional holds
        // a value.
        return Stream.of(new ImmutablePair<>(refNodeOptional.get(), refNodeOptional.get()))
                .collect(Collectors.toList());
    }

    private boolean hasReferenceOperator(List<IASTNode> declChildren) {
        return declChildren.stream().anyMatch((child)
                -> child instanceof CPPASTReferenceOperator);
    }

    private boolean hasMultiDeclarators(IASTSimpleDeclaration simpleDeclarationNode) {
        return simpleDeclarationNode.getDeclarators().length > 1;
    }

    private boolean hasPointerNode(List<IASTNode> declChildren) {
        return declChildren.stream().anyMatch((child) -> (child instanceof IASTPointer));
    }

    /**
     * Groups consecutive pointer children into runs and returns (first, last) for each. A
     * non-pointer child, or a pointer that isMultiPointer rejects, closes the current run. For
     * "int **p" the children '*', '*', name give one pair spanning both stars.
     */
    List<Pair<IASTNode, IASTNode>> checkDeclChildren(List<IASTNode> declChildren) {
        List<Pair<IASTNode, IASTNode>> pointerNodePairList = new ArrayList<>();
        int pointerIndex = -1;
        List<IASTPointer> multiPointerTmpList = new ArrayList<>();
        for (IASTNode child : declChildren) {
            if (child instanceof IASTPointer) {
                if (++pointerIndex == 0) {
                    multiPointerTmpList.add((IASTPointer) child);
                } else {
                    if (isMultiPointer(child, multiPointerTmpList)) {
                        multiPointerTmpList.add((IASTPointer) child);
                    } else {
                        // 可能又遇到下一个指针符号的代码
                        pointerNodePairList.add(new ImmutablePair<>(multiPointerTmpList.get(0),
                                multiPointerTmpList.get(multiPointerTmpList.size() - 1)));
                        pointerIndex = 0;
                        multiPointerTmpList.clear();
                        multiPointerTmpList.add((IASTPointer) child);
                    }
                }
            } else {
                if (multiPointerTmpList.size() > 0) {
                    pointerNodePairList.add(new ImmutablePair<>(multiPointerTmpList.get(0),
                            multiPointerTmpList.get(multiPointerTmpList.size() - 1)));
                }
                pointerIndex = -1;
                multiPointerTmpList.clear();
            }
        }
        if (multiPointerTmpList.size() > 0) {
            pointerNodePairList.add(new ImmutablePair<>(multiPointerTmpList.get(0),
                    multiPointerTmpList.get(multiPointerTmpList.size() - 1)));
        }

        return pointerNodePairList;
    }

    boolean isMultiPointer(IASTNode curNode, List<IASTPointer> multiPointerTmpList) {
        // Joins the raw text of the run's last pointer with the new one and accepts any string of
        // stars, optional spaces, stars, optional spaces and then word characters. "*" + "*const"
        // gives "**const" and joins the run; "*const" + "*" gives "*const*" and starts a new one.
        String existedStr = multiPointerTmpList.get(multiPointerTmpList.size() - 1).getRawSignature();
        String retStr = existedStr + curNode.getRawSignature();
        if (retStr.matches("^\\*+\\s*\\**\\s*\\w*")) {
            return true;
        }

        return false;
    }

    /**
     * 12, the length of "__restrict__".
     */
    private int getMaxLengthOfSpecialKeyWords() {
        return SPECIAL_KEYWORDS_BEFORE_OR_AFTER_POINTER_REF.stream().map(keyWord -> keyWord.length()).max(Comparator.comparing(Integer::valueOf)).get();
    }

    /**
     * 5, the length of "const".
     */
    private int getMinLengthOfSpecialKeyWords() {
        return SPECIAL_KEYWORDS_BEFORE_OR_AFTER_POINTER_REF.stream().map(keyWord -> keyWord.length()).min(Comparator.comparing(Integer::valueOf)).get();
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        // Both kinds of defect store a complete rewritten line under "fixedCode", so the main
        // buggy line is replaced as a whole by the first stored value.
        int mainFixedLineNumber = defectWarning.getMainBuggyLineNumber();
        List<? extends Object> contextVars = defectWarning.getContext().getContextMap().get("fixedCode");
        if (contextVars == null || contextVars.isEmpty()) {
            return;
        }
        List<String> contextFixSippets = (List<String>) contextVars;
        if (!contextFixSippets.isEmpty()) {
            String fixedCode = contextFixSippets.get(0);
            CxxCodeUtils.updateLine(defectWarning, mainFixedLineNumber, fixedCode);
        }
    }

    /**
     * Applies every follow-variable-name replacement on a line to one progressively rewritten copy
     * and records one defect per line. Column 0 is used if no replacement set a column.
     */
    private void generateDefectInstanceForFollowVarName() {
        lineLoop:
        for (Map.Entry<Integer, List<DefectInfo>> entry : defectsMapWhenFollowVarName.entrySet()) {
            Integer lineNo = entry.getKey();
            List<DefectInfo> defectInfoList = entry.getValue();
            // Snippet indices refer to the original line, so preDiff adds the length change made
            // so far before each new replacement.
            defectInfoList.stream().sorted(Comparator.comparing(DefectInfo::getSnippetStartIndex));
            String curLineCode = getCurrentFileLines().get(lineNo - 1);
            String fixedStr = curLineCode;
            int preDiff = 0;
            int column = -1;
            for (DefectInfo defectInfo : defectInfoList) {
                // Example: "void f(int* a, char* b);" first replaces column 10 to get "void f(int
                // *a, char* b);" (length unchanged, preDiff 0), then column 19, giving "void f(int
                // *a, char *b);".
                int startIndex = defectInfo.getSnippetStartIndex() + preDiff;
                int endIndex = defectInfo.getSnippetEndIndex() + preDiff + 1;
                String fixCodeSnippet = defectInfo.getFixedCodeSnippet();
                // An index past the current text drops the whole line without recording a defect.
                if (startIndex > fixedStr.length()) {
                    continue lineLoop;
                }
                // 用'#'来标识头和尾，解决尾部为空格无法截取的问题
                fixedStr = ("#" + fixedStr.substring(0, startIndex)).trim() + fixCodeSnippet
                        + (fixedStr.substring(endIndex) + "#").trim();
                fixedStr = fixedStr.substring(1, fixedStr.length() - 1);
                preDiff = fixedStr.length() - curLineCode.length();
                // 定位指示不准会导致生成的代码行有问题，此处不考虑
                if (fixedStr.contains("/*") || fixedStr.contains("*/,") || fixedStr.contains("*/)")) {
                    continue lineLoop;
                }
                // The column of the first applied replacement locates the single merged defect.
                if (column < 0) {
                    column = defectInfo.getColumn();
                }
            }
            if (column < 0) {
                column = 0;
            }
            Context context = new Context();
            context.add("fixedCode", fixedStr);
            String defectMsg = String.format(Locale.ROOT, "You choose to check pointer-followed-by-variable" +
                    "-name, so [%s] should be [%s].", curLineCode.trim(), fixedStr.trim());
            saveDefectInstance(lineNo, column, defectMsg, context);
        }
    }

    private void addDefectsWhenFollowVarName(int curLineNo, Pair<IASTNode, IASTNode> pointerNodePair, String symbol) {
        // A null DefectInfo (unusable columns) means nothing is recorded for this pointer.
        DefectInfo defectInfo = generateDefectInfo(pointerNodePair, symbol);
        if (defectInfo == null) {
            return;
        }
        if (defectsMapWhenFollowVarName.get(curLineNo) == null) {
            defectsMapWhenFollowVarName.put(curLineNo, new ArrayList<>());
        }
        defectsMapWhenFollowVarName.get(curLineNo).add(defectInfo);
    }

    /**
     * One replacement on a line: the full original line, the replacement text, the inclusive
     * start/end columns of the replaced run in the original line, and the report column.
     */
    class DefectInfo {

        String buggyCodeSnippet;
        String fixedCodeSnippet;
        int snippetStartIndex;
        int snippetEndIndex;
        int column;

        public DefectInfo(String buggyCodeSnippet, String fixedCodeSnippet, int snippetStartIndex,
                          int snippetEndIndex, int column) {
            this.buggyCodeSnippet = buggyCodeSnippet;
            this.fixedCodeSnippet = fixedCodeSnippet;
            this.snippetStartIndex = snippetStartIndex;
            this.snippetEndIndex = snippetEndIndex;
            this.column = column;
        }

        public int getSnippetStartIndex() {
            return snippetStartIndex;
        }

        public String getBuggyCodeSnippet() {
            return buggyCodeSnippet;
        }

        public String getFixedCodeSnippet() {
            return fixedCodeSnippet;
        }

        public int getSnippetEndIndex() {
            return snippetEndIndex;
        }

        public int getColumn() {
            return column;
        }
    }
}
