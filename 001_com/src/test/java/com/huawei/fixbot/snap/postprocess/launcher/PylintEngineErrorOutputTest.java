/*
 * Checks that the post-process server still fixes Python when the pylint engine's start script
 * first floods its error stream. The test builds a changed engine zip in memory and serves it from
 * a local HTTP server. It points a child JVM at that zip through a properties file put ahead of
 * the class path. It then repeats postprocess/fix until the fix shows up or 120 seconds pass. The
 * finally block stops both the child and the HTTP server whatever the outcome.
 */
package com.huawei.fixbot.snap.postprocess.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.fixbot.lsptest.LspTestClient;
import com.huawei.fixbot.snap.postprocess.launcher.SnapPostprocessLauncherTest.SnapApi;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The post-process server with a pylint engine that writes much to its error stream, started as
 * its own program with its own home folder and driven over its standard input and output.
 */
class PylintEngineErrorOutputTest {
    /**
     * A fresh folder for the test, holding the settings, the child's home and the Python file.
     */
    @TempDir
    Path dir;

    @Test
    void pythonIsStillFixedWhenTheEngineWritesMuchToItsErrorStream() throws Exception {
        // Skipped unless both pylint and yes are on the PATH; yes is used by the changed start
        // script.
        assumeTrue(LspTestClient.onPath("pylint") && LspTestClient.onPath("yes"), "needs apt package pylint");
        byte[] engineZip = noisyEngine(LspTestClient.engineTools().resolve("pylint-engine"));
        // Port 0 lets the system choose a free port, bound to the loopback address only.
        HttpServer engineServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        engineServer.createContext("/pylint.zip", exchange -> {
            // The content length is the exact size of the zip, so the body is sent without
            // chunking.
            exchange.sendResponseHeaders(200, engineZip.length);
            exchange.getResponseBody().write(engineZip);
            exchange.close();
        });
        engineServer.start();
        // the setting engine.download.url.pylint, first on the class path, names the server's free port
        Path settings = Files.createDirectories(dir.resolve("settings"));
        // tool.name.pylint names the zip file, and engine.download.url.pylint is its URL on the
        // chosen port.
        Files.writeString(settings.resolve("post_process_env-local.properties"), "tool.name.pylint=pylint.zip\n"
                + "engine.download.url.pylint=http://127.0.0.1:" + engineServer.getAddress().getPort() + "/pylint.zip\n");
        // The child runs with this JVM's java and class path, with the settings folder first. Its
        // stderr is discarded so it cannot block on a full pipe.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + Files.createDirectories(dir.resolve("home")),
                "-cp", settings + File.pathSeparator + System.getProperty("java.class.path"),
                SnapPostprocessLauncher.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // A plain LspTestClient takes the server's notifications; only the requests sent here
            // are used.
            Launcher<SnapApi> launcher = new Launcher.Builder<SnapApi>().setLocalService(new LspTestClient<SnapApi>())
                    .setRemoteInterface(SnapApi.class).setInput(server.getInputStream())
                    .setOutput(server.getOutputStream()).create();
            launcher.startListening();
            SnapApi snap = launcher.getRemoteProxy();
            InitializeParams params = new InitializeParams();
            params.setRootUri(dir.toUri().toString());
            snap.initialize(params).get(60, TimeUnit.SECONDS);

            // The code has a stray semicolon and "== None". The expected text has both fixed and
            // no trailing newline.
            String code = "value = 1;\nif value == None:\n    print(value)\n";
            String request = request(LspTestClient.write(dir.resolve("gen.py"), code), code);
            // The 120-second deadline starts before the first request, which counts toward it.
            long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120);
            String fixed = newText(snap.postProcess(request).get(60, TimeUnit.SECONDS));
            // the first request only starts the engine download; later ones are checked
            while (fixed.contains("== None") && System.currentTimeMillis() < end) {
                Thread.sleep(500);
                fixed = newText(snap.postProcess(request).get(60, TimeUnit.SECONDS));
            }
            assertEquals("value = 1\nif value is None:\n    print(value)", fixed);
        } finally {
            server.destroyForcibly();
            engineServer.stop(0);
        }
    }

    /**
     * The range runs from (0,0) to (2,16), the end of "    print(value)". The same code goes into
     * the snippet and into fileAfterGenerate.
     */
    private static String request(String uri, String code) {
        JsonObject snippet = new JsonObject();
        snippet.add("range", JsonParser.parseString(new Gson().toJson(
                new Range(new Position(0, 0), new Position(2, "    print(value)".length())))));
        snippet.addProperty("code", code);
        JsonObject request = new JsonObject();
        request.addProperty("uri", uri);
        request.add("targetSnapshort", snippet);
        request.addProperty("fileAfterGenerate", code);
        return request.toString();
    }

    /**
     * Reads data.textEdit.newText from the reply; a reply without these members throws.
     */
    private static String newText(JsonObject reply) {
        return reply.getAsJsonObject("data").getAsJsonObject("textEdit").get("newText").getAsString();
    }

    /**
     * The engine package, whose start script first writes warnings far past a pipe's buffer to its
     * error stream.
     */
    private static byte[] noisyEngine(Path root) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            List<Path> regularFiles = files.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path file : regularFiles) {
                // Entry names are relative to the engine folder and use "/" whatever the
                // platform's separator is.
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                byte[] content = Files.readAllBytes(file);
                // Only activate.bat is changed. Before every line starting with "exec ", a line
                // sends 20000 copies of the warning from yes through head to stderr. A script with
                // no such line is copied unchanged.
                if (file.getFileName().toString().equals("activate.bat")) {
                    content = new String(content, StandardCharsets.UTF_8).replace("\nexec ",
                            "\nyes 'DeprecationWarning: engine option is deprecated' | head -n 20000 >&2\nexec ")
                            .getBytes(StandardCharsets.UTF_8);
                }
                out.write(content);
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
