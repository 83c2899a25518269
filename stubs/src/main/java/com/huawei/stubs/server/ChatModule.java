// Part of the local stand-in server for the plug-in's servers (see StandInServer): the chat service's endpoints
// (session, answer stream, vote, usage, user projects, knowledge lists). Answers are computed from the request.
// Every request must carry a valid AK/SK signature (StandInServer#handleSigned), else it is refused with 401.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Chat endpoints, at the paths the plug-in's env_common.properties names:
 * <ul>
 * <li>POST /chat/session: a new session, {"chat_id"}.</li>
 * <li>POST /chat/answer: a unit-test request goes to UtModule, an agent's request to AgentModule; other answers come as a server-sent-event stream: {"type":"answer","id","chat_id"}, then
 * {"id","chat_id","text"} lines (text grows word by word) ending with text "[DONE]". The answer restates the question and counts what came with
 * it (message parts, context items), so it always follows from the request. An inline edit (task "in-line-chat" with
 * the selected code in task_parameters.code) is answered with that code in a fenced block, the instruction put above it
 * as a comment line.</li>
 * <li>POST /chat/vote: records a vote and answers it back.</li>
 * <li>GET /usage: how many answers and sessions this server has given.</li>
 * <li>GET /user/projects, POST /user/projects/create: the user's projects, kept in memory.</li>
 * <li>GET /knowledge/repos, /knowledge/assets: the knowledge bases (sub-folders of --knowledge-dir) and their items
 * (files), filtered by the request's search text and paged.</li>
 * </ul>
 */
public final class ChatModule implements ServerModule {
    private final Map<String, AtomicInteger> sessions = new ConcurrentHashMap<>();

    private final List<JsonNode> votes = new CopyOnWriteArrayList<>();

    private final List<ObjectNode> projects = new CopyOnWriteArrayList<>();

    private final AtomicInteger answers = new AtomicInteger();

    private Path knowledgeDir;

    @Override
    public void register(StandInServer server, String[] args) {
        List<String> dirs = StandInServer.options(args, "--knowledge-dir");
        knowledgeDir = dirs.isEmpty() ? null : Paths.get(dirs.get(0)).toAbsolutePath().normalize();
        server.handleSigned("/chat/session", this::session);
        server.handleSigned("/chat/answer", this::answer);
        server.handleSigned("/chat/vote", this::vote);
        server.handleSigned("/usage", this::usage);
        server.handleSigned("/user/projects", this::projects);
        server.handleSigned("/knowledge", this::knowledge);
    }

    /**
     * Votes received so far (for tests).
     */
    public List<JsonNode> getVotes() {
        return new ArrayList<>(votes);
    }

