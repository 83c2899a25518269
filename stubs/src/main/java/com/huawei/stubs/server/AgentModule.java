// Part of the local stand-in server for the plug-in's servers (see StandInServer): the agents' model answers, the
// agent list and details, and the knowledge (RAG) service. Nothing is canned: each answer is computed from the request and the chat's state.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Agent answers on POST /chat/answer (handed over by ChatModule for agent requests) and the knowledge service under
 * /rag/search (signed; the plug-in's hc.rag.search.url).
 * <p>
 * The stand-in "model" turns the user's task into steps, one per clause (clauses are split at new lines, ";" and
 * " then " outside double quotes), and calls one tool per answer until the steps are done; then it answers with a summary of the tool
 * results it got back. A clause maps to a tool call:
 * <ul>
 * <li>{@code read PATH} - read the file</li>
 * <li>{@code search REGEX} / {@code grep REGEX} - search file contents; {@code find GLOB} - find files</li>
 * <li>{@code replace "OLD" with "NEW" in PATH} - edit the file; {@code edit PATH} - an edit call without its texts
 * (missing arguments)</li>
 * <li>{@code write PATH with "CONTENT"} - write the file</li>
 * <li>{@code run COMMAND} - run the command</li>
 * <li>{@code codebase QUERY} - codebase search; {@code rag QUERY} - knowledge search</li>
 * <li>{@code todo} - the task list of all steps with their progress</li>
 * </ul>
 * The code agent ({@code agent_id} CodeAgent) gets its tool calls as streamed deltas in the plug-in's tool names
 * (Read, Grep, Edit, ...); the ask agent in agent mode and the other agents get whole {@code output} items with the
 * plug-in-side tool names (read_file, search_files, replace_in_file, ...). The ask agent's first answer is always a
 * codebase search for the question, and its final answer carries the knowledge items matching the question as
 * {@code rag_references}.
 * <p>
 * Knowledge bases: {@code --knowledge-dir DIR} (each sub-folder is a knowledge base, each file in it an item).
 * <p>
 * Agents (signed GET /agents/user and /agents/detail): the agents the server was started with,
 * {@code --agent [PARENT/]ID[:ENGLISH NAME[:CHINESE NAME[:DESCRIPTION]]]} (an agent under a parent is its sub-agent),
 * or, without any, the ask agent and the agents answered here; {@code --model ALIAS:INPUT_LENGTH} names the models
 * the agents offer. Sub-agents name as their clients the IDEs that have asked for the agent list.
 */
