/*
 * Picks a Java file's main class: the top-level class named like the file, else the first
 * top-level class, else none.
 */
package com.huawei.utcore.java.utils;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Optional;

/**
 * Class lookups in Java files.
 */
public final class PsiClassUtil {
    private PsiClassUtil() {
    }

    /**
     * The top-level class named like the file, else the first top-level class.
     */
    public static Optional<PsiClass> getMainClass(PsiFile psiFile) {
        if (psiFile == null) {
            return Optional.empty();
        }
        PsiClass first = null;
        // Only a trailing ".java" is cut, so Foo.java gives Foo; the file's children are its
        // top-level elements, so nested classes are never candidates.
        String fileName = psiFile.getName().replaceFirst("\\.java$", "");
        for (PsiElement child : psiFile.getChildren()) {
            if (child instanceof PsiClass) {
                PsiClass psiClass = (PsiClass) child;
                if (fileName.equals(psiClass.getName())) {
                    return Optional.of(psiClass);
                }
                if (first == null) {
                    first = psiClass;
                }
            }
        }
        return Optional.ofNullable(first);
    }
}
