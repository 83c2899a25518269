package com.huawei.code.spirit.language;

import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiElement;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Go support of code completion: the trigger point of a Go file (canTrigger, as the default
 * support computes it).
 */
public class GoLanguageSupport extends DefaultLanguageSupport {
    /**
     * Application service.
     */
    public static GoLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(GoLanguageSupport.class);
    }

    private static final Set<String> FUNCTION_NODES = Set.of("GoFunctionDeclaration", "GoMethodDeclaration",
        "GoFunctionDeclarationImpl", "GoMethodDeclarationImpl");

    /**
     * "func name(" or "func (receiver) name(" at the end of the text before the name.
     */
    private static final Pattern FUNC_BEFORE = Pattern.compile("(^|\\s)func\\s+(\\([^)]*\\)\\s*)?$");

    /**
     * Whether the element is the name of a function or method with a body, where the gutter menu
     * goes.
     *
     * @param element element
     * @return whether it names a function
     */
    public static boolean isGoMethodGutter(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            String text = element.getContainingFile().getText();
            int start = element.getTextRange().getStartOffset();
            String before = text.substring(text.lastIndexOf('\n', start - 1) + 1, start);
            return FUNC_BEFORE.matcher(before).find() && DeclarationText.hasParametersAndBody(element, "[^{}]*");
        }
        return DeclarationText.isNameOf(element, FUNCTION_NODES);
    }
}
