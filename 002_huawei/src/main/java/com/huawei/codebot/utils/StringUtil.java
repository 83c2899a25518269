/*
 * Static helpers for source text: word counting, whole-word search and replace, indentation
 * detection and re-indenting, line splitting, and ASCII case conversion of identifiers. The
 * indentation helpers share WHITE_SPACE_PATTERN through indexOfNonWhitespace, and getIndentType
 * picks the one-level unit, four spaces or a tab, that detectIndent and formatByIndent add or
 * remove. getNonLowerCamelNamingTokens splits a name into word tokens, and transferToLowerCamel
 * rejoins tokens using the case predicates.
 */
package com.huawei.codebot.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringUtil {
    public static final String EMPTY = "";

    private static final String CODE_INDENT = "    ";
    private static final String TAB_INDENT = "\t";
    private static final String BLANK = " ";
    /**
     * Matches leading whitespace other than CR and LF, so a line's indent never swallows a line
     * break.
     */
    private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("^[^\\S\\r\\n]+");

    /**
     * Match non lower camel naming character
     */
    private static final Pattern NON_LOWER_CAMEL_NAMING_PATTERN = Pattern.compile("([a-z0-9A-Z]*)(_+)|([A-Z])?([a-z0-9]+|$)|([A-Z]+|$)");

    /**
     * Get word frequency in wordsList
     *
     * @param wordsList  word list
     * @param ignoreCase ignoreCase
     * @return map of word, freq
     */
    public static Map<String, Integer> getWordFrequencyDesc(List<String> wordsList, boolean ignoreCase) {
        Map<String, Integer> globalWordFrequency = new HashMap<>();
        wordsList.forEach(word -> {
            if (ignoreCase) {
                word = word.toLowerCase(Locale.ROOT);
            }
            globalWordFrequency.compute(word, (key, frequency) -> (frequency == null) ? 1 : frequency + 1);
        });
        List<Map.Entry<String, Integer>> valuesList = new ArrayList<>(globalWordFrequency.entrySet());
        // Sorts by count, highest first; entries with equal counts keep the HashMap's iteration
        // order because List.sort is stable.
        valuesList.sort((val1, val2) -> val2.getValue() - val1.getValue());
        // A LinkedHashMap keeps the sorted order; the merge function never runs because the keys
        // are already unique.
        return valuesList.stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue,
                (v1, v2) -> v1,
                LinkedHashMap::new)
        );
    }

    /**
     * Replaces each occurrence of argName whose neighbouring characters are not word characters,
     * copying the text between matches from preGuard. For example replaceExactWord("a ab a", "a",
     * "x") replaces positions 0 and 5 but not the a in ab, giving "x ab x".
     */
    public static String replaceExactWord(String origin, String argName, String replacement) {
        int i = -1;
        StringBuilder builder = new StringBuilder();
        int preGuard = 0;
        while ((i = origin.indexOf(argName, i + 1)) != -1) {
            // At the start or end of the text the missing neighbour is an empty string, which
            // never matches \w, so matches there count as whole words.
            String preChar = i == 0 ? "" : origin.substring(i - 1, i);
            String afterChar = i + argName.length() == origin.length() ? "" : origin.substring(i + argName.length(), i + argName.length() + 1);
            if (!preChar.matches("\\w") && !afterChar.matches("\\w")) {
                builder.append(origin.substring(preGuard, i));
                builder.append(replacement);
                preGuard = i + argName.length();
            }
            i++;
        }
        builder.append(origin.substring(preGuard));
        return builder.toString();
    }

    /**
     * Same boundary test as replaceExactWord; returns true on the first whole-word occurrence.
     */
    public static boolean containsExtactWord(String text, String word) {
        int i = -1;
        while ((i = text.indexOf(word, i + 1)) != -1) {
            String preChar = i == 0 ? "" : text.substring(i - 1, i);
            String afterChar = i + word.length() == text.length() ? "" : text.substring(i + word.length(), i + word.length() + 1);
            if (!preChar.matches("\\w") && !afterChar.matches("\\w")) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Join a list of value with delimiter
     *
     * @param delimiter delimiter
     * @param objects   list of value
     * @return joined string
     */
    public static String join(String delimiter, Iterable<?> objects) {
        StringJoiner joiner = new StringJoiner(delimiter);
        for (Object object : objects) {
            joiner.add(object.toString());
        }
        return joiner.toString();
    }

    /**
     * Check if a string is empty
     *
     * @param text string
     * @return isEmpty
     */
    public static boolean isEmpty(String text) {
        if (text == null) {
            return true;
        } else {
            return text.trim().isEmpty();
        }
    }

    /**
     * Get indent of a line
     *
     * @param line line content
     * @return indent whitespaces
     */
    public static String getIndent(String line) {
        int index = indexOfNonWhitespace(line);
        return line.substring(0, index);
    }

    /**
     * Returns the indent for code after the first non-blank line: that line's indent, plus one
     * unit when it starts with a closing brace, which sits one level outside its body. For example
     * ["", "  }"] gives two spaces plus four. Null, empty or all-blank input gives "".
     */
    public static String detectIndent(List<String> nextLines) {
        if (nextLines == null) return "";
        if (nextLines.size() == 0) return "";

        int i = 0;
        while (i < nextLines.size()) {
            String lineContent = nextLines.get(i);
            if (isEmpty(lineContent)) {
                i++;
                continue;
            }
            String trimmedCurLine = lineContent.trim();
            String indentType = getIndentType(lineContent);
            if (trimmedCurLine.startsWith("}")) {
                return getIndent(lineContent) + indentType;
            }
            return getIndent(lineContent);
        }
        return "";
    }

    /**
     * 利用正则表达式获取缩进方式
     *
     * @param indent 缩进
     * @return 返回代码缩进
     */
    public static String getIndentType(String indent) {
        // A whitespace-only argument is the indent itself; otherwise its leading whitespace is
        // used, so a whole line can be passed.
        String actualIndent;
        if (indent.trim().equals("")) {
            actualIndent = indent;
        } else {
            actualIndent = StringUtil.getIndent(indent);
        }
        // 如果为空返回默认四空格的代码缩进
        if (actualIndent.equals("")) {
            return CODE_INDENT;
        }
        // 判断缩进方式是否为空格
        if (actualIndent.contains(StringUtil.BLANK)) {
            return CODE_INDENT;
        } else {
            return TAB_INDENT;
        }
    }

    /**
     * Remove indent of a string
     *
     * @param text string
     * @return string removed indent
     */
    public static String removeIndent(String text) {
        int index = indexOfNonWhitespace(text);
        return text.substring(index);
    }

    /**
     * Returns the end of the leading non-line-break whitespace run, or 0 when the text starts with
     * anything else.
     */
    public static int indexOfNonWhitespace(String text) {
        Matcher matcher = WHITE_SPACE_PATTERN.matcher(text);
        if (matcher.find()) {
            return matcher.end();
        } else {
            return 0;
        }
    }

    /**
     * Prefers CRLF, then LF; text with neither, including text with no line break at all, gets CR.
     * For example "a" returns "\r".
     */
    public static String getLineBreak(String text) {
        String lineBreak = "\r\n";
        if (!text.contains("\r\n")) {
            lineBreak = text.contains("\n") ? "\n" : "\r";
        }
        return lineBreak;
    }

    public static List<String> getLines(String text) {
        if (text == null || text.isEmpty()) {
            return new ArrayList<>();
        }
        String normalized = text.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        // The -1 limit keeps trailing empty strings, so "a\n" gives ["a", ""] and getLOC counts 2.
        return new ArrayList<>(Arrays.asList(normalized.split("\n", - 1)));
    }

    public static int getLOC(String text) {
        return getLines(text).size();
    }

    /**
     * whether str starts with any string in strList
     *
     * @param str     given string
     * @param strList string list
     * @return true if str starts with any string in strList
     */
    public static boolean startsWith(String str, String[] strList) {
        for (String subStr : strList) {
            if (str.startsWith(subStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps leading whitespace and drops trailing: the trimmed text starts at the first char above
     * U+0020, so indexOf finds it where the leading whitespace ends. "  ab  " gives "  ab";
     * whitespace-only input gives "".
     */
    public static String trimStringTail(String originalStr) {
        String trimedStr = originalStr.trim();
        return originalStr.substring(0, originalStr.indexOf(trimedStr) + trimedStr.length());
    }

    /**
     * "  ab  " gives "ab  "; whitespace-only input is returned unchanged because indexOf of "" is
     * 0.
     */
    public static String trimStringHead(String originalStr) {
        String trimedStr = originalStr.trim();
        return originalStr.substring(originalStr.indexOf(trimedStr));
    }

    /**
     * True for characters that lowercase to a to z, characters whose numeric value is 0 to 9
     * (including digits of other scripts), characters in the isChinese range, space, LF, tab and
     * CR.
     */
    public static boolean isNotSymbol(char c) {
        char cc = Character.toLowerCase(c);
        int nc = Character.getNumericValue(c);
        return isChinese(c) || (cc >= 'a' && cc <= 'z') || (nc >= 0 && nc <= 9) || c == ' ' || c == '\n' || c == '\t' || c == '\r';
    }

    public static boolean isChinese(char c) {
        // U+4E00 to U+9FA5 is the core CJK Unified Ideographs range.
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    public static boolean isChinese(String str) {
        if (str == null) {
            return false;
        }
        for (char c : str.toCharArray()) {
            if (isChinese(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Format snippets by indent
     *
     * @param code   with Unformatted indent
     * @param indent base indent
     * @return code fragment that formatted
     */
    public static String formatByIndent(String code, String indent) {
        // The indent unit comes from the base indent: four spaces if it contains a space or is
        // empty, else a tab.
        String indentType = getIndentType(indent);
        String baseIndent = indent;
        String[] lines = code.split("\\r?\\n");
        List<String> updatedLines = Lists.newArrayList();
        boolean isMultiLineStmt = false;
        for (int i = 0; i < lines.length; ++ i) {
            if (isEmpty(lines[i])) {
                updatedLines.add("");
                continue;
            }
            String trimedLine = lines[i].trim();
            if (trimedLine.startsWith("}")) {
                // A closing brace dedents before it is written; with less than one unit of base
                // indent left, substring throws.
                baseIndent = baseIndent.substring(indentType.length());
            }
            updatedLines.add(baseIndent + trimedLine);
            // A pending multi-line statement ends on a line ending with ; or ), and the following
            // lines drop back one level.
            if (isMultiLineStmt && (trimedLine.endsWith(";") || trimedLine.endsWith(")"))) {
                isMultiLineStmt = false;
                baseIndent = baseIndent.substring(indentType.length());
            }
            if (trimedLine.endsWith("{") || trimedLine.endsWith(":")) {
                baseIndent = baseIndent + indentType;
            } else {
                // Any other line not ending with ; or } starts a multi-line statement, indenting
                // its continuation lines one level. For example "foo(a,\nb);" with a two-space
                // indent gives "  foo(a," then "      b);", and the base returns to two spaces.
                if (!isMultiLineStmt && !trimedLine.endsWith(";") && !trimedLine.endsWith("}")) {
                    isMultiLineStmt = true;
                    baseIndent = baseIndent + indentType;
                }
            }
        }
        String lineBreak = StringUtil.getLineBreak(code);
        return String.join(lineBreak, updatedLines);
    }

    /**
     * 判断str字符串的首个字母是否为大写
     */
    public static Boolean isFirstLetterUpperCase(String str) {
        // True only when the first char is A to Z and every other char is a to z: "Value" is true,
        // "VALue" and "" are false.
        Boolean firstLetterFlag = false;
        Boolean otherLetterFlag = true;
        char ch[] = str.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if (i == 0 && (ch[i] >= 'A' && ch[i] <= 'Z')) {
                firstLetterFlag = true;
            } else if ((ch[i] < 'a' || ch[i] > 'z')) {
                otherLetterFlag = false;
            }
        }
        if (firstLetterFlag && otherLetterFlag) {
            return true;
        }
        return false;
    }

    /**
     * 判断str字符串是否全部为大写
     */
    public static Boolean isAllUpperCaseLetter(String str) {
        // ASCII A to Z only; digits or underscores give false, and an empty string gives true.
        char ch[] = str.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if ((ch[i] < 'A' || ch[i] > 'Z')) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断str字符串是否全部为小写
     */
    public static Boolean isAllLowerCaseLetter(String str) {
        char ch[] = str.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if ((ch[i] < 'a' || ch[i] > 'z')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adding or subtracting 32 converts between ASCII lower and upper case; str must be non-empty
     * or ch[0] throws.
     */
    public static String transferUpperCaseForFirstLetter(String str) {
        char ch[] = str.toCharArray();
        if (ch[0] >= 'a' && ch[0] <= 'z') {
            ch[0] = (char) (ch[0] - 32);
        }
        return new String(ch);
    }

    public static String transferUpperCaseForFirstLetterOthersLowerCase(String str) {
        str = str.toLowerCase(Locale.ROOT);
        char ch[] = str.toCharArray();
        if (ch[0] >= 'a' && ch[0] <= 'z') {
            ch[0] = (char) (ch[0] - 32);
        }
        return new String(ch);
    }

    public static String transferLowerCaseForFirstLetter(String str) {
        char ch[] = str.toCharArray();
        if (ch[0] >= 'A' && ch[0] <= 'Z') {
            ch[0] = (char) (ch[0] + 32);
        }
        return new String(ch);
    }

    public static String transferLowerCaseForFirstLetterOthersUpperCase(String str) {
        str = str.toUpperCase(Locale.ROOT);
        char ch[] = str.toCharArray();
        if (ch[0] >= 'A' && ch[0] <= 'Z') {
            ch[0] = (char) (ch[0] + 32);
        }
        return new String(ch);
    }

    /**
     * Lowers every ASCII capital after the first char: "HTTP" becomes "Http".
     */
    public static String transferLowerCaseExceptFirstLetter(String str) {
        char ch[] = str.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if ((i != 0) && (ch[i] >= 'A' && ch[i] <= 'Z')) {
                ch[i] = (char) (ch[i] + 32);
            }
        }
        return new String(ch);
    }

    /**
     * The first token is fully lowercased when all capitals or capitalized, kept when all
     * lowercase, and otherwise only its first char is lowered; later tokens get one leading
     * capital, with all-capital tokens lowered after it. For example ["HTTP", "server", "Id"]
     * gives "httpServerId".
     */
    public static String transferToLowerCamel(List<String> tokens) {
        if (tokens == null || tokens.size() == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (i == 0) {
                if (isAllUpperCaseLetter(token) || isFirstLetterUpperCase(token)) {
                    stringBuilder.append(token.toLowerCase(Locale.ROOT));
                } else {
                    if (isAllLowerCaseLetter(token)) {
                        stringBuilder.append(token);
                    } else {
                        stringBuilder.append(transferLowerCaseForFirstLetter(token));
                    }
                }
                continue;
            }
            if (isAllUpperCaseLetter(token)) {
                stringBuilder.append(transferLowerCaseExceptFirstLetter(token));
            } else if (isAllLowerCaseLetter(token)) {
                stringBuilder.append(transferUpperCaseForFirstLetter(token));
            } else if (isFirstLetterUpperCase(token)) {
                stringBuilder.append(token);
            } else {
                stringBuilder.append(transferUpperCaseForFirstLetter(token));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns an empty list for names already in lower camel case; otherwise collects regex
     * matches with underscores removed, skipping empty ones. For example "GetValue" gives ["Get",
     * "Value"] and "my_var_name" gives ["my", "var", "name"].
     */
    public static List<String> getNonLowerCamelNamingTokens(String name) {
        List<String> tokens = new ArrayList<>();
        String detectPattern = "^[a-z][a-zA-Z0-9]*$";
        if (Pattern.compile(detectPattern).matcher(name).find()) {
            return tokens;
        }
        Matcher m = NON_LOWER_CAMEL_NAMING_PATTERN.matcher(name);
        while (m.find()) {
            String token = m.group(0).replaceAll("_", "");
            if (!token.equals("")) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
