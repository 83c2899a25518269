// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.Application: the application: services, pool tasks, Swing thread tasks.
package com.intellij.openapi.application;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

public interface Application extends ComponentManager {
    Future<?> executeOnPooledThread(Runnable action);

    <T> Future<T> executeOnPooledThread(Callable<T> action);

    void invokeLater(Runnable runnable);

    void invokeLater(Runnable runnable, ModalityState state);

    void invokeLaterOnWriteThread(Runnable runnable);

    void invokeAndWait(Runnable runnable);

    boolean isDispatchThread();

    void restart();

    <T> T runReadAction(Computable<T> computation);

    void runReadAction(Runnable action);

    <T> T runWriteAction(Computable<T> computation);

    void runWriteAction(Runnable action);
}
