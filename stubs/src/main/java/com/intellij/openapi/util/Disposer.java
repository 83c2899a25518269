// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Disposer: the parent/child tree of disposables.
package com.intellij.openapi.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.Disposable;

/** Keeps which disposable belongs to which parent; disposing a parent disposes its children first. */
public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    private Disposer() {
    }

    public static Disposable newDisposable(String debugName) {
        return new Disposable() {
            @Override
            public void dispose() {
            }

            @Override
            public String toString() {
                return debugName;
            }
        };
    }

    public static void register(Disposable parent, Disposable child) {
        CHILDREN.computeIfAbsent(parent, p -> new CopyOnWriteArrayList<>()).add(child);
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children = CHILDREN.remove(disposable);
        if (children != null) {
            for (Disposable child : children) {
                dispose(child);
            }
        }
        disposable.dispose();
    }
}
