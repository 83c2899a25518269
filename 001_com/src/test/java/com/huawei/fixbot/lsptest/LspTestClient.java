/*
 * Test harness that reaches a language server in one of two ways. The generic client invokes a
 * launcher's static startServer over two in-process pipe pairs on a daemon thread, then builds an
 * lsp4j launcher whose remote proxy tests use as the server. Diagnostics the server publishes
 * queue up until a test waits for a matching one. The nested session instead starts a server main
 * in a child JVM and frames JSON-RPC messages by hand with Content-Length headers. Static helpers
 * write source files, search PATH and locate the engine tools folder.
 */
package com.huawei.fixbot.lsptest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Test client of the language servers: starts a server through its launcher's own startServer on
 * in-process pipes and talks to it through lsp4j, as an editor would.
 */
public final class LspTestClient<S> implements LanguageClient {
    /**
     * Filled by publishDiagnostics on lsp4j's listener thread and drained by awaitDiagnostics on
     * the test thread; it is unbounded, so nothing published is dropped while no one is waiting.
     */
    private final BlockingQueue<PublishDiagnosticsParams> diagnostics = new LinkedBlockingQueue<>();

    /**
     * Remote proxy set by start; each call on it becomes a JSON-RPC message on the client's output
     * pipe.
     */
    private S server;

    /**
     * Starts launcherClass.startServer(in, out) on a daemon thread and connects a client to it.
     */
    public static <S> LspTestClient<S> start(Class<?> launcherClass, Class<S> remoteInterface) throws Exception {
        // Each direction is a connected pipe pair with a buffer of 1 << 16 = 65536 bytes; a writer
        // blocks when the buffer is full until the other side reads.
        PipedInputStream serverIn = new PipedInputStream(1 << 16);
        PipedOutputStream clientOut = new PipedOutputStream(serverIn);
        PipedInputStream clientIn = new PipedInputStream(1 << 16);
        PipedOutputStream serverOut = new PipedOutputStream(clientIn);
        // startServer must be a static method taking an InputStream and an OutputStream; null is
        // passed as the target for that reason, and setAccessible lets a non-public one be called.
        Method startServer = launcherClass.getDeclaredMethod("startServer", InputStream.class, OutputStream.class);
        startServer.setAccessible(true);
        Thread thread = new Thread(() -> {
            try {
                startServer.invoke(null, serverIn, serverOut);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, launcherClass.getSimpleName());
        // A daemon thread, so a server loop that never returns does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        LspTestClient<S> client = new LspTestClient<>();
        // The client reads the pipe the server writes and writes the pipe the server reads,
        // crossing the server's two streams.
        Launcher<S> launcher = new Launcher.Builder<S>().setLocalService(client)
                .setRemoteInterface(remoteInterface).setInput(clientIn).setOutput(clientOut).create();
        launcher.startListening();
        client.server = launcher.getRemoteProxy();
        return client;
    }

    public S server() {
        return server;
    }

    /**
     * Waits for the next diagnostics of uri that satisfy the condition, dropping others.
     */
    public PublishDiagnosticsParams awaitDiagnostics(String uri, Predicate<PublishDiagnosticsParams> condition,
            long seconds) throws InterruptedException {
        // Wall-clock deadline in milliseconds; polling one second at a time lets the loop reach it
        // even when nothing arrives.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (System.currentTimeMillis() < end) {
            PublishDiagnosticsParams params = diagnostics.poll(1, TimeUnit.SECONDS);
            // Diagnostics for other URIs, or ones that fail the condition, are removed from the
            // queue and discarded, so a later call never sees them.
            if (params != null && params.getUri().equals(uri) && condition.test(params)) {
                return params;
            }
        }
        throw new AssertionError("no matching diagnostics for " + uri + " within " + seconds + " s");
    }

    /**
     * Writes a file and returns its file URI as the servers write it.
     */
    public static String write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        // awaitDiagnostics compares URIs with equals, so callers should pass this returned string
        // rather than build their own.
        return file.toUri().toString();
    }

