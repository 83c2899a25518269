package com.huawei.codemate.codebase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.codemate.codebase.api.model.IndexProgress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local index of one repository for codebase search.
 * <p>
 * The engine walks the repository, cuts every text file into line chunks and uploads one chunk
 * file per source file to the codebase service (through the upload function the plug-in hands
 * in, which signs the request); only files whose content changed since the last run are sent
 * again, and files gone since then are deleted on the service. Its state (codebase ids, file
 * hashes, run times) is kept in {@code <repo>/<projectLevelRoot>/codebase/index.json}, the
 * chunk files next to it. Search answers of the service are checked against the local files
 * before the chat uses them.
 * <p>
 * Requests go through the two functions with maps: {@code url, method, timeout, body} for JSON
 * requests and {@code url, method, timeout, filePath, fileName, fileAbsPath, codebaseId} for
 * uploads; both answer {@code success, data} (no keys when no response came).
 */
public class CodeIndexManager {
    private static final Logger log = LoggerFactory.getLogger(CodeIndexManager.class);

    /** Lines per chunk. */
    private static final int CHUNK_LINES = 60;

    /** Files larger than this are not indexed. */
    private static final long MAX_FILE_SIZE = 1024 * 1024;

    private static final int REQUEST_TIMEOUT = 60 * 1000;

    private static final String ERR_NETWORK_ERROR = "ERR_NETWORK_ERROR";

    private static final String ERR_SERVER_ERROR = "ERR_SERVER_ERROR";

    /** Folders never indexed (besides hidden ones and the plug-in's own folder). */
    private static final Set<String> SKIPPED_DIRS = Set.of("node_modules", "target", "build", "out", "dist",
        "bin", "obj", "__pycache__", "venv");

    private final Path repoPath;

    private final String repoUrl;

    private final String baseUrl;

    private final String domainId;

    private final String userId;

    private final String codebaseType;

    private final String repoName;

    private final String projectLevelRootName;

    private final Path indexDir;

    private final Function<Map<String, Object>, Map<String, Object>> requestFunction;

    private final Function<Map<String, Object>, Map<String, Object>> uploadFunction;

