/*
 * Keeps prompt providers registered per language in one application-wide service and picks the
 * latest one for a language. It also announces generation start, generation finish and widget
 * messages on the project message bus. Registration appends to the language's list, and lookup
 * returns the last entry of that list. curPromptProviderId holds the id in use: the start method
 * sets it, and getPromptProvider clears it when no provider matches.
 */
package com.huawei.codeelf.common.prompt;

import com.huawei.codeelf.common.exception.TsBotException;
import com.huawei.codeelf.common.model.PromptTaskEnum;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 任务处理
 */
public class PromptService {
    private static final Logger log = LoggerFactory.getLogger(PromptService.class);

    /**
     * 按照语言存储的 PromptProvider 列表
     * <language, PromptProviderList>
     */
    private final Map<String, List<PromptProvider>> promptProviderMap;

    /**
     * 当前使用的 PromptProvider
     */
    private String curPromptProviderId;

    public PromptService() {
        this.promptProviderMap = new HashMap<>();
    }

    public String getCurPromptProviderId() {
        return curPromptProviderId;
    }

    public void setCurPromptProviderId(String curPromptProviderId) {
        this.curPromptProviderId = curPromptProviderId;
    }

    /**
     * Fetched from the IntelliJ application, so one instance and one registry serve every open
     * project.
     */
    public static PromptService getInstance() {
        return ApplicationManager.getApplication().getService(PromptService.class);
    }

    /**
     * 新增 PromptProvider 的注册。
     */
    public boolean addPromptProvider(PromptProvider promptProvider) {
        log.info("Prompt Service - registerPromptProvider:{}", promptProvider.getId());
        // Returns true only when this call creates the list for a new language, and false when it
        // appends to an existing one. For example, registering A and then B for the same language
        // gives true then false, and later lookups return B. A null language is keyed as null,
        // which HashMap accepts.
        if (this.promptProviderMap.containsKey(promptProvider.getLanguage())) {
            this.promptProviderMap.get(promptProvider.getLanguage()).add(promptProvider);
            return false;
        }

        List<PromptProvider> promptProviderList = new ArrayList<>();
        promptProviderList.add(promptProvider);
        this.promptProviderMap.put(promptProvider.getLanguage(), promptProviderList);
        log.info("Prompt Service - registerPromptProvider finished: totalSize={}", this.promptProviderMap.size());
        return true;
    }

    /**
     * 按照语言获取 PromptProvider
     */
    @Nullable
    public PromptProvider getPromptProviderByLanguage(String language) {
        List<PromptProvider> promptProviderList = this.promptProviderMap.get(language);
        // The newest registration wins because it sits last in the list. A language that was never
        // registered gives null.
        return CollectionUtils.isEmpty(promptProviderList) ? null : promptProviderList.get(promptProviderList.size() - 1);
    }

    /**
     * 按照语言获取 PromptProvider
     */
    public PromptProvider getPromptProvider(String language) {
        PromptProvider promptProvider = getPromptProviderByLanguage(language);
        // Unlike getPromptProviderByLanguage, a miss here also resets the current id, so
        // getCurPromptProviderId returns null until the next start.
        if (promptProvider == null) {
            log.info("Prompt Service - no prompt provider found");
            // 将当前正在生成的选项置空
            curPromptProviderId = null;
            return null;
        }
        return promptProvider;
    }

    public String publishPromptContextGenerateStart(Project project, Editor editor, PromptTaskEnum promptTaskEnum,
                                                    PromptProvider promptProvider) throws TsBotException {
        log.info("Prompt Service - fire TOPIC_START_GENERATE to prompt master: {}", promptProvider);
        // The id is stored before publishing so that it is already set while the listeners run;
        // syncPublisher calls them on this same thread.
        curPromptProviderId = promptProvider.getId();
        project.getMessageBus()
                .syncPublisher(PromptProviderListener.TOPIC_START_GENERATE)
                .onGenerateStart(editor, promptProvider.getId(), promptTaskEnum);
        return curPromptProviderId;
    }

    public void publishPromptContextGenerateFinished(Project project, String curPromptProviderId, String promptContext) throws TsBotException {
        // The parameter shadows the field, so the finish event carries whatever id the caller
        // kept, and the field stays unchanged.
        project.getMessageBus().syncPublisher(PromptProviderListener.TOPIC_FINISH_GENERATE).onGenerateFinished(curPromptProviderId, promptContext);
    }

    public void publishMessageFromWidget(Project project, String widgetId, String message) {
        // Each message goes out twice on the same topic, once through each onMessageFromWidget
        // overload; the second call also passes the project.
        project.getMessageBus()
            .syncPublisher(PromptProviderListener.TOPIC_WIDGET_TO_PLUGIN)
            .onMessageFromWidget(widgetId, message);
        project.getMessageBus()
                .syncPublisher(PromptProviderListener.TOPIC_WIDGET_TO_PLUGIN)
                .onMessageFromWidget(widgetId, message, project);
    }
}
