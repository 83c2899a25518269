package com.huawei.codebot.analyzer.java.crossfile.global.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A class declared in the analysed sources, keyed by its qualified name. generics holds its type
 * parameters as written, e.g. ["T", "E extends Number"].
 */
public class ClassInfo extends EntityInfo {

    private static final long serialVersionUID = -1349205638466702553L;

    private List<String> generics = new ArrayList<>();

    public List<String> getGenerics() {
        return generics;
    }

    public void setGenerics(List<String> generics) {
        this.generics = generics;
    }
}
