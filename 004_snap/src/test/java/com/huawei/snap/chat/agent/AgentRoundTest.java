/*
 * Each test runs one scenario class inside the plug-in's class loader through AgentTestHost.run
 * and checks the map of named results it returns. Round plays the page turn by turn. It waits for
 * a new responseDone message, takes the latest answer that carries a value, and executes that
 * answer's first function call with an "ok" approval. It repeats until an answer has no call, or
 * for at most ten turns. StoryToCode asks once, then sends back the last function call the answers
 * carried, to accept the previewed change, and reads the file before and after. Its subclasses
 * only swap the agent id or query the page before asking.
 */
package com.huawei.snap.chat.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.tool.diff.DiffView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * Agents and their tools (and the chat page's agent list): a code-agent task, an ask-agent question, a CloudCore
 * change and a story-to-code change from a requirement's function point, asked on the chat page and answered by the
 * stand-in model server, with the tool calls the model makes executed on the page's approval.
 */
class AgentRoundTest {
    @Test
    void codeAgentTaskRunsItsToolsToCompletion() throws Exception {
        Map<String, Object> result = AgentTestHost.run(CodeAgentTask.class);
        // The list is in execution order, because Round adds one name per turn. A missing, extra
        // or reordered tool call fails this equality.
        assertEquals(List.of("TodoWrite", "Read", "Grep", "Edit", "Bash"), result.get("tools"));
        // the edit was previewed as a diff before it was accepted
        assertTrue(result.get("preview").toString().contains("int count = 5;"), result.get("preview").toString());
        // The file on disk holds the edit only because the Edit call was executed with the "ok"
        // operation.
        assertTrue(result.get("file").toString().contains("int count = 5;"));
        // finalText is the value of the first answer that carried no function call.
        assertTrue(result.get("final").toString().startsWith("Task finished after 5 tool calls."),
            result.get("final").toString());
        assertTrue(result.get("final").toString().contains("Bash -> "), result.get("final").toString());
    }

    @Test
    void askAgentAnswersWithCodebaseAndKnowledgeResults() throws Exception {
        // The knowledge file is written before the scenario runs, so it exists when the ask agent
        // searches.
        Path base = Files.createDirectories(AgentTestHost.knowledgeDir().resolve("guides"));
        Files.writeString(base.resolve("next.md"), "How next works: next returns count plus one.",
            StandardCharsets.UTF_8);
        Map<String, Object> result = AgentTestHost.run(AskQuestion.class);
        // Exactly one tool call is expected before the call-free answer.
        assertEquals(List.of("codebase_search"), result.get("tools"));
        assertTrue(result.get("final").toString().contains("src/App.java"), result.get("final").toString());
        assertTrue(result.get("references").toString().contains("next returns count plus one"),
            result.get("references").toString());
    }

    @Test
    void cloudCoreAgentPreviewsItsChangeAndWritesItOnAccept() throws Exception {
        assertChangePreviewedAndAccepted(AgentTestHost.run(CloudCoreChange.class));
    }

    @Test
    void pageListsTheServersAgentsAndStoryToCodeWorksFromARequirementsFunctionPoint() throws Exception {
        // IR holds the only requirement that names a change; SR-2 sits under SR, so it must not be
        // listed once IR is the chosen source.
        Path source = Files.createDirectories(AgentTestHost.requirementsDir().resolve("IR"));
        Files.writeString(source.resolve("IR-1.md"), "# Counter start value\nThe counter starts at seven.\n"
            + "- replace \"int count = 1;\" with \"int count = 7;\" in src/App.java\n", StandardCharsets.UTF_8);
        Files.createDirectories(AgentTestHost.requirementsDir().resolve("SR"));
        Files.writeString(AgentTestHost.requirementsDir().resolve("SR/SR-2.md"), "Other\n- read README.md\n",
            StandardCharsets.UTF_8);
        Map<String, Object> result = AgentTestHost.run(AgentsAndRequirements.class);
        // the primary agents the server was started with, in its order; the sub-agent only in the details
        assertEquals("[CodeMate:Ask, CodeAgent:Code Agent, req2code:Story to Code]", result.get("agents").toString());
        String detail = result.get("detail").toString();
        assertTrue(detail.contains("req2code-rules") && detail.contains("Coding Rules")
            && detail.contains("coder-large"), detail);
        // The sources come back as JSON text, IR before SR.
        assertEquals("[\"IR\",\"SR\"]", result.get("sources").toString());
        String requirements = result.get("requirements").toString();
        // Only IR-1 may appear, because the scenario switched the source to IR before listing
        // requirements.
        assertTrue(requirements.contains("IR-1") && !requirements.contains("SR-2"), requirements);
        assertTrue(result.get("prompt").toString().startsWith("Requirement IR-1: Counter start value"),
            result.get("prompt").toString());
        assertChangePreviewedAndAccepted(result);
    }

    /**
     * Shared by the CloudCore and story-to-code tests: the diff view's flag and proposed text, the
     * file unchanged before the accepted call, and changed after it.
     */
    private static void assertChangePreviewedAndAccepted(Map<String, Object> result) {
        assertEquals(true, result.get("previewed"));
        assertTrue(result.get("preview").toString().contains("int count = 7;"), result.get("preview").toString());
        assertTrue(result.get("beforeAccept").toString().contains("int count = 1;"));
        assertTrue(result.get("afterAccept").toString().contains("int count = 7;"));
    }

    /**
     * Plays the page: executes each tool call of the latest answer, until an answer has none.
     */
    abstract static class Round extends AgentScenario {
        /**
         * One name per executed call, in turn order.
         */
        protected final List<String> tools = new ArrayList<>();

        /**
         * Stays null if ten turns pass without an answer free of function calls.
         */
        protected String finalText;

        /**
         * The responseDone count is taken before asking, so a turn only proceeds once a new done
         * message arrives. Counting from zero could let an older one end the wait at once.
         */
        void play(String agentId, String question, boolean agentMode) throws Exception {
            int done = page.ofType("responseDone").size();
            ask(agentId, question, agentMode);
            for (int turn = 0; turn < 10; turn++) {
                // Copied into its own variable because the lambda below can only capture an
                // effectively final value.
                int before = done;
                page.await(message -> page.ofType("responseDone").size() > before, 20000);
                done = page.ofType("responseDone").size();
                JSONObject answer = lastAnswer();
                JSONArray calls = functionCalls(answer);
                if (calls.isEmpty()) {
                    finalText = answer.getString("value");
                    return;
                }
                // Only the first call of an answer is executed; any others in the same answer are
                // ignored.
                JSONObject call = calls.getJSONObject(0);
                tools.add(call.getString("name"));
                // The hook runs before execution, while the model's proposal is still shown and
                // not yet applied.
                beforeExecute(call);
                // Waiting for the previous answer's reader to end keeps the executeTool message
                // from being taken as a second concurrent question.
                awaitAnswerDone();
                executeTool(agentId, call.getString("name"), call.getJSONObject("arguments"), "ok", "code");
            }
        }

        /**
         * Does nothing by default; CodeAgentTask overrides it to capture the diff preview.
         */
        void beforeExecute(JSONObject call) {
        }

        /**
         * Scans addResponse messages from the newest back and skips those without a value. If none
         * has one, it throws.
         */
        private JSONObject lastAnswer() {
            List<JSONObject> answers = page.ofType("addResponse");
            for (int i = answers.size() - 1; i >= 0; i--) {
                if (answers.get(i).getString("value") != null) {
                    return answers.get(i);
                }
            }
            throw new AssertionError("no answer on the page");
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class CodeAgentTask extends Round implements Callable<Map<String, Object>> {
        /**
         * Stays empty if no Edit call was seen or the service had no diff view at that moment.
         */
        private String preview = "";

        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            play("CodeAgent", "todo; read src/App.java; search count; replace \"int count = 1;\" with "
                + "\"int count = 5;\" in src/App.java; run ls src", false);
            Map<String, Object> result = new HashMap<>();
            result.put("tools", tools);
            result.put("preview", preview);
            result.put("file", Files.readString(folder.resolve("src/App.java")));
            result.put("final", finalText);
            return result;
        }

        @Override
        void beforeExecute(JSONObject call) {
            // Read before the Edit call executes, so the preview reflects the proposal rather than
            // the saved file.
            DiffView diffView = CodeAgentService.getInstance(project).getDiffView();
            if ("Edit".equals(call.getString("name")) && diffView != null) {
                preview = String.valueOf(diffView.getModelOutPutContent());
            }
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class StoryToCode extends AgentScenario implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            ask(agent(), "replace \"int count = 1;\" with \"int count = 7;\" in src/App.java", false);
            page.await(message -> "responseDone".equals(message.getString("type")), 20000);
            awaitAnswerDone();
            return acceptChange();
        }

        /**
         * Reads the diff view and the file before approval, then approves, then reads the file
         * again.
         */
        Map<String, Object> acceptChange() throws Exception {
            Map<String, Object> result = new HashMap<>();
            DiffView diffView = AgentService.getInstance(project).getDiffView();
            result.put("previewed", diffView.isOriginalContent());
            result.put("preview", diffView.getModelOutPutContent());
            result.put("beforeAccept", Files.readString(folder.resolve("src/App.java")));
            // the page's approval sends back the call the answer carried
            JSONObject call = null;
            for (JSONObject answer : page.ofType("addResponse")) {
                call = functionCalls(answer).isEmpty() ? call : functionCalls(answer).getJSONObject(0);
            }
            executeTool(agent(), call.getString("name"), call.getJSONObject("arguments"), "ok", "code");
            // Waits for returnSaveContent, so the file is read only after the accepted change was
            // written.
            page.await(message -> "returnSaveContent".equals(message.getString("type")), 20000);
            result.put("afterAccept", Files.readString(folder.resolve("src/App.java")));
            return result;
        }

        /**
         * The agent id that both asking and accepting use; subclasses override it to reuse the
         * flow.
         */
        String agent() {
            return "req2code";
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class CloudCoreChange extends StoryToCode {
        @Override
        String agent() {
            // Only the id differs from story-to-code; the question and acceptance are inherited
            // unchanged.
            return "CodeAgent（CloudCore）";
        }
    }

    /**
     * Runs inside the plug-in's class loader: the page's agent list and an agent's details, then the story-to-code
     * page: requirement sources, one chosen, its requirements, a requirement's function points, a function point's
     * prompt asked to the agent, its change accepted.
     */
    public static class AgentsAndRequirements extends StoryToCode {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            Map<String, Object> result = new HashMap<>();
            // Each listed agent becomes "agentId:enName", kept in the order the page returned
            // them.
            JSONArray agents = JSON.parseArray(pageAnswer("getPromptGPTsList", "{}", "returnPromptGPTsList"));
            List<String> listed = new ArrayList<>();
            agents.forEach(agent -> listed.add(((JSONObject) agent).getString("agentId") + ":"
                + ((JSONObject) agent).getString("enName")));
            result.put("agents", listed);
            result.put("detail", pageAnswer("getAgentDetailInfo", "{\"agent_id\":\"req2code\"}",
                "returnAgentDetailInfo"));
            result.put("sources", JSON.parseObject(pageAnswer("getRequirementSource", "", "returnRequirementSource"))
                .getJSONArray("list"));
            // No answer type is given, so pageAnswer returns right after sending the message.
            pageAnswer("updateRequirementSource", "IR", null);
            result.put("requirements", pageAnswer("getDisplayRequirements",
                "{\"pageNum\":1,\"pageSize\":10,\"requirementNo\":\"\"}", "returnDisplayRequirements"));
            // The first function point of IR-1 supplies the id whose prompt is asked next.
            JSONObject point = JSON.parseObject(pageAnswer("getDisplayFunctionPoints", "{\"requirementNo\":\"IR-1\"}",
                "returnDisplayFunctionPoints")).getJSONArray("list").getJSONObject(0);
            String prompt = pageAnswer("getFunctionPointPrompt", "{\"id\":\"" + point.getString("id") + "\"}",
                "returnFunctionPointPrompt");
            result.put("prompt", prompt);
            ask(agent(), prompt, false);
            page.await(message -> "responseDone".equals(message.getString("type")), 20000);
            awaitAnswerDone();
            // The acceptance results join the same map as the page queries.
            result.putAll(acceptChange());
            return result;
        }

        /** Sends a page message and returns the value of the page's answer of the given type (as text). */
        private String pageAnswer(String type, String value, String answerType) throws InterruptedException {
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put("value", value);
            send(message.toJSONString());
            // A null answer type means no reply is awaited, and an empty string is returned.
            if (answerType == null) {
                return "";
            }
            // A string value is returned as is; any other value is serialised back to JSON text,
            // so a list arrives as a JSON array string.
            Object answer = page.await(posted -> answerType.equals(posted.getString("type")), 20000).get("value");
            return answer instanceof String ? (String) answer : JSON.toJSONString(answer);
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class AskQuestion extends Round implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            // This is the only scenario that asks with agent mode set to true.
            play("CodeMate", "Explain next count.", true);
            Map<String, Object> result = new HashMap<>();
            result.put("tools", tools);
            result.put("final", finalText);
            StringBuilder references = new StringBuilder();
            // Answers without references are appended too; StringBuilder.append(Object) writes a
            // null value as the text "null".
            page.ofType("addResponse").forEach(message -> references.append(message.get("references")));
            result.put("references", references.toString());
            return result;
        }
    }
}
