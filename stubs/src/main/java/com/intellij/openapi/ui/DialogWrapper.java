// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.DialogWrapper: a dialog with OK and Cancel buttons around a center panel (a modal one answered through the host).
package com.intellij.openapi.ui;

import com.intellij.openapi.diagnostic.Logger;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.intellij.openapi.project.Project;

/** A Swing dialog: init builds it from createCenterPanel. */
public abstract class DialogWrapper {
    protected final Action myOKAction;
    protected final Action myCancelAction;
    private final JPanel contentPanel = new JPanel(new BorderLayout());
    private final Map<Action, JButton> buttons = new HashMap<>();
    private String title = "";
    private boolean modal = true;
    private JDialog dialog;
    private com.huawei.stubs.ide.Dialogs waiting;
    private int exitCode = 1;

    /**
     * The project is ignored here, while the platform uses it to find the dialog's parent window.
     */
    protected DialogWrapper(Project project) {
        // Unlike the platform's OK action, which first validates the dialog and stays open while
        // errors remain, this one calls doOKAction at once.
        myOKAction = new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doOKAction();
            }
        };
        myCancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doCancelAction();
            }
        };
    }

    protected abstract JComponent createCenterPanel();

    protected void init() {
        JComponent center = createCenterPanel();
        if (center != null) {
            contentPanel.add(center, BorderLayout.CENTER);
        }
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (Action action : new Action[] {myOKAction, myCancelAction}) {
            JButton button = new JButton(action);
            buttons.put(action, button);
            south.add(button);
        }
        contentPanel.add(south, BorderLayout.SOUTH);
    }

    protected JButton getButton(Action action) {
        return buttons.get(action);
    }

    public JComponent getContentPanel() {
        return contentPanel;
    }

    protected void doOKAction() {
        close(0);
    }

    public void doCancelAction() {
        close(1);
    }

    public void setOKButtonText(String text) {
        myOKAction.putValue(javax.swing.Action.NAME, text);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    /** A modal dialog is printed and waits for the host's answer, which clicks its button; others show where a display exists. */
    public void show() {
        if (modal) {
            Action[] actions = {myOKAction, myCancelAction};
            waiting = new com.huawei.stubs.ide.Dialogs(title, com.huawei.stubs.ide.Dialogs.text(contentPanel),
                (String) myOKAction.getValue(Action.NAME), (String) myCancelAction.getValue(Action.NAME));
            int answer = waiting.await();
            waiting = null;
            if (answer >= 0) {
                actions[answer].actionPerformed(new ActionEvent(buttons.get(actions[answer]), ActionEvent.ACTION_PERFORMED, null));
            }
            return;
        }
        if (GraphicsEnvironment.isHeadless()) {
            java.util.logging.Logger.getLogger("DialogWrapper").info("dialog " + title + " (no display)");
            return;
        }
        dialog = new JDialog((java.awt.Frame) null, title, modal);
        dialog.getContentPane().add(contentPanel);
        dialog.pack();
        dialog.setVisible(true);
    }

    public void close(int exitCode) {
        this.exitCode = exitCode;
        if (waiting != null) {
            waiting.close(-1);
        }
        if (dialog != null) {
            dialog.dispose();
        }
    }

    /** Releases the dialog window. */
    protected void dispose() {
        if (dialog != null) {
            dialog.dispose();
        }
    }

    public boolean isShowing() {
        return waiting != null || dialog != null && dialog.isShowing();
    }

    public int getExitCode() {
        return exitCode;
    }
}
