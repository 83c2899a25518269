/*
 * Turns the text before the caret into the part of the L2 cache key that ignores differences in
 * blanks.
 */
package com.huawei.codemate.localcore.cache;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 缓存键的工具方法
 */
public final class CacheTools {
    /**
     * Each match is a whole run of letters, digits, '_' and '$', or one other non-blank character,
     * and blanks are skipped, so "a  =b" and "a = b" both give "a = b".
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}_$]+|[^\\s\\p{L}\\p{N}_$]");

    private static final int RECENT_WORD_COUNT = 16;

    private CacheTools() {
    }

    /**
     * 光标前文本的最后若干个词（标识符或符号），以空格相连；空白的差异不影响结果
     *
     * @param aboveText 光标前的文本
     * @return 最近的词
     */
    public static String getRecentWords(String aboveText) {
        if (aboveText == null) {
            return "";
        }
        Deque<String> words = new ArrayDeque<>();
        Matcher matcher = WORD.matcher(aboveText);
        while (matcher.find()) {
            words.addLast(matcher.group());
            // Only the last 16 tokens are kept; adding a 17th drops the oldest.
            if (words.size() > RECENT_WORD_COUNT) {
                words.removeFirst();
            }
        }
        return String.join(" ", words);
    }
}
