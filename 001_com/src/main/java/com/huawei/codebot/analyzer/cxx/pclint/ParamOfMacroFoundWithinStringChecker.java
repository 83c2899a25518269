/*
 * Reports function-style macros whose parameter name appears as a word inside a string or
 * character literal in the macro body. For each macro definition in the file whose expansion
 * contains a double quote, every parameter not in the ignore list is tested. The body is cut into
 * its literal contents by a small quote-and-escape state machine. A parameter counts only when the
 * same literal also holds a printf-style conversion. Each hit is saved at the macro's starting
 * line with a message naming the parameter.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.IMacroBinding;

/**
 * Parameter 'Symbol' of macro found within string
 */
public class ParamOfMacroFoundWithinStringChecker extends CxxGenericDefectFixer {

    /**
     * Matches conversions such as %s, %d, %-10s, %ld and %lf; a precision like %5.2f does not
     * match, because the dot is not allowed.
     */
    private static final Pattern CONTROL_CHARACTER_PT = Pattern.compile("%(?:\\-?\\d*)(?:s|c|d|ld|f|lf|p|u)");

    //单词列表中的字符串认为可以包含在字符串中
    private static final Set<String> IGNORE_STRINGS = new HashSet<>(
            Arrays.asList("from", "to", "in", "on", "under", "as", "a", "into", "with", "by", "at", "about", "of"));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTPreprocessorMacroDefinition[] macroDefinitions = fileModel.getAstTranlationUnit().getMacroDefinitions();
        for(IASTPreprocessorMacroDefinition ele : macroDefinitions ) {
            int lineNo = ele.getFileLocation().getStartingLineNumber();
            String marcoBody = ele.getExpansion();
            // Bodies with no double quote are skipped before any binding is looked up.
            if(marcoBody.contains("\"")) {
                IBinding binding = ele.getName().getBinding();
                if(binding instanceof IMacroBinding) {
                    IMacroBinding iMacroBinding = (IMacroBinding) binding;
                    // Object-like macros have no parameter list, so only function-style macros go
                    // on.
                    if(!iMacroBinding.isFunctionStyle()) { continue; }
                    char[][] params = iMacroBinding.getParameterList();
                    for(int i = 0; i < params.length; ++i) {
                        String param = new String(params[i]);
                        if(IGNORE_STRINGS.contains(param)) { continue; }
                        if(isFoundInString(param, marcoBody)) {
                            // A macro can yield several defects, one for each parameter that
                            // matches.
                            saveDefectInstance(lineNo, "Parameter '" + param + "' of macro found within string.");
                        }
                    }
                }
            }

        }
        return getCurrentFileDefectInstances();
    }

    private boolean isFoundInString(String param, String body) {
        // The variadic parameter is never reported.
        if(param.equals("...")) { return false; }
        List<String> strListInCode = getStrLiteralListFromCode(body);
        //匹配字符串中作为独立单词出现的参数名，前后必须是非单词字符或字符串边界
        Pattern pattern = Pattern.compile("\\W" + param + "\\W|^" +param + "\\W|\\W" + param + "$");
        for(String str : strListInCode) {
            Matcher matcher = pattern.matcher(str);
            // Both conditions must hold in the same literal; a word match in one literal and a
            // conversion in another is not reported.
            if(matcher.find() && hasControlCharacter(str)) { return true; }
        }
        return false;
    }

    private boolean hasControlCharacter(String str){
        // printf-style conversions such as %s %d %-10s %lf
        Matcher matcher = CONTROL_CHARACTER_PT.matcher(str);
        if (matcher.find()) { return true; }
        return false;
    }

    /**
     * 从代码中提取字符串，用于去除注释部分与非字符串部分
     */
    private static List<String> getStrLiteralListFromCode(String Code) {
        if(Code == null || Code.isEmpty()) { return new ArrayList<>(); }
        List<String> strList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean isString = false;
        boolean isChar = false;
        char[] charArray = Code.toCharArray();
        int continuousBackslashCount = 0;
        // prevBackslashCount is the number of backslashes right before the current character. In
        // "a\"b" the inner quote sees 1 and is kept as content, while in "a\\" the closing quote
        // sees 2 and ends the literal.
        int prevBackslashCount = 0;
        for(int idx = 0; idx < charArray.length; ++idx)
        {
            char c = charArray[idx];
            if(c == '\\') {
                ++continuousBackslashCount;
                prevBackslashCount = continuousBackslashCount - 1;
            } else {
                if(continuousBackslashCount > 0) {
                    prevBackslashCount = continuousBackslashCount;
                } else {
                    prevBackslashCount = 0;
                }
                continuousBackslashCount = 0;
            }
            // At the first character no backslash can come before it, so a quote simply opens a
            // literal.
            if(idx == 0) {
                if(c == '"') { isString = !isString; continue; }
                else if(c == '\'') { isChar = !isChar; continue; }
            }
            //转义的引号或另一种引号属于字面量内容，直接添加
            if(isaBoolean(isString, isChar, prevBackslashCount, c)) { sb.append(c); }
            else if(c == '"') {
                isString = !isString;
                if(!isString)
                {
                    // 是结尾的引号
                    strList.add(sb.toString());
                    sb = new StringBuilder();
                }
            }
            else if(c == '\'') {
                isChar = !isChar;
                if(!isChar)
                {
                    strList.add(sb.toString());
                    sb = new StringBuilder();
                }
            }
            else if(isString || isChar) { sb.append(c); }
        }
        return strList;
    }

    private static boolean isaBoolean(boolean isString, boolean isChar, int prevBackslashCount, char c) {
        // A quote is content, not a delimiter, when it sits inside the other kind of literal or
        // follows an odd run of backslashes.
        return c == '"' && (isChar || prevBackslashCount % 2 != 0)
                || c == '\'' && (isString || prevBackslashCount % 2 != 0);
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            final FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_PARAM_OF_MARCO_WITHIN_STRING;
            info.description = "Parameter 'Symbol' of macro found within string.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
