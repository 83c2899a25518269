package com.huawei.codebot.analyzer.cxx.astviewer.treeview;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose first column shows the tree of a TreeTableModel and whose other columns show the
 * model's values for the node on each row. Clicking a node in the first column expands or
 * collapses it.
 */
public class JTreeTable extends JTable {
    private static final int TREE_COLUMN_WIDTH = 320;

    private final TreeColumnRenderer tree;

    /**
     * Builds the table over the given model.
     *
     * @param treeTableModel the tree and its columns
     */
    public JTreeTable(TreeTableModel treeTableModel) {
        tree = new TreeColumnRenderer(treeTableModel);
        setModel(new RowsOfTree(treeTableModel, tree));
        setDefaultRenderer(TreeTableModel.class, tree);
        // Fixed, equal row heights keep each tree row on its table row.
        tree.setRowHeight(getRowHeight());
        getColumnModel().getColumn(0).setPreferredWidth(TREE_COLUMN_WIDTH);
        setShowGrid(false);
        setIntercellSpacing(new java.awt.Dimension(0, 0));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                int row = rowAtPoint(event.getPoint());
                int column = columnAtPoint(event.getPoint());
                if (row < 0 || column < 0 || getColumnClass(column) != TreeTableModel.class) {
                    return;
                }
                if (tree.isExpanded(row)) {
                    tree.collapseRow(row);
                } else {
                    tree.expandRow(row);
                }
            }
        });
    }

    /**
     * @return the tree drawn in the first column
     */
    public JTree getTree() {
        return tree;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * The tree, painted one row at a time: for row r it is shifted up by r rows, so that only the
     * node of that row shows in the cell.
     */
    private class TreeColumnRenderer extends JTree implements TableCellRenderer {
        private int visibleRow;

        TreeColumnRenderer(TreeTableModel treeTableModel) {
            super(treeTableModel);
            setRootVisible(true);
            setShowsRootHandles(true);
        }

        @Override
        public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            // Called from JTree's constructor too, so the model is read from the tree itself.
            Object text = ((TreeTableModel) getModel()).getValueAt(value, 0);
            return text == null ? "" : text.toString();
        }

        @Override
        public void setBounds(int x, int y, int width, int height) {
            // As tall as the whole table, so that every row can be shown by shifting.
            super.setBounds(x, 0, width, JTreeTable.this.getHeight());
        }

        @Override
        public void paint(Graphics graphics) {
            graphics.translate(0, -visibleRow * getRowHeight());
            super.paint(graphics);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            return this;
        }
    }

    /**
     * The table rows are the tree's visible rows; the table refreshes whenever a node is expanded
     * or collapsed.
     */
    private static class RowsOfTree extends AbstractTableModel {
        private final TreeTableModel treeTableModel;

        private final JTree tree;

        RowsOfTree(TreeTableModel treeTableModel, JTree tree) {
            this.treeTableModel = treeTableModel;
            this.tree = tree;
            tree.addTreeExpansionListener(new TreeExpansionListener() {
                @Override
                public void treeExpanded(TreeExpansionEvent event) {
                    fireTableDataChanged();
                }

                @Override
                public void treeCollapsed(TreeExpansionEvent event) {
                    fireTableDataChanged();
                }
            });
        }

        @Override
        public int getRowCount() {
            return tree.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return treeTableModel.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return treeTableModel.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return treeTableModel.getColumnClass(column);
        }

        @Override
        public Object getValueAt(int row, int column) {
            TreePath path = tree.getPathForRow(row);
            return path == null ? null : treeTableModel.getValueAt(path.getLastPathComponent(), column);
        }
    }
}
