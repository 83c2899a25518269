/*
 * Runs the post-process server in this JVM and sends postprocess/fix requests for generated
 * snippets in Java, C++, Python and an unknown language, as well as rules, heartBeat, codeAction
 * and shutdown requests. Before the server starts, startServer deletes the cached pylint engine
 * folder and its lock. It then uses reflection to change the static PROPERTIES of SnapEnvUtils so
 * the engine download comes from a local HTTP server. All tests share one server, so tests that
 * turn a rule off through rules turn it back on in finally.
 */
package com.huawei.fixbot.snap.postprocess.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.lsptest.LspTestClient;
import com.huawei.fixbot.snap.postprocess.conf.EnvConsts;
import com.huawei.fixbot.snap.postprocess.utils.SnapEnvPropertiesKey;
import com.huawei.fixbot.snap.postprocess.utils.SnapEnvUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The post-process language server, started through SnapPostprocessLauncher and driven
 * over LSP.
 */
class SnapPostprocessLauncherTest {
    @TempDir
    static Path project;

    /**
     * Serves the engine zip for the whole class and is stopped after all tests.
     */
    private static HttpServer engineServer;

    private static LspTestClient<SnapApi> client;

    /**
     * The server's own requests, as the IDE plug-in declares them.
     */
    public interface SnapApi extends LanguageServer {
        /**
         * Takes the request as a JSON string and answers with an object whose api and data members
         * fix checks.
         */
        @JsonRequest("postprocess/fix")
        CompletableFuture<JsonObject> postProcess(String jsonStr);

        @JsonRequest("rules")
        CompletableFuture<String> rules(String jsonStr);

        @JsonRequest("heartBeat")
        CompletableFuture<String> heartBeat(String[] args);
    }

