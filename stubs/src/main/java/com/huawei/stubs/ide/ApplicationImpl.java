// Stand-in internals for the IntelliJ Platform: the application, running tasks on a pool and invokeLater on the Swing thread.
package com.huawei.stubs.ide;

import com.intellij.openapi.diagnostic.Logger;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.swing.SwingUtilities;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

/** The one application: services, message bus, a pool for background tasks, the Swing thread for UI tasks. */
public final class ApplicationImpl implements Application {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("application");

    private final ServiceContainer services = new ServiceContainer(null);
    private final MessageBusImpl messageBus = new MessageBusImpl(null, null);
    private final ExtensionsArea extensionsArea = new ExtensionsArea();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ApplicationImpl pooled thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Object writeLock = new Object();
    private volatile boolean disposed;

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return services.getService(serviceClass);
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public ExtensionsArea getExtensionArea() {
        return extensionsArea;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public Future<?> executeOnPooledThread(Runnable action) {
        return pool.submit(() -> {
            try {
                action.run();
            } catch (RuntimeException | Error e) {
                LOG.log(java.util.logging.Level.WARNING, "pooled task failed", e);
                throw e;
            }
        });
    }

    @Override
    public <T> Future<T> executeOnPooledThread(Callable<T> action) {
        return pool.submit(() -> {
            try {
                return action.call();
            } catch (RuntimeException | Error e) {
                LOG.log(java.util.logging.Level.WARNING, "pooled task failed", e);
                throw e;
            }
        });
    }

    @Override
    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeLater(Runnable runnable, ModalityState state) {
        // The modality state is ignored: the task runs at the Swing thread's next turn, where the
        // IDE waits until that modality is current.
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeLaterOnWriteThread(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeAndWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }

    @Override
    public boolean isDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    @Override
    public void restart() {
        LOG.info("restart requested");
    }

    @Override
    public <T> T runReadAction(Computable<T> computation) {
        // No read lock is taken, unlike the IDE, whose read actions wait for a running write
        // action.
        return computation.compute();
    }

    @Override
    public void runReadAction(Runnable action) {
        action.run();
    }

    @Override
    public <T> T runWriteAction(Computable<T> computation) {
        // Runs on any thread and shuts out only other write actions, while the IDE allows write
        // actions on its dispatch thread only and blocks read actions meanwhile.
        synchronized (writeLock) {
            return computation.compute();
        }
    }

    @Override
    public void runWriteAction(Runnable action) {
        synchronized (writeLock) {
            action.run();
        }
    }

    /** Saves the application's persistent states, as the IDE does on exit. */
    public void saveStates() {
        services.saveStates();
    }

    public void dispose() {
        services.disposeAll();
        disposed = true;
        pool.shutdownNow();
    }
}
