/*
 * Defines the fixed set of built-in agent tools. Each entry pairs the name the model uses in a
 * tool call with the class that runs it and the argument keys that call must carry.
 * CodeAgentToolsArguments builds its required-argument lookup from these entries.
 * CodeAgentBaseToolAbs instantiates each class once, by reflection, into its name-keyed registry,
 * so a new tool needs a constant here and a no-argument constructor on its class.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.tools.AskUserQuestionTool;
import com.huawei.snap.chat.agent.codeagent.tools.BashExecutionTool;
import com.huawei.snap.chat.agent.codeagent.tools.CodeAgentBaseToolAbs;
import com.huawei.snap.chat.agent.codeagent.tools.CodebaseHcTool;
import com.huawei.snap.chat.agent.codeagent.tools.CodebaseTool;
import com.huawei.snap.chat.agent.codeagent.tools.EditTool;
import com.huawei.snap.chat.agent.codeagent.tools.GlobTool;
import com.huawei.snap.chat.agent.codeagent.tools.GrepTool;
import com.huawei.snap.chat.agent.codeagent.tools.RagSearchTool;
import com.huawei.snap.chat.agent.codeagent.tools.ReadTool;
import com.huawei.snap.chat.agent.codeagent.tools.TaskTool;
import com.huawei.snap.chat.agent.codeagent.tools.TodoWriteListTool;
import com.huawei.snap.chat.agent.codeagent.tools.WriteTool;

import java.util.List;

/**
 * CodeAgent tool type enum
 *
 */
public enum CodeAgentToolTypeEnum {
    EDIT("Edit", EditTool.class, List.of("file_path", "old_string", "new_string")),
    WRITE("Write", WriteTool.class, List.of("file_path", "content")),
    GLOB("Glob", GlobTool.class, List.of("pattern")),
    GREP("Grep", GrepTool.class, List.of("pattern")),
    BASH("Bash", BashExecutionTool.class, List.of("command")),
    READ("Read", ReadTool.class, List.of("file_path")),
    TASK("Task", TaskTool.class, List.of("description", "prompt", "subagent_type")),
    /**
     * This name is snake_case, unlike the others, and the required-argument lookup matches names
     * exactly, so it must match what the model sends character for character.
     */
    ASK_FOLLOW_UP_QUESTION("ask_followup_question", AskUserQuestionTool.class, List.of("question")),
    TODO_WRITE("TodoWrite",TodoWriteListTool.class, List.of("todos")),
    RAG_SEARCH("RagSearch", RagSearchTool.class, List.of("query","knowledgeIds")),
    /**
     * The class is chosen once, when the enum is initialised, from VersionUtil.isHc(). A later
     * change in that result does not switch the class held here or the instance registered in
     * CodeAgentBaseToolAbs.
     */
    CODEBASE_SEARCH("CodebaseSearch", VersionUtil.isHc() ? CodebaseHcTool.class : CodebaseTool.class, List.of("query")),
    ;

    /**
     * Must stay distinct across constants, because CodeAgentToolsArguments collects these names
     * with Collectors.toMap, which throws on a duplicate key.
     */
    private final String toolName;

    private Class<? extends CodeAgentBaseToolAbs> clazz;

    /**
     * 工具必填的参数名
     */
    private final List<String> toolRequireAragmentList;

    CodeAgentToolTypeEnum(String toolName, Class<? extends CodeAgentBaseToolAbs> clazz,
                          List<String> toolRequireAragmentList) {
        this.toolName = toolName;
        this.clazz = clazz;
        this.toolRequireAragmentList = toolRequireAragmentList;
    }

    public String getToolName() {
        return toolName;
    }

    public Class<? extends CodeAgentBaseToolAbs> getClazz() {
        return clazz;
    }

    /**
     * The lists come from List.of, so they are immutable and the required names cannot be altered
     * through this getter.
     */
    public List<String> getToolRequireAragmentList() {
        return toolRequireAragmentList;
    }
}
