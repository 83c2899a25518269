package com.huawei.codeelf.common;

import com.huawei.stubs.host.PluginClassLoader;
import com.huawei.stubs.host.PluginXml;
import com.huawei.stubs.server.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the tests, as the IDE does for the plug-in: one plug-in class loader
 * over the module's class path (the plug-in's classes load through it, the IDE stand-in is
 * shared), with the plug-in's plugin.xml registered. A scenario is a Callable of the test
 * sources run inside that loader; it answers plain Java values. The plug-in's properties files name the
 * stand-in server of the tests, started on a free port.
 */
public final class PluginTestHost {
    private static PluginClassLoader loader;

    private static StandInServer server;

    private PluginTestHost() {
    }

    /**
     * Runs a scenario class inside the plug-in's class loader.
     *
     * @param scenario class implementing Callable<Map<String, Object>>, with a no-argument constructor
     * @return what the scenario answers
     * @throws Exception what the scenario throws
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> run(Class<?> scenario) throws Exception {
        Class<?> inPlugin = loader().loadClass(scenario.getName());
        Callable<Map<String, Object>> callable =
            (Callable<Map<String, Object>>) inPlugin.getDeclaredConstructor().newInstance();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return callable.call();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * The stand-in server the plug-in's addresses point at (one per test run; tests add their accounts to it).
     */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(0, "--plugin", "com.huawei.snap:9.9.9");
        }
        return server;
    }

    private static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            Path descriptorDir = Files.createTempDirectory("plugin-descriptor");
            // the properties files with the server's address come first on the plug-in's class path
            Path configDir = Files.createTempDirectory("plugin-config");
            for (String name : new String[] {"env_common.properties", "config.properties"}) {
                try (InputStream in = PluginTestHost.class.getClassLoader().getResourceAsStream(name)) {
                    String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                    Files.writeString(configDir.resolve(name), text.replace("http://127.0.0.1:18080",
                        server().getBaseUrl()), StandardCharsets.ISO_8859_1);
                }
            }
            String classPath = configDir + File.pathSeparator + System.getProperty("java.class.path")
                + File.pathSeparator + descriptorDir;
            loader = PluginClassLoader.fromClassPath(classPath, PluginTestHost.class.getClassLoader());
            writeDescriptor(findDescriptorDir().resolve("META-INF/plugin.xml"), descriptorDir, loader);
            new PluginXml().load(loader, descriptorDir);
        }
        return loader;
    }

    /**
     * The plug-in's descriptor without the registrations of parts built after this module (their
     * classes are not on this module's class path).
     */
    private static void writeDescriptor(Path source, Path targetDir, ClassLoader classes) throws Exception {
        org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(source.toFile());
        org.w3c.dom.NodeList elements = document.getElementsByTagName("*");
        java.util.List<org.w3c.dom.Element> missing = new java.util.ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            org.w3c.dom.Element element = (org.w3c.dom.Element) elements.item(i);
            for (String attribute : new String[] {"class", "implementation", "implementationClass", "instance",
                "factoryClass", "serviceImplementation", "serviceInterface"}) {
                String name = element.getAttribute(attribute);
                if (name.startsWith("com.huawei.") && classes.getResource(name.replace('.', '/') + ".class") == null) {
                    missing.add(element);
                    break;
                }
            }
        }
        missing.forEach(element -> element.getParentNode().removeChild(element));
        Path target = Files.createDirectories(targetDir.resolve("META-INF")).resolve("plugin.xml");
        javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
            new javax.xml.transform.dom.DOMSource(document), new javax.xml.transform.stream.StreamResult(target.toFile()));
    }

    /**
     * The plug-in's descriptor lives with the part that wires everything (004_snap).
     */
    private static Path findDescriptorDir() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("004_snap/src/main/resources");
            if (Files.exists(candidate.resolve("META-INF/plugin.xml"))) {
                return candidate;
            }
        }
        throw new IllegalStateException("004_snap/src/main/resources/META-INF/plugin.xml not found");
    }
}
