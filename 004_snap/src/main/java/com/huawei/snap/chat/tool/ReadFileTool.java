/*
 * Returns the text of a project file to the model for read_file, reading through
 * ReplaceInFileTool.readContent and cutting very long files.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.intellij.openapi.project.Project;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * read_file：读取工程内文件的内容发回模型
 */
public class ReadFileTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(ReadFileTool.class);

    /**
     * 单次返回的最大字符数
     */
    private static final int MAX_LENGTH = 100000;

    private final Project project;

    public ReadFileTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolUseInfo, Project project) {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        AgentToolResultSender.execute(this, messageObj, project, ToolsType.READ_FILE.getToolName(),
            arguments -> readFile(project, arguments.getString("path")));
    }

    /**
     * 读取文件
     *
     * @param project 工程
     * @param path 路径（相对工程根目录或工程内的绝对路径）
     * @return 文件内容或错误说明
     */
    public String readFile(Project project, String path) {
        if (StringUtils.isBlank(path)) {
            return "Error: missing path.";
        }
        // null means the file was not found; the reply tells the model to use paths relative to
        // the project root.
        String content = ReplaceInFileTool.readContent(project, path);
        if (content == null) {
            log.info("read_file: {} not found", path);
            return "Error: the file " + path + " does not exist in the project. "
                + "Only relative paths from project root are supported.";
        }
        // A 150000-character file returns its first 100000 characters plus a note giving 150000 as
        // the total.
        if (content.length() > MAX_LENGTH) {
            return content.substring(0, MAX_LENGTH) + "\n... (file truncated, " + content.length()
                + " characters in total)";
        }
        return content;
    }
}
