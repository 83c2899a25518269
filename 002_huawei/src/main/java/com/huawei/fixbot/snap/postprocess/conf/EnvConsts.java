/*
 * Holds path constants for the check tools: rule-set JSON files relative to the code-check home,
 * and a tools directory with relative subpaths for pylint and for the Windows python executable.
 */
package com.huawei.fixbot.snap.postprocess.conf;

import com.huawei.fixbot.common.constant.EnvConstants;

import java.io.File;

/**
 * @Description 环境常量
 */
public class EnvConsts {

    /**
     * 工具规则文件相对于{@link EnvConstants#CODE_CHECK_HOME_PATH}路径
     */
    public static final String[] RULE_SET_JSON_FILE_PATH_ARRAY = {"rules/HuaweiJava5-all.json", "rules/HuaweiPython3.json", "rules/HuaweiC5.json", "rules/HuaweiCPP5.json"};

    /**
     * The tools directory is built once, at class initialization, by appending "tools" to the
     * code-check home with the platform separator.
     */
    public final static String TOOL_DIR = EnvConstants.CODE_CHECK_HOME_PATH + File.separator + "tools";
    /**
     * 定义 检查工具安装目录相对于 {@link #TOOL_DIR}的相对路径
     */
    public static final String PYLINT_RELATED_PATH = "python" + File.separator + "pylint";

    /**
     * win环境下python的路径,用于执行python命令
     */
    public static final String PYTHON_RELATED_PATH = "python" + File.separator + "python3" + File.separator + "win";


    public EnvConsts() {
    }
}
