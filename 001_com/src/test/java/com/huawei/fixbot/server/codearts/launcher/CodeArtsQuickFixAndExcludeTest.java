/*
 * Runs the language server as a child JVM with its own user.home and talks to it over the child's
 * stdin and stdout through an lsp4j Launcher. The static LspTestClient is the local side and
 * receives published diagnostics. One test asks for code actions over a selection that holds two
 * diagnostics. The other checks that a rejected exclude glob list leaves the earlier list in
 * force. Both share one server that startServer must have initialized, and their files lie in
 * separate folders, so their order does not matter. stopServer kills the child.
 */
package com.huawei.fixbot.server.codearts.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.huawei.fixbot.lsptest.LspTestClient;
import com.huawei.fixbot.server.codearts.launcher.CodeArtsLSLauncherTest.CodeArtsApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Quick fixes asked for a selection and the exclude globs of the CodeArts language server, started
 * as its own program and driven over its standard input and output.
 */
class CodeArtsQuickFixAndExcludeTest {
    private static final String DEMO_C = "#include <stdio.h>\n\nint check(int x)\n{\n    if (x > 3) return 1;\n"
            + "    switch (x) {\n        case 1:\n            printf(\"one\\n\");\n            break;\n    }\n"
            + "    return 0;\n}\n";

    @TempDir
    static Path project;

    /**
     * Stays null when the assumption in startServer fails, which is why stopServer checks it.
     */
    private static Process server;

    private static CodeArtsApi codeArts;

    /**
     * Created at class load because startServer passes it to the Launcher as the local service.
     */
    private static final LspTestClient<CodeArtsApi> client = new LspTestClient<>();

    /**
     * A server of its own, in a child JVM with its own home folder: the server's settings are kept
     * for the life of its JVM.
     */
    @BeforeAll
    static void startServer() throws Exception {
        assumeTrue(LspTestClient.onPath("clang-tidy") && Files.isExecutable(Path.of("/usr/bin/python3")),
                "needs apt package clang-tidy");
        Path rules = project.resolve("rules.json");
        // Two checked criteria, each with one rule: the clang-tidy braces check and the engine's
        // switch-default check.
        Files.writeString(rules, "{\"checkmode\": \"local\", \"local\": {\"config\": {\"rule\": ["
                + "{\"id\": \"c-1\", \"nodeType\": \"criterion\", \"language\": \"c\", \"name\": \"braces\", "
                + "\"isChecked\": true},"
                + "{\"id\": \"c-1-r\", \"nodeType\": \"rule\", \"parentId\": \"c-1\", \"language\": \"c\", "
                + "\"checkerName\": \"clangtidy\", \"name\": \"readability-braces-around-statements_if\"},"
                + "{\"id\": \"c-2\", \"nodeType\": \"criterion\", \"language\": \"c\", \"name\": \"switch default\", "
                + "\"isChecked\": true},"
                + "{\"id\": \"c-2-r\", \"nodeType\": \"rule\", \"parentId\": \"c-2\", \"language\": \"c\", "
                + "\"checkerName\": \"fixbotengine-cxx\", \"name\": \"C_RULE_ID_SWITCH_DEFAULT\"}]}}}");
        JsonObject options = new JsonObject();
        options.addProperty("fixbotEnvDir", LspTestClient.engineTools().resolve("fixbot-env").toString());
        options.addProperty("os", "linux");
        JsonArray configJsons = new JsonArray();
        configJsons.add(rules.toString());
        options.add("configJsons", configJsons);
        // The child uses this JVM's java binary and class path. user.home sits under the temporary
        // project so the settings the server keeps stay with this run. stderr is discarded so the
        // child never blocks on a full error pipe.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + Files.createDirectories(project.resolve("home")),
                "-cp", System.getProperty("java.class.path"), CodeArtsLSLauncher.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The child's stdout is the Launcher's input, and its stdin is the Launcher's output.
        Launcher<CodeArtsApi> launcher = new Launcher.Builder<CodeArtsApi>().setLocalService(client)
                .setRemoteInterface(CodeArtsApi.class).setInput(server.getInputStream())
                .setOutput(server.getOutputStream()).create();
        launcher.startListening();
        codeArts = launcher.getRemoteProxy();
        InitializeParams params = new InitializeParams();
        params.setRootUri(project.toUri().toString());
        params.setInitializationOptions(options.toString());
        codeArts.initialize(params).get(60, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.destroyForcibly();
        }
    }

    @Test
    void quickFixesOfASelectionWithTwoDiagnosticsAreOffered() throws Exception {
        String uri = LspTestClient.write(project.resolve("src/select.c"), DEMO_C);
        codeArts.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(uri, "c", 1, DEMO_C)));
        // Waits for a publish holding exactly two diagnostics, the braces and switch-default
        // findings.
        List<Diagnostic> published = client.awaitDiagnostics(uri, p -> p.getDiagnostics().size() == 2, 180)
                .getDiagnostics();
        // the editor asks for the fixes of the selected lines 5 to 10, which hold both diagnostics
        List<Either<Command, CodeAction>> actions = codeArts.getTextDocumentService()
                .codeAction(new CodeActionParams(new TextDocumentIdentifier(uri),
                        new Range(new Position(4, 0), new Position(9, 5)), new CodeActionContext(published)))
                .get(30, TimeUnit.SECONDS);
        assertFalse(actions.isEmpty(), "no fix offered for a selection with two diagnostics");
        CodeAction fix = actions.get(0).getRight();
        // The fix may only refer to diagnostics that were published, and it must carry at least
        // one edit for this file.
        assertTrue(published.containsAll(fix.getDiagnostics()), fix.toString());
        assertFalse(fix.getEdit().getChanges().get(uri).isEmpty(), fix.toString());
    }

    @Test
    void malformedExcludeGlobKeepsTheEarlierExclusions() throws Exception {
        // The first list excludes everything under vendor/.
        codeArts.updateExcludeGlobs(new String[] {"**/vendor/**"}).get(30, TimeUnit.SECONDS);
        // a typo in the second glob of the new list: its bracket is not closed
        assertThrows(ExecutionException.class, () -> codeArts
                .updateExcludeGlobs(new String[] {"**/generated/**", "**/vendor/[ab"}).get(30, TimeUnit.SECONDS));
        String uri = LspTestClient.write(project.resolve("vendor/lib/demo.c"), DEMO_C);
        codeArts.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
                new TextDocumentItem(uri, "c", 1, DEMO_C)));
        // The first publish for the file must be empty. On failure, the messages of the
        // diagnostics found are joined into the assertion text.
        List<Diagnostic> diagnostics = client.awaitDiagnostics(uri, p -> true, 180).getDiagnostics();
        assertTrue(diagnostics.isEmpty(), diagnostics.stream().map(Diagnostic::getMessage)
                .collect(Collectors.joining(", ")));
    }
}
