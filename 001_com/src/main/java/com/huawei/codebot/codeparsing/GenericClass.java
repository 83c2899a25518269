/*
 * Plain holder of a parsed class's name, methods and fields. The getters return the live lists, so
 * a caller that changes them changes this object, and setFields replaces the whole field list.
 */
package com.huawei.codebot.codeparsing;

import java.util.ArrayList;
import java.util.List;

/**
 * A class or struct found while parsing a file: its (qualified) name, methods and fields.
 */
public class GenericClass {
    private String name;

    private List<GenericFunction> methods = new ArrayList<>();

    private List<GenericVariableDeclaration> fields = new ArrayList<>();

    public GenericClass() {
    }

    public GenericClass(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GenericFunction> getMethods() {
        return methods;
    }

    /**
     * Appends in call order; duplicates are not checked.
     */
    public void addMethod(GenericFunction method) {
        methods.add(method);
    }

    public List<GenericVariableDeclaration> getFields() {
        return fields;
    }

    public void setFields(List<GenericVariableDeclaration> fields) {
        this.fields = fields;
    }
}
