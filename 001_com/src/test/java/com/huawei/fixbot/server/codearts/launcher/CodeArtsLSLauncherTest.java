/*
 * Starts the language server in this JVM through LspTestClient and drives it with LSP requests.
 * The tests cover clang-tidy and engine diagnostics for C with single and batch fixes, use of the
 * project's compilation database, checking of saved JavaScript, reformatting with clang-format and
 * a style file, exclude globs, remote rule groups and the memory mode. One server is started for
 * the whole class, so settings made by one test stay in force for the next, and the Order
 * annotations fix the sequence. The unordered stdio test runs last, with a server process of its
 * own.
 */
package com.huawei.fixbot.server.codearts.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.huawei.fixbot.common.entity.RpcResponse;
import com.huawei.fixbot.lsptest.LspTestClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CodeArts language server, started through CodeArtsLSLauncher and driven over LSP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CodeArtsLSLauncherTest {
    private static final String DEMO_C = "#include <stdio.h>\n\nint check(int x)\n{\n    if (x > 3) return 1;\n"
            + "    switch (x) {\n        case 1:\n            printf(\"one\\n\");\n            break;\n    }\n"
            + "    return 0;\n}\n";

    /**
     * Static, so the single server started in startServer and every test share one project folder.
     */
    @TempDir
    static Path project;

    /**
     * Set once in startServer. If the assumption there fails, all tests of the class are skipped
     * and it stays null.
     */
    private static LspTestClient<CodeArtsApi> client;

    /**
     * The server's own requests, as an editor extension declares them.
     */
    public interface CodeArtsApi extends LanguageServer {
        /**
         * Takes file URIs and answers with text edits. Test 1 reads the fixed source from the
         * first edit's new text.
         */
        @JsonRequest("textDocument/batchFix")
        CompletableFuture<List<TextEdit>> batchFix(String[] args);

        @JsonRequest("textDocument/reformat")
        CompletableFuture<RpcResponse> reformat(String[] args);

        @JsonRequest("textDocument/setFormatConfigUri")
        CompletableFuture<RpcResponse> setFormatConfigUri(String[] args);

        /**
         * Unlike the other requests here, this one answers with a plain string rather than an
         * RpcResponse.
         */
        @JsonRequest("updateExcludeGlobs")
        CompletableFuture<String> updateExcludeGlobs(String[] globs);

        @JsonRequest("updateJsonConfig")
        CompletableFuture<RpcResponse> updateJsonConfig(String[] args);

        @JsonRequest("optimizeMemory")
        CompletableFuture<RpcResponse> optimizeMemory(String[] args);
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Without clang-tidy, clang-format and /usr/bin/python3, the whole class is skipped
        // instead of failing.
        assumeTrue(LspTestClient.onPath("clang-tidy") && LspTestClient.onPath("clang-format")
                && Files.isExecutable(Path.of("/usr/bin/python3")), "needs apt packages clang-tidy and clang-format");
        // The local rule file turns on the clang-tidy braces check, the engine's switch-default
        // check and the JavaScript no-eval check. Its path reaches the server in configJsons.
        Path rules = project.resolve("rules.json");
        Files.writeString(rules, localConfig());
        JsonObject options = new JsonObject();
        options.addProperty("fixbotEnvDir", LspTestClient.engineTools().resolve("fixbot-env").toString());
        options.addProperty("os", "linux");
        JsonArray configJsons = new JsonArray();
        configJsons.add(rules.toString());
        options.add("configJsons", configJsons);
        // the project's compilation database: FEATURE is defined for src/feature.c through a response file
        Files.writeString(Files.createDirectories(project.resolve("build")).resolve("flags.rsp"), "-DFEATURE=1\n");
        // The entry's command takes its flags from @flags.rsp, relative to the build directory.
        // Test 2 gets the braces finding only when FEATURE=1 reaches the compile, because
        // otherwise the #ifdef hides the if.
        Files.writeString(project.resolve("build/compile_commands.json"), "[{\"directory\": \""
                + project.resolve("build") + "\", \"file\": \"../src/feature.c\", "
                + "\"command\": \"cc -c @flags.rsp -o feature.o ../src/feature.c\"}]");
        options.addProperty("ccConfigJson", project.resolve("build/compile_commands.json").toString());
        client = LspTestClient.start(CodeArtsLSLauncher.class, CodeArtsApi.class);
        InitializeParams params = new InitializeParams();
        // as editors send it, without a trailing slash: its last segment names the project's compile database
        params.setRootUri(project.toUri().toString().replaceAll("/$", ""));
        params.setInitializationOptions(options.toString());
        // Awaiting initialize means no test sends a request before the server has received its
        // options.
        client.server().initialize(params).get(60, TimeUnit.SECONDS);
    }

    @Test
    @Order(1)
    void cFileIsCheckedByClangTidyAndTheCdtEngineAndFixed() throws Exception {
        // write puts the text on disk and returns the file's URI, which didOpen then names.
        String uri = LspTestClient.write(project.resolve("src/demo.c"), DEMO_C);
        client.server().getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(uri, "c", 1, DEMO_C)));
        // The predicate requires both the clang-tidy braces code and the engine's switch-default
        // code on the same publish, waiting up to 180 seconds.
        PublishDiagnosticsParams published = client.awaitDiagnostics(uri, p -> codes(p.getDiagnostics())
                .containsAll(Set.of("readability-braces-around-statements_if", "C_RULE_ID_SWITCH_DEFAULT")), 180);
        Diagnostic braces = published.getDiagnostics().stream()
                .filter(d -> "clangtidy".equals(d.getSource())).findFirst().orElseThrow();
        assertEquals(4, braces.getRange().getStart().getLine());

        List<Either<Command, CodeAction>> actions = client.server().getTextDocumentService()
                .codeAction(new CodeActionParams(new TextDocumentIdentifier(uri), braces.getRange(),
                        new CodeActionContext(List.of(braces)))).get(30, TimeUnit.SECONDS);
        // The first edit for this URI in the first action is the opening brace that goes after the
        // if condition.
        TextEdit insertion = actions.get(0).getRight().getEdit().getChanges().get(uri).get(0);
        assertEquals(" {", insertion.getNewText());

        // A batch fix on the whole file applies both rules at once: the braced if and the added
        // default branch.
        List<TextEdit> edits = client.server().batchFix(new String[] {uri}).get(180, TimeUnit.SECONDS);
        assertTrue(edits.get(0).getNewText().contains("if (x > 3) { return 1;"), edits.get(0).getNewText());
        // The default branch goes in before the switch's closing brace, with the same indentation
        // as case 1.
        assertTrue(edits.get(0).getNewText().contains("break;\n        default:\n            break;\n    }\n"),
                edits.get(0).getNewText());
    }

    @Test
    @Order(2)
    void clangTidyCompilesWithTheProjectsCompileDatabase() throws Exception {
        // The if lies inside #ifdef FEATURE. Its line is 3, zero-based, and src/feature.c matches
        // the database entry ../src/feature.c relative to the build folder.
        String code = "int pick(int x)\n{\n#ifdef FEATURE\n    if (x > 3) return 1;\n#endif\n    return 0;\n}\n";
        String uri = LspTestClient.write(project.resolve("src/feature.c"), code);
        client.server().getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(uri, "c", 1, code)));
        Diagnostic braces = client.awaitDiagnostics(uri, p -> !p.getDiagnostics().isEmpty(), 180)
                .getDiagnostics().get(0);
        assertEquals("readability-braces-around-statements_if", braces.getCode().getLeft());
        assertEquals(3, braces.getRange().getStart().getLine());
    }

    @Test
    @Order(3)
    void savedJsFileIsCheckedBySecFinder() throws Exception {
        String uri = LspTestClient.write(project.resolve("src/app.js"),
                "function run(input) {\n    // eval(input) in a comment is fine\n    return eval(input);\n}\n");
        // The file is saved without ever being opened, and diagnostics are expected from that save
        // alone.
        client.server().getTextDocumentService().didSave(new DidSaveTextDocumentParams(new TextDocumentIdentifier(uri)));
        Diagnostic found = client.awaitDiagnostics(uri, p -> !p.getDiagnostics().isEmpty(), 60)
                .getDiagnostics().get(0);
        assertEquals("no-eval", found.getCode().getLeft());
        assertEquals("SecFinder_JS", found.getSource());
        assertEquals(2, found.getRange().getStart().getLine());
    }

    @Test
    @Order(4)
    void reformatRewritesTheFileWithClangFormat() throws Exception {
        Path file = project.resolve("src/ugly.c");
        String uri = LspTestClient.write(file, "int  add(int a,int b){return a+b;}\n");
        // reformat rewrites the file on disk and answers with an RpcResponse status; the result is
        // read back from the file.
        RpcResponse response = client.server().reformat(new String[] {uri}).get(60, TimeUnit.SECONDS);
        assertEquals(RpcResponse.Status.SUCCESS, response.getStatus());
        assertEquals("int add(int a, int b)\n{\n    return a + b;\n}\n", Files.readString(file));
        // A .txt file is refused with FAILED and the message checked below, without touching the C
        // file.
        RpcResponse rejected = client.server().reformat(new String[] {
                LspTestClient.write(project.resolve("src/notes.txt"), "x")}).get(60, TimeUnit.SECONDS);
        assertEquals(RpcResponse.Status.FAILED, rejected.getStatus());
        assertEquals("only C/C++ file is supported", rejected.getData());

        // After this style file with IndentWidth 8 is registered, the next reformat indents the
        // body of add by 8 spaces instead of 4.
        String style = LspTestClient.write(project.resolve("format.json"), "{\"IndentWidth\": 8}");
        assertEquals(RpcResponse.Status.SUCCESS,
                client.server().setFormatConfigUri(new String[] {style}).get(60, TimeUnit.SECONDS).getStatus());
        client.server().reformat(new String[] {uri}).get(60, TimeUnit.SECONDS);
        assertEquals("int add(int a, int b)\n{\n        return a + b;\n}\n", Files.readString(file));
    }

    @Test
    @Order(5)
    void excludedFileGetsNoDiagnostics() throws Exception {
        // The glob is set before the file is opened. The always-true predicate takes the first
        // publish for the URI, and that publish must be empty.
        client.server().updateExcludeGlobs(new String[] {"**/excluded/**"}).get(30, TimeUnit.SECONDS);
        String uri = LspTestClient.write(project.resolve("excluded/demo.c"), DEMO_C);
        client.server().getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(uri, "c", 1, DEMO_C)));
        assertTrue(client.awaitDiagnostics(uri, p -> true, 60).getDiagnostics().isEmpty());
    }

    @Test
    @Order(6)
    void updateJsonConfigKeepsOnlyTheRemoteGroupOfTheGivenRepositoryAndBranch() throws Exception {
        Path remote = project.resolve("remote.json");
        // repo-b's group unchecks the braces criterion c-1, checked at initialize
        String unchecked = criterion("c-1", "c", "C1 Use braces").replace("true", "false") + ","
                + rule("c-1", "c", "clangtidy", "readability-braces-around-statements_if") + ",";
        // replace inserts the unchecked c-1 criterion and its rule at the head of repo-b's rule
        // array, the only "[" in that group's text. That gives repo-b/dev both switch-default and
        // an unchecked braces criterion, while repo-a/master enables braces.
        Files.writeString(remote, "{\"checkmode\": \"remote\", \"remote\": ["
                + group("repo-a", "master", "clangtidy", "readability-braces-around-statements_if") + ","
                + group("repo-b", "dev", "fixbotengine-cxx", "C_RULE_ID_SWITCH_DEFAULT").replace("[", "[" + unchecked)
                + "]}");
        JsonObject params = new JsonObject();
        JsonArray paths = new JsonArray();
        paths.add(remote.toString());
        params.add("jsonPaths", paths);
        params.addProperty("repository", "repo-b");
        params.addProperty("branch", "dev");
        // The request options travel as one JSON string inside a one-element array.
        RpcResponse response = client.server().updateJsonConfig(new String[] {params.toString()})
                .get(60, TimeUnit.SECONDS);
        assertEquals(RpcResponse.Status.SUCCESS, response.getStatus());

        String uri = LspTestClient.write(project.resolve("src/second.c"), DEMO_C);
        client.server().getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(uri, "c", 1, DEMO_C)));
        Set<String> codes = codes(client.awaitDiagnostics(uri, p -> !p.getDiagnostics().isEmpty(), 180)
                .getDiagnostics());
        // Only the switch-default code may appear: repo-a's group is not chosen, and c-1 is
        // unchecked in repo-b's group.
        assertEquals(Set.of("C_RULE_ID_SWITCH_DEFAULT"), codes);
    }

    @Test
    @Order(7)
    void optimizedMemoryChecksInAChildJvm() throws Exception {
        assertEquals(RpcResponse.Status.SUCCESS,
                client.server().optimizeMemory(new String[] {"true"}).get(30, TimeUnit.SECONDS).getStatus());
        // child/demo.c is a path not opened before, so its diagnostics come from a check made in
        // the new memory mode.
        String uri = LspTestClient.write(project.resolve("child/demo.c"), DEMO_C);
        client.server().getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(uri, "c", 1, DEMO_C)));
        assertTrue(codes(client.awaitDiagnostics(uri, p -> codes(p.getDiagnostics())
                .contains("C_RULE_ID_SWITCH_DEFAULT"), 180).getDiagnostics()).contains("C_RULE_ID_SWITCH_DEFAULT"));
        // The memory mode is switched back off once the check has passed.
        client.server().optimizeMemory(new String[] {"false"}).get(30, TimeUnit.SECONDS);
    }

    @Test
    void badInitializeIsAnsweredWithTheCodesOwnErrorOverStdio() throws Exception {
        // A separate server process spoken to over stdio, independent of the shared client.
        // try-with-resources closes the session even when an assertion fails.
        try (LspTestClient.StdioSession session = new LspTestClient.StdioSession(CodeArtsLSLauncher.class.getName())) {
            // The options are a JSON string embedded in the initialize JSON, hence the escaped
            // quotes. They carry no fixbotEnvDir and an empty configJsons list.
            String options = "{\\\"os\\\":\\\"linux\\\",\\\"configJsons\\\":[]}";
            String init = session.request("initialize", "{\"processId\":null,\"rootUri\":\""
                    + project.toUri() + "\",\"capabilities\":{},\"initializationOptions\":\"" + options + "\"}");
            assertTrue(init.contains("\"codeActionProvider\":true"), init);
            // After this initialize, optimizeCpu must come back as a normal response with FAILED
            // status and the message below, not as a JSON-RPC error.
            String toggled = session.request("optimizeCpu", "[[\"true\"]]");
            // lsp4j writes enums as their ordinal: FAILED is 1
            assertTrue(toggled.contains("\"status\":1")
                    && toggled.contains("Failed to obtain initialization parameters."), toggled);
            assertTrue(session.request("heartBeat", "[[]]").contains("heartbeat ok"));
            // shutdown must succeed. The exit notification must then end the process with code 0
            // within 30 seconds.
            assertFalse(session.request("shutdown", "null").contains("\"error\""));
            session.notify("exit", "null");
            assertEquals(0, session.waitFor(30));
        }
    }

    /**
     * Collects each diagnostic's string code into a set. A code sent as a number would map to null
     * through getLeft.
     */
    private static Set<String> codes(List<Diagnostic> diagnostics) {
        return diagnostics.stream().map(d -> d.getCode().getLeft()).collect(Collectors.toSet());
    }

    /**
     * Every criterion node is checked and has one rule child, linked by parentId. The rule names
     * the tool in checkerName and the check in name.
     */
    private static String localConfig() {
        return "{\"checkmode\": \"local\", \"local\": {\"config\": {\"rule\": ["
                + criterion("c-1", "c", "C1 Use braces for statement bodies") + ","
                + rule("c-1", "c", "clangtidy", "readability-braces-around-statements_if") + ","
                + criterion("c-2", "c", "C2 A switch statement has a default branch") + ","
                + rule("c-2", "c", "fixbotengine-cxx", "C_RULE_ID_SWITCH_DEFAULT") + ","
                + criterion("js-1", "javascript", "JS1 Do not evaluate strings as code") + ","
                + rule("js-1", "javascript", "CodeMars", "no-eval") + "]}}}";
    }

    /**
     * One remote group for a repository and branch, holding a c criterion with id g-<checker> and
     * its single rule.
     */
    private static String group(String repository, String branch, String tool, String checker) {
        return "{\"repository\": \"" + repository + "\", \"branch\": \"" + branch + "\", \"config\": {\"rule\": ["
                + criterion("g-" + checker, "c", "G1 " + checker) + "," + rule("g-" + checker, "c", tool, checker)
                + "]}}";
    }

    private static String criterion(String id, String language, String name) {
        return "{\"id\": \"" + id + "\", \"nodeType\": \"criterion\", \"language\": \"" + language
                + "\", \"name\": \"" + name + "\", \"isChecked\": true}";
    }

    /**
     * The rule's id is the parent id plus "-r"; for example, c-1 gives c-1-r.
     */
    private static String rule(String parentId, String language, String tool, String name) {
        return "{\"id\": \"" + parentId + "-r\", \"nodeType\": \"rule\", \"parentId\": \"" + parentId
                + "\", \"language\": \"" + language + "\", \"checkerName\": \"" + tool + "\", \"name\": \"" + name
                + "\"}";
    }
}
