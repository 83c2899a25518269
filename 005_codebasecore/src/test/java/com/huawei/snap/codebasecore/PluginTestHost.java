package com.huawei.snap.codebasecore;

import com.huawei.stubs.host.PluginClassLoader;
import com.huawei.stubs.host.PluginXml;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the tests, as the IDE does for the plug-in: one plug-in class loader
 * over the module's class path (the plug-in's classes load through it, the IDE stand-in is
 * shared), with the plug-in's plugin.xml registered. A scenario is a Callable of the test
 * sources run inside that loader; it answers plain Java values.
 */
public final class PluginTestHost {
    private static PluginClassLoader loader;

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

    private static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            Path descriptorDir = findDescriptorDir();
            String classPath = System.getProperty("java.class.path") + File.pathSeparator + descriptorDir;
            loader = PluginClassLoader.fromClassPath(classPath, PluginTestHost.class.getClassLoader());
            new PluginXml().load(loader, descriptorDir);
        }
        return loader;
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
