// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.AsyncFileListener: told of file changes before they apply.
package com.intellij.openapi.vfs;

import java.util.List;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

public interface AsyncFileListener {
    ChangeApplier prepareChange(List<? extends VFileEvent> events);

    /** Runs around the change. */
    interface ChangeApplier {
        default void beforeVfsChange() {
        }

        default void afterVfsChange() {
        }
    }
}
