/*
 * Integration tests that run two scenarios through PluginTestHost against a shared test server
 * with login and codebase modules. Each scenario builds a temporary git repository with two files,
 * logs in through the toolkit's access-key flow and opens it as a project. It then drives the
 * index through CodeBaseService and CodeBaseIndexManager, waiting on the manager's push-task
 * subject for each status. Scenarios return plain values in a map, which the JUnit methods check
 * together with the paths the server recorded for the codebase.
 */
package com.huawei.snap.codebasecore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.PluginTestHost;
import com.huawei.codeelf.common.login.ToolkitPlatformApiServer;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.codebasecore.model.CodeBasePushTask;
import com.huawei.stubs.ide.GitRunner;
import com.huawei.stubs.server.CodebaseModule;
import com.huawei.stubs.server.LoginModule;
import com.huawei.stubs.server.StandInServer;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.impl.BaseToolkitPlatformApi;
import com.huawei.toolkit.service.LoginService;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The local codebase index of a git project: built after login, progress reported, the
 * service's search answered from it and checked against the local files, disposed with the
 * project.
 */
class CodeBaseIndexTest {
    /**
     * Started once before both tests and closed after them, so both scenarios' uploads land on the
     * same server.
     */
    private static StandInServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = PluginTestHost.server();
        // Registers an account and an access-key pair bound to it; loginAndOpen logs in with that
        // key pair.
        server.module(LoginModule.class).addAccount("dom/user:secret");
        server.module(LoginModule.class).addAccessKey("AKTEST", "SKTEST", "dom/user");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void indexBuildsOnLoginAnswersSearchAndIsDisposed() throws Exception {
        Map<String, Object> result = PluginTestHost.run(IndexScenario.class);
        assertEquals("INDEXED", result.get("status"));
        assertEquals(100, result.get("progress"));
        // Two is the number of files gitRepository writes: src/Calc.java and README.md.
        assertEquals(2, result.get("fileTotal"));
        // The server keeps the uploaded paths per codebase id, which shows what the index run
        // actually sent.
        List<String> indexed = server.module(CodebaseModule.class).getIndexedPaths((String) result.get("codebaseId"));
        assertTrue(indexed.containsAll(List.of("src/Calc.java", "README.md")), "uploaded: " + indexed);
        assertTrue(String.valueOf(result.get("searchHit")).contains("src/Calc.java"));
        // the user edited the file after indexing: the chat gets the lines as they are now
        assertTrue(String.valueOf(result.get("filtered")).contains("return a + b + 0;"));
        assertEquals(true, result.get("searchContextHasIds"));
        // After disposal, a direct run through the core manager must report no success.
        assertEquals(false, result.get("runAfterDispose"));
    }

    @Test
    void changedAndDeletedFilesAreSentAgainOnTheNextRun() throws Exception {
        Map<String, Object> result = PluginTestHost.run(UpdateScenario.class);
        List<String> indexed = server.module(CodebaseModule.class).getIndexedPaths((String) result.get("codebaseId"));
        assertTrue(indexed.contains("src/New.java"), "new file sent: " + indexed);
        // Deleting README.md before the second run must remove it from the server's index, not
        // just leave it stale.
        assertFalse(indexed.contains("README.md"), "deleted file removed: " + indexed);
        assertEquals("INDEXED", result.get("status"));
    }

