/*
 * Mutable record of one parsed function, filled in through its setters and through the live
 * collections its getters return. Input parameters are kept in declaration order in a list.
 * Declared and used variables are keyed by name, so adding a second variable with the same name
 * replaces the first.
 */
package com.huawei.codebot.codeparsing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A function found while parsing a file: its name, signature, line range and return type, its
 * parameters in order, and the variables declared (parameters included) and used in it, by name.
 */
public class GenericFunction {
    private String name;

    private String signature;

    private int beginLineNumber;

    private int endLineNumber;

    private String returnType;

    /**
     * Position matters: entry i is the function's i-th parameter.
     */
    private List<GenericVariableDeclaration> inputParams = new ArrayList<>();

    /**
     * HashMap keyed by variable name, so iteration order is unspecified; per the type's
     * description it includes the parameters.
     */
    private Map<String, GenericVariableDeclaration> declaredVariables = new HashMap<>();

    private Map<String, GenericVariableDeclaration> usedVariables = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getBeginLineNumber() {
        return beginLineNumber;
    }

    public void setBeginLineNumber(int beginLineNumber) {
        this.beginLineNumber = beginLineNumber;
    }

    public int getEndLineNumber() {
        return endLineNumber;
    }

    public void setEndLineNumber(int endLineNumber) {
        this.endLineNumber = endLineNumber;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public List<GenericVariableDeclaration> getInputParams() {
        return inputParams;
    }

    public void addInputParam(GenericVariableDeclaration inputParam) {
        inputParams.add(inputParam);
    }

    public Map<String, GenericVariableDeclaration> getDeclaredVariables() {
        return declaredVariables;
    }

    public Map<String, GenericVariableDeclaration> getUsedVariables() {
        return usedVariables;
    }
}
