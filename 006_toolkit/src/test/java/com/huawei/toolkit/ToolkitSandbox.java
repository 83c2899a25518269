package com.huawei.toolkit;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.stubs.server.LoginModule;
import com.huawei.stubs.server.StandInServer;
import com.huawei.stubs.ide.PluginRegistry;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.intellij.notification.Notification;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs a login flow in a fresh copy of the toolkit, as a new IDE process would: its own class loader, so its own
 * singletons, login state and config.properties. The body starts the stand-in server on a free port and then writes
 * the edition's config.properties with the server's address before any toolkit class reads it.
 */
final class ToolkitSandbox {
    static final String DOMAIN = "demo-domain";

    static final String USER = "alice";

    static final String PASSWORD = "Secret#1";

    static final String AK = "AKDEMO0000000000000A";

    static final String SK = "skdemo000000000000000000000000000000000s";

    private static final String TEMPLATE = "config.template";


    private ToolkitSandbox() {
    }

    /**
     * Runs the body (a class with a no-arg constructor) in a fresh loader; its failure fails the caller.
     */
    static void run(Class<? extends Consumer<Path>> body) throws Throwable {
        run(body, Files.createTempDirectory("ide-config"));
    }

    /**
     * Runs the body as an IDE process whose configuration folder (saved settings, states and secrets) is ideConfig.
     */
    static void run(Class<? extends Consumer<Path>> body, Path ideConfig) throws Throwable {
        System.setProperty("idea.config.path", ideConfig.toString());
        Path configDir = Files.createTempDirectory("toolkit-config");
        try (InputStream in = ToolkitSandbox.class.getClassLoader().getResourceAsStream("config.properties")) {
            Files.write(configDir.resolve(TEMPLATE), in.readAllBytes());
        }
        List<URL> urls = new ArrayList<>();
        urls.add(configDir.toUri().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            @SuppressWarnings("unchecked")
            Consumer<Path> instance = (Consumer<Path>) loader.loadClass(body.getName()).getDeclaredConstructor()
                .newInstance();
            instance.accept(configDir);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * In the body: starts the stand-in server with the demo account and writes config.properties pointing at it.
     *
     * @param configDir the sandbox's config folder
     * @param extraConfig lines that replace keys of the HC edition's config (e.g. plugin.type=HCS)
     */
    static StandInServer startServer(Path configDir, String... extraConfig) {
        try {
            // The toolkit's application services, as plugin.xml registers them for the host.
            PluginRegistry registry = PluginRegistry.getInstance();
            registry.setClassLoader(ToolkitSandbox.class.getClassLoader());
            registry.addService(false, ToolkitLoginState.class.getName(), ToolkitLoginState.class.getName());
            registry.addService(false, HcsToolkitLoginState.class.getName(), HcsToolkitLoginState.class.getName());
            StandInServer server = StandInServer.start(0, "--account", DOMAIN + "/" + USER + ":" + PASSWORD,
                "--aksk", AK + ":" + SK + ":" + DOMAIN + "/" + USER);
            String config = Files.readString(configDir.resolve(TEMPLATE))
                .replace("http://127.0.0.1:18080", server.getBaseUrl());
            StringBuilder builder = new StringBuilder(config);
            for (String line : extraConfig) {
                builder.append('\n').append(line);
            }
            Files.writeString(configDir.resolve("config.properties"), builder.toString());
            Properties properties = new Properties();
            properties.load(new StringReader(builder.toString()));
            server.module(LoginModule.class).setThirdSecret(properties.getProperty("mk.t.secret"));
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * In the body: the token JSON a previous session's login left in secure storage, issued by the server's IAM
     * (password token, then a temporary AK/SK for it).
     */
    static String previousSessionToken(StandInServer server) {
        try {
            HttpClient client = HttpClient.newHttpClient();
            String login = String.format("{\"auth\":{\"identity\":{\"methods\":[\"password\"],\"password\":{"
                + "\"user\":{\"domain\":{\"name\":\"%s\"},\"name\":\"%s\",\"password\":\"%s\"}}}}}", DOMAIN,
                USER, PASSWORD);
            HttpResponse<String> token = client.send(HttpRequest.newBuilder(URI.create(server.getBaseUrl()
                + "/v3/auth/tokens")).POST(HttpRequest.BodyPublishers.ofString(login)).build(),
                HttpResponse.BodyHandlers.ofString());
            String subjectToken = token.headers().firstValue("X-Subject-Token").orElseThrow();
            HttpResponse<String> credential = client.send(HttpRequest.newBuilder(URI.create(server.getBaseUrl()
                    + "/v3.0/OS-CREDENTIAL/securitytokens")).POST(HttpRequest.BodyPublishers.ofString(
                    "{\"auth\":{\"identity\":{\"methods\":[\"token\"],\"token\":{\"id\":\"" + subjectToken
                        + "\",\"duration_seconds\":86400}}}}")).build(),
                HttpResponse.BodyHandlers.ofString());
            JsonNode key = StandInServer.JSON.readTree(credential.body()).path("credential");
            return StandInServer.JSON.writeValueAsString(java.util.Map.of("access", key.path("access").asText(),
                "secret", key.path("secret").asText(), "security_token", key.path("securitytoken").asText(),
                "expires_at", key.path("expires_at").asText(), "user_name", USER));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * In the body: whether a notification with this text (or starting with it) is shown within 20 seconds.
     */
    static boolean awaitNotification(String text) {
        return eventually(() -> Notification.getShown().stream().anyMatch(shown -> shown.getContent().startsWith(text)));
    }

    /**
     * In the body: whether the condition holds within 20 seconds (the flows finish on background threads).
     */
    static boolean eventually(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * In the body: a project of the IDE, for start-up activities.
     */
    static Project project() {
        return ProjectManager.getInstance().getDefaultProject();
    }

    /**
     * In the body: posts a login form to the server, as the user does on the browser page.
     *
     * @return the HTTP status
     */
    static int postForm(StandInServer server, String path, String form) {
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(server.getBaseUrl() + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString());
            return response.statusCode();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
