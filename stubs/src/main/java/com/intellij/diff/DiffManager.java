// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffManager: shows diffs (here as two text columns in a window, or logged when headless).
package com.intellij.diff;

import com.intellij.openapi.diagnostic.Logger;
import java.awt.GraphicsEnvironment;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.project.Project;

public class DiffManager {
    private static final DiffManager INSTANCE = new DiffManager();
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("DiffManager");

    public static DiffManager getInstance() {
        return INSTANCE;
    }

    public void showDiff(Project project, DiffRequest request) {
        LOG.info("diff: " + request.getTitle());
        // Headless runs and requests other than SimpleDiffRequest are only logged; the platform
        // opens its diff viewer for them.
        if (GraphicsEnvironment.isHeadless() || !(request instanceof SimpleDiffRequest)) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            // Each side is shown as plain text in its own column, with no changes marked, unlike
            // the platform's diff viewer.
            JPanel panel = new JPanel(new java.awt.GridLayout(1, 2));
            for (Object content : ((SimpleDiffRequest) request).getContents()) {
                String text = content instanceof DocumentContent ? ((DocumentContent) content).getDocument().getText() : "";
                panel.add(new JScrollPane(new javax.swing.JTextArea(text)));
            }
            JFrame frame = new JFrame(request.getTitle());
            frame.getContentPane().add(panel);
            frame.setSize(900, 600);
            frame.setVisible(true);
        });
    }
}
