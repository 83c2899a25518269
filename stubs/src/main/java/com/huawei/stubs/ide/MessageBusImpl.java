// Stand-in internals for the IntelliJ Platform: a message bus: topics, connections, and syncPublisher delivering to subscribers on the calling thread.
package com.huawei.stubs.ide;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

/**
 * Delivers a published call to the handlers subscribed through connections and to the listeners that plugin.xml
 * declares for the topic; the application bus also hands it on to every open project's bus.
 */
public final class MessageBusImpl implements MessageBus {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("messageBus");

    private final Project project;
    private final MessageBusImpl parent;
    private final List<ConnectionImpl> connections = new CopyOnWriteArrayList<>();
    private final Map<String, List<Object>> declaredListeners = new ConcurrentHashMap<>();
    private final Map<Topic<?>, Object> publishers = new ConcurrentHashMap<>();

    public MessageBusImpl(Project project, MessageBusImpl parent) {
        this.project = project;
        this.parent = parent;
    }

    @Override
    public MessageBusConnection connect() {
        ConnectionImpl connection = new ConnectionImpl();
        connections.add(connection);
        return connection;
    }

    @Override
    public MessageBusConnection connect(com.intellij.openapi.Disposable parentDisposable) {
        MessageBusConnection connection = connect();
        com.intellij.openapi.util.Disposer.register(parentDisposable, connection);
        return connection;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <L> L syncPublisher(Topic<L> topic) {
        return (L) publishers.computeIfAbsent(topic, t -> Proxy.newProxyInstance(t.getListenerClass().getClassLoader(),
            new Class<?>[] {t.getListenerClass()}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                deliver(t, method, args);
                return defaultValue(method.getReturnType());
            }));
    }

    void deliver(Topic<?> topic, Method method, Object[] args) {
        for (Object handler : handlers(topic)) {
            try {
                method.setAccessible(true);
                method.invoke(handler, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                LOG.log(java.util.logging.Level.WARNING, "listener of " + topic + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                LOG.log(java.util.logging.Level.WARNING, "listener of " + topic + " not callable", e);
            }
        }
        if (project == null) {
            for (Project open : ProjectManager.getInstance().getOpenProjects()) {
                MessageBus bus = open.getMessageBus();
                // Here an application-level publish always goes on to every open project's bus,
                // whatever the topic's broadcast direction. The platform hands a message down only
                // for topics whose direction is TO_CHILDREN. This stub also never passes a
                // project-level message up to the application bus.
                if (bus instanceof MessageBusImpl && bus != this) {
                    ((MessageBusImpl) bus).deliver(topic, method, args);
                }
            }
        }
    }

    private List<Object> handlers(Topic<?> topic) {
        List<Object> result = new ArrayList<>(declared(topic));
        for (ConnectionImpl connection : connections) {
            result.addAll(connection.handlers(topic));
        }
        return result;
    }

    private List<Object> declared(Topic<?> topic) {
        String name = topic.getListenerClass().getName();
        return declaredListeners.computeIfAbsent(name, n -> {
            List<Object> list = new ArrayList<>();
            for (PluginRegistry.Listener listener : PluginRegistry.getInstance().getListeners(project != null)) {
                if (listener.topic.equals(n)) {
                    list.add(PluginRegistry.getInstance().newInstance(listener.className, project));
                }
            }
            return list;
        });
    }

    void remove(ConnectionImpl connection) {
        connections.remove(connection);
    }

    public void dispose() {
        connections.clear();
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == void.class || !type.isPrimitive()) {
            return null;
        }
        return type == char.class ? (Object) '\0' : (Object) 0;
    }

    /** One connection: the handlers subscribed through it. */
    private final class ConnectionImpl implements MessageBusConnection {
        private final Map<Topic<?>, List<Object>> subscriptions = new ConcurrentHashMap<>();

        @Override
        public <L> void subscribe(Topic<L> topic, L handler) {
            subscriptions.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
        }

        List<Object> handlers(Topic<?> topic) {
            return subscriptions.getOrDefault(topic, Collections.emptyList());
        }

        @Override
        public void disconnect() {
            subscriptions.clear();
            remove(this);
        }

        @Override
        public void dispose() {
            disconnect();
        }
    }
}
