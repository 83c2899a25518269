/*
 * Constants for the common module: tool window and scene ids, UI sizes, language and mode codes,
 * storage paths and file names. Interface fields are implicitly public static final. Values such
 * as the data home folder, the localized window title and the project-level paths are therefore
 * computed once, when the interface is first initialized.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.i18n.I18nBundle;

import java.awt.Dimension;
import java.io.File;

public interface Constants {
    /**
     * 聚焦窗口id
     */
    String TOOL_WINDOW_ID = "huawei.codespiritToolWindow";

    /**
     * 模块名
     */
    String MODULE_NAME = "common";

    /**
     * 代码精灵数据存储地址
     */
    String CODE_ELF_HOME = System.getProperties().getProperty("user.home") + File.separator + ".codeElves";

    /**
     * 换行符
     */
    char LINE_BREAK = '\n';

    /**
     * 代码生成窗口title
     */
    String CODE_GENERATION_CONTENT_NAME = I18nBundle.message("code.generation.toolwindow.display.name");

    /**
     * 流式结束标志
     */
    String DONE_FLAG = "[DONE]";

    /**
     * 修改建议场景
     */
    String EDIT_SUGGESTION_SCENE = "edit_suggestion";

    /**
     * 代码补全场景
     */
    String CODE_COMPLETION_SCENE = "code_completion";

    /**
     * LABEL标签宽度
     */
    int LABEL_WIDTH = 15;

    /**
     * RADIO宽度
     */
    int RADIO_WIDTH = 10;

    /**
     * LABEL 固定宽度
     */
    Dimension DEFAULT_LABEL_WIDTH = new Dimension(LABEL_WIDTH, 0);

    /**
     * RADIO 固定宽度
     */
    Dimension DEFAULT_RADIO_WIDTH = new Dimension(RADIO_WIDTH, 0);

    /**
     * 中文
     */
    int LANG_ZH = 1;

    /**
     * 英文
     */
    int LANG_EN = 2;

    /**
     * 免打扰模式
     */
    int NO_DISTURB_MODE = 0;

    /**
     * 提示信息展示区域和后处理区域
     */
    int ADD_TO_CHAT = 1;

    /**
     * 查看提示说明
     */
    int CODE_GENERATION_TIPS_SHOW = 2;

    /**
     * 快捷键设置
     */
    int CODE_GENERATION_SHORTCUT_SHOW = 3;

    /**
     *  UT生成开关开启
     */
    String ENABLE_UT_GENERATION = "enabled";

    /**
     * IDEA Local LLMs插件ID
     */
    String IDEA_COMPLETION_PLUGIN_ID = "org.jetbrains.completion.full.line";

    /**
     * 工程级日志和缓存文件夹路径
     */
    String PROJECT_LEVEL_CACHE_PATH = File.separator + VersionUtil.getProjectLevelRootName() + File.separator;
    /**
     * Built from PROJECT_LEVEL_CACHE_PATH, which starts and ends with the separator. With root
     * name r on a Unix-like system this gives /r/temp/, and ACCEPT_DIR gives /r/temp/accept with
     * no trailing separator.
     */
    String TEMP_DIR = PROJECT_LEVEL_CACHE_PATH + "temp" + File.separator;
    String ACCEPT_DIR = TEMP_DIR + "accept";

    /**
     * MCP配置文件文件夹
     */
    String MCP_SETTINGS_DIR = File.separator + VersionUtil.getProjectLevelRootName() + File.separator + "mcp" + File.separator;

    /**
     * 应用商店工具名称
     */
    String MCPMARKETPLACE_NAME = "McpMarketPlace";
    String CODE_REPOSITORY_PROFILE = "no_information_gathering.key";
    String CODE_FILE_PROFILE = "is_kia_files.txt";
    /**
     * Differs from MCPMARKETPLACE_NAME only in the case of one letter, so the two are not
     * interchangeable in exact comparisons.
     */
    String MCPMARKETPLACE_TOOLWINDOW = "McpMarketplace";
}
