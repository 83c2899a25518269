package com.huawei.snap.chat.postprocess;

import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.huawei.utcore.cxx.utils.CppPostProcessUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Post-processing of a single unit-test answer before it is shown: the test code is taken out of
 * the answer, completed (framework imports for Java, the include of the function for C/C++) and
 * shown with the test file it belongs in, so the page can write it there.
 */
@Slf4j
@Getter
@Setter
public class UTPostProcessUtil {
    /**
     * Type of a streamed reasoning line.
     */
    private static final String THINKING_TYPE = "thinking";

    private final Project project;

    private PsiMethod psiMethod;

    private PsiElement cppFunction;

    private TestFrameworkEnum testFramework = TestFrameworkEnum.JUNIT5;

    private MockFrameworkEnum mockFramework = MockFrameworkEnum.MOCKITO;

    public UTPostProcessUtil(Project project) {
        this.project = project;
    }

    public static UTPostProcessUtil getInstance(Project project) {
        return project.getService(UTPostProcessUtil.class);
    }

    /**
     * Whether the answer of a UT task in this language is held back until it is post-processed:
     * Java when a method was given, C/C++ when a function was given.
     */
    public boolean shouldRenderAfterPostProcess(String language, String menuTask) {
        String lang = language == null ? "" : language.toLowerCase(Locale.ROOT);
        if ("java".equals(lang)) {
            return psiMethod != null;
        }
        if ("c".equals(lang) || "cpp".equals(lang) || "c++".equals(lang)) {
            return cppFunction != null;
        }
        return false;
    }

    /**
     * Replaces the answer's text with the processed test code and its test file, then hands the
     * parameters on (callBack renders and finishes the answer).
     */
    public void postProcess(ChatInStreamParameters parameters, ChatMessageManager chatMessageManager,
            Consumer<ChatInStreamParameters> callBack) {
        ChatMessage message = parameters.lastestChatMessage;
        if (message != null && StringUtils.isNotEmpty(message.getValue())) {
            try {
                process(parameters.language, message);
            } catch (RuntimeException e) {
                log.error("[UT Post Process] failed, the answer is shown as it came: {}", e.getMessage());
            }
        }
        callBack.accept(parameters);
    }

    private void process(String language, ChatMessage message) {
        String code = PostProcessUtils.getCodeBlockFromMd(message.getValue());
        String lang = language == null ? "" : language.toLowerCase(Locale.ROOT);
        if ("java".equals(lang) && psiMethod != null) {
            String processed = PostProcessUtil.postProcessTestCode(code, testFramework, mockFramework);
            message.setValue("```java\n" + processed + "```");
            ReadAction.compute(() -> FileUtil.getTestFile(psiMethod.getContainingClass()))
                    .map(File::getPath).ifPresent(message::setUtTestFilePath);
        } else if (cppFunction != null) {
            String processed = CppPostProcessUtil.postProcess(code, cppFunction);
            message.setValue("```cpp\n" + processed + "```");
            ReadAction.compute(() -> CppFileUtil.getTestFilePath(cppFunction.getContainingFile()))
                    .ifPresent(message::setUtTestFilePath);
        }
        message.setMenuTask(MenuTaskEnum.UT.getType());
        log.info("[UT Post Process] test file {}", message.getUtTestFilePath());
    }

    /**
     * For a UT task, a reasoning line is shown as answer text (the answer of a UT task is held
     * back and post-processed as a whole, so its reasoning would otherwise be lost).
     */
    public static void convertThinking2Answer(ChatStreamResponse response, QuestionBodyData body) {
        if (response == null || body == null || !MenuTaskEnum.isUT(body.getTask())
                || !THINKING_TYPE.equals(response.getType())) {
            return;
        }
        response.setType(null);
        if (response.getText() == null && response.getDelta() != null) {
            response.setText(response.getDelta().getReasoningContent());
        }
    }
}
