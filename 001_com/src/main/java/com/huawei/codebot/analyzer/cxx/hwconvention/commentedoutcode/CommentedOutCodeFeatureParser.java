package com.huawei.codebot.analyzer.cxx.hwconvention.commentedoutcode;

/**
 * Features of comment text that tell commented-out code from prose. CommentInfo keeps one
 * frequency per entry of SYMBOL, at the same index.
 */
public final class CommentedOutCodeFeatureParser {
    /**
     * Code symbols whose frequency in a comment is a feature; the order fixes the index of each
     * frequency in CommentInfo.
     */
    public static final String[] SYMBOL = {
        ";", "{", "}", "(", ")", "[", "]", "=", "==", "!=", "<", ">", "<=", ">=", "+", "-", "*", "/", "%",
        "&", "|", "^", "!", "~", "&&", "||", "++", "--", "->", "::", "<<", ">>", "#", ",", "\"", "'"
    };

    private CommentedOutCodeFeatureParser() {
    }
}
