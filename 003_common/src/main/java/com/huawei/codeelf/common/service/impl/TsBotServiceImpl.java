/*
 * Sends prompt-service requests for a project: streamed code-generation answers, feedback posts,
 * and a two-step image upload. In that upload, getUploadImageUrl fetches a target URL with
 * headers, and uploadImage then PUTs the file there. Endpoints come from environment properties or
 * the service utility, and each feedback or URL request carries a new trace id. The feedback and
 * upload calls report empty responses and non-success codes as false or null. getAnswer instead
 * wraps a JSON serialisation error in a TsBotException.
 */
package com.huawei.codeelf.common.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.exception.TsBotException;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.FeedBackBody;
import com.huawei.codeelf.common.model.FeedbackUrlBody;
import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.codeelf.common.model.TsBotRespErrorType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.service.TsBotService;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsBotServiceImpl implements TsBotService {

    private static final Logger log = LoggerFactory.getLogger(TsBotServiceImpl.class);

    /**
     * 获取异步回答
     *
     * @param project      project
     * @param questionBody 问题体
     * @param callBack     回调
     * @param onError      on错误
     * @throws TsBotException ts机器人例外
     */
    @Override
    public void getAnswer(@NotNull Project project, @NotNull QuestionBody questionBody, Consumer<ByteBuffer> callBack, Consumer<Throwable> onError)
            throws TsBotException {
        try {
            // The endpoint is read from the environment properties on every call.
            String url = EnvUtils.getProperty(EnvPropertiesKey.HC_GET_EXTERNAL_ANSWER_URL);
            // The request service streams the answer: chunks go to callBack as byte buffers and
            // errors go to onError. The localized message is passed as the task title.
            RequestService.getInstance(project)
                    .applySseSyncPostForCodeGeneration(url, JSON.toJSONString(questionBody), callBack, onError,
                            I18nBundle.message("code.generation.task.title"));
        } catch (JSONException ex) {
            // Only a JSONException is converted here; it becomes OTHER_ERROR with the parser's
            // message.
            throw new TsBotException(TsBotRespErrorType.OTHER_ERROR, ex.getMessage());
        }
    }

    /**
     * 发回反馈体
     *
     * @param project      项目
     * @param feedBackBody 反馈的身体
     * @return boolean
     */
    @Override
    public boolean postFeedBack(@NotNull Project project, FeedBackBody feedBackBody) {
        String url = TsBotServiceUtil.getFeedbackUrl();
        String traceId = TsBotServiceUtil.getNewTraceId();
        // The body is serialised to JSON and posted through the login service with the
        // prompt-center agent type.
        Optional<HttpResponse> response = LoginService.getInstance()
                .applySyncPost(project, traceId, url, JSON.toJSONString(feedBackBody), null,
                        AgentType.PROMPT_CENTER);
        // An empty Optional means no response was obtained, which gives false.
        if (response.isEmpty()) {
            log.error("Send feedback failed, response is empty!");
            return false;
        }
        int httpCode = response.get().getStatusCode();
        String responseBody = response.get().getBodyAsString();
        log.info("Post feedback. response code:{}, response:{}", httpCode, responseBody);
        // The status code alone decides the result; the response body is only logged.
        return OkHttpUtil.checkResponseCode(httpCode);
    }

    /**
     * 获取上传图片url
     *
     * @param project  项目
     * @param fileName 文件名
     * @return {@link FeedbackUrlBody}
     */
    @Override
    public FeedbackUrlBody getUploadImageUrl(@NotNull Project project, String fileName) {
        // The URL is built from the file name and checked by URIBuilder. A malformed URL throws
        // URISyntaxException, which returns null before any request is sent.
        String url = TsBotServiceUtil.getFeedbackImageUrl(fileName);
        URIBuilder uriBuilder = null;
        try {
            uriBuilder = new URIBuilder(url);
            String traceId = TsBotServiceUtil.getNewTraceId();
            // The headers carry the new trace id and the prompt-center agent type; the
            // query-parameter map passed below is empty.
            Map<String, String> headers = LoginService.handleHeaders(traceId, AgentType.PROMPT_CENTER);
            Optional<HttpResponse> response = LoginService.getInstance()
                    .syncGet(project, uriBuilder.build().toString(), headers, new LinkedHashMap<>());
            if (response.isEmpty()) {
                log.error("Get feedback image upload url failed, response is empty!");
                return null;
            }
            int httpCode = response.get().getStatusCode();
            // On a non-success code this returns null before the body is read, so the body is
            // parsed only after a success code.
            if (!OkHttpUtil.checkResponseCode(httpCode)) {
                return null;
            }
            String responseBody = response.get().getBodyAsString();
            // The response JSON is mapped onto FeedbackUrlBody, whose URL and headers uploadImage
            // later uses. Each null return here must be checked by the caller, because uploadImage
            // reads feedbackUrlBody without a null check.
            FeedbackUrlBody feedbackUrlBody = JSONObject.parseObject(responseBody, FeedbackUrlBody.class);
            log.info("Get feedback image upload url. response code:{}", httpCode);
            return feedbackUrlBody;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * 上传图片
     *
     * @param project         项目
     * @param file            文件
     * @param feedbackUrlBody 反馈url正文
     * @return boolean
     */
    @Override
    public boolean uploadImage(@NotNull Project project, File file, FeedbackUrlBody feedbackUrlBody) {
        // Headers missing from the target body become an empty map, so the PUT is sent with no
        // extra headers.
        Map<String, String> headers = feedbackUrlBody.getHeaders() == null ? new HashMap<>() : feedbackUrlBody.getHeaders();
        try {
            // The file is the PUT body; the target's headers stand for the signature.
            int code = OkHttpUtil.applySyncPut(headers, feedbackUrlBody.getUrl(), file).getFirst();
            // A non-success code yields false. Any exception thrown by the request is also turned
            // into false.
            if (!OkHttpUtil.checkResponseCode(code)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Reached only when the PUT completed and its code passed checkResponseCode.
        return true;
    }
}
