package com.huawei.fixbot.common.rules;

/**
 * The subject broadcasts every configuration to all observers, so each implementation must ignore
 * the ones not meant for it.
 */
public interface Observer<T> {
    /**
     * update Update actual configuration file information
     *
     * @param t Update logical rule configuration file information
     */
    void update(T t);
}
