// Stand-in for the Python plug-in's com.jetbrains.python.psi.PyFunction: a Python function element.
package com.jetbrains.python.psi;

import com.intellij.psi.PsiNamedElement;

public interface PyFunction extends PsiNamedElement {
}
