/*
 * Represents a struct as a GenericClass whose name may be qualified by namespaces, holding its
 * methods and parent structs.
 */
package com.huawei.codebot.codeparsing.cxx;

import com.huawei.codebot.codeparsing.GenericClass;

import java.util.ArrayList;
import java.util.List;

public class CxxStruct extends GenericClass {
    ArrayList<String> namespaceNames = new ArrayList<String>();
    List<CxxStruct> parentStructs = new ArrayList<CxxStruct>();

    public CxxStruct() {}

    public CxxStruct(String structName) {
        super(structName);
    }

    /**
     * Constructor with argument.
     *
     * @param structName given name.
     * @param namespaceName the namespace name.
     */
    public CxxStruct(String structName, String namespaceName) {
        // The one namespace is joined with "::": ("Point", "geo") gives "geo::Point";
        // namespaceNames stays empty.
        super(namespaceName + "::" + structName);
    }

    /**
     * Constructor with argument.
     *
     * @param structName given name.
     * @param namespaceNames the namespace names.
     */
    public CxxStruct(String structName, ArrayList<String> namespaceNames) {
        this.namespaceNames = namespaceNames;
        String namespaceStr = this.generateNamespaceStr();
        // The list is stored as given; ["a", "b"] gives "a::b::Point", while an empty or null list
        // gives "::Point".
        this.setName(namespaceStr + "::" + structName);
    }

    public void addMethod(CppMethod method) {
        getMethods().add(method);
    }

    /**
     * Puts "::" only between names, with no leading or trailing separator.
     */
    private String generateNamespaceStr() {
        StringBuilder namespaceStr = new StringBuilder();
        if (this.namespaceNames == null) {
            return "";
        }
        if (this.namespaceNames.size() > 0) {
            namespaceStr.append(this.namespaceNames.get(0));
        }
        for (int i = 1; i < this.namespaceNames.size(); i++) {
            namespaceStr.append("::");
            namespaceStr.append(this.namespaceNames.get(i));
        }
        return namespaceStr.toString();
    }
    public void addParentStruct(CxxStruct cppClass) {
        parentStructs.add(cppClass);
    }
}
