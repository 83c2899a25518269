/*
 * Holds the engine name and Java language as shared static constants.
 */
package com.huawei.fixbot.codecheckjdt;

import com.huawei.fixbot.common.Language;

/**
 * engine info
 */
public class EngineInfos {

    public static final String FIXBOT_ENGINE_JAVA = "fixbotengine-java";

    public static final Language LANGUAGE_JAVA = Language.JAVA;
}