public final class AgentModule implements ServerModule {
    private static final Pattern REPLACE = Pattern.compile("replace\\s+\"(.*?)\"\\s+with\\s+\"(.*?)\"\\s+in\\s+(\\S+)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern WRITE = Pattern.compile("write\\s+(\\S+)\\s+with\\s+\"(.*)\"",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Set<String> AGENTS = Set.of("CodeAgent", "CodeAgent（CloudCore）", "req2code", "DT-Agent");

    private static volatile AgentModule current;

    private final Map<String, ChatState> chats = new ConcurrentHashMap<>();

    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();

    private Path knowledgeDir;

    /** Agent specs: [PARENT/]ID[:EN[:ZH[:DESCRIPTION]]]. */
    private final List<String> agents = new ArrayList<>();

    private final List<String> models = new ArrayList<>();

    /** The IDE product codes that asked for the agent list. */
    private final Set<String> clients = ConcurrentHashMap.newKeySet();

    @Override
    public void register(StandInServer server, String[] args) {
        List<String> dirs = StandInServer.options(args, "--knowledge-dir");
        knowledgeDir = dirs.isEmpty() ? null : Paths.get(dirs.get(0));
        agents.addAll(StandInServer.options(args, "--agent"));
        if (agents.isEmpty()) {
            agents.add("CodeMate");
            AGENTS.stream().sorted().forEach(agents::add);
        }
        models.addAll(StandInServer.options(args, "--model"));
        server.handleSigned("/rag/search/", this::rag);
        server.handleSigned("/agents/", this::agents);
        current = this;
    }

    /**
     * GET /agents/user?is_primary_agent&amp;supported_client&amp;offset&amp;limit: {"agents":[...]};
     * GET /agents/detail?agent_id: {"sub_agents":[...], "help_desc":{...}, "gpts":{"models":[...]}}.
     */
    private void agents(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
        ObjectNode answer = StandInServer.JSON.createObjectNode();
        if ("/agents/user".equals(path)) {
            if (!query.getOrDefault("supported_client", "").isEmpty()) {
                clients.add(query.get("supported_client"));
            }
            boolean primaryOnly = "true".equals(query.get("is_primary_agent"));
            List<String[]> listed = agents.stream().map(AgentModule::agentFields)
                .filter(agent -> !primaryOnly || agent[0].isEmpty()).collect(Collectors.toList());
            int offset = Math.min(listed.size(), Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0"))));
            int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(listed.size())));
            ArrayNode list = answer.putArray("agents");
            for (int i = offset; i < Math.min(listed.size(), offset + limit); i++) {
                ObjectNode agent = agentJson(listed.get(i), i, "agent_description");
                agent.put("show_in_ide", true);
                list.add(agent);
            }
        } else if ("/agents/detail".equals(path)) {
            String agentId = query.getOrDefault("agent_id", "");
            String[] agent = agents.stream().map(AgentModule::agentFields).filter(fields -> fields[0].isEmpty()
                && fields[1].equals(agentId)).findFirst().orElse(null);
            if (agent == null) {
                StandInServer.sendJson(exchange, 404, Map.of("error_msg", "No such agent: " + agentId));
                return;
            }
            ArrayNode subAgents = answer.putArray("sub_agents");
            StringBuilder names = new StringBuilder();
            agents.stream().map(AgentModule::agentFields).filter(fields -> fields[0].equals(agentId))
                .forEach(fields -> {
                    ObjectNode subAgent = agentJson(fields, subAgents.size(), "description");
                    ArrayNode support = subAgent.putObject("meta_data").putArray("client_support");
                    clients.forEach(client -> support.addObject().put("client_type", client));
                    subAgents.add(subAgent);
                    names.append(names.length() == 0 ? "" : ", ").append(fields[2]);
                });
            answer.putObject("help_desc")
                .put("help_desc_en_us", agent[2] + (names.length() == 0 ? "" : ". Sub-agents: " + names))
                .put("help_desc_zh_cn", agent[3] + (names.length() == 0 ? "" : "。子智能体：" + names));
            ArrayNode modelList = answer.putObject("gpts").putArray("models");
            for (String model : models) {
                int colon = model.lastIndexOf(':');
                modelList.addObject().put("model_alias", model.substring(0, colon)).putObject("model_parameters")
                    .put("input_length", Integer.parseInt(model.substring(colon + 1)));
            }
        } else {
            StandInServer.sendJson(exchange, 404, Map.of("error_msg", "No such endpoint: " + path));
            return;
        }
        StandInServer.sendJson(exchange, 200, answer);
    }

    /**
     * parent ("" for a primary agent), id, English name, Chinese name, description of an agent spec.
     */
    private static String[] agentFields(String spec) {
        int slash = spec.indexOf('/');
        String[] parts = spec.substring(slash + 1).split(":", 4);
        String english = parts.length > 1 ? parts[1] : parts[0];
        return new String[] {slash < 0 ? "" : spec.substring(0, slash), parts[0], english,
            parts.length > 2 && !parts[2].isEmpty() ? parts[2] : english, parts.length > 3 ? parts[3] : ""};
    }

    private static ObjectNode agentJson(String[] fields, int order, String descriptionKey) {
        ObjectNode agent = StandInServer.JSON.createObjectNode();
        agent.put("agent_id", fields[1]);
        agent.putObject("alias").put("alias_en_us", fields[2]).put("alias_zh_cn", fields[3]);
        ObjectNode description = agent.putObject(descriptionKey);
        description.put("llm", fields[4]);
        description.putObject("human").put("human_en_us", fields[4]).put("human_zh_cn", fields[4]);
        agent.put("agent_order", order);
        agent.putArray("supported_clients").add("default");
        return agent;
    }

