/*
 * Holds seven auto-approval flags, one per kind of action: readFiles, editFiles, autoAccept,
 * mcpServers, executeCommand, updateTodoList and task. Each flag has a getter and a setter, and
 * the object is mutable, so changing a shared instance changes it for every holder.
 */
package com.huawei.snap.chat.model;

/**
 * 自动审批操作
 */
public class ActionInfo {
    /**
     * readFiles
     */
    private boolean readFiles;

    /**
     * editFiles
     */
    private boolean editFiles;

    /**
     * autoAccept
     */
    private boolean autoAccept;

    /**
     * mcpServers
     */
    private boolean mcpServers;

    /**
     * executeCommand
     */
    private boolean executeCommand;

    /**
     * updateTodoList
     */
    private boolean updateTodoList;

    /**
     * task
     */
    private boolean task;

    public boolean isReadFiles() {
        return readFiles;
    }

    public boolean isEditFiles() {
        return editFiles;
    }

    public boolean isAutoAccept() {
        return autoAccept;
    }

    public boolean isMcpServers() {
        return mcpServers;
    }

    public boolean isExecuteCommand() {
        return executeCommand;
    }

    public boolean isUpdateTodoList() {
        return updateTodoList;
    }

    public boolean isTask() {
        return task;
    }

    /**
     * Setters only assign the field; they do no validation, and no flag depends on another, so
     * autoAccept can be true while every other flag is false.
     */
    public void setReadFiles(boolean readFiles) {
        this.readFiles = readFiles;
    }

    public void setEditFiles(boolean editFiles) {
        this.editFiles = editFiles;
    }

    public void setAutoAccept(boolean autoAccept) {
        this.autoAccept = autoAccept;
    }

    public void setMcpServers(boolean mcpServers) {
        this.mcpServers = mcpServers;
    }

    public void setExecuteCommand(boolean executeCommand) {
        this.executeCommand = executeCommand;
    }

    public void setUpdateTodoList(boolean updateTodoList) {
        this.updateTodoList = updateTodoList;
    }

    public void setTask(boolean task) {
        this.task = task;
    }

    /**
     * All seven arguments are positional booleans, so swapping two still compiles; the order
     * matches the field declarations, from readFiles first to task last.
     */
    public ActionInfo(boolean readFiles, boolean editFiles, boolean autoAccept, boolean mcpServers, boolean executeCommand, boolean updateTodoList, boolean task) {
        this.readFiles = readFiles;
        this.editFiles = editFiles;
        this.autoAccept = autoAccept;
        this.mcpServers = mcpServers;
        this.executeCommand = executeCommand;
        this.updateTodoList = updateTodoList;
        this.task = task;
    }

    /**
     * Every flag starts false, Java's default for boolean; AutoApprovalSettings still sets each
     * one explicitly when it builds its defaults.
     */
    public ActionInfo() {
    }
}
