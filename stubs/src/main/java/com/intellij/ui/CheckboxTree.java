// Stand-in for the IntelliJ Platform's com.intellij.ui.CheckboxTree: a tree with check boxes.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/** A tree whose CheckedTreeNode nodes toggle on click; listeners hear each change. */
public class CheckboxTree extends JTree {
    private final List<CheckboxTreeListener> listeners = new CopyOnWriteArrayList<>();

    public CheckboxTree() {
        super(new DefaultMutableTreeNode());
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                javax.swing.tree.TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null && path.getLastPathComponent() instanceof CheckedTreeNode) {
                    CheckedTreeNode node = (CheckedTreeNode) path.getLastPathComponent();
                    if (e.getClickCount() == 2) {
                        listeners.forEach(l -> l.mouseDoubleClicked(node));
                    } else {
                        // Any single click on the row flips just this node, even a disabled one;
                        // the IDE's tree reacts to the check box, skips disabled nodes and updates
                        // parents and children by its check policy.
                        node.setChecked(!node.isChecked());
                        listeners.forEach(l -> l.nodeStateChanged(node));
                        repaint();
                    }
                }
            }
        });
    }

    public void addCheckboxTreeListener(CheckboxTreeListener listener) {
        listeners.add(listener);
    }

    /** Draws a node as a check box followed by its text. */
    public static class CheckboxTreeCellRenderer extends JPanel implements TreeCellRenderer {
        private final JCheckBox checkBox = new JCheckBox();
        private final ColoredTreeCellRenderer textRenderer = new ColoredTreeCellRenderer();

        public CheckboxTreeCellRenderer() {
            super(new BorderLayout());
            add(checkBox, BorderLayout.WEST);
            add(textRenderer, BorderLayout.CENTER);
            setOpaque(false);
            checkBox.setOpaque(false);
        }

        public ColoredTreeCellRenderer getTextRenderer() {
            return textRenderer;
        }

        public JCheckBox getCheckbox() {
            return checkBox;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
            textRenderer.clear();
            checkBox.setVisible(value instanceof CheckedTreeNode);
            if (value instanceof CheckedTreeNode) {
                checkBox.setSelected(((CheckedTreeNode) value).isChecked());
            }
            customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
            return this;
        }

        public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
        }
    }
}
