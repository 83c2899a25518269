// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.ProgressIndicator: progress and cancellation of a running task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void cancel();

    boolean isCanceled();

    void checkCanceled();

    void setText(String text);

    void setFraction(double fraction);

    void setIndeterminate(boolean indeterminate);
}
