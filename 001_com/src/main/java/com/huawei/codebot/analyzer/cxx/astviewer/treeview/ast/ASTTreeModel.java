/*
 * Shows a CDT translation unit as a read-only tree table. The tree's shape comes straight from
 * each node's getChildren array, and getValueAt fills five columns per node from its class name,
 * its file location and its raw source text. The root is the translation unit passed to the
 * constructor. Nothing is cached, so every call reads the children again. Listener calls and edits
 * are ignored because the model never changes after it is built.
 */
package com.huawei.codebot.analyzer.cxx.astviewer.treeview.ast;

import com.huawei.codebot.analyzer.cxx.astviewer.treeview.TreeTableModel;

import java.util.Arrays;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * The CDT AST of one translation unit as a tree table: one row per node, with its kind, its
 * location and the first line of its source text. The tree is read-only.
 */
public class ASTTreeModel implements TreeTableModel {
    /**
     * Header names; each index matches COLUMN_CLASSES and the case with the same number in
     * getValueAt.
     */
    private static final String[] COLUMN_NAMES = {"Node", "Line", "Offset", "Length", "Source"};

    /**
     * Column 0 has the class TreeTableModel, which is what JTreeTable uses to draw that column as
     * the tree and to expand or collapse a node on click.
     */
    private static final Class[] COLUMN_CLASSES = {TreeTableModel.class, Integer.class, Integer.class,
        Integer.class, String.class};

    /**
     * Cap on the characters shown in the Source column before " ..." is appended.
     */
    private static final int MAX_SOURCE_LENGTH = 120;

    private final IASTTranslationUnit translationUnit;

    public ASTTreeModel(IASTTranslationUnit translationUnit) {
        this.translationUnit = translationUnit;
    }

    @Override
    public Object getRoot() {
        return translationUnit;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // The index comes from the JTree; one outside the children array throws
        // ArrayIndexOutOfBoundsException.
        return ((IASTNode) parent).getChildren()[index];
    }

    @Override
    public int getChildCount(Object parent) {
        return ((IASTNode) parent).getChildren().length;
    }

    @Override
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // read-only
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        // The lookup goes through equals, and the result is -1 when child is not among parent's
        // children.
        return Arrays.asList(((IASTNode) parent).getChildren()).indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener listener) {
        // the tree never changes, so there is nothing to tell listeners
    }

    @Override
    public void removeTreeModelListener(TreeModelListener listener) {
        // see addTreeModelListener
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    @Override
    public Class getColumnClass(int column) {
        return COLUMN_CLASSES[column];
    }

    @Override
    public Object getValueAt(Object node, int column) {
        IASTNode astNode = (IASTNode) node;
        IASTFileLocation location = astNode.getFileLocation();
        // A node with no file location gets null, so its Line, Offset and Length cells stay empty.
        switch (column) {
            case 0:
                return astNode.getClass().getSimpleName();
            case 1:
                return location == null ? null : location.getStartingLineNumber();
            case 2:
                return location == null ? null : location.getNodeOffset();
            case 3:
                return location == null ? null : location.getNodeLength();
            default:
                return firstLine(astNode);
        }
    }

    private String firstLine(IASTNode node) {
        // The whole translation unit would repeat the file; its row shows the file name instead.
        if (node instanceof IASTTranslationUnit) {
            return ((IASTTranslationUnit) node).getFilePath();
        }
        // Example: the raw text "int f()\n{ return 0; }" shows as "int f() ...". A 130-character
        // first line becomes 134 characters with the suffix, so it is cut to 120 characters plus "
        // ...".
        String source = node.getRawSignature();
        int lineEnd = source.indexOf('\n');
        String line = lineEnd >= 0 ? source.substring(0, lineEnd) + " ..." : source;
        return line.length() > MAX_SOURCE_LENGTH ? line.substring(0, MAX_SOURCE_LENGTH) + " ..." : line;
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
        // read-only
    }
}
