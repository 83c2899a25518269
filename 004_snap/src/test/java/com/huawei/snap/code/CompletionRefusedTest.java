/*
 * Checks that inline completion stops cleanly when a request is cancelled or refused, against a
 * server that allows one completion a minute and holds each answer back. The JUnit class starts
 * one shared host for the class and closes it afterwards. Its test runs the nested scenario inside
 * the plug-in, and the scenario records what it saw in a map under fixed keys. The assertions then
 * read that map and the IDE notifications the scenario collected. The order of the scenario's
 * steps matters: the first request must still be pending when Esc comes, and the second must fall
 * within the same rate window.
 */
package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.snap.chat.ChatTestHost;
import com.huawei.stubs.server.CompletionModule;
import com.intellij.notification.Notification;
import com.intellij.openapi.editor.Editor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inline code completion branches against a slow server that allows one completion a minute: Esc while the answer is
 * still streaming cancels it, so nothing is shown; the next request is refused with 429, which shows no completion but
 * the code's own rate-limit message.
 */
class CompletionRefusedTest {
    private static ChatTestHost test;

    @BeforeAll
    static void start() throws Exception {
        // The rate of 1 makes the second trigger in this class exceed the server's limit, and the
        // delay keeps the first answer pending long enough for Esc to reach it mid-stream.
        test = CompletionTestHost.start("--completion-rate", "1", "--completion-delay", "1500");
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @Test
    void escCancelsTheStreamingAnswerAndA429ShowsTheLimitMessage() throws Exception {
        // The scenario returns plain values only (booleans and a list of strings), so the results
        // can be read here outside the plug-in's loader.
        Map<String, Object> result = test.runInPlugin(EscThenLimited.class);
        assertEquals(true, result.get("esc"), test.output());
        assertEquals(false, result.get("shownAfterEsc"));
        assertEquals(false, result.get("shownWhenLimited"));
        assertTrue(result.get("messages").toString().contains("Too many requests. Please try again later."),
            result.toString());
    }

    public static class EscThenLimited implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> result = new LinkedHashMap<>();
            Editor editor = CompletionTestHost.open("Slow.java", InlineCompletionTest.CODE,
                InlineCompletionTest.EMPTY_LINE);
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            // the request has reached the server, which holds its answer back
            CompletionTestHost.await(() -> !CompletionModule.receivedRequests().isEmpty(), 30_000);
            result.put("esc", CompletionTestHost.action("codespirit.endRequest", editor));
            // The wait gives a held-back answer time to arrive had Esc not cancelled it; the
            // result must be false.
            result.put("shownAfterEsc", CompletionTestHost.await(() -> !InlineCompletionTest.ghostText(editor).isEmpty(),
                2500));
            // This is the second request within the rate window, so the server refuses it and the
            // plug-in shows a notification instead of ghost text.
            CompletionTestHost.action("codespirit.proactivelyTrigger", editor);
            // The notification content is run through String.valueOf so a notification without
            // content cannot throw inside the check.
            CompletionTestHost.await(() -> Notification.getShown().stream()
                .anyMatch(shown -> String.valueOf(shown.getContent()).contains("Please try again later.")), 30_000);
            result.put("shownWhenLimited", !InlineCompletionTest.ghostText(editor).isEmpty());
            result.put("messages", Notification.getShown().stream().map(Notification::getContent).toList());
            return result;
        }
    }
}
