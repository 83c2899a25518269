package com.huawei.codeelf.common.service;

import com.huawei.codeelf.common.exception.TsBotException;
import com.huawei.codeelf.common.model.FeedBackBody;
import com.huawei.codeelf.common.model.FeedbackUrlBody;
import com.huawei.codeelf.common.model.QuestionBody;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Description: 与提示词服务进行交互的服务
 */
public interface TsBotService {

    /**
     * 获取tsbotService对象
     *
     * @return {@link TsBotService}
     */
    @NotNull
    static TsBotService getInstance() {
        // This is an application-level service, unlike the per-project ToolkitService. One
        // instance serves every open project.
        return ApplicationManager.getApplication().getService(TsBotService.class);
    }

    /**
     * 获取异步回答
     *
     * @param project      project
     * @param questionBody 问题体
     * @param callBack     回调
     * @param onError      on错误
     * @throws TsBotException ts机器人例外
     */
    void getAnswer(@NotNull Project project, @NotNull QuestionBody questionBody, Consumer<ByteBuffer> callBack, Consumer<Throwable> onError)
            throws TsBotException;

    /**
     * 发回反馈体
     *
     * @param project      项目
     * @param feedBackBody 反馈的身体
     * @return boolean
     */
    default boolean postFeedBack(@NotNull Project project, FeedBackBody feedBackBody) {
        // Without an override, posting feedback always reports failure.
        return false;
    }

    /**
     * 获取上传图片url
     *
     * @param project  项目
     * @param fileName 文件名
     * @return {@link FeedbackUrlBody}
     */
    default FeedbackUrlBody getUploadImageUrl(@NotNull Project project, String fileName) {
        // The default is null, so callers must check the result before passing it to uploadImage.
        return null;
    }

    /**
     * 上传图片
     *
     * @param project         项目
     * @param file            文件
     * @param feedbackUrlBody 反馈url正文
     * @return boolean
     */
    default boolean uploadImage(@NotNull Project project, File file, FeedbackUrlBody feedbackUrlBody) {
        // Without an override, uploading always reports failure.
        return false;
    }
}
