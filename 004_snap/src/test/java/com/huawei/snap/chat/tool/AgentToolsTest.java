/*
 * Runs agent tool scenarios inside the plug-in's class loader through AgentTestHost.run, and each
 * test asserts on the map of plain values its nested Callable returns. Most scenarios open a
 * project, execute a tool approved with "ok", take the tool result from the next request the model
 * server receives, and wait for the agent's answer before the next call. The request count is read
 * before each call so that the following request can be told apart from earlier ones. The codebase
 * and auto-approval scenarios instead post page messages and read the page's replies of one type
 * by their position.
 */
package com.huawei.snap.chat.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentScenario;
import com.huawei.snap.chat.agent.AgentTestHost;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.stubs.server.CodebaseModule;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The agents' tool families on a project folder, each tool call approved on the page and its result going back to the
 * stand-in model server.
 */
class AgentToolsTest {
    @Test
    void codeAgentToolsReadSearchEditRunTodoAndSearchCodeAndKnowledge() throws Exception {
        // The markdown file under the knowledge folder is written before the scenario runs, so the
        // RagSearch call has this text to find; the assertion on "RagSearch" looks for its first
        // words.
        Path base = Files.createDirectories(AgentTestHost.knowledgeDir().resolve("team-docs"));
        Files.writeString(base.resolve("counter.md"), "The counter starts at one and next adds one.",
            StandardCharsets.UTF_8);
        Map<String, Object> result = AgentTestHost.run(CodeAgentTools.class);
        // Read runs before Edit, so it still sees the original "int count = 1;".
        assertTrue(result.get("Read").toString().contains("int count = 1;"), result.get("Read").toString());
        assertTrue(result.get("Grep").toString().contains("App.java:2:    int count = 1;"));
        assertTrue(result.get("Edit").toString().contains("has been updated"));
        // "file" is read from disk right after the Edit call, so this checks the change was
        // written and not just reported.
        assertTrue(result.get("file").toString().contains("int count = 2;"));
        assertTrue(result.get("Bash").toString().contains("App.java"));
        assertTrue(result.get("TodoWrite").toString().contains("2 tasks, 1 completed, 1 in progress"));
        assertTrue(result.get("CodebaseSearch").toString().contains("src/App.java"));
        assertTrue(result.get("RagSearch").toString().contains("The counter starts at one"));
        // the code's own message for a call without its required arguments; the file is left as it was
        assertTrue(result.get("EditMissing").toString()
            .contains("Missing value for required parameter old_string,new_string"), result.get("EditMissing").toString());
    }

    @Test
    void pluginToolsOfTheAskAgentReadOnlyAndOfOtherAgentsWrite() throws Exception {
        Map<String, Object> result = AgentTestHost.run(PluginTools.class);
        assertTrue(result.get("read_file").toString().contains("return count + 1;"));
        // The page's approval, sent as "ok", reaches the model as the status "approve" in the
        // first tool_result entry.
        assertEquals("approve", result.get("read_file_status"));
        assertTrue(result.get("search_files").toString().contains("src/App.java\n5:         return count + 1;"), result.get("search_files").toString());
        assertTrue(result.get("codebase_search").toString().contains("src/App.java"));
        // one word of three found is below the default threshold of 5 (of 10)
        assertEquals("[]", result.get("weak codebase_search"));
        assertTrue(result.get("core read_file").toString().contains("return count + 1;"), result.toString());
        assertTrue(result.get("core search_files").toString().contains("src/App.java"), result.toString());
        assertTrue(result.get("core execute_command").toString().contains("README.md"), result.toString());
        // the ask agent may not change files: the call is answered with the mode message and nothing is written
        assertTrue(result.get("ask_replace").toString().contains("not available in ask mode"));
        assertEquals(false, result.get("changedByAsk"));
        // another agent's accepted replace_in_file changes the file, and its command runs in the project folder
        assertTrue(result.get("replaced").toString().contains("int count = 3;"), result.get("replaced").toString());
        assertTrue(result.get("command").toString().contains("README.md"), result.get("command").toString());
    }

