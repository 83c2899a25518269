package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代码调试请求: 出错的代码、错误日志及其位置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CodeDebugModel {
    /**
     * 要调试的代码 (出错的方法)
     */
    private String debugCode;

    /**
     * 错误日志 (异常堆栈)
     */
    private String debugLog;

    /**
     * 代码语言
     */
    private String language;

    /**
     * 由调试器 (控制台异常) 触发
     */
    private boolean fromDebugger;

    /**
     * 相对项目根的文件路径
     */
    private String filePath;

    /**
     * 起始行 (从 1 起)
     */
    private Integer startLine;

    /**
     * 结束行 (从 1 起)
     */
    private Integer endLine;

    /**
     * 文件绝对路径 (URL)
     */
    private String absolutePath;
}
