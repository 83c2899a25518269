/*
 * Returns the content of one line of an in-memory text, counting lines from 1.
 */
package com.huawei.fixbot.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Optional;

public class StringUtil {
    /**
     * 获取指定行的内容
     *
     * @param lineNum 行数：从1开始
     * @return line content
     */
    public static Optional<String> getLineContent(String document, int lineNum) {
        try (BufferedReader bufferedReader = new BufferedReader(new StringReader(document))) {
            String line = null;
            int count = 0;
            // BufferedReader splits on "\n", "\r" or "\r\n" and strips the terminator; a lineNum
            // of zero, a negative lineNum or one past the last line reads to the end and gives an
            // empty result.
            while ((line = bufferedReader.readLine()) != null) {
                ++count;
                if (count == lineNum) {
                    return Optional.of(line);
                }
            }
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.empty();
    }
}
