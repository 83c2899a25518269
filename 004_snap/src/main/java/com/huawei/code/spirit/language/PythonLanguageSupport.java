package com.huawei.code.spirit.language;

import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.psi.PyFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Python support of code completion: the trigger point of a Python file (canTrigger, as the default
 * support computes it).
 */
public class PythonLanguageSupport extends DefaultLanguageSupport {
    /**
     * Application service.
     */
    public static PythonLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(PythonLanguageSupport.class);
    }

    private static final Set<String> CLASS_NODES = Set.of("PyClass", "PyClassImpl");

    /**
     * Whether the element is the name of a function ("def name"): the name of a function node, or
     * in a file without a syntax tree the name after "def".
     *
     * @param element element
     * @return whether it names a function
     */
    public static boolean isPythonMethod(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            return DeclarationText.followsKeyword(element, Set.of("def"));
        }
        return element != null && element.getChildren().length == 0 && element.getParent() instanceof PyFunction
            && DeclarationText.followsKeyword(element, Set.of("def"));
    }

    /**
     * Whether the element is the name of a class ("class Name").
     *
     * @param element element
     * @return whether it names a class
     */
    public static boolean isPythonClass(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            return DeclarationText.followsKeyword(element, Set.of("class"));
        }
        return DeclarationText.isNameOf(element, CLASS_NODES)
            && DeclarationText.followsKeyword(element, Set.of("class"));
    }

    /**
     * The function around the element, or null.
     *
     * @param element element
     * @return function or null
     */
    public static PsiElement getParentMethod(PsiElement element) {
        return PsiTreeUtil.getParentOfType(element, PyFunction.class);
    }

    /**
     * The classes and functions of a file.
     *
     * @param file file
     * @return classes, then functions
     */
    public static List<PsiElement> getPsiElementListByFile(PsiFile file) {
        List<PsiElement> elements = new ArrayList<>(DeclarationText.childrenNamed(file, CLASS_NODES));
        elements.addAll(PsiTreeUtil.findChildrenOfType(file, PyFunction.class));
        return elements;
    }

    /**
     * The text a symbol stands for: the whole function for a function or its name, else the element.
     *
     * @param element element
     * @return text
     */
    public static String getContentByPsiElement(PsiElement element) {
        if (element instanceof PyFunction) {
            return element.getText();
        }
        if (element != null && element.getParent() instanceof PyFunction && element.getChildren().length == 0) {
            return element.getParent().getText();
        }
        return element == null ? "" : element.getText();
    }
}
