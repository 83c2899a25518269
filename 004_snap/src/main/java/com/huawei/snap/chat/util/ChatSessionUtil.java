package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地会话历史存储
 *
 * Each chat session the page reports is kept as one JSON file {@code <chatId>.json} in
 * {@code <user.home>/.snap/chat-sessions}: its base info (chatId, title, times and any other fields the page
 * sends) and its messages. The page sends a new session in pieces (state "start", "transferring", "end"),
 * each piece carrying part of the messages.
 */
public final class ChatSessionUtil {
    private static final Logger log = LoggerFactory.getLogger(ChatSessionUtil.class);

    /**
     * Messages per page when a session is sent back to the page.
     */
    private static final int PAGE_SIZE = 20;

    private static final String MESSAGES = "messages";

    private static final String BASE_INFO = "baseInfo";

    private ChatSessionUtil() {
    }

    /**
     * 新增会话数据 (one piece of a new session)
     *
     * @param value chatId, state, messages (array or JSON text) and base fields
     */
    public static synchronized void addChatSessionInfo(JSONObject value) {
        String chatId = value.getString("chatId");
        if (StringUtils.isBlank(chatId)) {
            return;
        }
        JSONObject session = "start".equals(value.getString("state")) ? null : read(chatId);
        if (session == null) {
            session = newSession(chatId);
        }
        session.getJSONArray(MESSAGES).addAll(messagesOf(value));
        mergeBaseInfo(session.getJSONObject(BASE_INFO), value);
        write(chatId, session);
    }

    /**
     * 更新会话数据: base fields are merged; messages, when given, replace the stored ones
     *
     * @param value chatId and the fields to change
     */
    public static synchronized void updateChatSessionInfo(JSONObject value) {
        String chatId = value.getString("chatId");
        if (StringUtils.isBlank(chatId)) {
            return;
        }
        JSONObject session = read(chatId);
        if (session == null) {
            session = newSession(chatId);
        }
        if (value.containsKey(MESSAGES)) {
            session.put(MESSAGES, messagesOf(value));
        }
        mergeBaseInfo(session.getJSONObject(BASE_INFO), value);
        write(chatId, session);
    }

    /**
     * 删除会话数据
     *
     * @param chatId chat id
     */
    public static synchronized void deleteChatSessionInfo(String chatId) {
        if (StringUtils.isBlank(chatId)) {
            return;
        }
        try {
            Files.deleteIfExists(fileOf(chatId));
        } catch (IOException e) {
            log.warn("Delete chat session {} failed: {}", chatId, e.getMessage());
        }
    }

    /**
     * 会话历史列表: {"list": [base info, …]}, the latest updated first
     *
     * @return the list
     */
    public static synchronized JSONObject getChatSessionInfoList() {
        List<JSONObject> infos = new ArrayList<>();
        Path dir = directory();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
                for (Path file : files) {
                    JSONObject session = parse(file);
                    if (session != null) {
                        infos.add(session.getJSONObject(BASE_INFO));
                    }
                }
            } catch (IOException e) {
                log.warn("Read chat sessions failed: {}", e.getMessage());
            }
        }
        infos.sort(Comparator.comparingLong((JSONObject info) -> info.getLongValue("updateTime")).reversed());
        JSONObject result = new JSONObject();
        result.put("list", new JSONArray(new ArrayList<>(infos)));
        return result;
    }

    /**
     * 会话基本信息
     *
     * @param chatId chat id
     * @return base info, empty when the session is unknown
     */
    public static synchronized JSONObject getChatSessionMessageInfo(String chatId) {
        JSONObject session = read(chatId);
        return session == null ? new JSONObject() : session.getJSONObject(BASE_INFO);
    }

    /**
     * 会话消息分页
     *
     * @param chatId chat id
     * @return the messages in pages of {@link #PAGE_SIZE}
     */
    public static synchronized List<JSONArray> getChatSessionInfoPageList(String chatId) {
        List<JSONArray> pages = new ArrayList<>();
        JSONObject session = read(chatId);
        if (session == null) {
            return pages;
        }
        JSONArray messages = session.getJSONArray(MESSAGES);
        for (int start = 0; start < messages.size(); start += PAGE_SIZE) {
            pages.add(new JSONArray(new ArrayList<>(messages.subList(start, Math.min(start + PAGE_SIZE, messages.size())))));
        }
        return pages;
    }

    private static JSONObject newSession(String chatId) {
        JSONObject baseInfo = new JSONObject();
        baseInfo.put("chatId", chatId);
        baseInfo.put("createTime", System.currentTimeMillis());
        JSONObject session = new JSONObject();
        session.put(BASE_INFO, baseInfo);
        session.put(MESSAGES, new JSONArray());
        return session;
    }

    private static JSONArray messagesOf(JSONObject value) {
        Object messages = value.get(MESSAGES);
        if (messages instanceof JSONArray) {
            return (JSONArray) messages;
        }
        if (messages instanceof String && StringUtils.isNotBlank((String) messages)) {
            return JSON.parseArray((String) messages);
        }
        return new JSONArray();
    }

    private static void mergeBaseInfo(JSONObject baseInfo, JSONObject value) {
        value.forEach((key, fieldValue) -> {
            if (!MESSAGES.equals(key) && !"state".equals(key) && !"isAddNewSession".equals(key)) {
                baseInfo.put(key, fieldValue);
            }
        });
        baseInfo.put("updateTime", System.currentTimeMillis());
    }

    private static Path directory() {
        return Paths.get(System.getProperty("user.home"), ".snap", "chat-sessions");
    }

    private static Path fileOf(String chatId) {
        // the id names a file: keep it to one plain path segment
        return directory().resolve(chatId.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
    }

    private static JSONObject read(String chatId) {
        if (StringUtils.isBlank(chatId)) {
            return null;
        }
        Path file = fileOf(chatId);
        return Files.isRegularFile(file) ? parse(file) : null;
    }

    private static JSONObject parse(Path file) {
        try {
            return JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            log.warn("Read chat session {} failed: {}", file, e.getMessage());
            return null;
        }
    }

    private static void write(String chatId, JSONObject session) {
        try {
            Files.createDirectories(directory());
            Files.writeString(fileOf(chatId), session.toJSONString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Write chat session {} failed: {}", chatId, e.getMessage());
        }
    }
}
