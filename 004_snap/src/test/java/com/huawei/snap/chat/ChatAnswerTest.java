package com.huawei.snap.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.stubs.host.Host;
import com.huawei.stubs.ide.PluginRegistry;
import com.huawei.stubs.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P5/P14: a user signs in through the toolkit (AK/SK against the stand-in server), the chat start-up hears the login,
 * and a question the page sends through the chat router is answered as a stream that comes back to the page through
 * window.postMessageForJava. Asked while signed out, the same question gets the code's own login request.
 */
public class ChatAnswerTest {
    private static StandInServer server;

    private static Path configDir;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandInServer.start(0, "--account", "dom/user:secret", "--aksk", "AKTEST:SKTEST:dom/user");
        // the plug-in's properties files name the servers; here they point at this run's port
        configDir = Files.createTempDirectory("plugin-config");
        for (String name : new String[] {"env_common.properties", "aicode.properties", "config.properties",
            "CommonBundle.properties"}) {
            try (InputStream in = ChatAnswerTest.class.getClassLoader().getResourceAsStream(name)) {
                String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                Files.writeString(configDir.resolve(name), text.replace("http://127.0.0.1:18080", server.getBaseUrl()),
                    StandardCharsets.ISO_8859_1);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void questionFromThePageIsAnsweredAsAStreamAfterToolkitLogin(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), "public class Main {\n}\n");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Host host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
        host.loadPlugin(configDir + File.pathSeparator + System.getProperty("java.class.path"));
        host.openProject(projectDir);
        host.createServices();
        host.runStartupActivities();

        host.execute("chat {\"type\":\"agreeDisclaimer\"}");
        host.execute("chat {\"type\":\"addFreeTextQuestion\",\"value\":\"What does class Main do?\"}");
        assertTrue(awaitPage(output, 0, "Please log in first.", 10_000), "logged out: the page is asked to log in\n" + output);

        assertEquals(Boolean.TRUE, runInPlugin(ToolkitLogin.class), "toolkit login reached the chat\n" + output);
        int before = output.size();
        host.execute("chat {\"type\":\"addFreeTextQuestion\",\"value\":\"What does class Main do?\"}");
        // the answer streams to the page chunk by chunk, each carrying the text so far, then the answer is done
        assertTrue(awaitPage(output, before, "\"type\":\"addResponse\",\"utSingleClick\":false,\"value\":\"You asked: What",
            20_000), output.toString(StandardCharsets.UTF_8));
        assertTrue(awaitPage(output, before, "\"status\":\"completed\",\"type\":\"responseDone\"", 20_000),
            output.toString(StandardCharsets.UTF_8));
    }

    /**
     * Waits until the host has handed the page a message containing the text (in the output after {@code from}).
     */
    private static boolean awaitPage(ByteArrayOutputStream output, int from, String text, long millis)
        throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String written = new String(output.toByteArray(), StandardCharsets.UTF_8);
            for (String line : written.substring(Math.min(from, written.length())).split("\n")) {
                if (line.startsWith("page <- ") && line.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static Object runInPlugin(Class<?> step) throws Exception {
        Class<?> inPlugin = PluginRegistry.getInstance().loadClass(step.getName());
        return ((Callable<?>) inPlugin.getDeclaredConstructor().newInstance()).call();
    }

    /**
     * Runs inside the plug-in's class loader: the toolkit's AK/SK login, then waits for the chat to hear it.
     */
    public static class ToolkitLogin implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            com.huawei.toolkit.service.LoginService toolkit = com.huawei.toolkit.service.LoginService.getInstance();
            toolkit.setAkSk("AKTEST", "SKTEST");
            toolkit.login(com.huawei.toolkit.bean.enumtype.LoginType.HUAWEI_AKSK);
            long end = System.currentTimeMillis() + 20_000;
            while (System.currentTimeMillis() < end) {
                if (com.huawei.codeelf.common.login.LoginService.getInstance().isLogin()) {
                    return true;
                }
                Thread.sleep(50);
            }
            return false;
        }
    }
}
