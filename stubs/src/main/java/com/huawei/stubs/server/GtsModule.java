// Part of the local stand-in server for the plug-in's servers (see StandInServer): the code-generation (GTS) service's
// requirement endpoints that the story-to-code agent's page reads (requirement sources, requirements, their function
// points and a function point's prompt). Nothing is canned: every answer is read from the requirement files the
// server was started with.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Requirements: {@code --requirements-dir DIR}; each sub-folder is a requirement source, each file in it a requirement
 * whose number is the file name without extension, whose title is its first line, whose function points are its lines
 * starting with "- ", and whose description is the rest. The service knows its caller by the X-CURRENT-USER header
 * (the plug-in's GTS client sends the signed-in user there): a request without a user who has an account here is
 * refused. Answers are wrapped as {code, success, message, data}.
 * <ul>
 * <li>GET /gts/requirements/source: the source names</li>
 * <li>GET /gts/requirements?pageNum&amp;pageSize&amp;reqId&amp;type: the requirements of a source (all without type)
 * whose number contains reqId, one page (pageNum from 1): {page:{pageNo,pageSize,pageSum}, total, requirements}</li>
 * <li>GET /gts/function-points?reqId: {functionPoints:[{id, name, requirementNo}]}</li>
 * <li>GET /gts/function-points/prompt?functionPointId: the prompt text for the function point</li>
 * </ul>
 */
public final class GtsModule implements ServerModule {
    private static final int DEFAULT_PAGE_SIZE = 10;

    private StandInServer server;

    private Path requirementsDir;

    @Override
    public void register(StandInServer standIn, String[] args) {
        this.server = standIn;
        List<String> dirs = StandInServer.options(args, "--requirements-dir");
        requirementsDir = dirs.isEmpty() ? null : Paths.get(dirs.get(0));
        standIn.handle("/gts/", this::gts);
    }

    private void gts(HttpExchange exchange) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("X-CURRENT-USER");
        if (!server.module(LoginModule.class).hasUser(user)) {
            answer(exchange, 401, "Unknown user", null);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "Method not allowed", null);
        } else if ("/gts/requirements/source".equals(path)) {
            ArrayNode sources = StandInServer.JSON.createArrayNode();
            sources().forEach(source -> sources.add(source.getFileName().toString()));
            answer(exchange, 200, "ok", sources);
        } else if ("/gts/requirements".equals(path)) {
            requirements(exchange, query);
        } else if ("/gts/function-points".equals(path)) {
            Requirement requirement = find(query.getOrDefault("reqId", ""));
            if (requirement == null) {
                answer(exchange, 404, "No requirement " + query.get("reqId"), null);
                return;
            }
            ObjectNode data = StandInServer.JSON.createObjectNode();
            ArrayNode points = data.putArray("functionPoints");
            for (int i = 0; i < requirement.functionPoints.size(); i++) {
                points.addObject().put("id", requirement.number + "#" + (i + 1))
                    .put("name", requirement.functionPoints.get(i)).put("requirementNo", requirement.number);
            }
            answer(exchange, 200, "ok", data);
        } else if ("/gts/function-points/prompt".equals(path)) {
            String id = query.getOrDefault("functionPointId", "");
            int hash = id.lastIndexOf('#');
            Requirement requirement = hash < 0 ? null : find(id.substring(0, hash));
            int index = hash < 0 ? -1 : parseInt(id.substring(hash + 1), 0) - 1;
            if (requirement == null || index < 0 || index >= requirement.functionPoints.size()) {
                answer(exchange, 404, "No function point " + id, null);
                return;
            }
            String prompt = "Requirement " + requirement.number + ": " + requirement.title + "\n"
                + (requirement.description.isEmpty() ? "" : requirement.description + "\n")
                + "Function point: " + requirement.functionPoints.get(index);
            answer(exchange, 200, "ok", StandInServer.JSON.getNodeFactory().textNode(prompt));
        } else {
            answer(exchange, 404, "No such endpoint: " + path, null);
        }
    }

    private void requirements(HttpExchange exchange, Map<String, String> query) throws IOException {
        String type = query.getOrDefault("type", "");
        String reqId = query.getOrDefault("reqId", "");
        List<Requirement> found = new ArrayList<>();
        for (Path source : sources()) {
            if (type.isEmpty() || type.equals(source.getFileName().toString())) {
                files(source).stream().map(file -> Requirement.read(source, file))
                    .filter(requirement -> requirement.number.contains(reqId)).forEach(found::add);
            }
        }
        int pageSize = Math.max(1, parseInt(query.get("pageSize"), DEFAULT_PAGE_SIZE));
        int pageNo = Math.max(1, parseInt(query.get("pageNum"), 1));
        ObjectNode data = StandInServer.JSON.createObjectNode();
        data.putObject("page").put("pageNo", pageNo).put("pageSize", pageSize)
            .put("pageSum", (found.size() + pageSize - 1) / pageSize);
        data.put("total", found.size());
        ArrayNode list = data.putArray("requirements");
        found.stream().skip((long) (pageNo - 1) * pageSize).limit(pageSize).forEach(requirement -> list.addObject()
            .put("requirementNo", requirement.number).put("title", requirement.title)
            .put("description", requirement.description).put("source", requirement.source)
            .put("functionPointCount", requirement.functionPoints.size()));
        answer(exchange, 200, "ok", data);
    }

    private Requirement find(String number) {
        for (Path source : sources()) {
            for (Path file : files(source)) {
                Requirement requirement = Requirement.read(source, file);
                if (requirement.number.equals(number)) {
                    return requirement;
                }
            }
        }
        return null;
    }

    private List<Path> sources() {
        return requirementsDir == null ? List.of() : StandInServer.children(requirementsDir, Files::isDirectory);
    }

    private static List<Path> files(Path source) {
        return StandInServer.children(source, Files::isRegularFile);
    }

    private static int parseInt(String text, int otherwise) {
        try {
            return text == null ? otherwise : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void answer(HttpExchange exchange, int code, String message, Object data) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("success", code == 200);
        body.put("message", message);
        body.put("data", data);
        StandInServer.sendJson(exchange, code, body);
    }

    /**
     * One requirement file.
     */
    private static final class Requirement {
        private final String source;

        private final String number;

        private String title = "";

        private final List<String> functionPoints = new ArrayList<>();

        private String description = "";

        private Requirement(String source, String number) {
            this.source = source;
            this.number = number;
        }

        static Requirement read(Path source, Path file) {
            String name = file.getFileName().toString();
            Requirement requirement = new Requirement(source.getFileName().toString(),
                name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            List<String> rest = new ArrayList<>();
            String text;
            try {
                text = Files.readString(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                text = "";
            }
            for (String line : text.split("\\R")) {
                String trimmed = line.trim();
                if (requirement.title.isEmpty() && rest.isEmpty() && !trimmed.isEmpty()) {
                    requirement.title = trimmed.replaceFirst("^#+\\s*", "");
                } else if (trimmed.startsWith("- ")) {
                    requirement.functionPoints.add(trimmed.substring(2).trim());
                } else if (!trimmed.isEmpty()) {
                    rest.add(trimmed);
                }
            }
            requirement.description = String.join("\n", rest);
            return requirement;
        }
    }
}