    @Test
    void autoApprovalSettingsTurnOffWhenNeitherReadingNorEditingIsApproved() throws Exception {
        Map<String, Object> result = AgentTestHost.run(AutoApproval.class);
        // The four flags trace the rule in the test name: auto-approval starts off, can be enabled
        // while readFiles is on, and drops to off once readFiles is turned off with editFiles
        // still off.
        assertEquals(false, result.get("defaultEnabled"));
        assertEquals(true, result.get("enabledWithReadFiles"));
        assertEquals(false, result.get("enabledAfterReadFilesOff"));
        assertFalse((Boolean) result.get("editFiles"));
    }

    /**
     * The code agent's codebase settings on the page. The cloud parse-status query they make carries the user and the
     * plug-in's token header, which this build leaves empty (LoginService.getToken), and no AK/SK signature: the
     * codebase service refuses it, and the page is told the cloud codebase is not parsed.
     */
    @Test
    void codebaseConfigCommandsKeepTheSettingsAndReportTheCloudCodebaseUnparsedWhenTheStatusQueryIsRefused()
        throws Exception {
        Map<String, Object> result = AgentTestHost.run(CodebaseConfig.class);
        JSONObject updated = JSON.parseObject(result.get("updated").toString());
        assertEquals("Cloud", updated.getString("codebaseSwitch"));
        assertEquals("embed-1", updated.getString("model"));
        assertEquals("false", updated.getString("cloudCodebaseStatus"));
        // a cloud codebase that is not parsed is shown switched off; the stored switch stays
        assertEquals("Off", JSON.parseObject(result.get("read").toString()).getString("codebaseSwitch"));
        JSONObject refreshed = JSON.parseObject(result.get("refreshed").toString());
        assertEquals("Cloud", refreshed.getString("codebaseSwitch"));
        assertEquals("embed-1", refreshed.getString("model"));
        // CodebaseModule keeps the headers of the last request on this path, which is the
        // parse-status query the settings commands make.
        Map<String, String> headers = AgentTestHost.server().module(CodebaseModule.class)
            .getLastHeaders("/codebase/parsetaskmgt/api/v1/groupRepoBranch/queryBranchTreeV2");
        // The user header holds only the part of ACCOUNT before its first "/"; an account "a/b"
        // would give "a".
        assertEquals(AgentScenario.ACCOUNT.split("/")[0], headers.get("x-current-user"), headers.toString());
        assertEquals("", headers.get("x-auth-token"), headers.toString());
    }

