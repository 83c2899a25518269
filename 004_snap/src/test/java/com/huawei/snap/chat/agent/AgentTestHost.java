package com.huawei.snap.chat.agent;

import com.huawei.snap.chat.ChatTestHost;
import com.huawei.stubs.host.PluginClassLoader;
import com.huawei.stubs.host.PluginXml;
import com.huawei.stubs.server.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Does the host's part for the agent tests, as the IDE does for the plug-in: one plug-in class loader over the
 * module's class path with the plug-in's plugin.xml registered, and the stand-in server (with the user's account and
 * AK/SK, a knowledge base folder, a requirement folder, and the agents and model it offers) that the plug-in's properties files point at. A scenario is a Callable of the test sources run inside that loader.
 */
public final class AgentTestHost {
    private static PluginClassLoader loader;

    private static StandInServer server;

    private static Path knowledgeDir;

    private static Path requirementsDir;

    private AgentTestHost() {
    }

    /**
     * Runs a scenario class inside the plug-in's class loader.
     */
    public static Map<String, Object> run(Class<?> scenario) throws Exception {
        return ChatTestHost.call(loader().loadClass(scenario.getName()));
    }

    /**
     * The stand-in server; its knowledge bases are the folders under {@link #knowledgeDir()}.
     */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, "--knowledge-dir", knowledgeDir().toString(), "--account",
                AgentScenario.ACCOUNT + ":" + AgentScenario.PASSWORD, "--aksk",
                AgentScenario.AK + ":" + AgentScenario.SK + ":" + AgentScenario.ACCOUNT,
                "--requirements-dir", requirementsDir().toString(), "--agent", "CodeMate:Ask:智能问答",
                "--agent", "CodeAgent:Code Agent:代码智能体", "--agent", "req2code:Story to Code:需求到代码",
                "--agent", "req2code/req2code-rules:Coding Rules::Checks the code against the rules",
                "--model", "coder-large:32000");
        }
        return server;
    }

    /**
     * The knowledge base folder of the stand-in server (each sub-folder is a knowledge base).
     */
    public static synchronized Path knowledgeDir() throws Exception {
        if (knowledgeDir == null) {
            knowledgeDir = Files.createTempDirectory("knowledge");
        }
        return knowledgeDir;
    }

    /**
     * The requirement folder of the stand-in server (each sub-folder is a requirement source).
     */
    public static synchronized Path requirementsDir() throws Exception {
        if (requirementsDir == null) {
            requirementsDir = Files.createTempDirectory("requirements");
        }
        return requirementsDir;
    }

    private static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            Path descriptorDir = Files.createTempDirectory("plugin-descriptor");
            Path configDir = ChatTestHost.configDir(server().getBaseUrl(), "env_common.properties",
                "aicode.properties", "config.properties");
            String classPath = configDir + File.pathSeparator + System.getProperty("java.class.path");
            loader = PluginClassLoader.fromClassPath(classPath, AgentTestHost.class.getClassLoader());
            try (InputStream in = loader.getResourceAsStream("META-INF/plugin.xml")) {
                Files.createDirectories(descriptorDir.resolve("META-INF"));
                Files.write(descriptorDir.resolve("META-INF/plugin.xml"), in.readAllBytes());
            }
            new PluginXml().load(loader, descriptorDir);
        }
        return loader;
    }
}
