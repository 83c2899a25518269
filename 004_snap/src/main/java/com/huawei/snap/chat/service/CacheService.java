package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 页面缓存服务
 *
 * Keeps the key/value pairs the chat page asks to save ({@code saveToCache}) for the IDE session, so the page
 * can read them back ({@code getCacheByKey}) after it reloads.
 */
public final class CacheService {
    private static final Logger log = LoggerFactory.getLogger(CacheService.class);

    private static final CacheService INSTANCE = new CacheService();

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    private CacheService() {
    }

    public static CacheService getInstance() {
        return INSTANCE;
    }

    /**
     * 保存缓存
     *
     * @param messageValue JSON text {"key": ..., "value": ...}; a non-string value is kept as JSON text
     */
    public void saveToCache(String messageValue) {
        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(messageValue);
        } catch (RuntimeException e) {
            log.warn("Cache value is not JSON: {}", e.getMessage());
            return;
        }
        if (jsonObject == null || StringUtils.isBlank(jsonObject.getString("key"))) {
            return;
        }
        Object value = jsonObject.get("value");
        if (value == null) {
            cache.remove(jsonObject.getString("key"));
            return;
        }
        cache.put(jsonObject.getString("key"), value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    /**
     * 获取缓存
     *
     * @param key key
     * @return saved value, "" when nothing is saved under the key
     */
    public String getCacheByKey(String key) {
        if (key == null) {
            return "";
        }
        return cache.getOrDefault(key, "");
    }
}
