// Stand-in for the plug-in's codebase search and feedback services: codebases of a repository (one shared base
// and one personal codebase per user), upload and deletion of index chunk files, a search over the uploaded chunks
// (score = how many query words a chunk holds), feedback upload and the picture upload targets. Requests must carry
// a valid AK/SK signature; more than 60 requests a minute from one access key are refused with 429.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Codebase and feedback endpoints.
 */
public class CodebaseModule implements ServerModule {
    private static final int RATE_LIMIT_PER_MINUTE = 60;

    /** Chunks per codebase id, per file path. */
    private final Map<String, Map<String, JsonNode>> codebases = new ConcurrentHashMap<>();

    private final Map<String, List<Long>> requestTimes = new ConcurrentHashMap<>();

    /** Feedback bodies received, newest last. */
    private final List<JsonNode> feedbacks = new CopyOnWriteArrayList<>();

    /** Upload token per picture name, and the uploaded pictures. */
    private final Map<String, String> uploadTokens = new ConcurrentHashMap<>();

    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    /** Headers of the last request per path (lower-case names). */
    private final Map<String, Map<String, String>> lastHeaders = new ConcurrentHashMap<>();

    private StandInServer server;

    @Override
    public void register(StandInServer standIn, String[] args) {
        this.server = standIn;
        standIn.handle("/codebase/", this::codebase);
        standIn.handle("/feedback", this::feedback);
    }

    public List<JsonNode> getFeedbacks() {
        return feedbacks;
    }

    public Map<String, String> getLastHeaders(String path) {
        return lastHeaders.getOrDefault(path, Map.of());
    }

    public Map<String, byte[]> getPictures() {
        return pictures;
    }

    /**
     * Paths of the files a codebase holds chunks of.
     */
    public List<String> getIndexedPaths(String codebaseId) {
        return new ArrayList<>(codebases.getOrDefault(codebaseId, Map.of()).keySet());
    }

    // ---------- codebase ----------

