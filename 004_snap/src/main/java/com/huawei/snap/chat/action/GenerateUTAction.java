package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.action.ut.CppUTActionHandler;
import com.huawei.snap.chat.action.ut.JavaUTActionHandler;
import com.huawei.snap.chat.action.ut.PythonUTActionHandler;
import com.huawei.snap.chat.action.ut.UTActionHandler;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Generates unit tests (action id code.chat.generateut) through the UT handler of the event's
 * language (Java, C/C++, Python, or the generic one): a request from the web view, a folder, a
 * selection, or the element under the caret.
 */
public class GenerateUTAction extends ChatBaseAction {
    GenerateUTAction() {
        super(I18nBundle.message("generate.ut.action.text"));
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        boolean fromWebView = project != null && ChatMessageManager.getInstance(project).isEnterFromWebView();
        event.getPresentation().setEnabledAndVisible(fromWebView || getHandler(event).update(event));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        UTActionHandler handler = getHandler(event);
        handler.setMenuTaskEnum(getMenuTaskEnum());
        if (ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            handler.processForWebview(event, project);
            return;
        }
        VirtualFile virtualFile = event.getData(CommonDataKeys.VIRTUAL_FILE);
        if (virtualFile != null && virtualFile.isDirectory()) {
            handler.processForDir(event, project, virtualFile);
            return;
        }
        if (!handler.checkAvailability(event, project)) {
            return;
        }
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor != null && editor.getSelectionModel().hasSelection()) {
            // The handlers read the selection from the chat's preview, as the other chat actions
            // leave it.
            ChatMessageManager.getInstance(project).setPreviewTextDetail(SelectUtil.getSelectedTextDetail(editor));
            handler.processForSelected(event, project);
        } else {
            handler.processForClick(event, project);
        }
    }

    /**
     * The task the handlers send: unit-test generation.
     */
    protected MenuTaskEnum getMenuTaskEnum() {
        return MenuTaskEnum.UT;
    }

    /**
     * The handler of the event's language: "java", "cpp"/"c", "python", else the generic one.
     */
    static UTActionHandler getHandler(@NotNull AnActionEvent event) {
        String language = event.getProject() == null ? "" : ChatAvaliableUtil.getLanguageByActionEvent(event);
        switch (language) {
            case "java":
                return new JavaUTActionHandler();
            case "cpp":
            case "c":
                return new CppUTActionHandler();
            case "python":
                return new PythonUTActionHandler();
            default:
                return new UTActionHandler();
        }
    }

    /**
     * Get message.
     *
     * @param project Project
     * @return message
     */
    public Map<String, Object> getMessage(@NotNull Project project) {
        return getServerMessage(project);
    }
}
