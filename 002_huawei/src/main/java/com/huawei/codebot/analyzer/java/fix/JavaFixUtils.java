package com.huawei.codebot.analyzer.java.fix;

import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixRange;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class JavaFixUtils {
    /**
     * Lines from getLineNumber are already 1-based. Columns get +1 to become 1-based. The end is
     * the offset just past the node's last character.
     */
    public static FixRange getFixRangeByNode(CompilationUnit compilationUnit, ASTNode node) {
        return new FixRange(compilationUnit.getLineNumber(node.getStartPosition()),
                compilationUnit.getColumnNumber(node.getStartPosition()) + 1,
                compilationUnit.getLineNumber(node.getStartPosition() + node.getLength()),
                compilationUnit.getColumnNumber(node.getStartPosition() + node.getLength()) + 1);
    }

    /**
     * set related bug position of Defect Instance by its related ASTNode
     *
     * @param instance         any defect instance to set bug position
     * @param compilationUnit  related AST root node
     * @param node             child node which has bug position info
     */
    public static void setMainBuggyPositionByNode(DefectInstance instance, CompilationUnit compilationUnit, ASTNode node){
        int startOffset = node.getStartPosition();
        // Exclusive end: a node at offset 10 with length 5 ends at offset 15.
        int endOffset = startOffset + node.getLength();
        instance.setMainBuggyLineNumber(compilationUnit.getLineNumber(startOffset));
        instance.setMainBuggyColumnNumber(compilationUnit.getColumnNumber(startOffset) + 1);
        instance.setMainBuggyEndLineNumber(compilationUnit.getLineNumber(endOffset));
        instance.setMainBuggyEndColumnNumber(compilationUnit.getColumnNumber(endOffset) + 1);

    }
}
