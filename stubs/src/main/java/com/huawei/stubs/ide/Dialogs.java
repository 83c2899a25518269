// Stand-in internals for the IntelliJ Platform: modal dialogs as the host sees them: each prints its message and buttons and waits for the host's answer.
package com.huawei.stubs.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/** A modal dialog waiting for its answer: on the Swing thread the events go on being dispatched meanwhile, as a real modal dialog's loop does. */
public final class Dialogs {
    private static final List<Dialogs> OPEN = new CopyOnWriteArrayList<>();
    private static volatile Consumer<String> host = text -> { };
    private static volatile CompletableFuture<Void> next = new CompletableFuture<>();

    private final String title;
    private final String[] buttons;
    private final CompletableFuture<Integer> answer = new CompletableFuture<>();

    public Dialogs(String title, String message, String... buttons) {
        this.title = title;
        this.buttons = buttons;
        OPEN.add(this);
        host.accept("dialog " + title + ": " + message + " [" + String.join("] [", buttons) + "]");
    }

    /** Where the dialogs are printed. */
    public static void setHost(Consumer<String> printer) {
        host = printer;
    }

    /** Completes when the next dialog has been shown. */
    public static CompletableFuture<Void> next() {
        return next;
    }

    /** Waits for the answer: the index of the button chosen, -1 when the dialog was closed otherwise. */
    public int await() {
        CompletableFuture<Void> shown = next;
        next = new CompletableFuture<>();
        shown.complete(null);
        // AWT stops the loops of an idle Swing thread while no window is shown: entered again until answered
        while (EventQueue.isDispatchThread() && !answer.isDone()) {
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            // completed on the Swing thread only (see close), so never before the loop is entered
            answer.thenRun(loop::exit);
            loop.enter();
        }
        OPEN.remove(this);
        return answer.join();
    }

    /** Ends the wait with this answer (from any thread). */
    public void close(int button) {
        EventQueue.invokeLater(() -> answer.complete(button));
    }

    /** Answers the latest open dialog with the button whose text starts with the given one; its title, null when none has it. */
    public static String answer(String button) {
        Dialogs[] open = OPEN.toArray(new Dialogs[0]);
        for (int i = open.length - 1; i >= 0; i--) {
            Dialogs dialog = open[i];
            int index = Arrays.asList(dialog.buttons).indexOf(Arrays.stream(dialog.buttons)
                .filter(text -> text.startsWith(button)).findFirst().orElse(null));
            if (index >= 0) {
                dialog.close(index);
                return dialog.title;
            }
        }
        return null;
    }

    /** The texts a dialog's panel shows (its labels and text fields). */
    public static String text(Component component) {
        if (component instanceof JLabel || component instanceof JTextComponent) {
            String text = component instanceof JLabel ? ((JLabel) component).getText() : ((JTextComponent) component).getText();
            return text == null ? "" : text.trim();
        }
        if (!(component instanceof Container)) {
            return "";
        }
        return String.join(" ", Arrays.stream(((Container) component).getComponents()).map(Dialogs::text)
            .filter(t -> !t.isEmpty()).toArray(String[]::new));
    }
}
