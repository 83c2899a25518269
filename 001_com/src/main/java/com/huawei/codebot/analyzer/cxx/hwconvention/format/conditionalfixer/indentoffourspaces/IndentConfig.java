/*
 * Loads the indent rule's JSON settings, whose file is named after the indent-check rule id, and
 * reports whether alignment is enabled. getInstance keeps one shared instance, and
 * isConfiguredAlign reads the "align" key from it.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.indentoffourspaces;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.CxxOneClickConfig;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndentConfig extends BaseJSONConfig {
    private static final Logger logger = LoggerFactory.getLogger(IndentConfig.class);
    /**
     * Built on the first getInstance call and returned by every later call.
     */
    private static volatile IndentConfig config = null;

    protected IndentConfig() throws CodeBotRuntimeException {
    }

    @Override
    public String getFileName() {
        return DefectFixerType4C.C_RULE_ID_INDENT_CHECK.toString();
    }

    public static synchronized BaseJSONConfig getInstance() throws CodeBotRuntimeException{
        if(config != null){
            return config;
        }
        synchronized (CxxOneClickConfig.class){
            config = new IndentConfig();
            return config;
        }
    }

    public static boolean isConfiguredAlign() {
        String userCfg = null;
        // A lookup failure is only logged and leaves userCfg null, so it enables alignment just
        // like a missing key. Any other value enables it only when it reads "true", ignoring case.
        try {
            userCfg = IndentConfig.getInstance().getJsonValue("align");
        } catch (CodeBotRuntimeException e) {
            logger.error("Get json error: " + e.getMessage());
        }
        // 默认开启
        if (userCfg == null) {
            return true;
        }
        // 如果配置文件中有对应节点，并且不为true，则关闭
        return userCfg.toLowerCase(Locale.ROOT).equals("true");
    }
}
