/*
 * Answers the page's request to parse an expertise file: the path is taken from the message,
 * resolved against the project, and the front-matter attributes and body are put into one JSON
 * value. The reply is sent through ChatMessageManager.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.intellij.openapi.project.Project;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 专家经验服务
 *
 * Reads an expertise file ({@code .mdc}) of the project: the attributes in its front matter (the lines
 * {@code key: value} between the leading {@code ---} lines) and the text after it, and returns them to the page.
 */
public final class ExpertisesService {
    private static final Logger log = LoggerFactory.getLogger(ExpertisesService.class);

    private static final String FRONT_MATTER = "---";

    private ExpertisesService() {
    }

    /**
     * 解析专家经验属性
     *
     * @param project project
     * @param messageValue the file path (relative to the project or absolute), as text or as {"filePath": ...}
     */
    public static void parseExpertInfo(@NotNull Project project, String messageValue) {
        JSONObject result = new JSONObject();
        result.put("type", ChatMessageGetType.RETURN_PARSED_EXPERT_ATTRIBUTE.getType());
        String filePath = filePathOf(messageValue);
        result.put("filePath", filePath);
        JSONObject value = new JSONObject();
        Path path = resolve(project, filePath);
        // A blank path, a missing project base path or a path that is not a regular file all give
        // success false with an empty value.
        if (path == null || !Files.isRegularFile(path)) {
            result.put("success", false);
        } else {
            try {
                parse(Files.readString(path, StandardCharsets.UTF_8), value);
                result.put("success", true);
            } catch (IOException e) {
                log.error("Read expertise file failed: {}", e.getMessage());
                result.put("success", false);
            }
        }
        result.put("value", value);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(result), false, false);
    }

    /**
     * Text starting with { is read as JSON and its filePath is used, empty when absent; any other
     * text is the path itself, trimmed.
     */
    private static String filePathOf(String messageValue) {
        if (StringUtils.isBlank(messageValue)) {
            return "";
        }
        String trimmed = messageValue.trim();
        if (trimmed.startsWith("{")) {
            JSONObject jsonObject = JSON.parseObject(trimmed);
            return StringUtils.defaultString(jsonObject.getString("filePath"));
        }
        return trimmed;
    }

    private static Path resolve(Project project, String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return null;
        }
        Path path = Paths.get(filePath);
        // An existing absolute path is used as is; anything else is joined under the project base
        // path, with backslashes turned to slashes, and normalized.
        if (path.isAbsolute() && Files.exists(path)) {
            return path;
        }
        String basePath = project.getBasePath();
        return basePath == null ? null : Paths.get(basePath, filePath.replace('\\', '/')).normalize();
    }

    private static void parse(String text, JSONObject value) {
        String[] lines = text.split("\\R", -1);
        int body = 0;
        // Front matter is read only when the first line is exactly --- after trimming; with no
        // closing ---, body stays 0, so attributes are still read but the whole text, front matter
        // included, becomes content.
        if (lines.length > 0 && FRONT_MATTER.equals(lines[0].trim())) {
            for (int i = 1; i < lines.length; i++) {
                if (FRONT_MATTER.equals(lines[i].trim())) {
                    body = i + 1;
                    break;
                }
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    value.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
                }
            }
        }
        StringBuilder content = new StringBuilder();
        for (int i = body; i < lines.length; i++) {
            content.append(lines[i]);
            if (i < lines.length - 1) {
                content.append('\n');
            }
        }
        // Lines after the front matter are rejoined with \n and trimmed; e.g. "---\nname:
        // A\n---\nHello" gives name A and content Hello. A content attribute in the front matter
        // is overwritten here.
        value.put("content", content.toString().trim());
    }
}
