/*
 * Turns answer content into line-count strings for reporting and copies fields from a stream
 * response or a finished answer into a RequestDottingInfoBuilder. A null builder, or a null
 * response, is ignored.
 */
package com.huawei.snap.dotting;

import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestStatusType;

import org.apache.commons.lang3.StringUtils;

/**
 * 打点工具
 */
public final class DottingUtil {
    private DottingUtil() {
    }

    /**
     * 内容行数
     *
     * @param content 内容
     * @return 行数文本，空内容为"0"
     */
    public static String getContentLine(String content) {
        if (StringUtils.isEmpty(content)) {
            return "0";
        }
        // Splits on any line break with limit -1, which keeps trailing empty pieces, so "a\nb\n"
        // counts 3 and "a\r\nb" counts 2.
        return String.valueOf(content.split("\\R", -1).length);
    }

    /**
     * 替换（写入）内容的行数
     *
     * @param content 内容；为差异内容时只计新增行
     * @param isDiffContent 是否差异内容
     * @return 行数文本
     */
    public static String getReplaceContentLine(String content, boolean isDiffContent) {
        if (!isDiffContent) {
            return getContentLine(content);
        }
        if (StringUtils.isEmpty(content)) {
            return "0";
        }
        // Counts only added lines of diff text and skips the "+++" file header; "+++ b/x\n+a\n-b\n
        // c" gives 1.
        long added = content.lines().filter(line -> line.startsWith("+") && !line.startsWith("+++")).count();
        return String.valueOf(added);
    }

    /**
     * 用流式响应的首包更新打点信息
     *
     * @param builder 打点信息
     * @param response 响应
     */
    public static void updateRequestDottingInfo(RequestDottingInfoBuilder builder, ChatStreamResponse response) {
        if (builder == null || response == null) {
            return;
        }
        // Only non-blank fields overwrite, so a later packet with blank values keeps the earlier
        // ones.
        if (StringUtils.isNotBlank(response.getId())) {
            builder.setRequestId(response.getId());
        }
        if (StringUtils.isNotBlank(response.getChatId())) {
            builder.setChatId(response.getChatId());
        }
        if (StringUtils.isNotBlank(response.getModel())) {
            builder.setModelId(response.getModel());
        }
        if (StringUtils.isNotBlank(response.getPrompt())) {
            builder.setInputContent(response.getPrompt());
        }
    }

    /**
     * 用已渲染的回答更新打点信息
     *
     * @param builder 打点信息
     * @param completionTokens 输出token数
     * @param output 已输出内容
     * @param status 状态
     */
    public static void updateRequestDottingInfo(RequestDottingInfoBuilder builder, int completionTokens,
        String output, RequestStatusType status) {
        if (builder == null) {
            return;
        }
        // Unlike the response overload, these fields are overwritten unconditionally, even with a
        // null output.
        builder.setCompletionTokens(completionTokens);
        builder.setModelOutput(output);
        builder.setRequestStatus(status);
    }
}
