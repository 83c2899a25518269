package com.huawei.code.spirit.language;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Kotlin tests of the chat's gutter menu and symbol search. The Kotlin syntax nodes are recognised by
 * class name, so the Kotlin plug-in need not be present.
 */
public final class KotlinLanguageSupport {
    private static final Set<String> FUNCTION_NODES = Set.of("KtNamedFunction");

    private static final Set<String> CLASS_NODES = Set.of("KtClass", "KtObjectDeclaration");

    private KotlinLanguageSupport() {
    }

    /**
     * Whether the element is the name of a function ("fun name").
     *
     * @param element element
     * @return whether it names a function
     */
    public static boolean isKotlinMethod(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            return DeclarationText.followsKeyword(element, Set.of("fun"));
        }
        return DeclarationText.isNameOf(element, FUNCTION_NODES)
            && DeclarationText.followsKeyword(element, Set.of("fun"));
    }

    /**
     * Whether the element is the name of a class, interface or object.
     *
     * @param element element
     * @return whether it names a class
     */
    public static boolean isKotlinClass(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            return DeclarationText.followsKeyword(element, Set.of("class", "interface", "object"));
        }
        return DeclarationText.isNameOf(element, CLASS_NODES)
            && DeclarationText.followsKeyword(element, Set.of("class", "interface", "object"));
    }

    /**
     * The function around the element, or null.
     *
     * @param element element
     * @return function or null
     */
    public static PsiElement getParentMethod(PsiElement element) {
        return DeclarationText.parentNamed(element, FUNCTION_NODES);
    }

    /**
     * The classes and functions of a file.
     *
     * @param file file
     * @return classes, then functions
     */
    public static List<PsiElement> getPsiElementListByFile(PsiFile file) {
        List<PsiElement> elements = new ArrayList<>(DeclarationText.childrenNamed(file, CLASS_NODES));
        elements.addAll(DeclarationText.childrenNamed(file, FUNCTION_NODES));
        return elements;
    }

    /**
     * Symbol type of a Kotlin element: its node's element type (FUN, CLASS, PROPERTY, ...).
     *
     * @param node syntax node of the element
     * @param element element
     * @return type name
     */
    public static String getSymbolTypeByASTNode(ASTNode node, PsiElement element) {
        return node.getElementType().toString();
    }
}
