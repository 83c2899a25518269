/*
 * Project directory tree node, with a label, file and node paths, a file or folder type, and child
 * nodes starting as an empty list.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 工程目录树节点
 */
@Data
public class TreeNodeFile {
    private String label;

    private String filePath;

    private String nodePath;

    private NodeType nodeType;

    private List<TreeNodeFile> children = new ArrayList<>();

    /**
     * 节点类型
     */
    public enum NodeType {
        FILE,
        FOLDER
    }
}
