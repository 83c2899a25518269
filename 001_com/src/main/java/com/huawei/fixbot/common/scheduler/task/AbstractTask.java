/*
 * Base for stoppable scheduler tasks: a shared atomic stop flag set by stop(), and an abstract
 * sameness test for subclasses.
 */
package com.huawei.fixbot.common.scheduler.task;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractTask {
    protected final AtomicBoolean isStopped = new AtomicBoolean(false);

    public void stop() {
        isStopped.set(true);
    }

    public abstract boolean taskEquals(AbstractTask task);

    public AtomicBoolean getIsStopped() {
        return isStopped;
    }
}
