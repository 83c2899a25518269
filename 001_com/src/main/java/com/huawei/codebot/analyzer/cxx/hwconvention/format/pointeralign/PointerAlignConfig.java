/*
 * Keeps one shared configuration object for the pointer-alignment check, whose JSON the base
 * config loads under the name of the POINTER_ALIGN fixer type. get() builds the instance on first
 * use and returns the same one afterwards, and getJsonValue reads one string option from that
 * JSON.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.pointeralign;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import org.json.JSONObject;

/**
 * 指针类型定义时的格式检查配置项。
 */
@Deprecated
public class PointerAlignConfig extends BaseJSONConfig {
    /**
     * Shared instance, null until the first get(); volatile so other threads see the instance once
     * it is set.
     */
    private static volatile PointerAlignConfig config = null;

    private PointerAlignConfig() throws CodeBotRuntimeException {
    }

    /**
     * 获得单例本体。
     * @return 已初始化的单例
     * @throws CodeBotRuntimeException 读取配置项失败，抛运行时异常
     */
    public static synchronized PointerAlignConfig get() throws CodeBotRuntimeException {
        if (config != null) {
            return config;
        }

        synchronized (PointerAlignConfig.class) {
            config = new PointerAlignConfig();
        }

        return config;
    }

    /**
     * 获取当前检查项指定的配置文件名称，并返回。
     * @return 配置文件名称
     */
    @Override
    public String getFileName() {
        return DefectFixerType4C.POINTER_ALIGN.toString();
    }

    /**
     * 获取配置项目的内容值，并返回。调用类需要处理key值不存在的异常情况
     * @param keyName 配置项的key值
     * @return 设置保存的config的JSON的key值对应的value
     */
    @Override
    public String getJsonValue(String keyName) {
        JSONObject jsonObj = config.getJSON();
        // Without loaded JSON every key yields "left"; with JSON present, org.json's getString
        // throws JSONException when the key is missing.
        String  pinterAlign = "left";
        if (jsonObj != null) {
            pinterAlign = jsonObj.getString(keyName);
        }
        return pinterAlign;
    }
}
