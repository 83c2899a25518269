// Stand-in for the plug-in's servers (login/IAM, and the chat, completion, telemetry and search services added by
// other modules): one small com.sun.net.httpserver server on 127.0.0.1. Every endpoint answers from the request and
// the server's own state; nothing is canned.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The local stand-in server.
 * <p>
 * Start: {@code java -cp <stubs classes and deps> com.huawei.stubs.server.StandInServer --port 18080 [module options]}
 * (port 0 or none picks a free port; the chosen address is printed). Tests call {@link #start(int, String...)}.
 */
public final class StandInServer implements AutoCloseable {
    /**
     * Shared JSON mapper of the modules.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;

    private final List<ServerModule> modules = new ArrayList<>();

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server on 127.0.0.1 with every module found by ServiceLoader.
     *
     * @param port the port, 0 for a free one
     * @param args module options (e.g. {@code --account domain/user:password})
     * @return the running server
     * @throws IOException when the port cannot be bound
     */
    public static StandInServer start(int port, String... args) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        StandInServer standIn = new StandInServer(httpServer);
        for (ServerModule module : ServiceLoader.load(ServerModule.class, StandInServer.class.getClassLoader())) {
            module.register(standIn, args);
            standIn.modules.add(module);
        }
        httpServer.start();
        return standIn;
    }

    /**
     * Registers a handler for a path prefix (the longest registered prefix wins).
     */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "{\"error_msg\":\"" + e.getClass().getSimpleName() + "\"}");
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * Registers a handler of a signed service: a request without a valid AK/SK signature is refused (see
     * {@link #refuseUnsigned}); the handler reads the body as sent.
     */
    public void handleSigned(String path, HttpHandler handler) {
        handle(path, exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!refuseUnsigned(exchange, body)) {
                exchange.setStreams(new ByteArrayInputStream(body), null);
                handler.handle(exchange);
            }
        });
    }

    /**
     * The one signature check of the signed services: answers 401, as the services' API gateway does, unless the
     * request carries a valid AK/SK signature of a key the login module issued or was given.
     *
     * @param body the request body as read
     * @return whether the request was refused
     */
    public boolean refuseUnsigned(HttpExchange exchange, byte[] body) throws IOException {
        if (module(LoginModule.class).isSigned(exchange, body)) {
            return false;
        }
        sendJson(exchange, 401, Map.of("error_code", "APIGW.0301", "error_msg",
            "Incorrect IAM authentication information"));
        return true;
    }

    /**
     * The registered module of a class.
     */
    public <T extends ServerModule> T module(Class<T> type) {
        return modules.stream().filter(type::isInstance).map(type::cast).findFirst()
            .orElseThrow(() -> new IllegalStateException("No module " + type.getName()));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * {@code http://127.0.0.1:<port>}.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Sends a JSON (or other text) answer.
     */
    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * Sends an object as JSON.
     */
    public static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, JSON.writeValueAsString(body));
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Reads the request body as JSON; an empty body reads as {}.
     */
    public static JsonNode readJson(HttpExchange exchange) throws IOException {
        String text = readBody(exchange);
        return JSON.readTree(text.isBlank() ? "{}" : text);
    }

    /**
     * One event of a chat answer stream: its type (when given), answer id and chat id.
     */
    public static ObjectNode event(String id, String chatId, String type) {
        ObjectNode event = JSON.createObjectNode();
        if (type != null) {
            event.put("type", type);
        }
        event.put("id", id);
        event.put("chat_id", chatId);
        return event;
    }

    /**
     * Writes one server-sent event ("data:" and the event's JSON) and flushes it.
     */
    public static void writeEvent(OutputStream out, ObjectNode event) throws IOException {
        out.write(("data:" + JSON.writeValueAsString(event) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Decodes a query string or a form body into a map (first value of each key).
     */
    public static Map<String, String> parseForm(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.putIfAbsent(key, value);
        }
        return result;
    }

    /**
     * The entries of a folder that pass the filter (sub-folders or files), sorted; none when it cannot be listed.
     */
    public static List<Path> children(Path dir, Predicate<Path> filter) {
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(filter).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Values of a repeatable command-line option, e.g. all {@code --account X}.
     */
    public static List<String> options(String[] args, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (name.equals(args[i])) {
                values.add(args[i + 1]);
            }
        }
        return values;
    }

    /**
     * Starts the server and keeps it running.
     *
     * @param args {@code --port N} and module options
     * @throws IOException when the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        List<String> port = options(args, "--port");
        StandInServer standIn = start(port.isEmpty() ? 0 : Integer.parseInt(port.get(0)), args);
        System.out.println("Stand-in server listening on " + standIn.getBaseUrl());
    }
}
