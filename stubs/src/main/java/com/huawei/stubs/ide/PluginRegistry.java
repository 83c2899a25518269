// Stand-in internals for the IntelliJ Platform: the registrations of the loaded plug-in (filled by the host from plugin.xml) and the instances made from them.
package com.huawei.stubs.ide;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What plugin.xml registers: services, extensions, listeners, extension points. The host fills it; the
 * stand-in's service lookup, extension points and message bus read it. Instances are made through the plug-in's
 * class loader, with a (Project) constructor where the class has one.
 */
public final class PluginRegistry {
    /** One extension registration: its implementation class (or instance attribute) and all its attributes. */
    public static final class Extension {
        public final String point;
        public final Map<String, String> attributes;

        public Extension(String point, Map<String, String> attributes) {
            this.point = point;
            this.attributes = attributes;
        }

        public String implementation() {
            for (String key : new String[] {"implementation", "implementationClass", "instance", "factoryClass",
                "serviceImplementation", "className", "class"}) {
                if (attributes.get(key) != null) {
                    return attributes.get(key);
                }
            }
            return null;
        }
    }

    /** One listener: topic interface and listener class. */
    public static final class Listener {
        public final String topic;
        public final String className;

        public Listener(String topic, String className) {
            this.topic = topic;
            this.className = className;
        }
    }

    private static final PluginRegistry INSTANCE = new PluginRegistry();

    private volatile ClassLoader classLoader = PluginRegistry.class.getClassLoader();
    private final Map<String, String> appServices = new ConcurrentHashMap<>();
    private final Map<String, String> projectServices = new ConcurrentHashMap<>();
    private final List<Extension> extensions = new CopyOnWriteArrayList<>();
    private final Map<String, String> extensionPointInterfaces = new ConcurrentHashMap<>();
    private final List<Listener> appListeners = new CopyOnWriteArrayList<>();
    private final List<Listener> projectListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<Object>> extensionInstances = new ConcurrentHashMap<>();

    /**
     * Any other platform extension point has no interface here until addExtensionPoint names one,
     * whereas the platform declares its own points itself.
     */
    private PluginRegistry() {
        // platform extension points whose interface the plug-in code reads back
        extensionPointInterfaces.put("com.intellij.checkinHandlerFactory", "com.intellij.openapi.vcs.checkin.CheckinHandlerFactory");
    }

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void addService(boolean projectLevel, String serviceInterface, String implementation) {
        (projectLevel ? projectServices : appServices).put(serviceInterface == null ? implementation : serviceInterface,
            implementation);
    }

    public Map<String, String> getServices(boolean projectLevel) {
        return projectLevel ? projectServices : appServices;
    }

    public void addExtension(Extension extension) {
        extensions.add(extension);
    }

    public List<Extension> getExtensions(String point) {
        List<Extension> result = new ArrayList<>();
        for (Extension extension : extensions) {
            if (extension.point.equals(point)) {
                result.add(extension);
            }
        }
        return result;
    }

    public List<Extension> getAllExtensions() {
        return extensions;
    }

    public void addExtensionPoint(String name, String interfaceName) {
        extensionPointInterfaces.put(name, interfaceName);
    }

    public String getExtensionPointInterface(String name) {
        return extensionPointInterfaces.get(name);
    }

    public void addListener(boolean projectLevel, String topic, String className) {
        (projectLevel ? projectListeners : appListeners).add(new Listener(topic, className));
    }

    public List<Listener> getListeners(boolean projectLevel) {
        return projectLevel ? projectListeners : appListeners;
    }

    /** The extension instances of an extension point, made once (application level). */
    public List<Object> getExtensionInstances(String point) {
        return extensionInstances.computeIfAbsent(point, p -> {
            List<Object> list = new CopyOnWriteArrayList<>();
            for (Extension extension : getExtensions(p)) {
                String impl = extension.implementation();
                if (impl != null) {
                    list.add(newInstance(impl, null));
                }
            }
            return list;
        });
    }

    public Class<?> loadClass(String name) {
        try {
            return Class.forName(name, true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class not found: " + name, e);
        }
    }

    /** Makes an instance of a registered class: (Project) constructor, then (CoroutineScope-less) no-arg one. */
    public Object newInstance(String className, com.intellij.openapi.project.Project project) {
        Class<?> type = loadClass(className);
        try {
            if (project != null) {
                for (java.lang.reflect.Constructor<?> constructor : type.getDeclaredConstructors()) {
                    Class<?>[] params = constructor.getParameterTypes();
                    if (params.length == 1 && params[0].isInstance(project)) {
                        constructor.setAccessible(true);
                        return constructor.newInstance(project);
                    }
                }
            }
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("cannot create " + className, cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
