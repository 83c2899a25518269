package com.huawei.snap.code.language;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.snap.code.completions.EditorRequest;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LanguageSupport {
    /**
     * Implementations register under this extension point name in the plugin descriptor.
     */
    ExtensionPointName<LanguageSupport> EP = new ExtensionPointName<>("com.huawei.code.language");

    @Nullable
    static LanguageSupport find(@NotNull PsiFile file) {
        // Returns the first registered extension that accepts the file, in registration order.
        // Returns null when none does. findFirstSafe logs and skips extensions that throw.
        return EP.findFirstSafe(support -> support.isAvailable(file));
    }

    boolean isAvailable(@NotNull PsiFile file);

    Language getLanguage();

    /**
     * can trigger
     * @param editor editor
     * @param preLineEndOffset lineEndOffset
     * @param newLineOffset newLineOffset
     * @param proactivelyTrigger proactivelyTrigger
     * @return result Optional<TriggerPoint>
     */
    Optional<TriggerPoint> canTrigger(Editor editor, int preLineEndOffset, int newLineOffset,
                                      boolean proactivelyTrigger);

    /**
     * can trigger api
     * @param editor editor
     * @param event event
     * @return result boolean
     */
    boolean canTriggerAPI(Editor editor, DocumentEvent event);

    /**
     * idea replace leading tabs
     *
     * @param lang language
     * @param request request
     * @param project project
     * @return list<String>
     */
    List<String> replaceLeadingTabsByIdea(String lang, @NotNull EditorRequest request, Project project);
}
