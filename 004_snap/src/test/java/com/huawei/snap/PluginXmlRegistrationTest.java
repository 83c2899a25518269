package com.huawei.snap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.stubs.host.Host;
import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in loads as the IDE loads it: the host reads META-INF/plugin.xml through the plug-in's own class loader,
 * opens a project, and creates every registered service, extension, listener and action, so a registration naming a
 * missing or wrong class, or a class that can't be created, fails.
 */
class PluginXmlRegistrationTest {
    @Test
    void everyRegistrationLoadsAndIsCreated(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), "public class Main {\n}\n");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Host host = new Host(new PrintStream(log, true, StandardCharsets.UTF_8));

        IdeaPluginDescriptor descriptor = host.loadPlugin(System.getProperty("java.class.path"));
        host.openProject(projectDir);
        List<String> failures = new ArrayList<>(host.createServices());
        failures.addAll(host.createExtensions());

        assertTrue(host.getPluginXml().getActionIds().contains("CodeMate.Internal.AddToChat"), log.toString(StandardCharsets.UTF_8));
        assertTrue("com.huawei.snap".equals(descriptor.getPluginId().getIdString()), descriptor.toString());
        assertTrue(failures.isEmpty(), String.join("\n", failures));
    }
}
