package com.huawei.codebot.analyzer.java.crossfile.global.bean;

/**
 * A field of a class in the analysed sources; its qualified name is the class's plus the field
 * name, e.g. "a.b.Foo.count".
 */
public class FieldInfo extends EntityInfo {

    private static final long serialVersionUID = 2795094727357925034L;

    private TypeInfo type;

    private boolean isStatic;

    public TypeInfo getType() {
        return type;
    }

    public void setType(TypeInfo type) {
        this.type = type;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }
}
