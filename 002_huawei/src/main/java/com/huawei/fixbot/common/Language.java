/*
 * Maps a language name to one of six constants, ignoring case, and gives each constant a lowercase
 * name string.
 */
package com.huawei.fixbot.common;

import java.util.Locale;

public enum Language {
    CPP("cpp"),
    C("c"),
    JAVA("java"),
    GO("go"),

    PYTHON("python"),
    OTHER("other");

    Language(String value) {
        this.value = value;
    }

    private String value;

    public String getName() {
        return value;
    }

    public static Language getLanguage(String lan) {
        if (lan == null) {
            return OTHER;
        }

        // Locale.ROOT keeps the lowercasing the same in any default locale. Both "cpp" and "c++"
        // give CPP, and any other string, including an empty one, gives OTHER.
        switch (lan.toLowerCase(Locale.ROOT)) {
            case "cpp":
            case "c++":
                return CPP;
            case "c":
                return C;
            case "java":
                return JAVA;
            case "go":
                return GO;
            case "python":
                return PYTHON;
            default:
                return OTHER;
        }
    }
}
