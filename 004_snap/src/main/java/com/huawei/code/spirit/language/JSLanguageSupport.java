package com.huawei.code.spirit.language;

import com.intellij.psi.PsiElement;

import java.util.Set;

/**
 * JavaScript tests of the chat's gutter menu. The JavaScript syntax nodes are recognised by class name, so
 * the JavaScript plug-in need not be present.
 */
public final class JSLanguageSupport {
    private static final Set<String> FUNCTION_NODES = Set.of("JSFunction", "JSFunctionImpl", "JSFunctionExpressionImpl");

    private static final Set<String> CLASS_NODES = Set.of("JSClass", "ES6ClassImpl", "JSClassImpl");

    private static final Set<String> METHOD_MODIFIERS = Set.of("async", "static", "get", "set", "*");

    private JSLanguageSupport() {
    }

    /**
     * Whether the element is the name of a function or method: "function name(", a class method
     * "name(...) {" at the start of its line, or a function assigned to the name.
     *
     * @param element element
     * @return whether it names a function
     */
    public static boolean isJsMethod(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            return DeclarationText.followsKeyword(element, Set.of("function"))
                || (DeclarationText.startsLine(element, METHOD_MODIFIERS)
                && DeclarationText.hasParametersAndBody(element, ""))
                || DeclarationText.isAssignedFunction(element);
        }
        return DeclarationText.isNameOf(element, FUNCTION_NODES);
    }

    /**
     * Whether the element is the name of a class.
     *
     * @param element element
     * @return whether it names a class
     */
    public static boolean isJsClass(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            return DeclarationText.followsKeyword(element, Set.of("class"));
        }
        return DeclarationText.isNameOf(element, CLASS_NODES);
    }
}
