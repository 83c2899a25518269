// Stand-in for the IntelliJ Platform's com.intellij.psi.util.PsiTreeUtil: walks PSI trees.
package com.intellij.psi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.intellij.psi.PsiElement;

public final class PsiTreeUtil {
    private PsiTreeUtil() {
    }

    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> type) {
        for (PsiElement e = element == null ? null : element.getParent(); e != null; e = e.getParent()) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        return null;
    }

    public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (element != null) {
            for (PsiElement child : element.getChildren()) {
                if (type.isInstance(child)) {
                    result.add(type.cast(child));
                }
                result.addAll(findChildrenOfType(child, type));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T extends PsiElement> T[] getChildrenOfType(PsiElement element, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (element != null) {
            for (PsiElement child : element.getChildren()) {
                if (type.isInstance(child)) {
                    result.add(type.cast(child));
                }
            }
        }
        return result.isEmpty() ? null : result.toArray((T[]) java.lang.reflect.Array.newInstance(type, result.size()));
    }
}
