/*
 * Observer registry: each configuration passed to notifyObservers goes to the registered
 * observers.
 */
package com.huawei.fixbot.common.rules;

import javax.annotation.Nonnull;

/**
 * Observation subject
 **/
public interface Subject<T> {
    void registerObserver(Observer<T> o);

    void removeObserver(Observer<T> o);

    void notifyObservers(@Nonnull T t);
}