    private void session(HttpExchange exchange) throws IOException {
        String chatId = UUID.randomUUID().toString();
        sessions.put(chatId, new AtomicInteger());
        ObjectNode body = StandInServer.JSON.createObjectNode();
        body.put("chat_id", chatId);
        StandInServer.sendJson(exchange, 200, body);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonNode request = StandInServer.readJson(exchange);
        if (UtModule.isUtRequest(request)) {
            UtModule.answer(exchange, request);
            return;
        }
        if (AgentModule.isAgentRequest(request)) {
            AgentModule.answer(exchange, request);
            return;
        }
        String question = questionOf(request);
        if (question.isEmpty()) {
            ObjectNode error = StandInServer.JSON.createObjectNode();
            error.put("error_code", "400");
            error.put("error_msg", "No question in the request");
            StandInServer.sendJson(exchange, 400, error);
            return;
        }
        String chatId = request.path("chat_id").asText("");
        int round = sessions.computeIfAbsent(chatId, key -> new AtomicInteger()).incrementAndGet();
        int contexts = request.path("task_parameters").path("contexts").size();
        int parts = request.path("messages").size();
        String code = request.path("task_parameters").path("code").asText("");
        String answer = "in-line-chat".equals(request.path("task").asText()) && !code.isBlank()
            ? inlineEdit(question, code, request.path("task_parameters").path("contexts").path(0).path("name").asText(""))
            : "You asked: " + question + " (task " + request.path("task").asText("chat") + ", round " + round + ", "
                + parts + " message parts, " + contexts + " context items).";
        String id = UUID.randomUUID().toString();
        answers.incrementAndGet();

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // the answer's ids come first (type "answer"), then its text chunks (no type), then "[DONE]"
            writeEvent(out, "answer", id, chatId, "", 0);
            StringBuilder text = new StringBuilder();
            for (String word : answer.split(" ")) {
                text.append(text.length() == 0 ? "" : " ").append(word);
                writeEvent(out, null, id, chatId, text.toString(), answer.length());
            }
            writeEvent(out, null, id, chatId, "[DONE]", answer.length());
        }
    }

    /**
     * An inline edit: the selected code in a fenced block, changed by the plain rule "the instruction becomes a comment
     * line above the code" (indented as the code's first line, in the comment syntax of the file's language).
     */
    private static String inlineEdit(String instruction, String code, String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        String comment = List.of("py", "sh", "rb", "pl", "r", "yaml", "yml").contains(extension) ? "#"
            : List.of("sql", "lua", "hs").contains(extension) ? "--" : "//";
        String rest = code.replaceFirst("^\\s*\\n", "");
        String indent = rest.substring(0, rest.length() - rest.stripLeading().length());
        return "Changed as asked:\n```" + extension + "\n" + indent + comment + " " + instruction.replace('\n', ' ')
            + "\n" + rest + (rest.endsWith("\n") ? "" : "\n") + "```";
    }

    private static void writeEvent(OutputStream out, String type, String id, String chatId, String text, int tokens)
        throws IOException {
        ObjectNode event = StandInServer.event(id, chatId, type);
        event.put("text", text);
        event.put("completion_tokens", tokens);
        event.put("error_code", "0");
        StandInServer.writeEvent(out, event);
    }

    private static String questionOf(JsonNode request) {
        String question = request.path("question").asText("");
        if (!question.isEmpty()) {
            return question;
        }
        StringBuilder text = new StringBuilder();
        for (JsonNode part : request.path("messages")) {
            if ("text".equals(part.path("type").asText()) || part.has("content")) {
                text.append(text.length() == 0 ? "" : " ").append(part.path("content").asText(""));
            }
        }
        return text.toString().trim();
    }

    private void vote(HttpExchange exchange) throws IOException {
        JsonNode request = StandInServer.readJson(exchange);
        votes.add(request);
        ObjectNode body = StandInServer.JSON.createObjectNode();
        body.put("success", true);
        body.set("vote", request);
        StandInServer.sendJson(exchange, 200, body);
    }

    private void usage(HttpExchange exchange) throws IOException {
        ObjectNode body = StandInServer.JSON.createObjectNode();
        body.put("answers", answers.get());
        body.put("sessions", sessions.size());
        body.putObject("show").put("packageEnable", false);
        StandInServer.sendJson(exchange, 200, body);
    }

    private void projects(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/create")) {
            JsonNode request = StandInServer.readJson(exchange);
            ObjectNode project = StandInServer.JSON.createObjectNode();
            project.put("id", UUID.randomUUID().toString());
            project.put("name", request.path("name").asText(""));
            projects.add(project);
            StandInServer.sendJson(exchange, 200, project);
            return;
        }
        ObjectNode body = StandInServer.JSON.createObjectNode();
        ArrayNode list = body.putArray("projects");
        projects.forEach(list::add);
        body.put("total", projects.size());
        StandInServer.sendJson(exchange, 200, body);
    }

    /**
     * GET /knowledge/repos lists the knowledge bases (the sub-folders of --knowledge-dir) whose name contains kb_info;
     * GET /knowledge/assets lists the items (files) of the base kb_sn whose name contains "name". Both are paged by
     * page_num (from 1) and page_size, and answer {"data": {"total", "list"}}.
     */
    private void knowledge(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
        boolean assets = exchange.getRequestURI().getPath().endsWith("/assets");
        String filter = query.getOrDefault(assets ? "name" : "kb_info", query.getOrDefault("kbInfo", ""));
        List<Path> found = new ArrayList<>();
        Path dir = knowledgeDir == null ? null
            : assets ? knowledgeDir.resolve(query.getOrDefault("kb_sn", query.getOrDefault("kbSn", ""))).normalize()
            : knowledgeDir;
        if (dir != null && dir.startsWith(knowledgeDir) && Files.isDirectory(dir)) {
            try (Stream<Path> children = Files.list(dir)) {
                children.filter(child -> assets ? Files.isRegularFile(child) : Files.isDirectory(child))
                    .filter(child -> child.getFileName().toString().contains(filter)).sorted().forEach(found::add);
            }
        }
        int size = Math.max(1, parseInt(query.get("page_size"), parseInt(query.get("pageSize"), 10)));
        int page = Math.max(1, parseInt(query.get("page_num"), parseInt(query.get("pageNum"), 1)));
        ObjectNode body = StandInServer.JSON.createObjectNode();
        ObjectNode data = body.putObject("data");
        data.put("total", found.size());
        ArrayNode list = data.putArray("list");
        for (Path item : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
            ObjectNode entry = list.addObject();
            entry.put(assets ? "id" : "sn", item.getFileName().toString());
            entry.put("name", item.getFileName().toString());
            entry.put(assets ? "size" : "count", assets ? Files.size(item) : countFiles(item));
        }
        StandInServer.sendJson(exchange, 200, body);
    }

    private static long countFiles(Path dir) throws IOException {
        try (Stream<Path> children = Files.list(dir)) {
            return children.filter(Files::isRegularFile).count();
        }
    }

    private static int parseInt(String text, int fallback) {
        try {
            return text == null || text.isBlank() ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
