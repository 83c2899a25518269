/*
 * Integer node kinds, stored in a node's type field by constructors such as those of Commit and
 * Project.
 */
package com.huawei.codebot.db.model;

public class NodeType {
    public static final int DEFAULT = 0;
    public static final int PROJECT = 1;
    public static final int CODEFILE = 2;
    public static final int COMMIT = 3;
    public static final int PERSON = 4;
    public static final int CHANGE_REQUEST = 5;
    public static final int INTERNAL_PACKAGE = 101;
    public static final int EXTERNAL_PACKAGE = 102;
    public static final int JAVA_CLASS = 103;
    public static final int JAVA_METHOD = 104;
    public static final int LIBRARY=105;

    public static final int CPP_CLASS = 201;
    public static final int CPP_METHOD = 202;
    public static final int CXX_FUNCTION = 203;
    public static final int CXX_STRUCT = 204;
    public static final int EXTERNAL_HEADER = 205;
    public static final int CXX_FILE_VARIABLE = 206;
    /**
     * Codes cluster by hundreds (101–105, 201–208, 301–305), but this one is 2062, outside its
     * cluster, so a code's range is not a reliable test of its kind.
     */
    public static final int CXX_FILE_EXTERN_VARIABLE = 2062;
    public static final int CPP_CLASS_FIELD = 207;
    public static final int CPP_STRUCT_FIELD = 208;

    public static final int PYTHON_PACKAGE = 301;
    public static final int PYTHON_MODULE = 302;
    public static final int PYTHON_FUNCTION = 303;
    public static final int PYTHON_CLASS = 304;
    public static final int PYTHON_METHOD = 305;



}
