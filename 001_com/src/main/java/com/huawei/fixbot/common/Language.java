/*
 * Enumerates the supported source languages, each with a lowercase name. getLanguage parses text
 * into a constant, accepting a few aliases, and isJsLike marks the three script languages handled
 * by the SecFinder runners.
 */
package com.huawei.fixbot.common;

import java.util.Locale;

public enum Language {
    CPP("cpp"),
    C("c"),
    JAVA("java"),
    GO("go"),
    PYTHON("python"),
    JAVASCRIPT("javascript"),
    TYPESCRIPT("typescript"),
    ARKTS("arkts"),
    OTHER("other");
    private final String value;

    Language(String name) {
        this.value = name;
    }

    public String getName() {
        return value;
    }

    /**
     * Null or unrecognized input yields OTHER. Lowercasing with Locale.ROOT keeps matching
     * independent of the default locale, so "C++" becomes "c++" and maps to CPP, and "ETS" maps to
     * ARKTS.
     */
    public static Language getLanguage(String lan) {
        if (lan == null) {
            return OTHER;
        }
        switch (lan.toLowerCase(Locale.ROOT)) {
            case "c++":
            case "cpp":
                return CPP;
            case "c":
                return C;
            case "java":
                return JAVA;
            case "python":
                return PYTHON;
            case "go":
                return GO;
            case "javascript":
                return JAVASCRIPT;
            case "typescript":
                return TYPESCRIPT;
            case "arkts":
            case "ets":
                return ARKTS;
            default:
                return OTHER;
        }
    }

    public boolean isJsLike() {
        return this.equals(ARKTS) || this.equals(JAVASCRIPT) || this.equals(TYPESCRIPT);
    }

    @Override
    public String toString() {
        // Returns the lowercase name rather than the constant name, so string concatenation prints
        // "arkts", not "ARKTS".
        return value;
    }
}
