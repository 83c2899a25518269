/*
 * Maps a conversation mode name to a deny list of tool names; a tool is allowed unless its mode's
 * list contains it. Plan and ask deny the same three tools: writing a file, replacing in a file
 * and running a command. Code denies nothing. A blank or unknown mode falls back to code.
 */
package com.huawei.snap.chat.tool.check;

import com.huawei.snap.chat.tool.ToolsType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 各对话模式下允许模型调用的工具：code模式全部可用，plan与ask模式只读
 */
public enum ModelSupportToolsEnum {
    /**
     * The empty deny list means every tool is allowed in code mode.
     */
    CODE("code", List.of()),
    PLAN("plan", List.of(ToolsType.WRITE_TO_FILE.getToolName(), ToolsType.REPLACE_IN_FILE.getToolName(),
        ToolsType.EXECUTE_COMMAND.getToolName())),
    ASK("ask", List.of(ToolsType.WRITE_TO_FILE.getToolName(), ToolsType.REPLACE_IN_FILE.getToolName(),
        ToolsType.EXECUTE_COMMAND.getToolName()));

    private final String mode;

    /**
     * 该模式下不允许的工具
     */
    private final List<String> unsupportedTools;

    ModelSupportToolsEnum(String mode, List<String> unsupportedTools) {
        this.mode = mode;
        this.unsupportedTools = unsupportedTools;
    }

    public String getMode() {
        return mode;
    }

    /**
     * 按模式名取枚举，空或未知模式按code处理
     *
     * @param mode 模式
     * @return 枚举
     */
    public static ModelSupportToolsEnum of(String mode) {
        if (StringUtils.isNotBlank(mode)) {
            for (ModelSupportToolsEnum value : values()) {
                // Only the input is lowercased, so "ASK" or "Ask" matches ask; the stored mode
                // names must stay lowercase.
                if (value.mode.equals(mode.toLowerCase(Locale.ROOT))) {
                    return value;
                }
            }
        }
        // Reached for a blank mode or a name no constant matches, e.g. "review" gives CODE.
        return CODE;
    }

    /**
     * 工具在该模式下是否可用
     *
     * @param mode 模式
     * @param toolName 工具名
     * @return 是否可用
     */
    public static boolean isSupport(String mode, String toolName) {
        // Returns the negation of deny-list membership, so a tool missing from every list is
        // allowed in all modes.
        return !of(mode).unsupportedTools.contains(toolName);
    }

    /**
     * 写文件（write_to_file / replace_in_file）在该模式下是否可用
     *
     * @param mode 模式
     * @param arguments 写文件工具的参数
     * @return 是否可写
     */
    public static boolean checkWriteIsSupport(String mode, Map<String, String> arguments) {
        // Only write_to_file is checked; replace_in_file is denied in exactly the same modes, so
        // the answer holds for both.
        return isSupport(mode, ToolsType.WRITE_TO_FILE.getToolName());
    }
}
