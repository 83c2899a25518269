package com.huawei.code.spirit.language;

import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.intellij.openapi.application.ApplicationManager;
import com.huawei.codeelf.common.util.FileUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Cpp support of code completion: the trigger point of a Cpp file (canTrigger, as the default
 * support computes it).
 */
public class CppLanguageSupport extends DefaultLanguageSupport {
    /**
     * Application service.
     */
    public static CppLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(CppLanguageSupport.class);
    }

    private static final Set<String> FUNCTION_NODES = Set.of("OCFunctionDefinition", "OCFunctionDefinitionImpl");

    private static final Set<String> DECLARATOR_NODES = Set.of("OCDeclarator", "OCDeclaratorImpl");

    /**
     * A whole function definition: a type, a name, a parameter list, qualifiers and a body.
     */
    private static final Pattern DEFINITION = Pattern.compile(
        "(?s)\\s*(?:template\\s*<[^>]*>\\s*)?[\\w:<>,*&\\s~]+?\\b([A-Za-z_~][\\w:~]*)\\s*\\([^;{]*\\)"
            + "[\\s\\w]*\\{.*}\\s*");

    /**
     * Qualifiers allowed between a parameter list and a body.
     */
    private static final String QUALIFIERS = "((const|override|final|noexcept|volatile)\\s*)*";

    /**
     * Whether the element is where the gutter menu of a function definition goes: the name leaf of
     * the declarator of a function definition, or in a file without a syntax tree the name of a definition ("type
     * name(...) {").
     *
     * @param element element
     * @return whether it starts a function definition
     */
    public static boolean isCppMethodInGutter(PsiElement element) {
        if (DeclarationText.isPlainName(element)) {
            return DeclarationText.followsType(element) && DeclarationText.hasParametersAndBody(element, QUALIFIERS);
        }
        PsiElement declarator = element == null ? null : element.getParent();
        return declarator != null && element.getChildren().length == 0 && element.equals(declarator.getFirstChild())
            && DECLARATOR_NODES.contains(declarator.getClass().getSimpleName()) && declarator.getParent() != null
            && FUNCTION_NODES.contains(declarator.getParent().getClass().getSimpleName());
    }

    /**
     * Whether the element is a whole function definition.
     *
     * @param element element, may be null
     * @return whether it is a definition
     */
    public static boolean isCppMethod(PsiElement element) {
        if (element == null || element instanceof PsiFile) {
            return false;
        }
        return FUNCTION_NODES.contains(element.getClass().getSimpleName())
            || DEFINITION.matcher(element.getText()).matches();
    }

    /**
     * The function definition around the start of the editor's selection.
     *
     * @param event action event
     * @return the definition, if the selection starts in one
     */
    public static Optional<PsiElement> getValidCppFunction(AnActionEvent event) {
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor == null || editor.getProject() == null) {
            return Optional.empty();
        }
        PsiFile file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
        if (file == null) {
            return Optional.empty();
        }
        for (PsiElement element = file.findElementAt(editor.getSelectionModel().getSelectionStart());
            element != null && !(element instanceof PsiFile); element = element.getParent()) {
            if (isCppMethod(element)) {
                return Optional.of(element);
            }
        }
        return Optional.empty();
    }

    /**
     * Unit-test task parameters of a function definition: the single task (its code, name, file and
     * language) and the per-branch tasks (none: branches need a C/C++ syntax tree).
     *
     * @param element function definition
     * @param isHarmony whether the test is for a Harmony project
     * @return single task, branch tasks
     */
    public static Pair<Map<String, Object>, List<Map<String, Object>>> getUTAllTaskParameter(PsiElement element,
        boolean isHarmony) {
        Map<String, Object> task = new HashMap<>();
        if (element == null || element.getContainingFile() == null) {
            return Pair.create(task, new ArrayList<>());
        }
        String code = element.getText();
        java.util.regex.Matcher matcher = DEFINITION.matcher(code);
        task.put("code", code);
        task.put("function_name", matcher.matches() ? matcher.group(1) : "");
        task.put("language", "cpp");
        task.put("is_harmony", isHarmony);
        if (element.getContainingFile().getVirtualFile() != null) {
            task.put("file_path",
                FileUtil.getRelativeFilePath(element.getContainingFile().getVirtualFile(), element.getProject()));
        }
        return Pair.create(task, new ArrayList<>());
    }
}