    /** Runs inside the plug-in's class loader: update, read and refresh the codebase settings on the page. */
    public static class CodebaseConfig extends AgentScenario implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            // The three commands run in this order, so "read" sees the switch just stored and
            // "refreshed" repeats the status query after it.
            openProject();
            Map<String, Object> result = new HashMap<>();
            result.put("updated", send("updateCodebaseConfig", "{\"codebaseSwitch\":\"Cloud\",\"model\":\"embed-1\","
                + "\"ollamaBaseURL\":\"\",\"apiKey\":\"\"}"));
            result.put("read", send("getCodebaseConfig", ""));
            result.put("refreshed", send("refreshCloudCodebaseStatus", ""));
            return result;
        }

        /**
         * Counts the returnCodebaseConfig replies already posted, sends the message, waits with a
         * limit of 20000 until one more has arrived, and returns the "message" of the first new
         * one; with one reply posted before, it waits for a second and returns index 1.
         */
        private String send(String type, String value) throws InterruptedException {
            int before = page.ofType("returnCodebaseConfig").size();
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put("value", value);
            // This one-argument send is the inherited one that posts the raw JSON to the page; the
            // two-argument method here wraps it.
            send(message.toJSONString());
            page.await(posted -> page.ofType("returnCodebaseConfig").size() > before, 20000);
            return page.ofType("returnCodebaseConfig").get(before).getString("message");
        }
    }

    /** An agent's tool call approved on the page: its result, as it went back to the model, is kept under its name. */
    abstract static class ToolCalls extends AgentScenario {
        /**
         * Set by each subclass's call() before its first run; run passes it as the agent that
         * executes the tool.
         */
        protected String agentId;

        /**
         * Stores the tool's result under the tool's name, so a second call of the same tool into
         * the same map replaces the first.
         */
        void run(String tool, JSONObject arguments, Map<String, Object> result) throws Exception {
            // Taken before the call, so nextRequest(seen) is asked for a request that arrives
            // after it, the one carrying this tool's result.
            int seen = com.huawei.stubs.server.AgentModule.receivedRequests().size();
            executeTool(agentId, tool, arguments, "ok", "code");
            result.put(tool, toolResultOf(nextRequest(seen)));
            // Waiting for the agent's answer to finish keeps the next tool call from starting
            // while this turn is still open.
            awaitAnswerDone();
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class CodeAgentTools extends ToolCalls implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            agentId = "CodeAgent";
            // The knowledge search tool is set up before the calls, ahead of RagSearch.
            CodeAgentService.getInstance(project).initKnowledgeRepoSearchTool();
            Map<String, Object> result = new HashMap<>();
            run("Read", args("file_path", "src/App.java"), result);
            run("Grep", args("pattern", "count =", "output_mode", "content"), result);
            // Edit changes the count from 1 to 2 after Read and Grep have seen 1; the later
            // assertions rely on this order.
            run("Edit", args("file_path", "src/App.java", "old_string", "int count = 1;", "new_string",
                "int count = 2;"), result);
            result.put("file", Files.readString(folder.resolve("src/App.java")));
            run("Bash", args("command", "ls src"), result);
            run("TodoWrite", args("todos", List.of(args("content", "read App", "status", "completed"),
                args("content", "change the count", "status", "in_progress"))), result);
            run("CodebaseSearch", args("query", "next count"), result);
            // knowledgeIds is an empty list; the query "counter next" matches words of the
            // markdown file written by the test.
            run("RagSearch", args("query", "counter next", "knowledgeIds", List.of()), result);
            // Done by hand rather than through run, so the result is stored as "EditMissing" and
            // not under "Edit", which already holds the first Edit's result; as the last call, it
            // does not wait for the answer.
            int seen = com.huawei.stubs.server.AgentModule.receivedRequests().size();
            executeTool("CodeAgent", "Edit", args("file_path", "src/App.java"), "ok", "code");
            result.put("EditMissing", toolResultOf(nextRequest(seen)));
            return result;
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class PluginTools extends ToolCalls implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            agentId = "CodeMate";
            // Agent mode is switched on before the CodeMate calls that follow.
            AskAgentService.getInstance(project).setAgentMode(true);
            Map<String, Object> result = new HashMap<>();
            // Counted before read_file so the same request can be fetched again below to read the
            // approval status beside the result.
            int first = com.huawei.stubs.server.AgentModule.receivedRequests().size();
            run("read_file", args("path", "src/App.java"), result);
            // task_parameters holds a JSON string; it is parsed again and the status is read from
            // the first entry of its tool_result array.
            result.put("read_file_status", JSONObject.parseObject(nextRequest(first).getString("task_parameters"))
                .getJSONArray("tool_result").getJSONObject(0).getString("status"));
            run("search_files", args("path", ".", "regex", "count \\+"), result);
            run("codebase_search", args("query", "next count", "path", "."), result);
            // A separate map keeps the weak search's result from replacing the first
            // codebase_search under the same key.
            Map<String, Object> weak = new HashMap<>();
            run("codebase_search", args("query", "count zebra yak", "path", "."), weak);
            result.put("weak codebase_search", weak.get("codebase_search"));
            // the CloudCore agent's read, search and command results go back to the model too
            for (Object[] call : new Object[][] {{"read_file", args("path", "src/App.java")},
                {"search_files", args("path", ".", "regex", "count \\+")}, {"execute_command", args("command", "ls")}}) {
                int seen = com.huawei.stubs.server.AgentModule.receivedRequests().size();
                // The agent id is used exactly as written, with its full-width parentheses; each
                // result is kept as "core " plus the tool name.
                executeTool("CodeAgent（CloudCore）", (String) call[0], (JSONObject) call[1], "ok", "code");
                result.put("core " + call[0], toolResultOf(nextRequest(seen)));
                awaitAnswerDone();
            }
            // A SEARCH/REPLACE block that swaps the indented line "int count = 1;" for "int count
            // = 3;".
            String diff = "<<<<<<< SEARCH\n    int count = 1;\n=======\n    int count = 3;\n>>>>>>> REPLACE";
            int seen = com.huawei.stubs.server.AgentModule.receivedRequests().size();
            executeTool("CodeMate", "replace_in_file", args("path", "src/App.java", "diff", diff), "ok", "code");
            result.put("ask_replace", toolResultOf(nextRequest(seen)));
            // Read from disk, so this records whether the refused call wrote anything.
            result.put("changedByAsk", Files.readString(folder.resolve("src/App.java")).contains("count = 3"));
            awaitAnswerDone();

            // For req2code the result is taken from the page's returnSaveContent message and the
            // file on disk, not from the model request.
            executeTool("req2code", "replace_in_file", args("path", "src/App.java", "diff", diff), "ok", "code");
            JSONObject saved = page.await(message -> "returnSaveContent".equals(message.getString("type")), 20000);
            result.put("saved", saved.toJSONString());
            result.put("replaced", Files.readString(folder.resolve("src/App.java")));
            // requires_approval is true, so the command waits for the "ok" approval; only an
            // addBashOutput message with success true is taken as its output.
            executeTool("req2code", "execute_command", args("command", "ls", "requires_approval", true), "ok",
                "code");
            JSONObject output = page.await(message -> "addBashOutput".equals(message.getString("type"))
                && message.getBooleanValue("success"), 20000);
            result.put("command", output.getString("value"));
            return result;
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class AutoApproval extends AgentScenario implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            // One returnAutoApproval reply is expected per message: index 0 for the get, then 1, 2
            // and 3 for the three updates.
            openProject();
            send(args("type", "getAutoApproval", "value", "CodeAgent").toJSONString());
            Map<String, Object> result = new HashMap<>();
            result.put("defaultEnabled", state(0).getBooleanValue("enabled"));
            update("readFiles", "true");
            update("enabled", "true");
            // Index 2 is the reply to enabling, sent while readFiles was already on.
            result.put("enabledWithReadFiles", state(2).getBooleanValue("enabled"));
            update("readFiles", "false");
            JSONObject last = state(3);
            result.put("enabledAfterReadFilesOff", last.getBooleanValue("enabled"));
            result.put("editFiles", last.getJSONObject("actions").getBooleanValue("editFiles"));
            return result;
        }

        /**
         * The change is nested as a JSON string inside the message's value, not as an object.
         */
        private void update(String type, String value) {
            JSONObject change = args("agentId", "CodeAgent", "type", type, "value", value);
            send(args("type", "updateAutoApproval", "value", change.toJSONString()).toJSONString());
        }

        /**
         * Waits with a limit of 20000 until more than index replies have arrived, then parses the
         * message of the reply at that index.
         */
        private JSONObject state(int index) throws InterruptedException {
            page.await(message -> page.ofType("returnAutoApproval").size() > index, 20000);
            return JSONObject.parseObject(page.ofType("returnAutoApproval").get(index).getString("message"));
        }
    }
}
