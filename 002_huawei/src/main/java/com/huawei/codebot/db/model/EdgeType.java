/*
 * Integer codes for edge kinds, declared as plain int constants rather than an enum. Any int
 * compiles where a code is expected, and nothing checks it against this list. Every constant has a
 * distinct value, so a stored code maps back to exactly one name.
 */
package com.huawei.codebot.db.model;

public class EdgeType {

    /**
     * Zero is the default code, and no other constant here uses it.
     */
    public static final int DEFAULT = 0;
    public static final int WRITE_FILE = 1;
    public static final int USE_FILE = 3;
    public static final int PACKAGE_INCLUDE_FILE = 4;
    public static final int USE_INTERNAL_PACKAGE = 5;
    public static final int USE_EXTERNAL_PACKAGE = 6;

    /**
     * Codes named for Java sit at 8 to 21 and again at 42, so a language cannot be read from a
     * numeric range.
     */
    public static final int DEFINE_JAVACLASS = 8;
    public static final int WRITE_JAVACLASS = 9;
    public static final int DEFINE_JAVAMETHOD = 10;
    public static final int USE_JAVACLASS = 11;
    public static final int WRITE_JAVAMETHOD = 12;
    public static final int CONTRIBUTE_PROJECT = 13;
    public static final int USE_LIB = 14;
    public static final int RELY_LIB = 15;
    public static final int INCLUDE_INTERNAL_PACKAGE = 16;
    public static final int INCLUDE_EXTERNAL_PACKAGE = 17;
    public static final int PROJECT_INCLUDE_JAVAFILE = 18;
    public static final int SUBMIT = 19;
    public static final int CHANGE_JAVACLASS = 20;
    public static final int CHANGE_JAVAMETHOD = 21;

    /**
     * Codes named for C or C++ are spread over 22 to 36, 43, 46 to 49 and 63.
     */
    public static final int PROJECT_INCLUDE_CXXFILE = 22;
    public static final int INCLUDE_CXXFUNCTION = 23;
    public static final int CXXFUNCTION_USE_CXXFUNCTION = 24;
    public static final int CXXFUNCTION_USE_CPPMETHOD = 25;
    public static final int CPPMETHOD_USE_CXXFUNCTION = 26;
    public static final int CPPMETHOD_USE_CPPMETHOD = 27;
    public static final int USE_EXTERNAL_HEADER = 28;

    public static final int DEFINE_CPPCLASS = 29;
    public static final int WRITE_CPPCLASS = 30;
    public static final int DEFINE_CPPMETHOD = 31;
    public static final int USE_CPPCLASS = 32;
    public static final int WRITE_CPPMETHOD = 33;
    public static final int CHANGE_CXXFUNCTION = 34;
    public static final int CHANGE_CPPMETHOD = 35;
    public static final int CHANGE_CPPCLASS = 36;
    public static final int CHANGE_FILE = 37;
    public static final int CHANGE_PROJECT = 38;

    public static final int REVIEW_CHANGE_REQUEST = 39;
    public static final int REVIEW_FILE = 40;
    public static final int REVIEW_COMMIT = 41;
    /**
     * This value differs from REVIEW_COMMIT's 41; code that compares or groups codes numerically
     * must treat the two as unrelated.
     */
    public static final int INCLUDE_PATCH_ENTRY = 41001;

    public static final int INCLUDE_JAVAMETHOD = 42;
    public static final int INCLUDE_CPPMETHOD = 43;
    public static final int PROJECT_INCLUDE_FILE = 44;
    public static final int INHERIT_CLASS = 45;

    public static final int DEFINE_CXXSTRUCT = 46;
    public static final int WRITE_CXXSTRUCT = 47;
    public static final int CHANGE_CXXSTRUCT = 48;
    public static final int USE_CXXSTRUCT = 49;

    /**
     * Codes named for Python are 50, 53 to 62, 67 and 68, while 63 in between is a C function
     * code.
     */
    public static final int PROJECT_INCLUDE_PYTHONFILE = 50;
    public static final int USE_INTERNAL_MODULE = 51;
    public static final int MODULE_INCLUDE_FILE = 52;

    public static final int USE_PYTHONCLASS = 53;
    public static final int DEFINE_PYTHONCLASS = 54;
    public static final int DEFINE_PYTHONMETHOD = 55;
    public static final int DEFINE_PYTHONFUNCTION = 56;
    public static final int CHANGE_PYTHONMETHOD = 57;
    public static final int CHANGE_PYTHONFUNCTION = 58;
    public static final int CHANGE_PYTHONCLASS = 59;
    public static final int WRITE_PYTHONMETHOD = 60;
    public static final int WRITE_PYTHONFUNCTION = 61;
    public static final int WRITE_PYTHONCLASS = 62;
    public static final int WRITE_CXXFUNCTION = 63;

    public static final int CONTAIN_TAG = 64;
    public static final int CONTAIN_JAR = 65;
    public static final int DECLARE_PACKAGE = 66;

    public static final int INCLUDE_PYTHONMETHOD = 67;
    public static final int INCLUDE_PYTHONFUNCTION = 68;

    /**
     * 101 and 1011 are separate codes despite the shared digits, so a switch or a lookup table
     * must list both.
     */
    public static final int FILE_CONTAINING_VARIABLE = 101;
    public static final int FILE_USE_EXTERNAL_VARIABLE = 1011;
    public static final int CLASS_OWNING_FIELD = 102;
    public static final int STRUCT_OWNING_FIELD = 103;

}