    private final Function<IndexProgress, Void> progressFunction;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "codebase-index");
        thread.setDaemon(true);
        return thread;
    });

    private final Object stateLock = new Object();

    private volatile boolean paused;

    private volatile boolean destroyed;

    private volatile String indexingFile = "";

    private volatile IndexProgress lastProgress;

    /**
     * Builds the engine for one repository.
     *
     * @param repoPath root of the repository on this machine
     * @param lastIndexTime time (epoch ms) of an index the caller already knows of, 0 for none
     * @param repoUrl remote URL of the repository (or its path when it has none)
     * @param baseUrl address of the codebase service
     * @param domainId account domain
     * @param userId user the personal codebase belongs to
     * @param codebaseType kind of codebase built here, e.g. PERSONAL
     * @param repoName repository name
     * @param projectLevelRootName plug-in folder in the repository root, where the index lives
     * @param requestFunction sends JSON requests
     * @param uploadFunction uploads chunk files
     * @param progressFunction receives progress
     */
    public CodeIndexManager(String repoPath, long lastIndexTime, String repoUrl, String baseUrl, String domainId,
        String userId, String codebaseType, String repoName, String projectLevelRootName,
        Function<Map<String, Object>, Map<String, Object>> requestFunction,
        Function<Map<String, Object>, Map<String, Object>> uploadFunction,
        Function<IndexProgress, Void> progressFunction) {
        if (repoPath == null || repoPath.isEmpty()) {
            throw new IllegalArgumentException("repository path is empty");
        }
        this.repoPath = Paths.get(repoPath).toAbsolutePath().normalize();
        this.repoUrl = repoUrl;
        this.baseUrl = trimSlash(baseUrl);
        this.domainId = domainId;
        this.userId = userId;
        this.codebaseType = codebaseType;
        this.repoName = repoName;
        this.projectLevelRootName = projectLevelRootName;
        this.indexDir = this.repoPath.resolve(projectLevelRootName).resolve("codebase");
        this.requestFunction = requestFunction;
        this.uploadFunction = uploadFunction;
        this.progressFunction = progressFunction;
        if (lastIndexTime > 0) {
            synchronized (stateLock) {
                JSONObject state = readState();
                if (state.getLongValue("endTime") < lastIndexTime) {
                    state.put("endTime", lastIndexTime);
                    writeState(state);
                }
            }
        }
    }

    /**
     * Result of an index run.
     */
    public static class IndexResult {
        private final boolean success;

        private final String message;

        public IndexResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Number of files the index would take.
     *
     * @return file count
     */
    public int getProjectFileCount() {
        return listFiles().size();
    }

    /**
     * The codebase ids of a user for this repository, asked from the service once and kept:
     * index 0 is the shared base codebase, index 1 the user's personal one.
     *
     * @param user user id
     * @return base and personal codebase id
     */
    public List<String> getOrCreateCodebaseId(String user) {
        synchronized (stateLock) {
            JSONObject state = readState();
            JSONObject ids = state.getJSONObject("codebaseIds");
            if (ids != null && ids.getJSONArray(user) != null && ids.getJSONArray(user).size() == 2) {
                return ids.getJSONArray(user).toJavaList(String.class);
            }
            JSONObject body = new JSONObject();
            body.put("repo_url", repoUrl);
            body.put("repo_name", repoName);
            body.put("user_id", user);
            body.put("domain_id", domainId);
            body.put("type", codebaseType);
            JSONObject data = parseData(request("POST", baseUrl + "/codebases", body.toJSONString()));
            List<String> result = Arrays.asList(data.getString("base_codebase_id"),
                data.getString("personal_codebase_id"));
            if (result.contains(null)) {
                throw new IllegalStateException("codebase service returned no codebase id");
            }
            if (ids == null) {
                ids = new JSONObject();
                state.put("codebaseIds", ids);
            }
            ids.put(user, result);
            writeState(state);
            return result;
        }
    }

    /**
     * Brings the personal codebase up to date with the files on disk, in the background.
     *
     * @param isAuto whether the run was started by the schedule (it then reports nothing when no
     * file changed)
     * @return the run's result
     */
    public Future<IndexResult> executeIndexManagement(boolean isAuto) {
        if (destroyed) {
            return CompletableFuture.completedFuture(new IndexResult(false, "index manager destroyed"));
        }
        paused = false;
        return executor.submit(() -> runIndex(isAuto));
    }

    private IndexResult runIndex(boolean isAuto) {
        String codebaseId;
        try {
            codebaseId = getOrCreateCodebaseId(userId).get(1);
        } catch (RuntimeException e) {
            log.warn("[codebase] no codebase id: {}", e.getMessage());
            report(new IndexProgress(null, "FAILED", 0, 0, 0, "", ERR_NETWORK_ERROR));
            return new IndexResult(false, ERR_NETWORK_ERROR);
        }
        Map<String, Path> files = listFiles();
        Map<String, String> hashes = new TreeMap<>();
        for (Map.Entry<String, Path> file : files.entrySet()) {
            hashes.put(file.getKey(), hash(file.getValue()));
        }
        JSONObject indexed = new JSONObject();
        synchronized (stateLock) {
            JSONObject state = readState();
            if (codebaseId.equals(state.getString("codebaseId")) && state.getJSONObject("files") != null) {
                indexed.putAll(state.getJSONObject("files"));
            }
            state.put("codebaseId", codebaseId);
            state.put("startTime", System.currentTimeMillis());
            state.remove("endTime");
            state.put("status", "INDEXING");
            writeState(state);
        }
        List<String> changed = new ArrayList<>();
        hashes.forEach((path, hash) -> {
            if (!hash.equals(indexed.getString(path))) {
                changed.add(path);
            }
        });
        List<String> removed = new ArrayList<>(indexed.keySet());
        removed.removeAll(hashes.keySet());
        if (!removed.isEmpty()) {
            JSONObject body = new JSONObject();
            body.put("filepaths", removed);
            Map<String, Object> result = request("POST", baseUrl + "/codebases/" + codebaseId + "/files/delete",
                body.toJSONString());
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return fail(codebaseId, files.size(), files.size() - changed.size(), errorOf(result));
            }
            removed.forEach(indexed::remove);
            saveIndexedFiles(indexed);
        }
        int done = files.size() - changed.size();
        if (!(isAuto && changed.isEmpty())) {
            report(progress(codebaseId, "INDEXING", done, files.size(), ""));
        }
        for (String relativePath : changed) {
            if (destroyed) {
                return new IndexResult(false, "index manager destroyed");
            }
            if (paused) {
                setStatus("PAUSE");
                report(progress(codebaseId, "PAUSE", done, files.size(), relativePath));
                return new IndexResult(false, "paused");
            }
            indexingFile = relativePath;
            Map<String, Object> result = upload(codebaseId, relativePath, files.get(relativePath));
            if (!Boolean.TRUE.equals(result.get("success"))) {
                indexingFile = "";
                return fail(codebaseId, files.size(), done, errorOf(result));
            }
            indexed.put(relativePath, hashes.get(relativePath));
            saveIndexedFiles(indexed);
            done++;
            report(progress(codebaseId, "INDEXING", done, files.size(), relativePath));
        }
        indexingFile = "";
        synchronized (stateLock) {
            JSONObject state = readState();
            state.put("endTime", System.currentTimeMillis());
            state.put("status", "INDEXED");
            writeState(state);
        }
        if (!(isAuto && changed.isEmpty() && removed.isEmpty())) {
            report(progress(codebaseId, "INDEXED", done, files.size(), ""));
        }
        return new IndexResult(true, changed.size() + " files indexed, " + removed.size() + " removed");
    }

    private IndexResult fail(String codebaseId, int total, int done, String error) {
        setStatus("FAILED");
        IndexProgress failed = progress(codebaseId, "FAILED", done, total, "");
        failed.setError(error);
        report(failed);
        return new IndexResult(false, error);
    }

    /**
     * Chunk file of one source file: its path and its lines cut into chunks.
     */
    private Map<String, Object> upload(String codebaseId, String relativePath, Path file) {
        Path chunkFile = indexDir.resolve(codebaseId).resolve(hashText(relativePath) + ".json");
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            JSONArray chunks = new JSONArray();
            for (int start = 0; start < lines.size(); start += CHUNK_LINES) {
                int end = Math.min(lines.size(), start + CHUNK_LINES);
                JSONObject chunk = new JSONObject();
                chunk.put("startLine", start + 1);
                chunk.put("endLine", end);
                chunk.put("content", String.join("\n", lines.subList(start, end)));
                chunks.add(chunk);
            }
            JSONObject content = new JSONObject();
            content.put("path", relativePath);
            content.put("repo_name", repoName);
            content.put("chunks", chunks);
            Files.createDirectories(chunkFile.getParent());
            Files.writeString(chunkFile, content.toJSONString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("[codebase] cannot read {}: {}", relativePath, e.getMessage());
            Map<String, Object> skipped = new HashMap<>();
            skipped.put("success", true);
            return skipped;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("url", baseUrl + "/codebases/" + codebaseId + "/files");
        map.put("method", "POST");
        map.put("timeout", REQUEST_TIMEOUT);
        map.put("filePath", relativePath);
        map.put("fileName", chunkFile.getFileName().toString());
        map.put("fileAbsPath", chunkFile.toString());
        map.put("codebaseId", codebaseId);
        Map<String, Object> result = uploadFunction.apply(map);
        return result == null ? new HashMap<>() : result;
    }

    /**
     * Progress of the last run, INIT when the repository was never indexed.
     *
     * @return progress
     */
    public IndexProgress getIndexingStatus() {
        if (lastProgress != null) {
            return lastProgress;
        }
        JSONObject state;
        synchronized (stateLock) {
            state = readState();
        }
        String status = state.getString("status");
        if (status == null) {
            return new IndexProgress(null, "INIT", 0, getProjectFileCount(), 0, "", null);
        }
        int indexedCount = state.getJSONObject("files") == null ? 0 : state.getJSONObject("files").size();
        int total = getProjectFileCount();
        if ("INDEXING".equals(status)) {
            // a run that ended with the IDE goes on from where it was
            status = "PAUSE";
        }
        return progress(state.getString("codebaseId"), status, Math.min(indexedCount, total), total, "");
    }

    /**
     * Path of the file being uploaded, "" between files.
     *
     * @return relative path
     */
    public String getIndexingFile() {
        return indexingFile;
    }

    /**
     * Start and end time (epoch ms) of the last run of the user's index; the end is null while
     * the run has not finished, both are null when there was none.
     *
     * @param user user id
     * @return start and end time
     */
    public List<Long> getLastIndexStartTime(String user) {
        JSONObject state;
        synchronized (stateLock) {
            state = readState();
        }
        JSONObject ids = state.getJSONObject("codebaseIds");
        boolean ownIndex = ids != null && ids.getJSONArray(user) != null
            && ids.getJSONArray(user).contains(state.getString("codebaseId"));
        if (!ownIndex) {
            return Arrays.asList(null, null);
        }
        return Arrays.asList(state.getLong("startTime"), state.getLong("endTime"));
    }

    /**
     * Stops the running index after the current file.
     *
     * @param codebaseId codebase of the run
     */
    public void pauseIndexing(String codebaseId) {
        log.info("[codebase] pause {}", codebaseId);
        paused = true;
    }

    /**
     * Goes on with a paused index; files done before the pause are not sent again.
     *
     * @param codebaseId codebase of the run
     */
    public void continueIndexing(String codebaseId) {
        log.info("[codebase] continue {}", codebaseId);
        executeIndexManagement(false);
    }

    /**
     * Deletes the index on the service and here; the next run builds it anew.
     *
     * @param codebaseId codebase to delete
     */
    public void deleteIndexing(String codebaseId) {
        paused = true;
        Future<?> deletion = executor.submit(() -> {
            String id = codebaseId;
            synchronized (stateLock) {
                JSONObject state = readState();
                if (id == null) {
                    id = state.getString("codebaseId");
                }
                state.remove("files");
                state.remove("startTime");
                state.remove("endTime");
                state.put("status", "EXPIRED");
                writeState(state);
            }
            lastProgress = null;
            if (id != null) {
                request("DELETE", baseUrl + "/codebases/" + id, "");
                deleteTree(indexDir.resolve(id));
            }
        });
        try {
            deletion.get();
        } catch (Exception e) {
            log.warn("[codebase] delete index failed: {}", e.getMessage());
        }
    }

    /**
     * Stops the engine for good (the project closes).
     */
    public void destroy() {
        destroyed = true;
        paused = true;
        executor.shutdownNow();
    }

    /**
     * Baseline search results (from the shared codebase) checked against the local files: a
     * result whose file exists here gets the lines as they are now; one whose file is not in this
     * repository is kept as the service sent it.
     *
     * @param results search results
     * @return checked results
     */
    public List<JsonObject> filterSearchResult(List<Object> results) {
        return toGson(checkLocal(results, false));
    }

    /**
     * Personal search results (from the user's own index) checked against the local files: a
     * result whose file no longer exists is dropped, the others get the lines as they are now.
     *
     * @param results search results
     * @return checked results
     */
    public List<JsonObject> filterPersonalSearchResult(List<Object> results) {
        return toGson(checkLocal(results, true));
    }

    /**
     * Both lists checked as above; a baseline result for the same file and lines as a personal
     * one is dropped, since the personal one holds the user's own version.
     *
     * @param baseline baseline results
     * @param personal personal results
     * @return checked baseline results and checked personal results
     */
    public List<List<JsonObject>> filterSearchResult(List<Object> baseline, List<Object> personal) {
        List<JSONObject> personalResults = checkLocal(personal, true);
        Set<String> personalKeys = new java.util.HashSet<>();
        personalResults.forEach(result -> personalKeys.add(resultKey(result)));
        List<JSONObject> baselineResults = checkLocal(baseline, false);
        baselineResults.removeIf(result -> personalKeys.contains(resultKey(result)));
        return List.of(toGson(baselineResults), toGson(personalResults));
    }

    /**
     * Results with the lines of their local file as they are now; a result whose file is not here
     * is dropped when dropMissing, else kept as the service sent it.
     */
    private List<JSONObject> checkLocal(List<Object> results, boolean dropMissing) {
        List<JSONObject> checked = new ArrayList<>();
        for (JSONObject result : toJson(results)) {
            Path file = localFile(result);
            if (file != null) {
                refreshContent(result, file);
            }
            if (file != null || !dropMissing) {
                checked.add(result);
            }
        }
        return checked;
    }

    /**
     * Call-chain entries (a file and a line range, or a line number) filled with the local code;
     * entries whose file is not here are dropped.
     *
     * @param chains chain entries
     * @return filled entries
     */
    public List<JsonObject> fillChains(List<Object> chains) {
        return filterPersonalSearchResult(chains);
    }

    private static String resultKey(JSONObject result) {
        int[] range = lineRange(result);
        return pathOf(result) + ":" + range[0] + "-" + range[1];
    }

    private Path localFile(JSONObject result) {
        String path = pathOf(result);
        if (path == null || path.isEmpty()) {
            return null;
        }
        Path file = Paths.get(path).isAbsolute() ? Paths.get(path).normalize() : repoPath.resolve(path).normalize();
        return file.startsWith(repoPath) && Files.isRegularFile(file) ? file : null;
    }

    private static String pathOf(JSONObject result) {
        for (String key : List.of("path", "filepath", "file_path", "filePath")) {
            if (result.getString(key) != null) {
                return result.getString(key);
            }
        }
        return null;
    }

    /**
     * Lines a result covers, 1-based and inclusive, from metadata or the result itself; a single
     * line number stands for itself.
     */
    private static int[] lineRange(JSONObject result) {
        JSONObject source = result.getJSONObject("metadata") != null ? result.getJSONObject("metadata") : result;
        Integer start = source.getInteger("startLine");
        Integer end = source.getInteger("endLine");
        if (start == null) {
            start = source.getInteger("lineNumber");
        }
        if (start == null) {
            return new int[] {0, 0};
        }
        return new int[] {start, end == null ? start : end};
    }

    private static void refreshContent(JSONObject result, Path file) {
        int[] range = lineRange(result);
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            int start = range[0] <= 0 ? 1 : range[0];
            int end = range[0] <= 0 ? lines.size() : Math.min(range[1], lines.size());
            if (start > lines.size()) {
                return;
            }
            result.put("content", String.join("\n", lines.subList(start - 1, end)));
        } catch (IOException e) {
            log.warn("[codebase] cannot read {}: {}", file, e.getMessage());
        }
    }

    private static List<JSONObject> toJson(List<Object> results) {
        List<JSONObject> list = new ArrayList<>();
        if (results == null) {
            return list;
        }
        for (Object result : results) {
            if (result instanceof JSONObject) {
                list.add(JSON.parseObject(((JSONObject) result).toJSONString()));
            } else if (result instanceof String) {
                list.add(JSON.parseObject((String) result));
            } else if (result != null) {
                list.add(JSON.parseObject(JSON.toJSONString(result)));
            }
        }
        return list;
    }

    private static List<JsonObject> toGson(List<JSONObject> results) {
        List<JsonObject> list = new ArrayList<>();
        results.forEach(result -> list.add(JsonParser.parseString(result.toJSONString()).getAsJsonObject()));
        return list;
    }

    /**
     * Files of the repository the index takes, keyed by their path relative to the root ('/').
     */
    private Map<String, Path> listFiles() {
        Map<String, Path> files = new LinkedHashMap<>();
        if (!Files.isDirectory(repoPath)) {
            return files;
        }
        try {
            Files.walkFileTree(repoPath, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (dir.equals(repoPath)) {
                        return FileVisitResult.CONTINUE;
                    }
                    String name = dir.getFileName().toString();
                    boolean skipped = name.startsWith(".") || name.equals(projectLevelRootName)
                        || SKIPPED_DIRS.contains(name);
                    return skipped ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile() && attrs.size() <= MAX_FILE_SIZE
                        && !file.getFileName().toString().startsWith(".") && isText(file)) {
                        files.put(repoPath.relativize(file).toString().replace('\\', '/'), file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            log.warn("[codebase] cannot list {}: {}", repoPath, e.getMessage());
        }
        return files;
    }

    /**
     * A file is text when its first 8 KB hold no NUL byte.
     */
    private static boolean isText(Path file) {
        try (java.io.InputStream in = Files.newInputStream(file)) {
            byte[] head = in.readNBytes(8192);
            for (byte b : head) {
                if (b == 0) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String hash(Path file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(Files.readAllBytes(file)));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static String hashText(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    private Map<String, Object> request(String method, String url, String body) {
        Map<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("method", method);
        map.put("timeout", REQUEST_TIMEOUT);
        map.put("body", body);
        Map<String, Object> result = requestFunction.apply(map);
        return result == null ? new HashMap<>() : result;
    }

    private static JSONObject parseData(Map<String, Object> result) {
        if (!Boolean.TRUE.equals(result.get("success")) || result.get("data") == null) {
            throw new IllegalStateException(result.isEmpty() ? ERR_NETWORK_ERROR : String.valueOf(result.get("data")));
        }
        JSONObject response = JSON.parseObject(String.valueOf(result.get("data")));
        return response.getJSONObject("data") != null ? response.getJSONObject("data") : response;
    }

    /**
     * No answer at all is a network error, a refused one a server error.
     */
    private static String errorOf(Map<String, Object> result) {
        return result.containsKey("success") ? ERR_SERVER_ERROR : ERR_NETWORK_ERROR;
    }

    private static IndexProgress progress(String codebaseId, String status, int done, int total, String file) {
        float percent = total == 0 ? 100f : done * 100f / total;
        return new IndexProgress(codebaseId, status, percent, total, done, file, null);
    }

    private void report(IndexProgress progress) {
        lastProgress = progress;
        if (progressFunction != null) {
            try {
                progressFunction.apply(progress);
            } catch (RuntimeException e) {
                log.warn("[codebase] progress callback failed: {}", e.getMessage());
            }
        }
    }

    private void setStatus(String status) {
        synchronized (stateLock) {
            JSONObject state = readState();
            state.put("status", status);
            writeState(state);
        }
    }

    private void saveIndexedFiles(JSONObject indexed) {
        synchronized (stateLock) {
            JSONObject state = readState();
            state.put("files", indexed);
            writeState(state);
        }
    }

    private JSONObject readState() {
        Path stateFile = indexDir.resolve("index.json");
        try {
            if (Files.isRegularFile(stateFile)) {
                JSONObject state = JSON.parseObject(Files.readString(stateFile, StandardCharsets.UTF_8));
                if (state != null) {
                    return state;
                }
            }
        } catch (IOException | RuntimeException e) {
            log.warn("[codebase] index state unreadable, starting anew: {}", e.getMessage());
        }
        return new JSONObject();
    }

    private void writeState(JSONObject state) {
        try {
            Files.createDirectories(indexDir);
            Files.writeString(indexDir.resolve("index.json"), state.toJSONString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("[codebase] cannot save index state: {}", e.getMessage());
        }
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (java.util.stream.Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            log.warn("[codebase] cannot delete {}: {}", dir, e.getMessage());
        }
    }

    private static String trimSlash(String url) {
        if (url == null) {
            return "";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
