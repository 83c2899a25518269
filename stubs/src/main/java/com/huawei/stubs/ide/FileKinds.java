// Stand-in internals for the IntelliJ Platform: file types and languages by file extension.
package com.huawei.stubs.ide;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;

/** The file type and language of a file name, from a small table of extensions. */
public final class FileKinds {
    private static final Map<String, String[]> BY_EXTENSION = new HashMap<>();

    static {
        // extension -> file type name, language id, language display name
        put("java", "JAVA", "JAVA", "Java");
        put("py", "Python", "Python", "Python");
        put("go", "Go", "go", "Go");
        put("kt", "Kotlin", "kotlin", "Kotlin");
        put("kts", "Kotlin", "kotlin", "Kotlin");
        put("js", "JavaScript", "JavaScript", "JavaScript");
        put("jsx", "JavaScript", "JavaScript", "JavaScript");
        put("ts", "TypeScript", "TypeScript", "TypeScript");
        put("tsx", "TypeScript JSX", "TypeScript JSX", "TypeScript JSX");
        put("vue", "Vue.js", "Vue", "Vue");
        put("ets", "ArkTS", "ArkTS", "ArkTS");
        for (String ext : new String[] {"c", "h", "cpp", "cc", "cxx", "hpp", "hh", "hxx"}) {
            put(ext, "ObjectiveC", "ObjectiveC", "C/C++");
        }
        put("xml", "XML", "XML", "XML");
        put("json", "JSON", "JSON", "JSON");
        put("md", "Markdown", "Markdown", "Markdown");
        put("html", "HTML", "HTML", "HTML");
        put("png", "Image", "TEXT", "Plain text");
        put("jpg", "Image", "TEXT", "Plain text");
        put("jpeg", "Image", "TEXT", "Plain text");
    }

    private FileKinds() {
    }

    private static void put(String ext, String type, String langId, String langName) {
        BY_EXTENSION.put(ext, new String[] {type, langId, langName});
    }

    private static String[] of(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        // An unlisted extension gives plain text here, where the IDE's file type manager gives its
        // unknown file type.
        return BY_EXTENSION.getOrDefault(ext, new String[] {"PLAIN_TEXT", "TEXT", "Plain text"});
    }

    public static FileType fileType(String fileName) {
        String name = of(fileName)[0];
        return () -> name;
    }

    public static Language language(String fileName) {
        String[] kind = of(fileName);
        return Language.of(kind[1], kind[2]);
    }
}
