package com.huawei.codebot.analyzer.java.crossfile.global.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A type as written in source, resolved to its qualified name, e.g. "java.util.List" with generics
 * ["java.lang.String"]. A type variable of the enclosing class keeps its bare name, e.g. "T".
 */
public class TypeInfo implements Serializable {

    private static final long serialVersionUID = 6160542371853476094L;

    private String qualifiedName;

    private List<String> generics = new ArrayList<>();

    public String getQualifiedName() {
        return qualifiedName;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public List<String> getGenerics() {
        return generics;
    }

    public void setGenerics(List<String> generics) {
        this.generics = generics;
    }
}
