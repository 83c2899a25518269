// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.EmptyProgressIndicator: a progress indicator that only keeps its state.
package com.intellij.openapi.progress;

/**
 * Keeps cancellation, text, fraction and the indeterminate flag in volatile fields; checkCanceled
 * throws ProcessCanceledException once cancel was called.
 */
public class EmptyProgressIndicator implements ProgressIndicator {
    private volatile boolean canceled;
    private volatile String text;
    private volatile double fraction;
    private volatile boolean indeterminate = true;

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void checkCanceled() {
        if (canceled) {
            throw new ProcessCanceledException();
        }
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public void setFraction(double fraction) {
        this.fraction = fraction;
    }

    public double getFraction() {
        return fraction;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }
}
