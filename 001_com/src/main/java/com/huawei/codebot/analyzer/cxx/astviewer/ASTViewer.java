/*
 * Parses one fixed C++ source path and shows its CDT syntax tree in a Swing tree-table window.
 * view first puts fresh arguments with an output path into CXXRuleOptions, then preprocesses the
 * file and builds a translation unit from the result. ASTTreeModel adapts that unit for
 * JTreeTable, which sits in a scroll pane inside the frame.
 */
package com.huawei.codebot.analyzer.cxx.astviewer;

import com.huawei.codebot.analyzer.cxx.astviewer.treeview.JTreeTable;
import com.huawei.codebot.analyzer.cxx.astviewer.treeview.ast.ASTTreeModel;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.PreprocessedFile;
import com.huawei.codebot.framework.FixBotArguments;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * AST viewer
 */
public class ASTViewer {

    public static void main(final String[] args) throws IOException {
        view();
    }

    /** Displays the JTreeTable frame */
    public static void view() throws IOException {
        String file = "D:\\tmp\\runtest\\test1\\test1.cpp";
        CXXRuleOptions.setFixBotArguments(new FixBotArguments());
        CXXRuleOptions.getFixBotArguments().setOutputPath("D:\\runtest\\result\\result.json");

        PreprocessedFile processedFile = CxxCodeAnalyzer.preprocess(file, true);
        final IASTTranslationUnit translationUnit = CxxCodeAnalyzer.getTranslationUnit(processedFile);
        // If no translation unit is produced, no window is shown and the method simply returns.
        if (translationUnit == null) {
            return;
        }

        final JTreeTable treeTable = new JTreeTable(new ASTTreeModel(translationUnit));
        // Splits on either slash or backslash so that the frame title shows only the file name.
        String[] pathArray = file.split("[/\\\\]");

        final JFrame frame = new JFrame("file: " + pathArray[pathArray.length - 1]);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // Closing the window ends the whole JVM, not just the frame.
                System.exit(0);
            }
        });

        JScrollPane scrollPane = new JScrollPane(treeTable);
        frame.getContentPane().add(scrollPane);

        // pack sizes the frame to the tree table's preferred size before it is shown.
        frame.pack();
        frame.show();
    }
}
