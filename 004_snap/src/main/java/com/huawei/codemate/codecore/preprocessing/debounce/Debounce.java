package com.huawei.codemate.codecore.preprocessing.debounce;

import java.util.Objects;

/**
 * Debounce of automatic completion. The wait after Enter adapts to the user: it doubles (up to
 * the maximum) after each Enter whose completion was not taken, and halves (down to the minimum)
 * when one is accepted. The trigger flag marks a request in progress, which the automatic triggers
 * wait for.
 */
public final class Debounce {
    private static int maxTime = 1000;

    private static int minTime = 75;

    private static int currentTime = 75;

    private static boolean enterPending = false;

    private static volatile boolean trigger = false;

    private static volatile String aboveText;

    private Debounce() {
    }

    /**
     * Sets the range of the Enter wait and starts at its minimum.
     *
     * @param max longest wait in ms
     * @param min shortest wait in ms
     */
    public static synchronized void initDebounce(int max, int min) {
        maxTime = Math.max(max, min);
        minTime = min;
        currentTime = min;
        enterPending = false;
    }

    /**
     * The wait for this Enter; the previous Enter's completion not having been accepted lengthens
     * it.
     *
     * @return wait in ms
     */
    public static synchronized int getTimeAndProcess() {
        if (enterPending) {
            currentTime = Math.min(maxTime, currentTime * 2);
        }
        enterPending = true;
        return currentTime;
    }

    /**
     * A completion requested after Enter was accepted: shortens the wait.
     */
    public static synchronized void acceptGenerate() {
        enterPending = false;
        currentTime = Math.max(minTime, currentTime / 2);
    }

    public static boolean getTrigger() {
        return trigger;
    }

    public static void setTrigger(boolean trigger) {
        Debounce.trigger = trigger;
    }

    /**
     * The text above the caret at the last Enter.
     */
    public static void setAboveText(String aboveText) {
        Debounce.aboveText = aboveText;
    }

    /**
     * Whether the text is the one above the caret at the last Enter, i.e. an accepted completion
     * came from that Enter.
     */
    public static boolean checkEqual(String text) {
        return text != null && Objects.equals(aboveText, text);
    }
}
