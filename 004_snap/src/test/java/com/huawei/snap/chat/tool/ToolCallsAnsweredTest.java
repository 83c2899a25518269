package com.huawei.snap.chat.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentScenario;
import com.huawei.snap.chat.agent.AgentTestHost;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.stubs.server.AgentModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * An approved tool call whose arguments are empty, missing or malformed is still answered: its result (an error text
 * or an empty result) goes back to the stand-in model server, so the agent's turn goes on.
 */
class ToolCallsAnsweredTest {
    @Test
    void searchesWithAnEmptyQueryOrAMalformedFilePatternGetAResult() throws Exception {
        Map<String, Object> result = AgentTestHost.run(SearchCalls.class);
        // the cloud codebase search with an empty query (which only the ask and code agents check) answers an empty
        // result
        assertEquals("[]", result.get("codebase_search"));
        // a file-name glob with an unclosed group is answered with an error text, as a malformed regex is
        assertTrue(result.get("search_files").toString().startsWith("Error: invalid file pattern *.{java"),
            result.get("search_files").toString());
    }

    @Test
    void listFilesWithoutAPathIsAnsweredThatThePathIsNotFound() throws Exception {
        Map<String, Object> result = AgentTestHost.run(ListWithoutPath.class);
        assertEquals("The path is not found.", result.get("list_files"));
    }

    @Test
    void codeAgentsCallWithAnEmptyArgumentMapIsAnsweredWithTheMissingArguments() throws Exception {
        Map<String, Object> result = AgentTestHost.run(CodeAgentReadWithoutArguments.class);
        assertTrue(result.get("Read").toString().contains("Missing value for required parameter file_path"),
            result.get("Read").toString());
    }

    @Test
    void aRejectedWriteWithoutArgumentsIsReportedToThePageAndTheModel() throws Exception {
        Map<String, Object> result = AgentTestHost.run(RejectedWriteWithoutArguments.class);
        JSONObject saved = JSON.parseObject(result.get("saved").toString()).getJSONObject("value");
        assertEquals("write_to_file", saved.getString("name"), saved.toJSONString());
        assertEquals("no", JSON.parseObject(saved.getString("result")).getString("excResult"), saved.toJSONString());
        assertEquals(true, result.get("modelAsked"));
    }

    /** Runs one tool call approved on the page and returns the result that went back to the model. */
    abstract static class Call extends AgentScenario {
        String call(String agentId, String tool, JSONObject arguments) throws Exception {
            int seen = AgentModule.receivedRequests().size();
            executeTool(agentId, tool, arguments, "ok", "code");
            String answered = toolResultOf(nextRequest(seen));
            awaitAnswerDone();
            return answered;
        }
    }

    /** Runs inside the plug-in's class loader: the codebase set to the cloud, the ask agent in agent mode. */
    public static class SearchCalls extends Call implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            AskAgentService.getInstance(project).setAgentMode(true);
            int before = page.ofType("returnCodebaseConfig").size();
            send(args("type", "updateCodebaseConfig", "value", "{\"codebaseSwitch\":\"Cloud\",\"threshold\":"
                + "{\"current\":5,\"min\":0,\"max\":10},\"maximum\":{\"current\":10,\"min\":1,\"max\":50}}")
                .toJSONString());
            page.await(posted -> page.ofType("returnCodebaseConfig").size() > before, 20000);
            Map<String, Object> result = new HashMap<>();
            result.put("codebase_search", call("req2code", "codebase_search", args("query", "", "path", ".")));
            result.put("search_files", call("CodeMate", "search_files",
                args("path", ".", "regex", "count", "file_pattern", "*.{java")));
            return result;
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class ListWithoutPath extends Call implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            return Map.of("list_files", call("req2code", "list_files", args("recursive", true)));
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class CodeAgentReadWithoutArguments extends Call implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            return Map.of("Read", call("CodeAgent", "Read", args()));
        }
    }

    /** Runs inside the plug-in's class loader: the page's rejection of a write, sent without its arguments. */
    public static class RejectedWriteWithoutArguments extends Call implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            int seen = AgentModule.receivedRequests().size();
            executeTool("req2code", "write_to_file", null, "no", "code");
            JSONObject saved = page.await(message -> "returnSaveContent".equals(message.getString("type")), 20000);
            Map<String, Object> result = new HashMap<>();
            result.put("saved", saved.toJSONString());
            result.put("modelAsked", nextRequest(seen) != null);
            return result;
        }
    }
}
