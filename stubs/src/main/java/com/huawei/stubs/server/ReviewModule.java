// Part of the local stand-in server for the plug-in's servers (see StandInServer): the code review service's
// endpoints. Review comments are computed from the code in the request by a few plain line checks.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Code review endpoints (signed):
 * <ul>
 * <li>POST /review with {"request_id", "file_path", "start_line", "code"}: {"request_id", "comments": [{"line",
 * "severity", "categories", "review_comment"}]}, one comment per finding of the line checks below, numbered from
 * start_line.</li>
 * <li>POST /review/feedback: answers {"success": true}.</li>
 * </ul>
 */
public final class ReviewModule implements ServerModule {
    /**
     * Longest line not commented on.
     */
    private static final int MAX_LINE_LENGTH = 120;

    private static final Pattern EMPTY_CATCH = Pattern.compile("catch\\s*\\([^)]*\\)\\s*\\{\\s*}");

    private static final Pattern CONSOLE_OUTPUT = Pattern.compile("System\\.(out|err)\\.print|printStackTrace\\(\\)");

    private static final Pattern TASK_MARK = Pattern.compile("\\b(TODO|FIXME)\\b");

    @Override
    public void register(StandInServer server, String[] args) {
        server.handleSigned("/review", this::review);
    }

    private void review(HttpExchange exchange) throws IOException {
        JsonNode request = StandInServer.readJson(exchange);
        if (exchange.getRequestURI().getPath().endsWith("/feedback")) {
            ObjectNode body = StandInServer.JSON.createObjectNode();
            body.put("success", true);
            StandInServer.sendJson(exchange, 200, body);
            return;
        }
        ObjectNode body = StandInServer.JSON.createObjectNode();
        body.put("request_id", request.path("request_id").asText(""));
        ArrayNode comments = body.putArray("comments");
        int firstLine = request.path("start_line").asInt(1);
        String[] lines = request.path("code").asText("").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int number = firstLine + i;
            if (EMPTY_CATCH.matcher(line).find()) {
                add(comments, number, "major", "error-handling", "The exception is caught and dropped; handle or log it.");
            }
            if (CONSOLE_OUTPUT.matcher(line).find()) {
                add(comments, number, "minor", "logging", "Console output in code; use the logger.");
            }
            if (TASK_MARK.matcher(line).find()) {
                add(comments, number, "info", "maintainability", "Open task mark left in the code.");
            }
            if (line.length() > MAX_LINE_LENGTH) {
                add(comments, number, "suggestion", "style",
                    "Line is " + line.length() + " characters long; keep it within " + MAX_LINE_LENGTH + ".");
            }
            if (!line.isEmpty() && Character.isWhitespace(line.charAt(line.length() - 1)) && !line.isBlank()) {
                add(comments, number, "suggestion", "style", "Trailing white space.");
            }
        }
        StandInServer.sendJson(exchange, 200, body);
    }

    private static void add(ArrayNode comments, int line, String severity, String categories, String text) {
        ObjectNode comment = comments.addObject();
        comment.put("line", line);
        comment.put("severity", severity);
        comment.put("categories", categories);
        comment.put("review_comment", text);
    }
}
