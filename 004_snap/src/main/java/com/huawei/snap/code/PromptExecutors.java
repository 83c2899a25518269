/*
 * Holds one shared pool of five fixed threads, made when the class loads and handed to every
 * caller.
 */
package com.huawei.snap.code;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class PromptExecutors {
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(5);

    private PromptExecutors() {}

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
