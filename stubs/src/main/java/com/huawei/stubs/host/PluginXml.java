// Host example for the IntelliJ Platform stand-in: reads a plug-in's META-INF/plugin.xml into the stand-in's registries.
package com.huawei.stubs.host;

import com.huawei.stubs.ide.PluginRegistry;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.registry.Registry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Registers what plugin.xml declares: extension points, extensions (services, tool windows, configurables, ...),
 * listeners, notification groups, registry keys and actions. Actions whose class can't be made are reported, not
 * registered.
 */
public final class PluginXml {
    /** The plug-in's descriptor, from the idea-plugin element. */
    static final class Descriptor implements IdeaPluginDescriptor {
        private final PluginId id;
        private final String name;
        private final String version;
        private final String sinceBuild;
        private final Path path;

        Descriptor(PluginId id, String name, String version, String sinceBuild, Path path) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.sinceBuild = sinceBuild;
            this.path = path;
        }

        @Override
        public PluginId getPluginId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public String getSinceBuild() {
            return sinceBuild;
        }

        @Override
        public Path getPluginPath() {
            return path;
        }

        @Override
        public boolean isEnabled() {
            return !PluginManagerCore.isDisabled(id);
        }
    }

    private final List<String> problems = new ArrayList<>();
    private final List<String> actionIds = new ArrayList<>();
    private String pluginId;

    /** Reads META-INF/plugin.xml through the plug-in's loader and registers it all; returns the descriptor. */
    public IdeaPluginDescriptor load(PluginClassLoader loader, Path pluginPath) throws Exception {
        URL url = loader.getResource("META-INF/plugin.xml");
        if (url == null) {
            throw new IllegalStateException("META-INF/plugin.xml is not on the plug-in's class path");
        }
        Element root;
        try (InputStream in = url.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        PluginRegistry registry = PluginRegistry.getInstance();
        registry.setClassLoader(loader);
        pluginId = text(root, "id");
        Element ideaVersion = first(root, "idea-version");
        Path path = pluginPath != null ? pluginPath : pluginRoot(url);
        Descriptor descriptor = new Descriptor(PluginId.getId(pluginId), text(root, "name"), text(root, "version"),
            ideaVersion == null ? null : ideaVersion.getAttribute("since-build"), path);
        loader.setPluginDescriptor(descriptor);
        PluginManagerCore.addPlugin(descriptor);
        for (Element points : children(root, "extensionPoints")) {
            for (Element point : children(points, "extensionPoint")) {
                String name = point.hasAttribute("qualifiedName") ? point.getAttribute("qualifiedName")
                    : pluginId + "." + point.getAttribute("name");
                String iface = point.hasAttribute("interface") ? point.getAttribute("interface") : point.getAttribute("beanClass");
                registry.addExtensionPoint(name, iface);
            }
        }
        for (Element extensions : children(root, "extensions")) {
            String ns = extensions.hasAttribute("defaultExtensionNs") ? extensions.getAttribute("defaultExtensionNs")
                : extensions.getAttribute("xmlns");
            for (Element extension : children(extensions, null)) {
                extension(ns + "." + extension.getTagName(), extension);
            }
        }
        for (String level : new String[] {"applicationListeners", "projectListeners"}) {
            for (Element listeners : children(root, level)) {
                for (Element listener : children(listeners, "listener")) {
                    registry.addListener(level.startsWith("project"), listener.getAttribute("topic"), listener.getAttribute("class"));
                }
            }
        }
        for (Element actions : children(root, "actions")) {
            actions(actions, null);
        }
        return descriptor;
    }

    private void extension(String point, Element element) {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        for (Element child : children(element, null)) {
            attributes.putIfAbsent(child.getTagName(), child.getTextContent().trim());
        }
        PluginRegistry registry = PluginRegistry.getInstance();
        switch (point) {
            case "com.intellij.applicationService":
            case "com.intellij.projectService":
                registry.addService(point.endsWith("projectService"), attributes.get("serviceInterface"),
                    attributes.get("serviceImplementation"));
                break;
            case "com.intellij.notificationGroup":
                NotificationGroupManager.getInstance().registerNotificationGroup(new NotificationGroup(attributes.get("id"),
                    NotificationDisplayType.valueOf(attributes.getOrDefault("displayType", "BALLOON"))));
                break;
            case "com.intellij.registryKey":
                Registry.addKey(attributes.get("key"), attributes.get("defaultValue"));
                break;
            default:
                break;
        }
        registry.addExtension(new PluginRegistry.Extension(point, attributes));
    }

    private void actions(Element parent, DefaultActionGroup group) {
        ActionManager manager = ActionManager.getInstance();
        for (Element element : children(parent, null)) {
            switch (element.getTagName()) {
                case "action": {
                    AnAction action = create(element.getAttribute("class"), element.getAttribute("id"));
                    if (action != null) {
                        register(element, action, group);
                    }
                    break;
                }
                case "group": {
                    String className = element.hasAttribute("class") ? element.getAttribute("class") : null;
                    AnAction created = className == null ? new DefaultActionGroup() : create(className, element.getAttribute("id"));
                    if (created != null) {
                        register(element, created, group);
                        actions(element, created instanceof DefaultActionGroup ? (DefaultActionGroup) created : null);
                    }
                    break;
                }
                case "reference": {
                    AnAction referenced = manager.getAction(element.getAttribute("ref"));
                    if (group != null && referenced != null) {
                        group.add(referenced);
                    }
                    break;
                }
                // Other tags, such as separator, are skipped here, so no separator is put into the
                // group; the IntelliJ Platform adds a separator to the group for each separator
                // element.
                default:
                    break;
            }
        }
    }

    private void register(Element element, AnAction action, DefaultActionGroup group) {
        ActionManager manager = ActionManager.getInstance();
        String id = element.getAttribute("id");
        if (element.hasAttribute("text")) {
            action.getTemplatePresentation().setText(element.getAttribute("text"));
        }
        if (element.hasAttribute("description")) {
            action.getTemplatePresentation().setDescription(element.getAttribute("description"));
        }
        manager.registerAction(id, action);
        actionIds.add(id);
        if (group != null) {
            group.add(action);
        }
        for (Element child : children(element, null)) {
            // Only the first keyboard-shortcut child gives the action its shortcut, and its keymap
            // attribute is never read, so one shortcut per action is kept whatever keymap it
            // names; the IntelliJ Platform instead files each keyboard-shortcut under the keymap
            // it names.
            if ("keyboard-shortcut".equals(child.getTagName()) && manager.getKeyboardShortcut(id) == null) {
                String first = child.getAttribute("first-keystroke");
                String second = child.getAttribute("second-keystroke");
                try {
                    manager.setKeyboardShortcut(id, KeyboardShortcut.fromString(second.isEmpty() ? first : first + "," + second));
                } catch (IllegalArgumentException e) {
                    problems.add("action " + id + ": " + e.getMessage());
                }
            } else if ("add-to-group".equals(child.getTagName())) {
                String groupId = child.getAttribute("group-id");
                AnAction target = manager.getAction(groupId);
                if (target == null) {
                    // a menu of the IDE (EditorPopupMenu, ...): the host makes it on first use
                    target = new DefaultActionGroup();
                    manager.registerAction(groupId, target);
                }
                // The anchor and relative-to-action attributes of add-to-group are not read here,
                // so the action goes in through a plain add call; the IntelliJ Platform instead
                // places it first, last, before or after the named action as those attributes say.
                if (target instanceof DefaultActionGroup) {
                    ((DefaultActionGroup) target).add(action);
                }
            }
        }
    }

    private AnAction create(String className, String id) {
        try {
            return (AnAction) PluginRegistry.getInstance().newInstance(className, null);
        } catch (RuntimeException | LinkageError e) {
            problems.add("action " + id + " (" + className + "): " + e);
            return null;
        }
    }

    /** The ids of the actions and groups plugin.xml declares, in order. */
    public List<String> getActionIds() {
        return actionIds;
    }

    public List<String> getProblems() {
        return problems;
    }

    private static Path pluginRoot(URL pluginXml) {
        String s = pluginXml.toString();
        try {
            if (s.startsWith("jar:file:")) {
                return Path.of(new URL(s.substring(4, s.indexOf("!/"))).toURI());
            }
            return Path.of(pluginXml.toURI()).getParent().getParent();
        } catch (Exception e) {
            return Path.of(".");
        }
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        return element == null ? null : element.getTextContent().trim();
    }

    private static Element first(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && (tag == null || tag.equals(((Element) nodes.item(i)).getTagName()))) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }
}
