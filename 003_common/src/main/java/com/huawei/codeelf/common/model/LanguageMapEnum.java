/*
 * Fixed table of file extensions, each giving the language id sent to the server and a display
 * name for telemetry, read back through three plain getters.
 */
package com.huawei.codeelf.common.model;

/**
 * Built-in file extension to language mapping. A blank telemetry name means the language id is
 * used.
 */
public enum LanguageMapEnum {
    /**
     * Arguments run extension without its dot, then language id, then telemetry name; every
     * constant here gives a non-blank telemetry name.
     */
    JAVA("java", "java", "Java"),
    KOTLIN("kt", "kotlin", "Kotlin"),
    KOTLIN_SCRIPT("kts", "kotlin", "Kotlin"),
    SCALA("scala", "scala", "Scala"),
    GROOVY("groovy", "groovy", "Groovy"),
    C("c", "c", "C"),
    /**
     * A .h header maps to cpp, not c, so headers of C sources get the C++ id.
     */
    C_HEADER("h", "cpp", "C++"),
    CPP("cpp", "cpp", "C++"),
    CC("cc", "cpp", "C++"),
    CXX("cxx", "cpp", "C++"),
    HPP("hpp", "cpp", "C++"),
    HXX("hxx", "cpp", "C++"),
    PYTHON("py", "python", "Python"),
    GO("go", "go", "Go"),
    JAVASCRIPT("js", "javascript", "JavaScript"),
    JSX("jsx", "javascript", "JavaScript"),
    TYPESCRIPT("ts", "typescript", "TypeScript"),
    TSX("tsx", "typescript", "TypeScript"),
    ARKTS("ets", "arkts", "ArkTS"),
    VUE("vue", "vue", "Vue"),
    HTML("html", "html", "HTML"),
    CSS("css", "css", "CSS"),
    PHP("php", "php", "PHP"),
    RUBY("rb", "ruby", "Ruby"),
    RUST("rs", "rust", "Rust"),
    CSHARP("cs", "csharp", "C#"),
    SWIFT("swift", "swift", "Swift"),
    SHELL("sh", "shell", "Shell"),
    SQL("sql", "sql", "SQL"),
    LUA("lua", "lua", "Lua"),
    XML("xml", "xml", "XML"),
    JSON("json", "json", "JSON"),
    YAML("yaml", "yaml", "YAML"),
    /**
     * Language ids repeat across constants (yml and yaml, kt and kts, the C++ extensions), so only
     * the extension singles out one constant.
     */
    YML("yml", "yaml", "YAML"),
    MARKDOWN("md", "markdown", "Markdown");

    private final String extension;

    private final String language;

    private final String telemetry;

    LanguageMapEnum(String extension, String language, String telemetry) {
        this.extension = extension;
        this.language = language;
        this.telemetry = telemetry;
    }

    public String getExtension() {
        return extension;
    }

    public String getLanguage() {
        return language;
    }

    public String getTelemetry() {
        return telemetry;
    }
}
