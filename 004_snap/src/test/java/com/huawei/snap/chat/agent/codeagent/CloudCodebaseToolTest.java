package com.huawei.snap.chat.agent.codeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.chat.agent.AgentScenario;
import com.huawei.snap.chat.agent.AgentTestHost;
import com.huawei.stubs.server.AgentModule;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The code agent's cloud codebase search, which the internal edition uses (this class runs in a JVM of its own).
 */
class CloudCodebaseToolTest {
    static {
        System.setProperty("codeelf.release.type", "internal");
    }

    @Test
    void anEmptyQueryIsAnsweredWithAnEmptyResult() throws Exception {
        assertEquals("[]", AgentTestHost.run(EmptyQuery.class).get("CodebaseSearch"));
    }

    /** Runs inside the plug-in's class loader. */
    public static class EmptyQuery extends AgentScenario implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            openProject();
            int seen = AgentModule.receivedRequests().size();
            executeTool("CodeAgent", "CodebaseSearch", args("query", ""), "ok", "code");
            return Map.of("CodebaseSearch", toolResultOf(nextRequest(seen)));
        }
    }
}
