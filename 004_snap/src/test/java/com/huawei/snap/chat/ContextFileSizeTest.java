/*
 * Checks that the page's validateFileSize message judges a context file against the input length
 * last reported for the chosen model: the same file is rejected before the model update and
 * accepted after it.
 */
package com.huawei.snap.chat;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file picked as chat context is checked against the input length of the model the page chose, not against the
 * default 20000 characters.
 */
class ContextFileSizeTest {
    @Test
    void fileSizeIsCheckedAgainstTheModelsInputLength(@TempDir Path projectDir) throws Exception {
        // 1500 field lines of 16 to 22 characters plus the class lines make 30,794 characters,
        // which is above 20000 and below 60000.
        StringBuilder code = new StringBuilder("class Big {\n");
        for (int i = 0; i < 1500; i++) {
            code.append("    int f").append(i).append(" = ").append(i).append(";\n");
        }
        Path big = projectDir.resolve("Big.java");
        Files.writeString(big, code.append("}\n"));
        String validate = "chat {\"type\":\"validateFileSize\",\"absolutePath\":\"" + big + "\"}";
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            int before = chat.execute(validate);
            // No model has been chosen yet, so the default limit rejects the file.
            assertNotNull(chat.awaitPage(before, "\"type\":\"returnValidateFileSizeResult\"", "\"value\":false"),
                chat.output().substring(before));
            // The value is itself a JSON string, so its quotes are escaped twice; input_length
            // 60000 becomes the limit for the second check.
            chat.execute("chat {\"type\":\"updateModelInfo\",\"value\":\"{\\\"input_length\\\":60000,"
                + "\\\"truncate_length\\\":50000,\\\"model_id\\\":\\\"m1\\\"}\"}");
            before = chat.execute(validate);
            assertNotNull(chat.awaitPage(before, "\"type\":\"returnValidateFileSizeResult\"", "\"value\":true"),
                chat.output().substring(before));
        }
    }
}
