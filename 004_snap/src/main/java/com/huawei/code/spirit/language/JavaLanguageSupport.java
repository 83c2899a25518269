package com.huawei.code.spirit.language;

import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Java support of code completion: the trigger point of a Java file (canTrigger, as the default
 * support computes it).
 */
public class JavaLanguageSupport extends DefaultLanguageSupport {
    /**
     * Application service.
     */
    public static JavaLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(JavaLanguageSupport.class);
    }

    /**
     * Whether the element is the name of a method (constructors included): the identifier of a
     * method node, or, in a file without a syntax tree, a name with a type before it and a
     * parameter list and body after it.
     *
     * @param element element
     * @return whether it names a method
     */
    public static boolean isJavaMethod(PsiElement element) {
        if (element instanceof PsiIdentifier) {
            return element.getParent() instanceof PsiMethod;
        }
        return DeclarationText.isPlainName(element) && DeclarationText.followsType(element)
            && DeclarationText.hasParametersAndBody(element, "(throws\\s+[\\w.$]+(\\s*,\\s*[\\w.$]+)*)?");
    }

    /**
     * Whether the element is the name of a class, interface, enum or record.
     *
     * @param element element
     * @return whether it names a class
     */
    public static boolean isJavaClass(PsiElement element) {
        if (element instanceof PsiIdentifier) {
            return element.getParent() instanceof PsiClass;
        }
        return DeclarationText.isPlainName(element)
            && DeclarationText.followsKeyword(element, Set.of("class", "interface", "enum", "record"));
    }

    /**
     * The method around the element, or null.
     *
     * @param element element
     * @return method or null
     */
    public static PsiElement getParentMethod(PsiElement element) {
        return PsiTreeUtil.getParentOfType(element, PsiMethod.class);
    }

    /**
     * The classes and methods of a file.
     *
     * @param file file
     * @return classes, then methods
     */
    public static List<PsiElement> getPsiElementListByFile(PsiFile file) {
        List<PsiElement> elements = new ArrayList<>(PsiTreeUtil.findChildrenOfType(file, PsiClass.class));
        elements.addAll(PsiTreeUtil.findChildrenOfType(file, PsiMethod.class));
        return elements;
    }

    /**
     * Symbol type of a Java element: METHOD, CLASS, or the node's element type.
     *
     * @param node syntax node of the element
     * @param element element
     * @return type name
     */
    public static String getSymbolTypeByASTNode(ASTNode node, PsiElement element) {
        if (element instanceof PsiMethod) {
            return "METHOD";
        }
        if (element instanceof PsiClass) {
            return "CLASS";
        }
        return node.getElementType().toString();
    }
}
