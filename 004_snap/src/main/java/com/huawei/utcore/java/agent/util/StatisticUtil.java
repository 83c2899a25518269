package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.intellij.openapi.project.Project;

/**
 * Counts reported about a DT-agent task.
 */
public final class StatisticUtil {
    private StatisticUtil() {
    }

    /**
     * The number of lines the task added to the test file (final minus original, never below 0),
     * as text.
     */
    public static String getDotContentLine(Project project) {
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        int added = lines(state.getFinalTestFileContent()) - lines(state.getOriTestFileContent());
        return String.valueOf(Math.max(0, added));
    }

    private static int lines(String text) {
        return text == null || text.isEmpty() ? 0 : text.split("\n").length;
    }
}
