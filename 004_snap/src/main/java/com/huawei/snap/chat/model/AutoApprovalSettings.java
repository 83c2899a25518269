/*
 * Auto-approval configuration made of a master enabled switch, the per-action flags in ActionInfo
 * and a request cap; the static factory builds the default, fully off instance.
 */
package com.huawei.snap.chat.model;

/**
 * 自动审批配置
 */
public class AutoApprovalSettings {
    /**
     * enabled
     */
    private boolean enabled;

    /**
     * actions
     */
    private ActionInfo actions;

    /**
     * 最大请求数
     */
    private int maxRequests;

    /**
     * 获取默认配置
     *
     * @return 默认配置
     */
    public static AutoApprovalSettings getDefaultAutoApprovalSettings() {
        // A new object is built on each call, so a caller can change the returned defaults without
        // affecting any other caller.
        AutoApprovalSettings autoApprovalSettings = new AutoApprovalSettings();
        autoApprovalSettings.setEnabled(false);
        // The default cap is 20 requests, even though auto-approval itself starts disabled.
        autoApprovalSettings.setMaxRequests(20);
        // Each flag is set to false explicitly, though a new ActionInfo already holds false; as a
        // result the defaults never leave actions null.
        ActionInfo actionInfo = new ActionInfo();
        actionInfo.setReadFiles(false);
        actionInfo.setEditFiles(false);
        actionInfo.setMcpServers(false);
        actionInfo.setExecuteCommand(false);
        actionInfo.setUpdateTodoList(false);
        actionInfo.setTask(false);
        actionInfo.setAutoAccept(false);
        autoApprovalSettings.setActions(actionInfo);
        return autoApprovalSettings;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ActionInfo getActions() {
        return actions;
    }

    public int getMaxRequests() {
        return maxRequests;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActions(ActionInfo actions) {
        this.actions = actions;
    }

    public void setMaxRequests(int maxRequests) {
        this.maxRequests = maxRequests;
    }

    public AutoApprovalSettings(boolean enabled, ActionInfo actions, int maxRequests) {
        this.enabled = enabled;
        this.actions = actions;
        this.maxRequests = maxRequests;
    }

    /**
     * Unlike the factory, this constructor leaves actions null and maxRequests at 0, so code
     * reading getActions on such an instance must handle null.
     */
    public AutoApprovalSettings() {
    }
}
