/*
 * Masks string and character literals in code with fixed runs of placeholder letters and later
 * puts them back. preprocessString first hides escaped backslashes and quotes, then lifts
 * double-quoted literals into one list and single-quoted ones into another, and returns both lists
 * along with the masked code. restoreString takes that same list, refills the placeholders in
 * left-to-right order, and then turns the escape placeholders back into backslash sequences.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.formatutil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串处理模块  处理内容包括：字符串常量的存储和回填
 */
public class StringProcessUtil {
    private static final String SUBSTITUTE_CHAR_1 = new String(new char[20]).replace("\0", "x");
    private static final String SUBSTITUTE_CHAR_2 = new String(new char[20]).replace("\0", "y");
    private static final String SUBSTITUTE_CHAR_3 = new String(new char[20]).replace("\0", "z");
    private static final String SUBSTITUTE_STR1 = new String(new char[20]).replace("\0", "s");
    private static final String SUBSTITUTE_STR2 = new String(new char[20]).replace("\0", "t");
    
    /**
     * Lazy match from one quote to the next, so escaped quotes must already be masked or a literal
     * would end too early.
     */
    private static final Pattern STRING_PATTERN = Pattern.compile("\\\".*?\\\"");
    private static final Pattern SINGLE_STRING_PATTERN = Pattern.compile("\\'.*?\\'");
    
    /**
     * 将字符串常量析取出来
     *
     * @param originalCode  需要处理的代码段
     * @return  result[0]  List<String>  字符串常量集合 双引号
     *          result[1]  List<String>  字符串常量集合 单引号
     *          result[2]  String  已经析取过字符串数据的代码
     */
    public static List<Object> preprocessString(String originalCode) {
        // Escaped quotes become twenty x or y characters so the literal patterns skip them.
        // restoreString turns them back last. Escaped backslashes become twenty z characters first.
        String absCode = originalCode.replaceAll("\\\\\\\\", SUBSTITUTE_CHAR_3);
        // Backslash pairs are masked before this step so that in "a\\" the final quote is not read
        // as escaped by the second backslash.
        absCode = absCode.replaceAll("\\\\\\\"", SUBSTITUTE_CHAR_1);
        absCode = absCode.replaceAll("\\\\\\'", SUBSTITUTE_CHAR_2);
        List<Object> returnResults = new ArrayList<>();
        Matcher matcher = STRING_PATTERN.matcher(absCode);
        List<String> stringsInDoubleQuote = new ArrayList<>();
    
        // 提取所有双引号字符串正则
        while (matcher.find()) {
            String stringItem = matcher.group();
            // Stored literals still hold the x, y and z runs, which restoreString expands after
            // refilling them.
            stringsInDoubleQuote.add(stringItem);
        }
        returnResults.add(stringsInDoubleQuote);
        // 将双引号包裹的字符串常量进行替换
        absCode = absCode.replaceAll("\\\".*?\\\"", SUBSTITUTE_STR1);
    
        // 提取所有单引号字符串正则
        matcher = SINGLE_STRING_PATTERN.matcher(absCode);
        List<String> stringsInSingleQuote = new ArrayList<>();
        while (matcher.find()) {
            String stringItem = matcher.group();
            stringsInSingleQuote.add(stringItem);
        }
        returnResults.add(stringsInSingleQuote);
        // 将单引号包裹的字符串常量进行替换
        absCode = absCode.replaceAll("\\'.*?\\'", SUBSTITUTE_STR2);
        returnResults.add(absCode);
        return returnResults;
    }
    
    /**
     * 将字符串常量进行回填
     * @param absResultList  preprocessString返回的结果
     * @param absCode  需要回填的代码段
     * @return 回填字符串常量后的代码
     */
    public static String restoreString(List<Object> absResultList, String absCode) {
        List<String> stringsInDoubleQuote = (ArrayList<String>) absResultList.get(0);
        List<String> stringsInSingleQuote = (ArrayList<String>) absResultList.get(1);
        String resoredCode = absCode;
    
        // 将单引号包裹的字符串常量进行回填
        for (String strInSingleQuote : stringsInSingleQuote) {
            // Each replaceFirst fills the leftmost remaining placeholder, so the list order must
            // match the placeholders' order in absCode; quoteReplacement keeps any $ and
            // backslashes literal.
            resoredCode = resoredCode.replaceFirst(SUBSTITUTE_STR2, Matcher.quoteReplacement(strInSingleQuote));
        }
    
        // 将双引号包裹的字符串常量进行回填
        for (String strInDoubleQuote : stringsInDoubleQuote) {
            resoredCode = resoredCode.replaceFirst(SUBSTITUTE_STR1, Matcher.quoteReplacement(strInDoubleQuote));
        }
        // In a replacement string, \\ yields one backslash, so these three lines put back \', \"
        // and \\ respectively.
        resoredCode = resoredCode.replaceAll(SUBSTITUTE_CHAR_2, "\\\\\\'");
        resoredCode = resoredCode.replaceAll(SUBSTITUTE_CHAR_1, "\\\\\\\"");
        resoredCode = resoredCode.replaceAll(SUBSTITUTE_CHAR_3, "\\\\\\\\");
        return resoredCode;
    }
    
}
