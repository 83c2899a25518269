// Part of the local stand-in server for the plug-in's servers (see StandInServer): the code completion service and
// its telemetry endpoints. Completions are computed from the code around the caret in the request, by the rules below.
// Every request must carry a valid AK/SK signature (StandInServer#handleSigned), else it is refused with 401.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Completion endpoints, at the paths env_common.properties names:
 * <ul>
 * <li>POST /code/answer: body {requestId, language, prefix, suffix, taskParameters}; answer: server-sent events
 * {"type":"answer","id","chat_id","text"} with the text so far, word by word, then text "[DONE]" carrying
 * "next_edits". The completion continues the caret line: when text precedes the caret on its line, it is the rest
 * of an earlier line that starts with that text; on an empty line it repeats a non-empty line above, and then closes
 * the braces the prefix leaves open and the suffix does not close, one per line. The candidate lines are taken
 * nearest first; the same prefix and suffix asked again (regenerate) get the next candidate. A next edit is proposed
 * for every line of the
 * suffix that repeats the completed line (delete the repetition). Over the rate limit (option
 * {@code --completion-rate N} requests a minute, default 600) the answer is 429. Option
 * {@code --completion-delay MS} holds each answer back that long after its first event (a slow model).</li>
 * <li>POST /telemetry/code-accept, /telemetry/request, /telemetry/accept: records the report and answers it back.</li>
 * </ul>
 */
public final class CompletionModule implements ServerModule {
    private static final long MINUTE_MILLIS = 60_000L;

    private static volatile CompletionModule current;

    private final Deque<Long> recent = new ConcurrentLinkedDeque<>();

    private final List<JsonNode> reports = new CopyOnWriteArrayList<>();

    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();

    /** How often each prefix + suffix was asked, to give the next candidate when asked again. */
    private final Map<String, Integer> asked = new ConcurrentHashMap<>();

    private int ratePerMinute = 600;

    private long delayMillis;

    @Override
    public void register(StandInServer server, String[] args) {
        current = this;
        List<String> rate = StandInServer.options(args, "--completion-rate");
        if (!rate.isEmpty()) {
            ratePerMinute = Integer.parseInt(rate.get(0));
        }
        List<String> delay = StandInServer.options(args, "--completion-delay");
        if (!delay.isEmpty()) {
            delayMillis = Long.parseLong(delay.get(0));
        }
        server.handleSigned("/code/answer", this::answer);
        server.handleSigned("/telemetry", this::telemetry);
    }

    /**
     * Telemetry reports received so far (for tests).
     */
    public List<JsonNode> getReports() {
        return new ArrayList<>(reports);
    }

    /**
     * The completion requests the running server received so far (for tests).
     */
    public static List<JsonNode> receivedRequests() {
        return current == null ? List.of() : new ArrayList<>(current.requests);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonNode request = StandInServer.readJson(exchange);
        requests.add(request);
        long now = System.currentTimeMillis();
        while (!recent.isEmpty() && recent.peekFirst() < now - MINUTE_MILLIS) {
            recent.pollFirst();
        }
        if (recent.size() >= ratePerMinute) {
            ObjectNode error = StandInServer.JSON.createObjectNode();
            error.put("error_code", "429");
            error.put("error_msg", "Too many requests");
            StandInServer.sendJson(exchange, 429, error);
            return;
        }
        recent.addLast(now);
        String prefix = request.path("prefix").asText("");
        String suffix = request.path("suffix").asText("");
        String completion = complete(prefix, suffix, asked.merge(prefix + "\u0000" + suffix, 1, Integer::sum) - 1);
        String id = UUID.randomUUID().toString();
        String chatId = request.path("requestId").asText(id);

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            StringBuilder text = new StringBuilder();
            for (String word : completion.split("(?<= )")) {
                text.append(word);
                ObjectNode event = event(id, chatId, text.toString());
                StandInServer.writeEvent(out, event);
                if (text.length() == word.length()) {
                    pause();
                }
            }
            ObjectNode done = event(id, chatId, "[DONE]");
            done.set("next_edits", nextEdits(prefix, completion, suffix));
            StandInServer.writeEvent(out, done);
        }
    }

    static String complete(String prefix, String suffix, int times) {
        String[] lines = prefix.split("\n", -1);
        String current = lines[lines.length - 1];
        List<String> candidates = new ArrayList<>();
        String typed = current.trim();
        for (int i = lines.length - 2; i >= 0; i--) {
            String earlier = lines[i].trim();
            boolean fits = current.isBlank() ? !earlier.isEmpty() : earlier.startsWith(typed)
                && earlier.length() > typed.length();
            if (fits && !candidates.contains(earlier.substring(typed.length()))) {
                candidates.add(earlier.substring(typed.length()));
            }
        }
        if (candidates.isEmpty()) {
            return "";
        }
        StringBuilder completion = new StringBuilder(candidates.get(times % candidates.size()));
        if (!current.isBlank()) {
            return completion.toString();
        }
        int open = count(prefix, '{') - count(prefix, '}') - (count(suffix, '}') - count(suffix, '{'));
        String indent = current;
        for (int i = 0; i < open; i++) {
            indent = indent.length() >= 4 ? indent.substring(4) : "";
            completion.append('\n').append(indent).append('}');
        }
        return completion.toString();
    }

    private static ArrayNode nextEdits(String prefix, String completion, String suffix) {
        ArrayNode edits = StandInServer.JSON.createArrayNode();
        if (completion.isEmpty()) {
            return edits;
        }
        String[] prefixLines = prefix.split("\n", -1);
        String completedLine = (prefixLines[prefixLines.length - 1] + completion.split("\n", -1)[0]).trim();
        // lines of the document once the completion is in: the suffix starts on the completion's last line
        int firstSuffixLine = prefixLines.length - 1 + count(completion, '\n');
        String[] suffixLines = suffix.split("\n", -1);
        for (int i = 1; i < suffixLines.length; i++) {
            if (!completedLine.isEmpty() && suffixLines[i].trim().equals(completedLine)) {
                ObjectNode edit = edits.addObject();
                edit.put("start_line", firstSuffixLine + i);
                edit.put("end_line", firstSuffixLine + i);
                edit.put("original_code", suffixLines[i]);
                edit.put("suggest_code", "");
                edit.put("edit_suggestion", "Remove the repeated line: " + completedLine);
            }
        }
        return edits;
    }

    private void telemetry(HttpExchange exchange) throws IOException {
        ObjectNode report = StandInServer.JSON.createObjectNode();
        report.put("path", exchange.getRequestURI().getPath());
        report.set("body", StandInServer.readJson(exchange));
        reports.add(report);
        ObjectNode body = StandInServer.JSON.createObjectNode();
        body.put("success", true);
        body.set("report", report);
        StandInServer.sendJson(exchange, 200, body);
    }

    private void pause() throws IOException {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static ObjectNode event(String id, String chatId, String text) {
        return StandInServer.event(id, chatId, "answer").put("text", text);
    }

    private static int count(String text, char c) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }
}
