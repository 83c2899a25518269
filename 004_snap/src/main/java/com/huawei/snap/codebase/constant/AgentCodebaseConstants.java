/*
 * Holds fixed settings for code parsing: a list of recognized file extensions, a shorter fallback
 * list, and the text of a tree-sitter query for Java sources. Both lists are built when the
 * interface is initialized, by mapping bare names to dotted suffixes. The query string is produced
 * at the same time by a private static helper, so all three values are ready before any caller
 * reads them. As interface fields they are implicitly public, static and final.
 */
package com.huawei.snap.codebase.constant;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface AgentCodebaseConstants {
    // Supported file extensions for code parsing
    List<String> EXTENSIONS = Stream.of(
            "tla", "js", "jsx", "ts", "vue", "tsx", "py", "rs", "go", "c", "h", "cpp", "hpp",
            "cs", "rb", "java", "php", "swift", "sol", "kt", "kts", "ex", "exs", "el", "html",
            "htm", "md", "markdown", "json", "css", "rdl", "ml", "mli", "lua", "scala", "toml",
            "zig", "elm", "ejs", "erb", "vb"
    ).map(e -> "." + e).collect(Collectors.toList());

    /**
     * Built the same way as EXTENSIONS, and each of its three entries, such as ".vb", also appears
     * in that list.
     */
    List<String> FALLBACK_EXTENSIONS = Stream.of("vb", "scala", "swift").map(e -> "." + e).collect(Collectors.toList());

    // Java tree-sitter query for extracting code definitions
    String JAVA_QUERY = loadJavaQuery();

    /**
     * Private static interface methods need Java 9 and the text block needs Java 15; the
     * indentation shared with the closing delimiter is stripped, so the query lines start at
     * column zero.
     */
    private static String loadJavaQuery() {
        // Lines starting with a semicolon are query comments. Each pattern tags the whole node as
        // @definition.<kind> and, where it has one, its name as @name.definition.<kind>. Line
        // comments and lambdas carry only the node capture, and the package pattern captures the
        // whole declaration as its name. The field pattern takes the declarator's identifier and
        // allows modifiers to be absent.
        return """
                ; Module declarations
                (module_declaration
                  name: (scoped_identifier) @name.definition.module) @definition.module
                
                ; Package declarations
                ((package_declaration
                  (scoped_identifier)) @name.definition.package) @definition.package
                
                ; Line comments
                (line_comment) @definition.comment
                
                ; Class declarations
                (class_declaration
                  name: (identifier) @name.definition.class) @definition.class
                
                ; Interface declarations
                (interface_declaration
                  name: (identifier) @name.definition.interface) @definition.interface
                
                ; Enum declarations
                (enum_declaration
                  name: (identifier) @name.definition.enum) @definition.enum
                
                ; Record declarations
                (record_declaration
                  name: (identifier) @name.definition.record) @definition.record
                
                ; Annotation declarations
                (annotation_type_declaration
                  name: (identifier) @name.definition.annotation) @definition.annotation
                
                ; Constructor declarations
                (constructor_declaration
                  name: (identifier) @name.definition.constructor) @definition.constructor
                
                ; Method declarations
                (method_declaration
                  name: (identifier) @name.definition.method) @definition.method
                
                ; Inner class declarations
                (class_declaration
                  (class_body
                    (class_declaration
                      name: (identifier) @name.definition.inner_class))) @definition.inner_class
                
                ; Static nested class declarations
                (class_declaration
                  (class_body
                    (class_declaration
                      name: (identifier) @name.definition.static_nested_class))) @definition.static_nested_class
                
                ; Lambda expressions
                (lambda_expression) @definition.lambda
                
                ; Field declarations
                (field_declaration
                  (modifiers)?
                  type: (_)
                  declarator: (variable_declarator
                    name: (identifier) @name.definition.field)) @definition.field
                
                ; Import declarations
                (import_declaration
                  (scoped_identifier) @name.definition.import) @definition.import
                
                ; Type parameters
                (type_parameters
                  (type_parameter) @name.definition.type_parameter) @definition.type_parameter
                """;
    }
}
