package com.huawei.codeelf.common.util;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;

/**
 * Post-processing of model answers.
 */
public class PostProcessUtils {
    private PostProcessUtils() {
    }

    /**
     * The code of the first fenced code block of a markdown answer; text without a fenced block is
     * returned as it is.
     *
     * @param markdown model answer
     * @return code of the first block
     */
    public static String getCodeBlockFromMd(String markdown) {
        if (markdown == null) {
            return "";
        }
        Node document = Parser.builder().build().parse(markdown);
        FencedCodeBlockVisitor visitor = new FencedCodeBlockVisitor();
        document.accept(visitor);
        return visitor.isHasCodeBlock() ? visitor.getCodeBlock() : markdown;
    }
}
