/*
 * A process-wide singleton that keeps, for each project key, a copy of the last task parameters
 * stored. Both storing and reading copy the map, so callers can change what they pass in or get
 * back without touching the cache.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个工程最近一次CodeAgent请求的任务参数，重新回答时复用
 */
public final class TaskParameterCache {
    private static final TaskParameterCache INSTANCE = new TaskParameterCache();

    private final Map<String, Map<String, Object>> cache = new ConcurrentHashMap<>();

    private TaskParameterCache() {
    }

    public static TaskParameterCache getInstance() {
        return INSTANCE;
    }

    /**
     * 缓存任务参数（副本）
     *
     * @param projectId 用户id_工程名
     * @param taskParameters 任务参数
     */
    public void addCache(String projectId, Map<String, Object> taskParameters) {
        cache.put(projectId, new HashMap<>(taskParameters));
    }

    /**
     * 取缓存的任务参数（副本），没有时为空
     *
     * @param projectId 用户id_工程名
     * @return 任务参数
     */
    public Map<String, Object> getParameter(String projectId) {
        // An unknown key yields a new, empty, changeable map rather than null.
        return new HashMap<>(cache.getOrDefault(projectId, Map.of()));
    }
}
