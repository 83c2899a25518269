/*
 * Finds the main class of a Java file for the DT agent, giving null for a missing file or project
 * or a non-Java file, and does the PSI lookup inside a read action.
 */
package com.huawei.utcore.java.agent.util;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

/**
 * Class lookups of the DT agent.
 */
public final class PsiClassUtil {
    private PsiClassUtil() {
    }

    /**
     * The main class of a Java file, or null.
     */
    public static PsiClass getPsiClassByVirtualFile(VirtualFile virtualFile, Project project) {
        // The extension check is exact and case-sensitive, so a file ending in ".JAVA" also gives
        // null.
        if (virtualFile == null || project == null || !"java".equals(virtualFile.getExtension())) {
            return null;
        }
        // The lookup runs in ReadAction.compute because PSI may only be read under a read lock,
        // and an empty Optional from getMainClass becomes null.
        return ReadAction.compute(() -> {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            return com.huawei.utcore.java.utils.PsiClassUtil.getMainClass(psiFile).orElse(null);
        });
    }
}
