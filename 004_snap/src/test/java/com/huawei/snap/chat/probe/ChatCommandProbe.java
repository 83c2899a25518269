package com.huawei.snap.chat.probe;

import com.huawei.snap.chat.ChatAnswerTest;
import com.huawei.stubs.host.Host;
import com.huawei.stubs.ide.PluginRegistry;
import com.huawei.stubs.server.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Scratch probe (chat2): sends every page command type through the host after login. */
class ChatCommandProbe {
    @Test
    void probe() throws Exception {
        StandInServer server = StandInServer.start(0, "--account", "dom/user:secret", "--aksk", "AKTEST:SKTEST:dom/user");
        Path configDir = Files.createTempDirectory("plugin-config");
        for (String name : new String[] {"env_common.properties", "aicode.properties", "config.properties",
            "CommonBundle.properties"}) {
            try (InputStream in = ChatCommandProbe.class.getClassLoader().getResourceAsStream(name)) {
                String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                Files.writeString(configDir.resolve(name), text.replace("http://127.0.0.1:18080", server.getBaseUrl()),
                    StandardCharsets.ISO_8859_1);
            }
        }
        Path projectDir = Files.createTempDirectory("probe-project");
        Files.writeString(projectDir.resolve("Main.java"), "public class Main {\n  int add(int a,int b){return a+b;}\n}\n");
        Host host = new Host(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        host.loadPlugin(configDir + File.pathSeparator + System.getProperty("java.class.path"));
        host.openProject(projectDir);
        host.createServices();
        host.runStartupActivities();
        Class<?> login = PluginRegistry.getInstance().loadClass(ChatAnswerTest.ToolkitLogin.class.getName());
        System.out.println("LOGIN " + ((Callable<?>) login.getDeclaredConstructor().newInstance()).call());
        host.execute("chat {\"type\":\"webLoadComplete\"}");
        Class<?> types = PluginRegistry.getInstance().loadClass("com.huawei.snap.chat.model.ChatMessageGetType");
        String only = System.getProperty("probe.types", "");
        String value = System.getProperty("probe.value", "{}");
        for (Object constant : types.getEnumConstants()) {
            String type = (String) types.getMethod("getType").invoke(constant);
            if (",login,logout,cancelLogin,loginWithOutToolkit,sendReLoginMessage,webDestroy,".contains("," + type + ",")) {
                continue;
            }
            if (!only.isEmpty() && !("," + only + ",").contains("," + type + ",")) {
                continue;
            }
            System.out.println("=== PROBE " + constant + " " + type);
            host.execute("chat {\"type\":\"" + type + "\",\"value\":" + quote(value) + ",\"answerId\":\"a1\",\"chatId\":\"c1\"}");
            Thread.sleep(250);
            SwingUtilities.invokeAndWait(() -> { });
            System.out.println("=== END " + constant);
        }
        Thread.sleep(1000);
        server.close();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