    /** Makes a git repository with two files and a remote. */
    static Path gitRepository(String name) throws Exception {
        // The Calc.java text is what the search for "add" is expected to hit. The commit passes
        // user name and email with -c, so it does not depend on the machine's git configuration.
        Path repo = Files.createTempDirectory(name);
        Files.createDirectories(repo.resolve("src"));
        Files.writeString(repo.resolve("src/Calc.java"),
            "public class Calc {\n    public int add(int a, int b) {\n        return a + b;\n    }\n}\n");
        Files.writeString(repo.resolve("README.md"), "Calculator demo\n");
        GitRunner.run(repo.toString(), "init", "-q", "-b", "main");
        GitRunner.run(repo.toString(), "remote", "add", "origin", "https://git.example.com/group/" + name + ".git");
        GitRunner.run(repo.toString(), "add", ".");
        GitRunner.run(repo.toString(), "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "-m", "init");
        return repo;
    }

    /** Logs in with AK/SK through the toolkit, as the user does, and opens the project. */
    static Project loginAndOpen(Path repo) throws Exception {
        ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(new BaseToolkitPlatformApi(""));
        LoginService.getInstance().setAkSk("AKTEST", "SKTEST");
        LoginService.getInstance().login(LoginType.HUAWEI_AKSK);
        // Polls every 100 ms for up to 20 seconds until login info exists and reports logged in;
        // when the time runs out the loop simply ends.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline && (LoginService.getInstance().getLoginInfo().getValue() == null
            || !LoginService.getInstance().getLoginInfo().getValue().isLogin())) {
            Thread.sleep(100);
        }
        // The common login service is set separately from the toolkit's, since the codebase calls
        // and applySyncPost below go through it.
        com.huawei.codeelf.common.login.LoginService.getInstance().setLogin(true);
        com.huawei.codeelf.common.login.LoginService.getInstance().setUserId("user-1");
        return ProjectManager.getInstance().loadAndOpenProject(repo);
    }

    /** The next push task in the given state (or FAILED); subscribe before starting the run. */
    static CompletableFuture<CodeBasePushTask> next(Project project, String status) {
        CompletableFuture<CodeBasePushTask> done = new CompletableFuture<>();
        CodeBaseIndexManager.getInstance(project).codebasePushTaskPublishSubject.subscribe(task -> {
            if (status.equals(task.getIndexStatus()) || "FAILED".equals(task.getIndexStatus())) {
                done.complete(task);
            }
        });
        return done;
    }

    /** Runs inside the plug-in's class loader. */
    public static class IndexScenario implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Path repo = gitRepository("demo");
            Project project = loginAndOpen(repo);
            Map<String, Object> result = new HashMap<>();

            // what the chat start-up does on login (done once it has the index status), then the page's "index now"
            CompletableFuture<CodeBasePushTask> initialized = new CompletableFuture<>();
            // Subscribing before init catches the first task published, whatever its status; the
            // run waits for it before starting the index.
            CodeBaseIndexManager.getInstance(project).codebasePushTaskPublishSubject.subscribe(initialized::complete);
            CodeBaseIndexManager.getInstance(project).init();
            initialized.get(60, TimeUnit.SECONDS);
            // Subscribing before executeIndexManagement keeps a quick INDEXED publication from
            // being missed.
            CompletableFuture<CodeBasePushTask> indexed = next(project, "INDEXED");
            CodeBaseService.getInstance().executeIndexManagement(project, false);
            // A TimeoutException after 60 seconds fails the test.
            CodeBasePushTask task = indexed.get(60, TimeUnit.SECONDS);
            result.put("status", task.getIndexStatus());
            result.put("progress", task.getProgress());
            result.put("fileTotal", task.getFileTotal());
            result.put("codebaseId", task.getCodebaseId());

            // the service answers a search from the uploaded index
            JSONObject query = new JSONObject();
            query.put("codebase_ids", List.of(task.getCodebaseId()));
            query.put("query", "add");
            String response = com.huawei.codeelf.common.login.LoginService.getInstance().applySyncPost(project,
                "trace-search", TsBotServiceUtil.getCodebaseSearchUrl() + "/codebases/search", query.toJSONString(),
                null, AgentType.AGENT_CHAT).get().getBodyAsString();
            JSONArray hits = JSON.parseObject(response).getJSONArray("data");
            result.put("searchHit", hits.toJSONString());

            // Appends " + 0" to the return line after upload, so the indexed text and the file on
            // disk differ.
            Files.writeString(repo.resolve("src/Calc.java"),
                "public class Calc {\n    public int add(int a, int b) {\n        return a + b + 0;\n    }\n}\n");
            result.put("filtered", CodeBaseService.getInstance()
                .filterPersonalSearchResult(project, new ArrayList<>(hits)).toString());

            // Stores a model selection with codebaseSearch turned on for the CodeMate agent. The
            // context must then carry a base codebase id, and its personal codebase id must equal
            // the one just indexed.
            PropertiesComponent.getInstance().setValue("lastSelectModelId",
                "[{\"agentId\":\"CodeMate\",\"codebaseSearch\":true}]");
            JSONObject context = CodeBaseService.getInstance().codebaseSearchContext(project);
            result.put("searchContextHasIds", context.containsKey("base_codebase_id")
                && task.getCodebaseId().equals(context.getString("personal_codebase_id")));

            // what the project-close listener does
            CodeBaseIndexManager.getInstance(project).disposeWhileProjectClosing();
            // Calls the core manager directly, bypassing CodeBaseService, to see whether the
            // disposed manager still runs.
            result.put("runAfterDispose", CodeBaseIndexManager.getInstance(project).codebaseCoreManager
                .executeIndexManagement(false).get().isSuccess());
            return result;
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class UpdateScenario implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Path repo = gitRepository("update");
            Project project = loginAndOpen(repo);
            // Uses prepareCodebaseInit instead of init plus waiting for the first publication,
            // then runs the first index.
            CodeBaseService.getInstance().prepareCodebaseInit(project);
            CompletableFuture<CodeBasePushTask> first = next(project, "INDEXED");
            CodeBaseService.getInstance().executeIndexManagement(project, false);
            first.get(60, TimeUnit.SECONDS);

            // Deleting one file and adding another between runs checks that the second run sends
            // both kinds of change.
            Files.delete(repo.resolve("README.md"));
            Files.writeString(repo.resolve("src/New.java"), "class New {}\n");
            CompletableFuture<CodeBasePushTask> second = next(project, "INDEXED");
            CodeBaseService.getInstance().executeIndexManagement(project, false);
            CodeBasePushTask task = second.get(60, TimeUnit.SECONDS);
            Map<String, Object> result = new HashMap<>();
            result.put("status", task.getIndexStatus());
            result.put("codebaseId", task.getCodebaseId());
            // Disposes of the manager as a project close would, so the next test starts without
            // this project's index work running.
            CodeBaseIndexManager.getInstance(project).disposeWhileProjectClosing();
            return result;
        }
    }
}
