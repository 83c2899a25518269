// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiClass: a Java class.
package com.intellij.psi;

import com.intellij.pom.PomNamedTarget;

public interface PsiClass extends PsiQualifiedNamedElement, PomNamedTarget {
    PsiMethod[] findMethodsByName(String name, boolean checkBases);

    /** The methods declared in this class. */
    PsiMethod[] getMethods();

    /** True for an interface, and so for an annotation type too. */
    boolean isInterface();

    boolean isAnnotationType();

    @Override
    String getName();

    /** The class this class is nested in, or null for a top-level class. */
    default PsiClass getContainingClass() {
        return com.intellij.psi.util.PsiTreeUtil.getParentOfType(this, PsiClass.class);
    }
}
