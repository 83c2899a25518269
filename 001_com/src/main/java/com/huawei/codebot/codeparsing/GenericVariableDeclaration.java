package com.huawei.codebot.codeparsing;

/**
 * A variable, parameter or argument found while parsing a file: its name, full and short type,
 * initial value, and what is known of its pointer, array and allocation size. Values not found stay
 * null, 0 or false.
 */
public class GenericVariableDeclaration {
    private String name;

    /** type with its namespace path, e.g. "ns::Type" */
    private String type;

    /** type as written */
    private String shortType;

    private String value;

    /** size expression of the allocated object or array, as written */
    private String objectSize;

    private boolean pointer;

    /** number of '*' of a pointer */
    private int pointerNumber;

    private boolean array;

    /** length expression of an array's first dimension, as written */
    private String arrayLength;

    private boolean initilized;

    private int lineNumber;

    private String filePath;

    /** declared inside a function */
    private boolean local;

    /** a parameter of a function */
    private boolean inputParam;

    public GenericVariableDeclaration() {
    }

    /**
     * a call argument
     *
     * @param name argument name
     * @param type argument type
     * @param value argument value
     */
    public GenericVariableDeclaration(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setShortType(String shortType) {
        this.shortType = shortType;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setObjectSize(String objectSize) {
        this.objectSize = objectSize;
    }

    public void setPointer(boolean pointer) {
        this.pointer = pointer;
    }

    public void setPointerNumber(int pointerNumber) {
        this.pointerNumber = pointerNumber;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public void setArrayLength(String arrayLength) {
        this.arrayLength = arrayLength;
    }

    public void setInitilized(boolean initilized) {
        this.initilized = initilized;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setInputParam(boolean inputParam) {
        this.inputParam = inputParam;
    }
}
