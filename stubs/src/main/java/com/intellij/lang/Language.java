// Stand-in for the IntelliJ Platform's com.intellij.lang.Language: a programming language.
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static final Map<String, Language> LANGUAGES = new ConcurrentHashMap<>();

    private final String id;
    private final String displayName;

    /**
     * Registers nothing; IntelliJ's Language constructor registers each language and rejects a
     * repeated id.
     */
    protected Language(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** The language with this id, made once. */
    public static Language of(String id, String displayName) {
        return LANGUAGES.computeIfAbsent(id, i -> new Language(i, displayName));
    }

    public String getID() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "Language: " + id;
    }
}