    /**
     * Whether a program is on the PATH.
     */
    public static boolean onPath(String program) {
        // With no PATH variable the empty string splits into one empty entry, which resolves the
        // program against the current directory.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(java.io.File.pathSeparator)) {
            if (Files.isExecutable(Path.of(dir, program))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stand-ins of the outside programs (stubs/engine-tools), from the module folder.
     */
    public static Path engineTools() {
        // Expects the working directory to be the module folder; the tools folder is looked up
        // beside it, under its parent.
        return Path.of(System.getProperty("user.dir")).toAbsolutePath().getParent().resolve("stubs/engine-tools");
    }

    @Override
    public void publishDiagnostics(PublishDiagnosticsParams params) {
        diagnostics.add(params);
    }

    @Override
    public void telemetryEvent(Object object) {
    }

    @Override
    public void showMessage(MessageParams messageParams) {
    }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
        // Answers every message request with no chosen action.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void logMessage(MessageParams message) {
    }

    /**
     * Runs the language server's main in a child JVM and exchanges plain JSON-RPC messages over
     * its standard input and output.
     */
    public static final class StdioSession implements AutoCloseable {
        private final Process process;
        private final InputStream in;
        private final OutputStream out;
        /**
         * Request ids start at 1 and rise by one per request, so each response can be matched to
         * the request that caused it.
         */
        private int nextId = 1;

        public StdioSession(String mainClass) throws IOException {
            // The child uses the same java binary and class path as the test JVM; its stderr is
            // discarded so an unread error pipe cannot fill up and block it.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), mainClass)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            in = process.getInputStream();
            out = process.getOutputStream();
        }

        /**
         * Sends a request and returns the body of its response.
         */
        public String request(String method, String paramsJson) throws IOException {
            int id = nextId++;
            send("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + paramsJson
                    + "}");
            while (true) {
                String message = read();
                // The id is matched as text followed by a comma or a closing brace, so id 1 does
                // not match a message with id 10; messages without it, such as server
                // notifications, are read and skipped.
                if (message.contains("\"id\":" + id + ",") || message.contains("\"id\":" + id + "}")) {
                    return message;
                }
            }
        }

        public void notify(String method, String paramsJson) throws IOException {
            send("{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + paramsJson + "}");
        }

        /**
         * Returns the exit code, failing the test if the process is still running after the given
         * number of seconds.
         */
        public int waitFor(long seconds) throws InterruptedException {
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                throw new AssertionError("server did not exit");
            }
            return process.exitValue();
        }

        private void send(String body) throws IOException {
            byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes rather than characters, and the blank line after it
            // ends the ASCII header.
            out.write(("Content-Length: " + bytes.length + "\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        }

        /**
         * Reads header lines byte by byte up to the empty line and takes the body length from
         * Content-Length. For example, "Content-Length: 52" followed by a blank line means exactly
         * 52 body bytes are read. trim drops the \r before each \n, so the bare \r\n line counts
         * as empty.
         */
        private String read() throws IOException {
            int length = -1;
            StringBuilder line = new StringBuilder();
            while (true) {
                int c = in.read();
                if (c < 0) {
                    throw new IOException("server closed its output");
                }
                if (c == '\n') {
                    String header = line.toString().trim();
                    if (header.isEmpty()) {
                        break;
                    }
                    if (header.startsWith("Content-Length:")) {
                        length = Integer.parseInt(header.substring("Content-Length:".length()).trim());
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            // If no Content-Length header arrived, length stays -1 and readNBytes throws instead
            // of reading.
            return new String(in.readNBytes(length), java.nio.charset.StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
            // Kills the child at once rather than asking it to stop, so close still works when the
            // server hangs.
            process.destroyForcibly();
        }
    }
}
