package com.huawei.code.spirit.language;

import com.intellij.psi.PsiElement;

import java.util.Set;

/**
 * TypeScript tests of the chat's gutter menu. The TypeScript syntax nodes are recognised by class name, so
 * the TypeScript plug-in need not be present.
 */
public final class TSLanguageSupport {
    private static final Set<String> FUNCTION_NODES = Set.of("TypeScriptFunction", "TypeScriptFunctionImpl", "JSFunction", "JSFunctionImpl");

    private static final Set<String> CLASS_NODES = Set.of("TypeScriptClass", "TypeScriptClassImpl", "TypeScriptInterfaceClassImpl");

    private static final Set<String> METHOD_MODIFIERS = Set.of("async", "static", "get", "set", "public", "private", "protected", "readonly", "abstract", "override", "*");

    private TSLanguageSupport() {
    }

    /**
     * Whether the element is the name of a function or method: "function name(", a class method
     * "name(...) {" at the start of its line, or a function assigned to the name.
     *
     * @param element element
     * @return whether it names a function
     */
    public static boolean isTsMethod(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            return DeclarationText.followsKeyword(element, Set.of("function"))
                || (DeclarationText.startsLine(element, METHOD_MODIFIERS)
                && DeclarationText.hasParametersAndBody(element, "(:[^{}]*)?"))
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
    public static boolean isTsClass(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            return DeclarationText.followsKeyword(element, Set.of("class"));
        }
        return DeclarationText.isNameOf(element, CLASS_NODES);
    }
}
