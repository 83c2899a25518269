package com.huawei.codebot.analyzer.java.crossfile.global.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A method of a class in the analysed sources; its qualified name is the class's plus the method
 * name, e.g. "a.b.Foo.bar", shared by all overloads.
 */
public class MethodInfo extends EntityInfo {

    private static final long serialVersionUID = -3954313424880934573L;

    private boolean isStatic;

    private List<TypeInfo> paramTypes = new ArrayList<>();

    /**
     * Null for constructors.
     */
    private TypeInfo returnType;

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public List<TypeInfo> getParamTypes() {
        return paramTypes;
    }

    public void setParamTypes(List<TypeInfo> paramTypes) {
        this.paramTypes = paramTypes;
    }

    public TypeInfo getReturnType() {
        return returnType;
    }

    public void setReturnType(TypeInfo returnType) {
        this.returnType = returnType;
    }
}