    /**
     * Whether a chat answer request is an agent's: an agent id of an agent, or the ask agent in agent mode.
     */
    public static boolean isAgentRequest(JsonNode request) {
        String agentId = request.path("agent_id").asText("");
        return current != null && (AGENTS.contains(agentId)
            || "agent-chat".equals(request.path("task_parameters").path("environmentDetails").path("currentMode").asText()));
    }

    /**
     * Answers an agent request (called by ChatModule).
     */
    public static void answer(HttpExchange exchange, JsonNode request) throws IOException {
        current.answerAgent(exchange, request);
    }

    /**
     * The agent requests received so far (for tests: what went back to the "model").
     */
    public List<JsonNode> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * The agent requests received by the running server's module, as JSON text (for tests in another class loader).
     */
    public static List<String> receivedRequests() {
        return current == null ? List.of()
            : current.getRequests().stream().map(JsonNode::toString).collect(Collectors.toList());
    }

    private void answerAgent(HttpExchange exchange, JsonNode request) throws IOException {
        requests.add(request);
        String chatId = request.path("chat_id").asText("");
        String agentId = request.path("agent_id").asText("");
        boolean codeAgent = "CodeAgent".equals(agentId);
        JsonNode taskParameters = request.path("task_parameters");
        if (taskParameters.isTextual()) {
            taskParameters = StandInServer.JSON.readTree(taskParameters.asText());
        }
        JsonNode toolResults = taskParameters.path("tool_result");
        String question = questionOf(request);
        ChatState state = chats.get(chatId);
        if (state == null || !question.isEmpty() && toolResults.size() == 0) {
            state = new ChatState(question, !codeAgent && !AGENTS.contains(agentId));
            chats.put(chatId, state);
        }
        for (JsonNode result : toolResults) {
            state.results.add(result.path("name").asText() + " -> " + result.path("result").asText(""));
        }

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        String id = UUID.randomUUID().toString();
        try (OutputStream out = exchange.getResponseBody()) {
            ObjectNode first = StandInServer.event(id, chatId, "answer");
            first.put("response_message_id", id);
            StandInServer.writeEvent(out, first);
            Step step = state.next();
            if (step == null) {
                String text = summary(state);
                ObjectNode last = StandInServer.event(id, chatId, null);
                if (codeAgent) {
                    last.putObject("delta").put("content", text);
                } else {
                    last.put("text", text);
                    last.putArray("output").addObject().put("type", "output_text").put("text", text);
                    if (state.ask) {
                        last.set("rag_references", references(state.question));
                    }
                }
                StandInServer.writeEvent(out, last);
            } else if (codeAgent) {
                streamToolCall(out, id, chatId, step);
            } else {
                ObjectNode output = StandInServer.event(id, chatId, null);
                String text = "Next step: " + step.clause;
                output.put("text", text);
                ArrayNode items = output.putArray("output");
                items.addObject().put("type", "output_text").put("text", text);
                ObjectNode call = items.addObject();
                call.put("type", "function_call");
                call.put("name", step.pluginTool);
                call.set("arguments", step.pluginArguments);
                StandInServer.writeEvent(out, output);
            }
            ObjectNode done = StandInServer.event(id, chatId, null);
            done.put("text", "[DONE]");
            done.put("error_code", "0");
            StandInServer.writeEvent(out, done);
        }
    }

