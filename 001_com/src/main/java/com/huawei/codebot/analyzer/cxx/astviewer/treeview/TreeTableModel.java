package com.huawei.codebot.analyzer.cxx.astviewer.treeview;

import javax.swing.tree.TreeModel;

/**
 * TreeTableModel definition.
 */
public interface TreeTableModel extends TreeModel {
    /**
     * Returns the number of columns in the model.
     *
     * @return number of columns
     */
    int getColumnCount();

    /**
     * Returns the column name of the specified column.
     *
     * @param column the index of the column
     * @return the column name
     */
    String getColumnName(int column);
    
    /**
     * Returns the data type of the specified column.
     *
     * @param column the index of the column
     * @return the class of data in the column
     */
    Class getColumnClass(int column);
    
    /**
     * Returns the data at the specified node for the specified column.
     *
     * @param node   the node
     * @param column the index of the column
     * @return the object in the node on column
     */
    Object getValueAt(Object node, int column);
    
    /**
     * Indicates whether the cell at the specified node and column can be modified.
     *
     * @param node   the node
     * @param column the index of the column
     * @return true if the cell is modifiable, false otherwise
     */
    boolean isCellEditable(Object node, int column);

    /**
     * Sets the value of the specified node and column.
     *
     * @param aValue the new value
     * @param node   the node
     * @param column the column
     */
    void setValueAt(Object aValue, Object node, int column);
}