    @BeforeAll
    static void startServer() throws Exception {
        assumeTrue(LspTestClient.onPath("pylint"), "needs apt package pylint");
        // the pylint engine package is fetched from this machine, fresh for this run
        FileUtil.deleteFolder(new File(EnvConsts.TOOL_DIR, "pylint"));
        // The lock file is removed as well, so no lock from an earlier run is left when the
        // download starts.
        Files.deleteIfExists(Path.of(EnvConsts.TOOL_DIR, "pylint.zip.lock"));
        byte[] engineZip = zip(LspTestClient.engineTools().resolve("pylint-engine"));
        engineServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        engineServer.createContext("/pylint.zip", exchange -> {
            exchange.sendResponseHeaders(200, engineZip.length);
            exchange.getResponseBody().write(engineZip);
            exchange.close();
        });
        engineServer.start();
        // the setting engine.download.url.pylint points at the server's free port
        Field settings = SnapEnvUtils.class.getDeclaredField("PROPERTIES");
        settings.setAccessible(true);
        ((Properties) settings.get(null)).setProperty(SnapEnvPropertiesKey.ENGINE_DOWNLOAD_URL_PYLINT.value,
                "http://127.0.0.1:" + engineServer.getAddress().getPort() + "/pylint.zip");
        client = LspTestClient.start(SnapPostprocessLauncher.class, SnapApi.class);
        InitializeParams params = new InitializeParams();
        params.setRootUri(project.toUri().toString());
        client.server().initialize(params).get(60, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stopEngineServer() {
        if (engineServer != null) {
            engineServer.stop(0);
        }
    }

    @Test
    void generatedJavaIsCheckedAndFixedInsideTheSnippet() throws Exception {
        String code = "public class Demo {\n    public long pick(int a) {\n        long big = 10l;\n"
                + "        return big + a;\n    }\n}\n";
        JsonObject data = fix(project.resolve("Demo.java"), code, 1, 5);
        assertTrue(data.getAsJsonObject("textEdit").get("newText").getAsString().contains("long big = 10L;"), data.toString());
    }

    @Test
    void fixesOverSeveralRoundsComeBackForTheWholeSnippet() throws Exception {
        String code = "public class Rounds {\n    private static final int max_size = 10;\n    public long pick(int a) {\n"
                + "        long big = 10l;\n        return big + a;\n    }\n}\n";
        // the header and Javadoc fixes add lines in the first round, the constant and long fixes follow
        String fixed = fix(project.resolve("Rounds.java"), code, 0, 6).getAsJsonObject("textEdit").get("newText")
                .getAsString();
        // newText ends without the file's final newline, so endsWith checks up to the last brace.
        assertTrue(fixed.contains("int MAX_SIZE = 10;") && fixed.endsWith("long big = 10L;\n        return big + a;\n    }\n}"),
                fixed);
    }

    @Test
    void generatedCppIsChecked() throws Exception {
        String code = "int check(int x)\n{\n    switch (x) {\n        case 1:\n            return 1;\n    }\n"
                + "    return 0;\n}\n";
        JsonObject data = fix(project.resolve("check.cpp"), code, 0, 7);
        // C_RULE_ID_SWITCH_DEFAULT: the default branch goes in before the switch's closing brace
        assertTrue(data.getAsJsonObject("textEdit").get("newText").getAsString()
                .contains("return 1;\n        default:\n            break;\n    }\n"), data.toString());
    }

    @Test
    void generatedPythonIsFixedByTheDownloadedPylintEngine() throws Exception {
        String code = "import os\nvalue = 1;\nif value == None:\n    print(value)\n";
        // The 120-second deadline covers the download started by the first request.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120);
        JsonObject data = fix(project.resolve("gen.py"), code, 0, 3);
        // the first request only starts the engine download; later ones are checked
        while (!data.getAsJsonObject("textEdit").get("newText").getAsString().contains("is None")
                && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
            data = fix(project.resolve("gen.py"), code, 0, 3);
        }
        // The unused import, the semicolon and the None comparison are all fixed inside the
        // snippet.
        assertEquals("value = 1\nif value is None:\n    print(value)",
                data.getAsJsonObject("textEdit").get("newText").getAsString(), data.toString());

        // Turns off C0121, the check whose fix rewrites "== None" here. With it off, the
        // comparison stays, while the import and semicolon fixes still apply.
        String off = "[{\"id\": \"C0121\", \"enabled\": false, "
                + "\"checkers\": [{\"tool\": \"pylint\", \"checker\": \"C0121\"}]}]";
        client.server().rules(off).get(30, TimeUnit.SECONDS);
        try {
            assertEquals("value = 1\nif value == None:\n    print(value)",
                    fix(project.resolve("gen.py"), code, 0, 3).getAsJsonObject("textEdit").get("newText").getAsString());
        } finally {
            // Turns the check back on through the same payload, with false replaced by true.
            client.server().rules(off.replace("false", "true")).get(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void fileOfAnUnknownLanguageComesBackUnchanged() throws Exception {
        JsonObject data = fix(project.resolve("notes.rb"), "puts 1\n", 0, 0);
        assertTrue(data.getAsJsonArray("diagnostics").isEmpty());
        assertEquals("puts 1", data.getAsJsonObject("textEdit").get("newText").getAsString());
    }

    @Test
    void disablingARuleThroughRulesStopsItsCheck() throws Exception {
        String code = "int check(int x)\n{\n    switch (x) {\n        case 1:\n            return 1;\n    }\n"
                + "    return 0;\n}\n";
        // The acknowledgement string is checked inside the try, so the rule is turned back on even
        // if that check fails.
        String ack = client.server().rules("[{\"id\": \"C_RULE_ID_SWITCH_DEFAULT\", \"name\": \"off\", "
                + "\"enabled\": false, \"checkers\": [{\"tool\": \"fixbotengine-cxx\", "
                + "\"checker\": \"C_RULE_ID_SWITCH_DEFAULT\"}]}]").get(30, TimeUnit.SECONDS);
        try {
            assertTrue(ack.contains("json conf file received from client"), ack);
            JsonObject data = fix(project.resolve("off.c"), code, 0, 7);
            assertFalse(codes(data).contains("C_RULE_ID_SWITCH_DEFAULT"));
            // Without the rule there is neither the code nor the added default branch.
            assertFalse(data.getAsJsonObject("textEdit").get("newText").getAsString().contains("default:"));
        } finally {
            client.server().rules("[{\"id\": \"C_RULE_ID_SWITCH_DEFAULT\", \"name\": \"on\", \"enabled\": true, "
                    + "\"checkers\": [{\"tool\": \"fixbotengine-cxx\", \"checker\": \"C_RULE_ID_SWITCH_DEFAULT\"}]}]")
                    .get(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void heartBeatCodeActionAndShutdownAnswer() throws Exception {
        // heartBeat takes an empty argument array and answers with a fixed text.
        assertEquals("heartbeat ok", client.server().heartBeat(new String[0]).get(30, TimeUnit.SECONDS));
        // did* events are not checked by this server, so no file has cached actions
        assertTrue(client.server().getTextDocumentService().codeAction(new CodeActionParams(
                new TextDocumentIdentifier(project.resolve("Demo.java").toUri().toString()),
                new Range(new Position(0, 0), new Position(0, 1)), new CodeActionContext(List.of())))
                .get(30, TimeUnit.SECONDS).isEmpty());
        // shutdown only has to complete with a non-null result within 30 seconds.
        assertTrue(client.server().shutdown().get(30, TimeUnit.SECONDS) != null);
    }

    /**
     * The range runs from column 0 of startLine to the end of endLine. That length is taken from
     * the code split with limit -1, so every line has an index. For example, endLine 7 of
     * check.cpp is "}", giving (7,1). The reply must name the api postprocess/fix, and its data
     * object is returned.
     */
    private static JsonObject fix(Path file, String code, int startLine, int endLine) throws Exception {
        JsonObject snippet = new JsonObject();
        snippet.add("range", JsonParser.parseString(new com.google.gson.Gson().toJson(
                new Range(new Position(startLine, 0), new Position(endLine, code.split("\n", -1)[endLine].length())))));
        snippet.addProperty("code", code);
        JsonObject request = new JsonObject();
        request.addProperty("uri", file.toUri().toString());
        request.add("targetSnapshort", snippet);
        request.addProperty("fileAfterGenerate", code);
        JsonObject reply = client.server().postProcess(request.toString()).get(180, TimeUnit.SECONDS);
        assertEquals("postprocess/fix", reply.get("api").getAsString());
        return reply.getAsJsonObject("data");
    }

    /**
     * Collects the code of each diagnostic in the reply's data as a string set.
     */
    private static Set<String> codes(JsonObject data) {
        return data.getAsJsonArray("diagnostics").asList().stream()
                .map(d -> d.getAsJsonObject().get("code").getAsString()).collect(Collectors.toSet());
    }

    /**
     * Packs every regular file under root into an in-memory zip, unchanged, with names relative to
     * root and "/" as separator.
     */
    private static byte[] zip(Path root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