    /**
     * Streams "text, then the tool call with its arguments cut in two", as a model streams deltas.
     */
    private static void streamToolCall(OutputStream out, String id, String chatId, Step step) throws IOException {
        ObjectNode text = StandInServer.event(id, chatId, null);
        text.putObject("delta").put("content", "Next step: " + step.clause);
        StandInServer.writeEvent(out, text);
        String arguments = StandInServer.JSON.writeValueAsString(step.sdkArguments);
        int cut = arguments.length() / 2;
        String callId = "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        for (int part = 0; part < 2; part++) {
            ObjectNode delta = StandInServer.event(id, chatId, null);
            ObjectNode call = delta.putObject("delta").putArray("tool_calls").addObject();
            call.put("index", 0);
            ObjectNode function = call.putObject("function");
            if (part == 0) {
                call.put("id", callId);
                call.put("type", "function");
                function.put("name", step.sdkTool);
            }
            function.put("arguments", part == 0 ? arguments.substring(0, cut) : arguments.substring(cut));
            StandInServer.writeEvent(out, delta);
        }
    }

    private static String summary(ChatState state) {
        StringBuilder text = new StringBuilder("Task finished after ").append(state.results.size())
            .append(" tool call").append(state.results.size() == 1 ? "" : "s").append('.');
        for (String result : state.results) {
            String firstLine = result.lines().findFirst().orElse("");
            text.append("\n- ").append(firstLine.length() > 600 ? firstLine.substring(0, 600) + "..." : firstLine);
        }
        return text.toString();
    }
    /**
     * POST /rag/search/ragGateway/ipdragKbs/kr/list: the knowledge bases; POST /rag/search/api/v1/knowledges: the items
     * of the asked knowledge bases that contain words of the query, best first.
     */
    private void rag(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonNode body = StandInServer.readJson(exchange);
        ObjectNode answer = StandInServer.JSON.createObjectNode();
        answer.put("success", true);
        ArrayNode data = answer.putArray("data");
        if (path.endsWith("/kr/list")) {
            for (Path repo : repos()) {
                ObjectNode item = data.addObject();
                item.put("id", repo.getFileName().toString());
                item.put("name", repo.getFileName().toString());
                item.put("description", "Knowledge base " + repo.getFileName() + " (" + items(repo).size() + " items)");
            }
        } else if (path.endsWith("/api/v1/knowledges")) {
            List<String> ids = new ArrayList<>();
            body.path("knowledgeIds").forEach(idNode -> ids.add(idNode.asText()));
            int topK = body.path("topK").asInt(5);
            search(body.path("query").asText(""), ids, topK).forEach(data::add);
        } else {
            StandInServer.sendJson(exchange, 404, Map.of("error_msg", "No such endpoint: " + path));
            return;
        }
        StandInServer.sendJson(exchange, 200, answer);
    }

    private ArrayNode references(String question) {
        ArrayNode references = StandInServer.JSON.createArrayNode();
        search(question, List.of(), 3).forEach(references::add);
        return references;
    }

    private List<ObjectNode> search(String query, List<String> ids, int topK) {
        Set<String> words = Arrays.stream(query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_]+"))
            .filter(word -> word.length() > 1).collect(Collectors.toSet());
        List<ObjectNode> found = new ArrayList<>();
        for (Path repo : repos()) {
            if (!ids.isEmpty() && !ids.contains(repo.getFileName().toString())) {
                continue;
            }
            for (Path item : items(repo)) {
                String content = read(item);
                String lower = content.toLowerCase(Locale.ROOT);
                long hits = words.stream().filter(lower::contains).count();
                if (hits == 0) {
                    continue;
                }
                ObjectNode node = StandInServer.JSON.createObjectNode();
                node.put("knowledgeId", repo.getFileName().toString());
                node.put("title", item.getFileName().toString());
                node.put("content", content);
                node.put("score", (double) hits / words.size());
                found.add(node);
            }
        }
        found.sort((a, b) -> Double.compare(b.path("score").asDouble(), a.path("score").asDouble()));
        return found.subList(0, Math.min(topK, found.size()));
    }

    private List<Path> repos() {
        return knowledgeDir == null ? List.of() : StandInServer.children(knowledgeDir, Files::isDirectory);
    }

    private static List<Path> items(Path repo) {
        return StandInServer.children(repo, Files::isRegularFile);
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The question, or the text of its message parts when the question field is empty.
     */
    private static String questionOf(JsonNode request) {
        String question = request.path("question").asText("");
        if (!question.isEmpty()) {
            return question;
        }
        StringBuilder text = new StringBuilder();
        for (JsonNode part : request.path("messages")) {
            text.append(text.length() == 0 ? "" : " ").append(part.path("content").asText(""));
        }
        return text.toString().trim();
    }

    /**
     * One agent chat: the task's steps, the next one, the tool results received.
     */
    private static final class ChatState {
        private final String question;

        private final boolean ask;

        private final List<Step> steps = new ArrayList<>();

        private final List<String> results = new CopyOnWriteArrayList<>();

        private int next;

        ChatState(String question, boolean ask) {
            this.question = question;
            this.ask = ask;
            if (ask) {
                steps.add(Step.of("codebase " + question));
            }
            // new lines, ";" and " then " outside double quotes end a clause
            for (String clause : question.split("(?:\\R|;|\\s+then\\s+)(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                Step step = Step.of(clause.trim());
                if (step != null && !ask) {
                    steps.add(step);
                }
            }
        }

        synchronized Step next() {
            if (next >= steps.size()) {
                return null;
            }
            Step step = steps.get(next);
            if ("todo".equals(step.clause)) {
                step = Step.todo(steps, next);
            }
            next++;
            return step;
        }
    }

    /**
     * One tool call, in the code agent's tool names (sdk) and in the plug-in-side tool names.
     */
    private static final class Step {
        private final String clause;

        private String sdkTool;

        private final ObjectNode sdkArguments = StandInServer.JSON.createObjectNode();

        private String pluginTool;

        private final ObjectNode pluginArguments = StandInServer.JSON.createObjectNode();

        private Step(String clause) {
            this.clause = clause;
        }

        static Step of(String clause) {
            Step step = new Step(clause);
            String lower = clause.toLowerCase(Locale.ROOT);
            String rest = clause.contains(" ") ? clause.substring(clause.indexOf(' ') + 1).trim() : "";
            Matcher replace = REPLACE.matcher(clause);
            Matcher write = WRITE.matcher(clause);
            if (replace.find()) {
                step.sdk("Edit").put("file_path", replace.group(3)).put("old_string", replace.group(1))
                    .put("new_string", replace.group(2));
                step.plugin("replace_in_file").put("path", replace.group(3)).put("diff",
                    "<<<<<<< SEARCH\n" + replace.group(1) + "\n=======\n" + replace.group(2) + "\n>>>>>>> REPLACE");
            } else if (write.find()) {
                step.sdk("Write").put("file_path", write.group(1)).put("content", write.group(2));
                step.plugin("write_to_file").put("path", write.group(1)).put("content", write.group(2));
            } else if (lower.startsWith("read ")) {
                step.sdk("Read").put("file_path", rest);
                step.plugin("read_file").put("path", rest);
            } else if (lower.startsWith("search ") || lower.startsWith("grep ")) {
                step.sdk("Grep").put("pattern", rest).put("output_mode", "content");
                step.plugin("search_files").put("path", ".").put("regex", rest);
            } else if (lower.startsWith("find ")) {
                step.sdk("Glob").put("pattern", rest);
                step.plugin("list_files").put("path", ".").put("recursive", true);
            } else if (lower.startsWith("edit ")) {
                step.sdk("Edit").put("file_path", rest);
                step.plugin("replace_in_file").put("path", rest);
            } else if (lower.startsWith("run ")) {
                step.sdk("Bash").put("command", rest).put("description", "Run " + rest);
                step.plugin("execute_command").put("command", rest).put("requires_approval", true);
            } else if (lower.startsWith("codebase ")) {
                step.sdk("CodebaseSearch").put("query", rest);
                step.plugin("codebase_search").put("query", rest).put("path", ".");
            } else if (lower.startsWith("rag ")) {
                step.sdk("RagSearch").put("query", rest).putArray("knowledgeIds");
                step.plugin("codebase_search").put("query", rest);
            } else if ("todo".equals(lower)) {
                return new Step("todo");
            } else {
                return null;
            }
            return step;
        }

        static Step todo(List<Step> steps, int index) {
            Step step = new Step("todo");
            ArrayNode todos = step.sdk("TodoWrite").putArray("todos");
            ArrayNode pluginTodos = step.plugin("update_todo_list").putArray("todos");
            for (int i = 0; i < steps.size(); i++) {
                if (i == index) {
                    continue;
                }
                String status = i < index ? "completed" : i == index + 1 ? "in_progress" : "pending";
                todos.addObject().put("content", steps.get(i).clause).put("status", status);
                pluginTodos.addObject().put("content", steps.get(i).clause).put("status", status);
            }
            return step;
        }

        private ObjectNode sdk(String tool) {
            sdkTool = tool;
            return sdkArguments;
        }

        private ObjectNode plugin(String tool) {
            pluginTool = tool;
            return pluginArguments;
        }
    }
}
