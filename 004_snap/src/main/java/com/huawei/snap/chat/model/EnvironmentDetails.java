package com.huawei.snap.chat.model;

import java.util.List;

import lombok.Data;

/**
 * 智能体请求携带的IDE环境信息
 */
@Data
public class EnvironmentDetails {
    /**
     * 打开的文件（相对工程根目录）
     */
    private List<String> openFiles;

    /**
     * 可见的文件
     */
    private List<String> visibleFiles;

    /**
     * 最近修改的文件
     */
    private List<String> recentlyModifiedFiles;

    /**
     * 工作目录
     */
    private String currentWorkingDirectory;

    /**
     * 工作目录下的文件
     */
    private List<String> currentWorkingDirectoryFiles;

    /**
     * 当前模式：code / plan / ask
     */
    private String currentMode;

    /**
     * 待办列表内容
     */
    private String updateTodoListContent;

    /**
     * 当前时间
     */
    private String currentDate;

    /**
     * 操作系统
     */
    private String osVersion;
}
