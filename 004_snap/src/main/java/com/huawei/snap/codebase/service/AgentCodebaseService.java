/*
 * A project service that starts, rebuilds or cancels the local codebase index for agents, handing
 * the work to CodeBaseService. One AtomicBoolean guards both building and clearing, so a call made
 * while another task holds it logs a message and returns false without doing anything. Building
 * runs on a pooled thread and releases the flag in finally. Clearing runs on the caller's thread.
 * rebuild builds only if its clear step got the flag.
 */
package com.huawei.snap.codebase.service;

import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 智能体使用的本地代码库索引: 选中代码智能体时建立, 页面可重建、建立和清除.
 * 同一时刻只运行一个建立/清除任务
 */
public class AgentCodebaseService {
    private static final Logger log = LoggerFactory.getLogger(AgentCodebaseService.class);

    private final Project project;

    /**
     * Taken with compareAndSet on entry and reset in finally, so a failed task still frees it for
     * the next call.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public AgentCodebaseService(Project project) {
        this.project = project;
    }

    public static AgentCodebaseService getInstance(Project project) {
        return project.getService(AgentCodebaseService.class);
    }

    /**
     * 选中智能体后调用: 代码智能体且代码库开关打开时建立索引
     *
     * @param agentId 当前智能体
     */
    public void start(String agentId) {
        // Both checks must pass; a non-code agent or a disabled codebase leaves the index
        // untouched.
        if (AgentUtil.isCodeAgent(agentId) && CodeBaseService.getInstance().isCodeBaseEnabled(project)) {
            buildCodebase();
        }
    }

    /**
     * 配置改变后重建: 先清除再建立
     */
    public void rebuild() {
        // clearCodebase releases the flag before returning, which lets the following build take
        // it; if another task was running, neither step runs.
        if (clearCodebase()) {
            buildCodebase();
        }
    }

    /**
     * 在后台建立索引
     *
     * @return 之前没有任务在运行 (本次已开始) 为 true
     */
    public boolean buildCodebase() {
        if (!running.compareAndSet(false, true)) {
            log.info("[AgentCodebase] a codebase task is running");
            return false;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // The flag stays set until both calls return or one throws, so other build or
                // clear calls are refused during the whole build.
                CodeBaseService.getInstance().prepareCodebaseInit(project);
                CodeBaseService.getInstance().executeIndexManagement(project, false);
            } catch (RuntimeException e) {
                log.error("[AgentCodebase] build codebase failed", e);
            } finally {
                running.set(false);
            }
        });
        // True only means the task was started, not that it succeeded.
        return true;
    }

    /**
     * 取消并清除索引任务
     *
     * @return 之前没有任务在运行 (本次已清除) 为 true
     */
    public boolean clearCodebase() {
        if (!running.compareAndSet(false, true)) {
            log.info("[AgentCodebase] a codebase task is running");
            return false;
        }
        try {
            // Runs synchronously, so the caller waits until the cancel call returns.
            CodeBaseService.getInstance().codebasePushTaskCancel(project);
        } catch (RuntimeException e) {
            log.error("[AgentCodebase] clear codebase failed", e);
        } finally {
            running.set(false);
        }
        return true;
    }
}
