/*
 * Editor action that acts on the currently selected cached next-edit suggestion. It is enabled and
 * visible only when the project's NextEditComponentManager reports a cache. On execution it looks
 * up that suggestion's start line in the manager's tab-info map and hands the matching entry to
 * handleTabAction. The per-project manager holds the suggestion list, the current index and the
 * tab map, which update and the handler both read.
 */
package com.huawei.snap.nes;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.code.action.CodePromptAction;
import com.huawei.snap.nes.model.NextEditData;
import com.huawei.snap.nes.model.TabInfos;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 高亮快捷键执行action类
 */
public class NextEditAction extends EditorAction implements DumbAware, CodePromptAction {
    /**
     * 构造方法
     */
    public NextEditAction() {
        super(new NextEditorHandler());
        // Marks the action as usable in injected context, so it can also run when the caret is
        // inside injected code.
        setInjectedContext(true);
        Presentation templatePresentation = getTemplatePresentation();
        templatePresentation.setText(I18nBundle.message("codespirit.nextEditSuggestion.action.text"));
    }

    /**
     * 重写，无project或无缓存时不可见
     *
     * @param editor 编辑器
     * @param presentation 界面
     * @param context 编辑器上下文
     */
    @Override
    public void update(Editor editor, Presentation presentation, DataContext context) {
        Project project = editor.getProject();
        if (project == null) {
            presentation.setEnabledAndVisible(false);
            return;
        }
        NextEditComponentManager componentManager = NextEditComponentManager.getInstance(project);
        // Visibility follows hasCache, so the shortcut is offered only while suggestions are
        // cached; doExecute reads the cache at the current index directly and depends on this
        // gate.
        presentation.setEnabledAndVisible(componentManager.hasCache());
    }

    /**
     * 快捷键执行器
     */
    private static class NextEditorHandler extends EditorActionHandler {
        /**
         * Runs when the shortcut fires; without a project there is no manager to read, so it
         * returns at once.
         */
        protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext context) {
            Project project = editor.getProject();
            if (project == null) {
                return;
            }
            NextEditComponentManager nextEditComponentManager = NextEditComponentManager.getInstance(project);
            int selectStartLineNumber;
            // The current index of this project's manager picks the cached suggestion whose start
            // line is used below.
            int currentIndex = nextEditComponentManager.getCurrentIndex();
            // For example, with index 1 the second cached suggestion is taken, and its start line
            // becomes the key into the tab map below.
            NextEditData nextEditData = nextEditComponentManager.getNextEditListCache().get(currentIndex);
            selectStartLineNumber = nextEditData.getStartLine();
            Map<Integer, TabInfos> contentMap = nextEditComponentManager.getTabInfosMap();
            // A null map ends the action quietly, with no tab handled.
            if (contentMap == null) {
                return;
            }
            TabInfos button = contentMap.get(selectStartLineNumber);
            if (button != null) {
                // Passes the matched entry to the manager, which carries out the tab action for
                // that suggestion.
                NextEditComponentManager.getInstance(project).handleTabAction(button);
            }
        }
    }
}
