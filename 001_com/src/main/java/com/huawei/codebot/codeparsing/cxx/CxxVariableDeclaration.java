/*
 * Adds to GenericVariableDeclaration a macro flag and the CDT declaration node it came from.
 */
package com.huawei.codebot.codeparsing.cxx;

import com.huawei.codebot.codeparsing.GenericVariableDeclaration;

import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;

public class CxxVariableDeclaration extends GenericVariableDeclaration {

    /**
     * Null unless setRawDecl is called; CxxFileModel.addMacros sets neither this nor the macro
     * flag.
     */
    private IASTSimpleDeclaration rawDecl = null;
    private boolean isMacro;

    /**
     * Check if it is Macro.
     */
    public boolean isMacro() {
        return isMacro;
    }

    /**
     * Set whether it is a macro.
     */
    public void setMacro(boolean isMacro) {
        this.isMacro = isMacro;
    }

    public IASTSimpleDeclaration getRawDecl() {
        return rawDecl;
    }

    public void setRawDecl(IASTSimpleDeclaration rawDecl) {
        this.rawDecl = rawDecl;
    }
}
