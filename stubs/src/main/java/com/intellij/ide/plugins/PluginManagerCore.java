// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginManagerCore: the loaded plug-ins (here the one the
// host loaded, the IDE's bundled ones and those named in System property idea.plugins, comma-separated).
package com.intellij.ide.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.BuildNumber;

import java.nio.file.Path;

/** The plug-ins the host loaded and the language plug-ins the IDE bundles, with their enabled state. */
public final class PluginManagerCore {
    /** Language plug-ins each IDE (by product code) ships with, installed and enabled out of the box. */
    private static final Map<String, List<String>> BUNDLED = Map.of(
        "IC", List.of("com.intellij.java", "org.jetbrains.kotlin", "org.intellij.groovy"),
        "IU", List.of("com.intellij.java", "org.jetbrains.kotlin", "org.intellij.groovy", "JavaScript",
            "org.jetbrains.plugins.vue"),
        "PC", List.of("PythonCore"),
        "PY", List.of("PythonCore", "Pythonid", "JavaScript"),
        "CL", List.of("com.intellij.cidr.lang", "PythonCore"),
        "GO", List.of("org.jetbrains.plugins.go", "JavaScript"));

    private static final Map<PluginId, IdeaPluginDescriptor> PLUGINS = new ConcurrentHashMap<>();

    static {
        List<String> ids = new ArrayList<>(BUNDLED.getOrDefault(BuildNumber.CURRENT.getProductCode(), List.of()));
        ids.addAll(List.of(System.getProperty("idea.plugins", "").split(",")));
        ids.stream().filter(id -> !id.isBlank())
            .forEach(id -> PLUGINS.put(PluginId.getId(id), new Bundled(PluginId.getId(id))));
    }
    private static final Set<PluginId> DISABLED = ConcurrentHashMap.newKeySet();

    private PluginManagerCore() {
    }

    /** Called by the host for each plug-in it loads. */
    public static void addPlugin(IdeaPluginDescriptor descriptor) {
        PLUGINS.put(descriptor.getPluginId(), descriptor);
    }

    public static List<IdeaPluginDescriptor> getLoadedPlugins() {
        return new ArrayList<>(PLUGINS.values());
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return id == null ? null : PLUGINS.get(id);
    }

    public static boolean isDisabled(PluginId id) {
        return DISABLED.contains(id);
    }

    static void setDisabled(PluginId id, boolean disabled) {
        if (disabled) {
            DISABLED.add(id);
        } else {
            DISABLED.remove(id);
        }
    }

    public static boolean isCompatible(IdeaPluginDescriptor descriptor) {
        return true;
    }

    /** A plug-in bundled with the IDE: enabled unless disabled. */
    private static final class Bundled implements IdeaPluginDescriptor {
        private final PluginId id;

        Bundled(PluginId id) {
            this.id = id;
        }

        @Override
        public boolean isEnabled() {
            return !isDisabled(id);
        }

        @Override
        public PluginId getPluginId() {
            return id;
        }

        @Override
        public String getName() {
            return id.getIdString();
        }

        @Override
        public String getVersion() {
            return BuildNumber.CURRENT.asStringWithoutProductCode();
        }

        @Override
        public String getSinceBuild() {
            return null;
        }

        @Override
        public Path getPluginPath() {
            return null;
        }
    }
}
