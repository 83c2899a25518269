/*
 * Sends an inline-chat question through ChatMessageManager.addQuestionByClick. Two static fields,
 * set before the action runs, carry the page's submit message and the regenerate flag.
 * actionPerformed reads the question from the submit message, falling back to the service's last
 * input. buildQuestion adds the inline lines, the text around them and the task parameters.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * code.chat.inline.question: asks the inline chat's question about its lines. The page's submit
 * message (or, for a regenerate, the last question again) is set before the action runs.
 */
public class InlineChatQuestionAction extends InlineChatBaseAction {
    /**
     * Keys of the page's submit message passed on with the question.
     */
    private static final String[] PASSED_KEYS = {"agentId", "modelId", "moduleInfo", "taskSource"};

    /**
     * Static, so one flag is shared by every project and stays as set until setReanswer changes
     * it.
     */
    private static boolean reanswer;

    /**
     * JSON of the page's submit message; this action reads it but does not clear it, so it stays
     * until the next setMessageJSON.
     */
    private static String messageJSON;

    public static boolean getReanswer() {
        return reanswer;
    }

    public static void setReanswer(boolean reanswer) {
        InlineChatQuestionAction.reanswer = reanswer;
    }

    public static void setMessageJSON(String messageJSON) {
        InlineChatQuestionAction.messageJSON = messageJSON;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        InlineChatService service = InlineChatService.getInstance(project);
        Editor editor = service.getPanel().getEditor();
        TextDetail code = InlineChatHtml.getSelectedInlineTextDetail(editor);
        // Needs a shown inline chat with inline lines in its editor.
        if (!service.isInlineChatShown() || code == null) {
            return;
        }
        // Only one question at a time: while an answer is being generated, the user is told to
        // wait.
        if (service.isInlineChatGenerating()) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                ChatActionAvailableEnum.WAIT_INLINE_CHAT_END.getDescription(), null);
            return;
        }
        // With no stored submit message an empty object is used, so the question comes from the
        // last input.
        JSONObject submit = messageJSON == null ? new JSONObject() : JSON.parseObject(messageJSON);
        String question = submit.getString("value");
        if (StringUtils.isBlank(question)) {
            question = service.getLastInput();
        }
        if (StringUtils.isBlank(question)) {
            return;
        }
        // Stored so that a later regenerate with a blank value can ask it again; generating is set
        // before sending, so a second press is refused.
        service.setLastInput(question);
        service.setGenerating(true);
        ChatMessageManager.getInstance(project).addQuestionByClick(buildQuestion(project, editor, code, question,
            submit).toJSONString());
    }

    /**
     * The question as the chat page would ask it: an inline-chat task whose context is the inline
     * lines, with the text above and below them.
     */
    private static JSONObject buildQuestion(Project project, Editor editor, TextDetail code, String question,
        JSONObject submit) {
        JSONObject message = new JSONObject();
        // Only keys present in the submit message are copied; missing ones stay absent rather than
        // being set to null.
        for (String key : PASSED_KEYS) {
            if (submit.get(key) != null) {
                message.put(key, submit.get(key));
            }
        }
        message.put("type", ChatMessageGetType.ADD_QUESTION.getType());
        message.put("value", question);
        message.put("message", question);
        message.put("menuTask", MenuTaskEnum.IN_LINE_CHAT.getType());
        message.put("inline", true);
        message.put("reAnswer", reanswer);
        message.put("language", code.getLanguage());

        Document document = editor.getDocument();
        TextRange range = InlineChatHtml.getInlineSelection(editor);
        int limit = InlineChatHtml.MAX_SELECTION_LENGTH;
        // Takes up to MAX_SELECTION_LENGTH characters on each side, clipped to the document. With
        // a limit of 1000 and inline lines at offsets 300 to 900 in a 1500-character text,
        // above_text covers offsets 0 to 300 and below_text covers 900 to 1500.
        int aboveStart = Math.max(0, range.getStartOffset() - limit);
        int belowEnd = Math.min(document.getTextLength(), range.getEndOffset() + limit);
        message.put("above_text", document.getText(new TextRange(aboveStart, range.getStartOffset())));
        message.put("below_text", document.getText(new TextRange(range.getEndOffset(), belowEnd)));

        Map<String, Object> taskParameters = ChatBaseAction.getTaskParameters(project, code);
        // The base task parameters get the full inline code, plus the service's question type as
        // mode.
        taskParameters.put("code", code.getCompleteText());
        taskParameters.put("mode", InlineChatService.getInstance(project).getQuestionType());
        message.put("taskParameters", taskParameters);
        return message;
    }
}