    private void codebase(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (refused(exchange, raw)) {
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/codebase/".length());
        String[] parts = path.split("/");
        String method = exchange.getRequestMethod();
        if ("codebases".equals(path) && "POST".equals(method)) {
            JsonNode body = StandInServer.JSON.readTree(raw);
            String repoUrl = body.path("repo_url").asText();
            Map<String, Object> ids = new LinkedHashMap<>();
            ids.put("base_codebase_id", id("base:" + repoUrl));
            ids.put("personal_codebase_id", id("personal:" + repoUrl + ":" + body.path("user_id").asText()));
            StandInServer.sendJson(exchange, 200, Map.of("data", ids));
        } else if ("codebases/search".equals(path) && "POST".equals(method)) {
            search(exchange, StandInServer.JSON.readTree(raw));
        } else if (parts.length == 3 && "files".equals(parts[2]) && "POST".equals(method)) {
            upload(exchange, parts[1], raw);
        } else if (parts.length == 4 && "delete".equals(parts[3]) && "POST".equals(method)) {
            Map<String, JsonNode> files = codebases.getOrDefault(parts[1], new ConcurrentHashMap<>());
            StandInServer.JSON.readTree(raw).path("filepaths").forEach(file -> files.remove(file.asText()));
            StandInServer.sendJson(exchange, 200, Map.of("deleted", true));
        } else if (parts.length == 2 && "DELETE".equals(method)) {
            codebases.remove(parts[1]);
            StandInServer.sendJson(exchange, 200, Map.of("deleted", true));
        } else {
            StandInServer.sendJson(exchange, 404, Map.of("error_msg", "No such endpoint: " + method + " " + path));
        }
    }

    /**
     * Multipart upload: parts codebase_id, filepath and file (the chunk file JSON).
     */
    private void upload(HttpExchange exchange, String codebaseId, byte[] raw) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) {
            StandInServer.sendJson(exchange, 400, Map.of("error_msg", "multipart body expected"));
            return;
        }
        Map<String, byte[]> form = multipart(raw, contentType.substring(contentType.indexOf("boundary=") + 9)
            .replace("\"", ""));
        byte[] file = form.get("file");
        byte[] filePath = form.get("filepath");
        if (file == null || filePath == null) {
            StandInServer.sendJson(exchange, 400, Map.of("error_msg", "file and filepath are required"));
            return;
        }
        JsonNode chunks = StandInServer.JSON.readTree(file);
        codebases.computeIfAbsent(codebaseId, id -> new ConcurrentHashMap<>())
            .put(new String(filePath, StandardCharsets.UTF_8), chunks);
        StandInServer.sendJson(exchange, 200, Map.of("codebase_id", codebaseId, "chunks", chunks.path("chunks").size()));
    }

    /**
     * Body {codebase_ids:[..], query, top_k}: the chunks holding most query words, best first.
     */
    private void search(HttpExchange exchange, JsonNode body) throws IOException {
        List<String> words = new ArrayList<>();
        for (String word : body.path("query").asText().toLowerCase(Locale.ROOT).split("\\W+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        int topK = body.path("top_k").asInt(10);
        List<Map<String, Object>> results = new ArrayList<>();
        body.path("codebase_ids").forEach(idNode -> codebases.getOrDefault(idNode.asText(), Map.of())
            .forEach((path, file) -> file.path("chunks").forEach(chunk -> {
                String content = chunk.path("content").asText();
                String lower = content.toLowerCase(Locale.ROOT);
                long score = words.stream().filter(lower::contains).count();
                if (score > 0) {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("codebase_id", idNode.asText());
                    result.put("path", path);
                    result.put("content", content);
                    result.put("metadata", Map.of("startLine", chunk.path("startLine").asInt(),
                        "endLine", chunk.path("endLine").asInt()));
                    result.put("score", score);
                    results.add(result);
                }
            })));
        results.sort(Comparator.comparingLong(result -> -((Long) result.get("score"))));
        StandInServer.sendJson(exchange, 200, Map.of("data", results.subList(0, Math.min(topK, results.size()))));
    }

    // ---------- feedback ----------

    private void feedback(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/feedback/images/") && "PUT".equals(method)) {
            // unsigned upload: the one-time token handed out with the URL stands for the signature
            String name = path.substring("/feedback/images/".length());
            String token = uploadTokens.remove(name);
            if (token == null || !token.equals(exchange.getRequestHeaders().getFirst("x-upload-token"))) {
                StandInServer.sendJson(exchange, 403, Map.of("error_msg", "invalid upload token"));
                return;
            }
            pictures.put(name, raw);
            StandInServer.send(exchange, 200, "");
            return;
        }
        if (refused(exchange, raw)) {
            return;
        }
        if ("/feedback/image-url".equals(path) && "GET".equals(method)) {
            String query = exchange.getRequestURI().getQuery();
            String name = query == null ? "" : query.replaceFirst("^.*\\bname=([^&]*).*$", "$1");
            if (name.isEmpty() || name.contains("/")) {
                StandInServer.sendJson(exchange, 400, Map.of("error_msg", "picture name required"));
                return;
            }
            String token = UUID.randomUUID().toString();
            uploadTokens.put(name, token);
            StandInServer.sendJson(exchange, 200, Map.of("url", server.getBaseUrl() + "/feedback/images/" + name,
                "headers", Map.of("x-upload-token", token)));
        } else if ("/feedback".equals(path) && "POST".equals(method)) {
            JsonNode body = StandInServer.JSON.readTree(raw);
            if (body.path("description").asText().isEmpty() && body.path("feedbackType").asText().isEmpty()) {
                StandInServer.sendJson(exchange, 400, Map.of("error_msg", "empty feedback"));
                return;
            }
            feedbacks.add(body);
            StandInServer.sendJson(exchange, 200, Map.of("id", feedbacks.size()));
        } else {
            StandInServer.sendJson(exchange, 404, Map.of("error_msg", "No such endpoint: " + method + " " + path));
        }
    }

    // ---------- helpers ----------

    /**
     * Answers 401 to a request without a valid AK/SK signature and 429 to a key over the rate limit.
     */
    private boolean refused(HttpExchange exchange, byte[] raw) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(Locale.ROOT),
            String.join(",", values)));
        lastHeaders.put(exchange.getRequestURI().getPath(), headers);
        if (server.refuseUnsigned(exchange, raw)) {
            return true;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String access = authorization.replaceFirst("^.*Access=([^,\\s]*).*$", "$1");
        long now = System.currentTimeMillis();
        List<Long> times = requestTimes.computeIfAbsent(access, key -> new CopyOnWriteArrayList<>());
        times.removeIf(time -> now - time > 60_000);
        if (times.size() >= RATE_LIMIT_PER_MINUTE) {
            StandInServer.sendJson(exchange, 429, Map.of("error_code", "APIGW.0308", "error_msg",
                "The throttling threshold has been reached"));
            return true;
        }
        times.add(now);
        return false;
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + delimiter.length <= body.length; i++) {
            boolean match = true;
            for (int j = 0; j < delimiter.length && match; j++) {
                match = body[i + j] == delimiter[j];
            }
            if (match) {
                starts.add(i);
                i += delimiter.length - 1;
            }
        }
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + delimiter.length + 2;
            int to = starts.get(k + 1) - 2;
            String head = new String(body, from, Math.max(0, to - from), StandardCharsets.ISO_8859_1);
            int headerEnd = head.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = head.substring(0, headerEnd);
            String name = headers.replaceFirst("(?s)^.*?[; ]name=\"([^\"]*)\".*$", "$1");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, from + headerEnd + 4, Math.max(0, to - from - headerEnd - 4));
            parts.put(name, content.toByteArray());
        }
        return parts;
    }

    private static String id(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).substring(0, 24);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
