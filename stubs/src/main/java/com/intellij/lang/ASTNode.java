// Stand-in for the IntelliJ Platform's com.intellij.lang.ASTNode: a node of a syntax tree.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface ASTNode {
    IElementType getElementType();
}
