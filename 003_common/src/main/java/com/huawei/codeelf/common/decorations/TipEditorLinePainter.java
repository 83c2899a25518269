/*
 * Paints a gray end-of-line hint with the configured shortcut keys, on the caret's line only, when
 * that line is blank. Each call checks, in order: the static completion flag, two stored switches,
 * whether the file is in the selected editor, whether the line is the caret line, and whether the
 * line is blank. Only then does it build tips from up to four action shortcuts joined by " | ".
 * Every early exit returns null, which shows nothing for that line.
 */
package com.huawei.codeelf.common.decorations;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorLinePainter;
import com.intellij.openapi.editor.LineExtensionInfo;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inlay Tips Manager
 */
public class TipEditorLinePainter extends EditorLinePainter {

    /**
     * A static flag shared by every painter instance; while it is true no hint is painted on any
     * line.
     */
    public static boolean isCompleting = false;

    /**
     * Key of the shortcut-tip switch in the application-level PropertiesComponent.
     */
    public static final String CODE_GEN_SHORTCUTS = "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenShortKeyTipsSwitch";

    /**
     * Key of the code-prompt switch in the same store.
     */
    public static final String CODE_PROMPT = "com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt";

    @Override
    public @Nullable Collection<LineExtensionInfo> getLineExtensions(@NotNull Project project, @NotNull VirtualFile file,
                                                                     int lineNumber) {
        if (isCompleting) {
            return null;
        }
        // 开关关闭时不展示
        if (StringUtils.isBlank(PropertiesComponent.getInstance().getValue(CODE_GEN_SHORTCUTS))
                || CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(CODE_GEN_SHORTCUTS))) {
            // The hint continues only when the shortcut-tip value is non-blank and differs from
            // CommonSwitchEnum.enable's value.
            return null;
        }

        // codeSwitch开关关闭不展示
        if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance().getValue(CODE_PROMPT))) {
            // Only an explicit disable value stops the hint here; an unset value lets it continue.
            return null;
        }

        // 只在光标所在行展示
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        // getLineExtensions is asked about lines of any open file, so only the file shown in the
        // selected text editor can get a hint.
        if (editor == null || !file.equals(FileDocumentManager.getInstance().getFile(editor.getDocument()))) {
            return null;
        }
        CaretModel caretModel = editor.getCaretModel();
        // The logical line is zero-based, the same numbering as lineNumber, so the two can be
        // compared directly.
        int focusedLineNumber = caretModel.getLogicalPosition().line;
        if (focusedLineNumber != lineNumber) {
            return null;
        }

        Document document = editor.getDocument();
        int lineStartOffset = document.getLineStartOffset(lineNumber);
        int lineEndOffset = document.getLineEndOffset(lineNumber);

        String line = document.getText(new TextRange(lineStartOffset, lineEndOffset));
        // Removing all whitespace makes a line of only spaces or tabs count as blank.
        String newLine = line.replaceAll("\\s", "");
        // 只在空行展示提示
        if (newLine.isEmpty()) {
            List<LineExtensionInfo> infoList = new ArrayList<>();
            // 注入的文本样式
            TextAttributes attributes = new TextAttributes();
            attributes.setForegroundColor(JBColor.gray);

            List<String> tips = new ArrayList<>(3);

            // Each shortcut is added only when its formatted key text is non-blank, so unbound
            // actions drop out while the order stays fixed. With only the first and third bound,
            // the hint reads "<key1> <single-line text> | <key3> <accept text>".
            String proactivelyTriggerByLine = ShortcutsUtil.getShortCutFormatted("codespirit.proactivelyTriggerByLine");
            if (StringUtils.isNotBlank(proactivelyTriggerByLine)) {
                tips.add(proactivelyTriggerByLine + " " + I18nBundle.message("editor.tip.keybinding.code.mode.singleline"));
            }

            String proactivelyTrigger = ShortcutsUtil.getShortCutFormatted("codespirit.proactivelyTrigger");
            if (StringUtils.isNotBlank(proactivelyTrigger)) {
                tips.add(proactivelyTrigger + " " + I18nBundle.message("editor.tip.keybinding.code.mode.mutipleline"));
            }

            String acceptContent = ShortcutsUtil.getShortCutFormatted("codespirit.applyInlays");
            if (StringUtils.isNotBlank(acceptContent)) {
                tips.add(acceptContent + " " + I18nBundle.message("editor.tip.keybinding.code.accept.content"));
            }

            String inlineChat = ShortcutsUtil.getShortCutFormatted("code.chat.inline.edit");
            if (StringUtils.isNotBlank(inlineChat)) {
                tips.add(inlineChat + " " + I18nBundle.message("editor.tip.keybinding.inline.chat"));
            }

            // No bound shortcut means no hint, rather than an empty gray string.
            if (tips.isEmpty()) {
                return null;
            }

            // 创建行尾注入信息
            LineExtensionInfo lineExtensionInfo = new LineExtensionInfo(StringUtils.join(tips, " | "), attributes);
            // The list holds exactly one entry: all tips painted as one gray run after the line's
            // text.
            infoList.add(lineExtensionInfo);
            return infoList;
        }
        // A line with any non-whitespace character gets no hint.
        return null;
    }
}
