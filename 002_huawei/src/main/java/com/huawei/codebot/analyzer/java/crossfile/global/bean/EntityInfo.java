/*
 * Carries where one named code entity sits: its package, the names of classes it is nested in, the
 * file and starting line it came from, and whether it comes from source code. Instances are
 * Serializable. getQualifiedName is the only method that combines fields; every other method reads
 * or replaces a single field.
 */
package com.huawei.codebot.analyzer.java.crossfile.global.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EntityInfo implements Serializable {

    private static final long serialVersionUID = -5602170660970790422L;

    protected String name;

    private String packageName;

    private List<String> ownerClasses = new ArrayList<>();

    private Boolean isSourceCode = false; // 是否来源代码；

    /**
     * Stays -1 until setStartLineNumber is called.
     */
    private int startLineNumber = -1;

    private String filePath = null;

    /**
     * Each owner name is prepended in list order, so the last owner ends up leftmost. For example,
     * name "Inner", owners ["Mid", "Outer"] and package "a.b" give "a.b.Outer.Mid.Inner". A null
     * package adds no prefix, and an empty owner list leaves just the name.
     */
    public String getQualifiedName() {
        String qualifiedName = this.name;

        for (int i = 0; i < ownerClasses.size(); i++) {
            qualifiedName = ownerClasses.get(i) + "." + qualifiedName;
        }
        if (this.packageName != null) {
            qualifiedName = this.packageName + "." + qualifiedName;
        }

        return qualifiedName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<String> getOwnerClasses() {
        return ownerClasses;
    }

    public void setOwnerClasses(List<String> ownerClasses) {
        this.ownerClasses = ownerClasses;
    }

    public int getStartLineNumber() {
        return startLineNumber;
    }

    public void setStartLineNumber(int startLineNumber) {
        this.startLineNumber = startLineNumber;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Boolean getIsSourceCode() {
        return isSourceCode;
    }

    public void setIsSourceCode(Boolean isSourceCode) {
        this.isSourceCode = isSourceCode;
    }
}
