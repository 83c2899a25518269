// Stand-in internals for the IntelliJ Platform: the services of one component manager (application or project), made on first request from plugin.xml or @Service.
package com.huawei.stubs.ide;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.State;
import com.intellij.openapi.util.Disposer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

/** Services of the application or of one project, created on first request; persistent states saved in the IDE's configuration folder. */
public final class ServiceContainer {
    private static final ConfigFile SAVED_STATES = new ConfigFile("states.properties");
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    private final Project project;
    private final Map<String, Object> services = new ConcurrentHashMap<>();

    public ServiceContainer(Project project) {
        this.project = project;
    }

    public <T> T getService(Class<T> serviceClass) {
        String name = serviceClass.getName();
        Object service = services.get(name);
        if (service != null) {
            return serviceClass.cast(service);
        }
        synchronized (this) {
            service = services.get(name);
            if (service == null) {
                PluginRegistry registry = PluginRegistry.getInstance();
                String impl = registry.getServices(project != null).get(name);
                if (impl == null) {
                    boolean platform = name.startsWith("com.intellij.");
                    if (!(serviceClass.isAnnotationPresent(Service.class) || platform) || serviceClass.isInterface()
                        || java.lang.reflect.Modifier.isAbstract(serviceClass.getModifiers())) {
                        return null;
                    }
                    impl = name;
                }
                service = registry.newInstance(impl, project);
                if (service instanceof PersistentStateComponent) {
                    loadState((PersistentStateComponent<?>) service);
                }
                services.put(name, service);
            }
        }
        return serviceClass.cast(service);
    }

    /** Saves every persistent state as JSON in the configuration folder, keyed by its @State name. */
    public void saveStates() {
        // State goes out as Gson JSON under one key per @State name, prefixed with the project's
        // base path for a project service, in a single properties file; the IntelliJ Platform
        // instead serializes state to XML in the storage files named by the @State annotation.
        for (Object service : services.values()) {
            if (service instanceof PersistentStateComponent) {
                Object state = ((PersistentStateComponent<?>) service).getState();
                try {
                    SAVED_STATES.set(stateKey(service), state == null ? null : GSON.toJson(state));
                } catch (RuntimeException e) {
                    java.util.logging.Logger.getLogger("ServiceContainer").warning("can't save " + stateKey(service) + ": " + e);
                }
            }
        }
    }

    public void disposeAll() {
        saveStates();
        for (Object service : services.values()) {
            if (service instanceof com.intellij.openapi.Disposable) {
                com.intellij.openapi.util.Disposer.dispose((com.intellij.openapi.Disposable) service);
            }
        }
        services.clear();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadState(PersistentStateComponent component) {
        String saved = SAVED_STATES.get(stateKey(component));
        Object state = component.getState();
        Object loaded = null;
        try {
            loaded = saved == null || state == null ? null : GSON.fromJson(saved, state.getClass());
        } catch (RuntimeException e) {
            // as the IDE does, a state that can't be read leaves the defaults
            java.util.logging.Logger.getLogger("ServiceContainer").warning("can't load " + stateKey(component) + ": " + e);
        }
        if (loaded != null) {
            component.loadState(loaded);
        } else {
            component.noStateLoaded();
        }
        component.initializeComponent();
    }

    private String stateKey(Object service) {
        com.intellij.openapi.components.State state = service.getClass().getAnnotation(com.intellij.openapi.components.State.class);
        String key = state != null ? state.name() : service.getClass().getName();
        return project == null ? key : project.getBasePath() + "#" + key;
    }
}
