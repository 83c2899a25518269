/*
 * Turns merged tool calls into plugin outputs of type function_call, each with a name and parsed
 * arguments, so it can run on an unfinished stream. Calls without a function name are skipped, and
 * arguments that are blank, parse to null or aren't valid JSON yet become an empty object.
 */
package com.huawei.snap.llm.postprocess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.llm.entity.ToolCallsEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把聚合后的工具调用转成插件使用的function_call输出。
 * 参数尚未输出完整（不是合法JSON）时，该调用的arguments为空对象。
 */
public class ToolCallPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(ToolCallPostProcessor.class);

    /**
     * 转换
     *
     * @param toolCalls 工具调用
     * @return function_call输出，跳过没有函数名的调用
     */
    public List<ModelOutPut> process(List<ToolCallsEntity> toolCalls) {
        List<ModelOutPut> outputs = new ArrayList<>();
        // A null list yields an empty list, not null.
        if (toolCalls == null) {
            return outputs;
        }
        for (ToolCallsEntity toolCall : toolCalls) {
            ToolCallsEntity.Function function = toolCall.getFunction();
            if (function == null || StringUtils.isEmpty(function.getName())) {
                continue;
            }
            ModelOutPut output = new ModelOutPut();
            output.setType("function_call");
            output.setName(function.getName());
            output.setArguments(parseArguments(function.getArguments()));
            outputs.add(output);
        }
        return outputs;
    }

    private static JSONObject parseArguments(String arguments) {
        if (StringUtils.isBlank(arguments)) {
            return new JSONObject();
        }
        try {
            JSONObject parsed = JSON.parseObject(arguments);
            return parsed == null ? new JSONObject() : parsed;
        } catch (RuntimeException e) {
            log.debug("tool call arguments not complete yet");
            return new JSONObject();
        }
    }
}
