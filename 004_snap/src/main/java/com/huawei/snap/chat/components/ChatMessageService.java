package com.huawei.snap.chat.components;

import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * ChatMessageService
 */
public interface ChatMessageService {
    /**
     * get instance
     * @return instance
     */
    public static @NotNull ChatMessageService getInstance() {
        // This is an application-level service, so one shared instance serves every open project
        // and each call passes its project explicitly.
        return ApplicationManager.getApplication().getService(ChatMessageService.class);
    }

    /**
     * createSessions, stopAnswer and generateAnswer are the only abstract methods; every other
     * method has a default.
     */
    String createSessions(@NotNull Project project, @NotNull String traceId) throws IOException, ChatException;

    void stopAnswer(@NotNull Project project, boolean clearContext);

    /**
     * By default every error, including null, maps to an empty message; implementations override
     * this to give readable text.
     */
    default String errorToMessage(Throwable error) {
        return "";
    }

    /**
     * before add question, check if can generate answer first
     * @param project current project
     * @return true if the question can be added
     */
    default boolean checkBeforeAddQuestion(@NotNull Project project) {
        // By default every question is accepted; override this to block generation before the
        // question is added.
        return true;
    }

    void generateAnswer(@NotNull Project project,
        @NotNull String text,
        @NotNull String menuTask,
        String agentId,
        @NotNull Map<String, Object> integrationInfoMap,
        QuestionBodyData body,
        boolean inline);

    /**
     * The remaining hooks default to doing nothing, so any request an implementation does not
     * override is silently ignored.
     */
    default void showLoginDialog(@NotNull Project project) {
    }

    default void jumpToDisClaimer() {
    }

    default void getUserInfo(@NotNull Project project, String messageValue) {
    }

    default void getContextUsage(@NotNull Project project) {
    }

    default void getWidgetListInfo(@NotNull Project project) {
    }

    default void modelRequest(@NotNull Project project, String messageValue) {
    }

    default void sendDotRequestForWidgets(@NotNull Project project, String messageValue) {
    }

    /**
     * The shorter dotChatRequest overloads do not delegate to the longest one by default, so an
     * implementation must override each overload it expects to be called.
     */
    default void dotChatRequest(@NotNull Project project, RequestDottingInfoBuilder requestDottingInfo, boolean dotRender) {
    }

    default void dotChatRequest(@NotNull Project project, RequestDottingInfoBuilder requestDottingInfo,
                                boolean dotRender, boolean isInline) {
    }

    default void dotChatRequest(@NotNull Project project, RequestDottingInfoBuilder requestDottingInfo) {
    }

    default void getKnowledgeRepoList(@NotNull Project project, String messageValue, boolean inline) {
    }

    default void getAssetList(@NotNull Project project, String messageValue, boolean inline) {
    }

    default void jumpToBrowserForSite(@NotNull Project project, String path) {
    }

    default void sendSseRequest(@NotNull Project project, String value) {
    }

    default void loginWithoutToolkit(@NotNull Project project, String messageValue) {
    }

    default void cancelLogin(@NotNull Project project) {
    }

    default void checkGeneralControlStatus(PolicyBundleResponse response, Project project) {
    }

    default void sendLoginInfo(@NotNull Project project) {
    }

    /**
     * Unlike most hooks above, the local index methods carry no NotNull annotation on their
     * project parameter.
     */
    default void localIndexAutoUpdate(Project myProject, String messageValue) {
    }

    default void localStartIndex(Project myProject) {
    }

    default void localPauseIndex(Project myProject) {
    }

    default void localRestartIndex(Project myProject) {
    }

    default void localDeleteIndex(Project myProject) {
    }

    default void localReindexing(Project myProject) {
    }

    default void localSyncUpdateIndex(Project myProject) {
    }

    default void checkRemoteVectorStoreStatus(Project myProject, String messageValue) {
    }

    default void editIgnoreIndexFile(Project project) {
    }

    default void viewLocalIgnoredFile(Project project) {
    }

    /**
     * Check if the default project exists, if not, create one with default name
     * used when checking user project
     * @param project project
     */
    default void createUserDefaultProject(@NotNull Project project) {
    }

    /**
     * Check if the user has a project in the account, if not jump out unified management interface to the programmer
     * @param project project
     */
    default void checkUserProject(@NotNull Project project) {
    }

    /**
     * open file dialog to upload file
     * @param project project
     * @param value action without service
     */
    default void openFileDialogToUpload(@NotNull Project project, String value) {
    }

    /**
     * Send environment information
     * @param project project
     */
    default void sendEnvMessage(@NotNull Project project) {
    }

    /**
     * set the default locale
     * @param project project
     */
    default void setDefaultLocale(@NotNull Project project) {
    }
}
