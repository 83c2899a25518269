/*
 * Reports C/C++ comments that suppress static-analysis warnings. For each comment of the parsed
 * translation unit, checkComment first lets a comment pass when it contains ideographs and the
 * allow_explanation option is on. It then tests a fixed lint-directive pattern and, failing that,
 * an optional pattern built from the comma-separated suppress_sign option. Both options and both
 * patterns are read into static fields once, when the class loads, so later option changes are not
 * seen. Each hit is saved as a defect on the comment's starting line, with the fixer description
 * as the message prefix.
 */
package com.huawei.codebot.analyzer.cxx.wireless;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeCheckSuppressedInComment extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(CodeCheckSuppressedInComment.class);

    private static Pattern LintPattern = null;

    private static Pattern ExtensionPattern = null;

    /**
     * Off by default; while false, isWellExplained never exempts a comment.
     */
    private static boolean allowExplanation = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_CODE_CHECK_SUPPRESSED_IN_COMMENT.name(),
            "allow_explanation", false);

    private static Pattern ZHPattern = null;

    static {
        String lintReg = "/\\*\\s*lint\\s+[+-]?[+\\-!][esfwvhA]|" +
                "//\\s*lint\\s+[+-]?[+\\-!][esfwvhA]|" +
                "/\\*\\s*lint\\s+[+-]?[+\\-!]\\d{1,4}[^\\d]|" +
                "//\\s*lint\\s+[+-]?[+\\-!]\\d{1,4}[^\\d]";
        LintPattern = Pattern.compile(lintReg);

        String customSigns = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_CODE_CHECK_SUPPRESSED_IN_COMMENT.name(),
                "suppress_sign", null);
        // With no option, or a blank one, ExtensionPattern stays null and only the lint pattern is
        // applied.
        if (customSigns != null && !StringUtils.isBlank(customSigns)) {
            customSigns = customSigns.replace(",", "|");
            customSigns = CxxCodeUtils.escapeSingleChar(new char[]{'.', '*'}, customSigns);
            try{
                // Flag 32 is Pattern.DOTALL, so the groups span line breaks inside block comments;
                // greedy group 1 makes group 2 the last sign occurrence in the comment.
                ExtensionPattern = Pattern.compile("(?://|/\\*)(.*)(" + customSigns + ")(.*)", 32);
            }catch (PatternSyntaxException e){
                logger.error("invalid value of option 'suppress_sign': '{}'", customSigns);
                // A malformed option disables the custom check instead of failing class loading.
                ExtensionPattern = null;
            }
        }

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        //check every comment in the translation unit
        for(IASTComment comment : translationUnit.getComments()) {
            checkComment(comment);
        }
        return getCurrentFileDefectInstances();
    }

    private void checkComment(IASTComment comment) {
        if (isWellExplained(comment))
            return;
        Matcher lintMatcher = LintPattern.matcher(comment.toString());
        if (lintMatcher.find()) {
            String defectMsg = getFixerInfo().getDescription() + " PCLint suppression is found.";
            saveDefectInstance(comment.getFileLocation().getStartingLineNumber(), defectMsg);
        } else {
            checkOtherSuppression(comment);
            return;
        }
    }

    private void checkOtherSuppression(IASTComment comment) {
        if (ExtensionPattern == null)
            return;
        Matcher extensionMatcher = ExtensionPattern.matcher(comment.toString());
        if (extensionMatcher.find()) {
            String before = extensionMatcher.group(1);
            String matchedContent = extensionMatcher.group(2);
            String after = extensionMatcher.group(3);
            if (before.matches("[\\s\\S]*[_a-zA-Z0-9]$"))
                return;
            if (after.matches("^[_a-zA-Z0-9][\\s\\S]*"))
                return;
            String defectMsg = getFixerInfo().getDescription() + " Keyword '" + matchedContent + "' is matched.";
            saveDefectInstance(comment.getFileLocation().getStartingLineNumber(), defectMsg);
        } else {
            return;
        }
    }


    // a comment containing CJK ideographs is treated as an explanation
    private boolean isWellExplained(IASTComment comment) {
        if (!allowExplanation)
            return false;
        String commentStr = comment.toString();
        for (int i = 0; i < commentStr.length(); i++) {
            int c = commentStr.charAt(i);
            if (c >= 0x4e00 && c < 0x9fa5)
                return true;
        }
        return false;
    }
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_CODE_CHECK_SUPPRESSED_IN_COMMENT;
            info.description = "Do not suppress warnings of static analysis tools in code comment.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
