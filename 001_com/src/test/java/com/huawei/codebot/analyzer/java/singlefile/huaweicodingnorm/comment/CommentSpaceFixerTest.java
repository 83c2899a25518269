/*
 * Runs the comment space and code-in-comment fixes through the shared fixed helper, and compares
 * the whole returned source with the expected text.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codebot.analyzer.java.singlefile.JavaRuleCase;

import org.junit.jupiter.api.Test;

/**
 * The fixes of the comment rules, run as the check-and-fix entry does, keep the code around the
 * comment they change.
 */
class CommentSpaceFixerTest extends JavaRuleCase {
    @Test
    void spaceFixKeepsTheCodeAfterABlockComment() throws Exception {
        assertEquals(String.join("\n",
            "class A {",
            "    int a = 1; /* one */ int b = 2;",
            "    int c = 3; /* three",
            "     * more */ int d = 4;",
            "}",
            ""), fixed("CommentSpace", String.join("\n",
            "class A {",
            "    int a = 1; /*one*/ int b = 2;",
            "    int c = 3; /* three",
            "     * more*/ int d = 4;",
            "}",
            "")));
    }

    @Test
    void codeInCommentFixDeletesOnlyTheCodeLine() throws Exception {
        // Only the comment line that holds a declaration is dropped. The prose line, the comment
        // delimiters and the real declarations below stay as they were.
        assertEquals(String.join("\n",
            "class A {",
            "    /*",
            "     * the old way",
            "     */",
            "    int a = 1;",
            "    int b = 2;",
            "}",
            ""), fixed("CodeInComment", String.join("\n",
            "class A {",
            "    /*",
            "     * the old way",
            "     * int a = 0;",
            "     */",
            "    int a = 1;",
            "    int b = 2;",
            "}",
            "")));
    }
}
