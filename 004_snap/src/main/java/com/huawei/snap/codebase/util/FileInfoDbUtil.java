/*
 * Keeps a per-project flag that a codebase scan is running, stored as the presence of the project
 * in a concurrent map. startBuilding uses putIfAbsent so only one caller wins, and that caller
 * must later call finishBuilding, which removes the entry.
 */
package com.huawei.snap.codebase.util;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地代码库（AgentCodebaseSearch的代码段缓存）的构建状态（每个工程）
 */
public final class FileInfoDbUtil {
    private static final Map<Project, Boolean> BUILDING = new ConcurrentHashMap<>();

    private FileInfoDbUtil() {
    }

    /**
     * 工程的本地代码库是否正在构建
     *
     * @param project 工程
     * @return 是否构建中
     */
    public static boolean isBuilding(Project project) {
        // A project with no entry reads as not building.
        return BUILDING.getOrDefault(project, Boolean.FALSE);
    }

    /**
     * 标记构建开始，已在构建时返回false
     *
     * @param project 工程
     * @return 是否由本次调用开始构建
     */
    public static boolean startBuilding(Project project) {
        return BUILDING.putIfAbsent(project, Boolean.TRUE) == null;
    }

    /**
     * 标记构建结束
     *
     * @param project 工程
     */
    public static void finishBuilding(Project project) {
        BUILDING.remove(project);
    }
}
