/*
 * Shared string constants for engine and tool names used by the C/C++ checks.
 */
package com.huawei.fixbot;

public class CppConsts {
    public static final String FIX_BOT_ENGINE_CXX = "fixbotengine-cxx";

    public static final String CLANG_TIDY = "clangtidy";
    public static final String SEC_SOLAR = "secsolar";
    public static final String SEC_A = "SecA";
}
