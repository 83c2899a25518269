package com.huawei.snap.chat;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Does the IDE's and the user's part for the chat, code-completion and unit-test tests: the stand-in server (with the
 * user's account and AK/SK), the plug-in's properties files pointed at it, the example host over a project folder with
 * the plug-in loaded, its services and startup activities run, and the toolkit's AK/SK login. What the page is sent is
 * read from the host's output ("page <- ..." lines).
 */
public final class ChatTestHost implements AutoCloseable {
    private final StandInServer server;

    private final Host host;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private final Path projectDir;

    private final Path knowledgeDir;

    private ChatTestHost(Path projectDir, String... serverArgs) throws Exception {
        this.projectDir = projectDir;
        knowledgeDir = Files.createTempDirectory("knowledge");
        List<String> args = new ArrayList<>(List.of("--account", "dom/user:secret", "--aksk", "AKTEST:SKTEST:dom/user",
            "--knowledge-dir", knowledgeDir.toString()));
        args.addAll(List.of(serverArgs));
        server = StandInServer.start(0, args.toArray(new String[0]));
        Path configDir = configDir(server.getBaseUrl(), "env_common.properties", "aicode.properties",
            "config.properties", "CommonBundle.properties");
        // the IDE's configuration folder of this test JVM: nothing saved by another test is loaded
        System.setProperty("idea.config.path", Files.createTempDirectory("ide-config").toString());
        host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
        host.loadPlugin(configDir + File.pathSeparator + System.getProperty("java.class.path"));
        host.openProject(projectDir);
        host.createServices();
        host.runStartupActivities();
    }

    /**
     * Copies the plug-in's properties files into a new folder, their server addresses pointed at the stand-in server.
     */
    public static Path configDir(String baseUrl, String... names) throws Exception {
        Path configDir = Files.createTempDirectory("plugin-config");
        for (String name : names) {
            try (InputStream in = ChatTestHost.class.getClassLoader().getResourceAsStream(name)) {
                String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                Files.writeString(configDir.resolve(name), text.replace("http://127.0.0.1:18080", baseUrl),
                    StandardCharsets.ISO_8859_1);
            }
        }
        return configDir;
    }

    /**
     * Starts the server (with the options given besides the user's) and the host over the folder; nobody signed in.
     */
    public static ChatTestHost start(Path projectDir, String... serverArgs) throws Exception {
        return new ChatTestHost(projectDir, serverArgs);
    }

    /**
     * Starts the server and the host over the folder, and signs the user in.
     */
    public static ChatTestHost startLoggedIn(Path projectDir) throws Exception {
        ChatTestHost chat = start(projectDir).login();
        chat.execute("chat {\"type\":\"webLoadComplete\"}");
        chat.execute("chat {\"type\":\"agreeDisclaimer\"}");
        return chat;
    }

    /**
     * Signs the user in through the toolkit's AK/SK login.
     */
    public ChatTestHost login() throws Exception {
        if (!Boolean.TRUE.equals(runInPlugin(ChatAnswerTest.ToolkitLogin.class))) {
            throw new IllegalStateException("login failed\n" + output());
        }
        return this;
    }

    /**
     * The example host itself, for commands whose own answer counts.
     */
    public Host host() {
        return host;
    }

    public StandInServer server() {
        return server;
    }

    public Path projectDir() {
        return projectDir;
    }

    /**
     * The server's knowledge bases: each sub-folder is one, each file in it an item.
     */
    public Path knowledgeDir() {
        return knowledgeDir;
    }

    /**
     * Runs one host command (chat, action, settings, statusbar, ...) and waits for the UI thread; answers the output
     * position before it.
     */
    public int execute(String line) throws Exception {
        int before = output().length();
        host.execute(line);
        SwingUtilities.invokeAndWait(() -> { });
        return before;
    }

    public String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Waits until a host output line after {@code from} starts with the prefix and contains every text; answers it.
     */
    public String await(int from, String prefix, long millis, String... texts) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String written = output();
            for (String line : written.substring(Math.min(from, written.length())).split("\n")) {
                boolean all = line.startsWith(prefix);
                for (String text : texts) {
                    all = all && line.contains(text);
                }
                if (all) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Waits for a page message after {@code from} containing every text.
     */
    public String awaitPage(int from, String... texts) throws InterruptedException {
        return await(from, "page <- ", 20_000, texts);
    }

    /**
     * Runs a Callable of the test sources inside the plug-in's class loader.
     */
    public <T> T runInPlugin(Class<?> step) throws Exception {
        return call(PluginRegistry.getInstance().loadClass(step.getName()));
    }

    /**
     * Runs a Callable class loaded by a plug-in's class loader, with that loader as the thread's context loader.
     */
    @SuppressWarnings("unchecked")
    public static <T> T call(Class<?> inPlugin) throws Exception {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(inPlugin.getClassLoader());
        try {
            return ((Callable<T>) inPlugin.getDeclaredConstructor().newInstance()).call();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Override
    public void close() {
        host.execute("quit");
        server.close();
    }
}
