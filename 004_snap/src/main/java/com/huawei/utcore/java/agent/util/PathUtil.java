package com.huawei.utcore.java.agent.util;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/**
 * Paths of the DT agent: the source file under test and its test file.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /**
     * The path of the event's file, or "" without one.
     */
    public static String getPathByEvent(AnActionEvent event) {
        VirtualFile file = event.getData(CommonDataKeys.VIRTUAL_FILE);
        return file == null ? "" : file.getPath();
    }

    /**
     * The path of the element's file, or "" without one.
     */
    public static String getPathByPsiElement(PsiElement psiElement) {
        PsiFile file = ReadAction.compute(psiElement::getContainingFile);
        return file == null || file.getVirtualFile() == null ? "" : file.getVirtualFile().getPath();
    }

    /**
     * The test file of a source file: "src/main/java/a/Foo.java" gives "src/test/java/a/FooTest.java".
     */
    public static String replacePath(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        String path = filePath.replace('\\', '/');
        int index = path.lastIndexOf("/src/main/");
        if (index >= 0) {
            path = path.substring(0, index) + "/src/test/" + path.substring(index + "/src/main/".length());
        }
        return path.replaceFirst("\\.java$", "Test.java");
    }
}
