package com.huawei.utcore.java.agent.util;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiMethod;

/**
 * Method checks of the DT agent, read from the method's declaration.
 */
public final class PsiMethodUtil {
    private PsiMethodUtil() {
    }

    /**
     * True for what is not a plain method to test: a constructor, or a method without a body.
     */
    public static boolean isNotMethod(PsiMethod method) {
        return ReadAction.compute(() -> {
            String text = method.getText();
            boolean constructor = method.getContainingClass() != null
                    && method.getName().equals(method.getContainingClass().getName());
            return constructor || !text.contains("{") || hasModifier(text, "abstract");
        });
    }

    public static boolean isPublic(PsiMethod method) {
        return ReadAction.compute(() -> hasModifier(method.getText(), "public"));
    }

    public static boolean isProtected(PsiMethod method) {
        return ReadAction.compute(() -> hasModifier(method.getText(), "protected"));
    }

    private static boolean hasModifier(String text, String modifier) {
        String head = text.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\n]*", " ")
                .replaceAll("@[\\w.]+(\\s*\\([^)]*\\))?", " ");
        int paren = head.indexOf('(');
        head = paren < 0 ? head : head.substring(0, paren);
        return (" " + head.replaceAll("\\s+", " ") + " ").contains(" " + modifier + " ");
    }
}
