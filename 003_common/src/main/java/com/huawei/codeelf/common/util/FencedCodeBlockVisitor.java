/*
 * Walks a commonmark node tree and captures the literal text of the first fenced code block it
 * reaches, recording that one was found.
 */
package com.huawei.codeelf.common.util;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.FencedCodeBlock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FencedCodeBlockVisitor extends AbstractVisitor {
    private static final Logger log = LoggerFactory.getLogger(FencedCodeBlockVisitor.class);

    /**
     * The defaults mean no block found and an empty code string; an instance keeps this state
     * between walks, so each document needs a fresh visitor.
     */
    boolean hasCodeBlock = false;
    boolean isFirstCodeBlock = true;
    String codeBlock = "";

    /**
     * isFirstCodeBlock turns false on the first call, so a document with three fences yields only
     * the first one met in tree-walk order.
     */
    public void visit(FencedCodeBlock codeBlock) {
        if (!isFirstCodeBlock) {
            return;
        }
        isFirstCodeBlock = false;
        setHasCodeBlock(true);
        setCodeBlock(codeBlock.getLiteral());
    }

    public boolean isHasCodeBlock() {
        return hasCodeBlock;
    }

    public void setHasCodeBlock(boolean hasCodeBlock) {
        this.hasCodeBlock = hasCodeBlock;
    }

    public String getCodeBlock() {
        return codeBlock;
    }

    public void setCodeBlock(String codeBlock) {
        this.codeBlock = codeBlock;
    }
}
