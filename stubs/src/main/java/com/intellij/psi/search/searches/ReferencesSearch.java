// Stand-in for the IntelliJ Platform's com.intellij.psi.search.searches.ReferencesSearch: finds references to an element (no index here: none).
package com.intellij.psi.search.searches;

import java.util.ArrayList;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Query;

public final class ReferencesSearch {
    private ReferencesSearch() {
    }

    public static Query<PsiReference> search(PsiElement element) {
        return ArrayList::new;
    }
}
