/*
 * Static client for a set of remote HTTP endpoints that the chat features call: scene trees and
 * prompts, code-list rules, requirement data, function points, widgets, codebase search and
 * reporting. Each call resolves its URL from AICodeConfig by key and attaches the current user's
 * name and token headers from LoginService. It then sends the request through HttpClient and
 * parses the JSON reply with fastjson. Most readers decode the body into a CommonResponse through
 * one of the nested TypeReference subclasses and accept it only when code is 200, success is true
 * and data is non-empty; otherwise they log and return an empty Optional, empty list or empty
 * string. The class holds no state between calls, so methods can be called in any order, and the
 * two danger-function senders run on the IDE's pooled threads and return at once.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.huawei.aicoder.ut.ut.dto.UTPromptRequest;
import com.huawei.aicoder.ut.ut.dto.UTPromptResponse;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.gts.common.HttpClient;
import com.huawei.gts.common.dto.DangerFuncDTO;
import com.huawei.gts.common.dto.MaskDangerFuncDTO;
import com.huawei.snap.chat.model.ChatGptPromptDetailResponse;
import com.huawei.snap.chat.model.CommonResponse;
import com.huawei.snap.chat.model.ContextPromptDto;
import com.huawei.snap.chat.model.DotEntity;
import com.huawei.snap.chat.model.MethodChainPrompt;
import com.huawei.snap.chat.model.PromptElementRequest;
import com.huawei.snap.chat.model.ReqSearchResponse;
import com.huawei.snap.chat.model.RuleSearchRequest;
import com.huawei.snap.chat.model.RuleSearchResponse;
import com.huawei.snap.chat.model.SceneInfoDTO;
import com.huawei.snap.chat.model.SceneResponseDTO;
import com.huawei.snap.chat.util.AICodeConfig;
import com.intellij.openapi.application.ApplicationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MateCodeRecommendService {
    private static final Logger log = LoggerFactory.getLogger(MateCodeRecommendService.class);

    /**
     * Named subclasses of fastjson's TypeReference capture the full generic type, such as
     * CommonResponse<UTPromptResponse>. This lets toJavaObject build the nested data field with
     * its real element type instead of a raw map. Each reader method creates a fresh instance per
     * call.
     */
    private static class TypeResponseUTPromptResponse extends TypeReference<CommonResponse<UTPromptResponse>> {
    }

    private static class TypeResponseScenes extends TypeReference<CommonResponse<List<SceneResponseDTO>>> {
    }

    private static class TypeResponsePrompts extends TypeReference<CommonResponse<List<ChatGptPromptDetailResponse>>> {
    }

    private static class TypeResponseRuleSearchResponse extends TypeReference<CommonResponse<RuleSearchResponse>> {
    }

    private static class TypeResponseReqSearchResponse extends TypeReference<CommonResponse<ReqSearchResponse>> {
    }

    private static class TypeResponseListStr extends TypeReference<CommonResponse<List<String>>> {
    }

    private static class TypeResponseJSONObjectResponse extends TypeReference<CommonResponse<JSONObject>> {
    }

    private static class TypeResponseStringResponse extends TypeReference<CommonResponse<String>> {
    }

    private static class TypeResponseContextPromptDtoResponse extends TypeReference<CommonResponse<ContextPromptDto>> {
    }

    /**
     * Posts the unit-test prompt request as JSON to the configured URL and returns the decoded
     * data. Any failure, whether a rejected response or an exception from config, network or
     * parsing, yields an empty Optional rather than propagating.
     */
    public static Optional<UTPromptResponse> getPrompt(UTPromptRequest utPromptRequest) {
        try {
            String reportUrl = AICodeConfig.getUrl("generate.UT.http.url");
            HashMap<String, String> headers = buildHeaders();
            String body = JSONObject.toJSONString(utPromptRequest);
            log.info("[getPrompt] request ==> {}", JSONObject.toJSONString(utPromptRequest, true));
            String response = HttpClient.httpPost(reportUrl, body, headers);
            // Parsing goes through parseObject and then toJavaObject with the TypeReference so the
            // generic data type survives. A body that does not parse into a JSON object makes this
            // line throw, and the catch turns that into an empty result.
            CommonResponse<UTPromptResponse> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseUTPromptResponse());
            // These three checks are the acceptance rule repeated across this class: a code of 200
            // in the body, success true, and data that ObjectUtils.isEmpty does not treat as
            // empty. Null, an empty string, and an empty collection, map or array all count as
            // empty.
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[getPrompt] response error ==> {}", JSON.toJSONString(commonResponse, true));
                return Optional.empty();
            }
            log.debug("[getPrompt] response ==> {}", JSON.toJSONString(commonResponse, true));
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[getPrompt] error ==> ", ex);
            return Optional.empty();
        }
    }

    /**
     * Builds the header map fresh on each call, so a token refreshed through LoginService is
     * picked up by the next request. The String-valued map suits httpPost and the ssl request
     * helpers.
     */
    private static HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-CURRENT-USER", LoginService.getInstance().getUserName());
        headers.put("X-Auth-Token", LoginService.getInstance().getToken());
        return headers;
    }

    /**
     * Carries the same user and token entries as buildHeaders; only the value type differs,
     * matching the Map<String, Object> parameter of HttpClient.httpRequest.
     */
    private static HashMap<String, Object> buildObjectHeaders() {
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("X-CURRENT-USER", LoginService.getInstance().getUserName());
        headers.put("X-Auth-Token", LoginService.getInstance().getToken());
        return headers;
    }

    // 获取场景工坊下的场景树
    public static List<SceneInfoDTO> queryScenes(String pluginTabName, String pluginTabChildName) {
        // The URL is resolved before the try, so a failure in AICodeConfig propagates to the
        // caller instead of producing an empty list.
        String reportUrl = AICodeConfig.getUrl("query.scene.http.url");
        try {
            HashMap<String, String> headers = buildHeaders();
            String response = HttpClient.sslGetRequest(reportUrl, headers);
            CommonResponse<List<SceneResponseDTO>> commonResponse = JSONObject.parseObject(response)
                    .toJavaObject(new TypeResponseScenes());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[queryScene] response error ==> {}", JSON.toJSONString(commonResponse, true));
                return Collections.emptyList();
            }
            log.debug("[queryScene] response ==> {}", JSON.toJSONString(commonResponse, true));
            // Picks the first group whose tab and child-tab names both match and returns its scene
            // list. For example, with groups (chat, ut) and (chat, dt), the arguments chat and dt
            // select the second group's list. No match gives an empty list.
            return commonResponse.getData()
                    .stream()
                    .filter(dto -> filterSceneByPluginTabName(pluginTabName, pluginTabChildName, dto))
                    .map(SceneResponseDTO::getList)
                    .findFirst()
                    .orElse(Collections.emptyList());
        } catch (Exception e) {
            log.error("[queryScene] error ==> ", e);
            return Collections.emptyList();
        }
    }

    /**
     * Drops groups that are null, have a blank tab or child-tab name, or carry no scenes, so an
     * empty group can never be chosen over a later populated one. Equality is exact and
     * case-sensitive. Once a group passes the first check, a null pluginTabName throws
     * NullPointerException inside the stream, and queryScenes catches it and returns an empty
     * list.
     */
    private static boolean filterSceneByPluginTabName(String pluginTabName, String pluginTabChildName,
                                                      SceneResponseDTO dto) {
        if (ObjectUtils.isEmpty(dto)
                || StringUtils.isBlank(dto.getPluginTabName())
                || StringUtils.isBlank(dto.getPluginTabChildName())
                || CollectionUtils.isEmpty(dto.getList())) {
            return false;
        }
        return pluginTabName.equals(dto.getPluginTabName())
                && pluginTabChildName.equals(dto.getPluginTabChildName());
    }

    /**
     * Narrows the matched group to the scene whose sceneName equals the child-tab name, so the
     * child tab doubles as the default scene name: for child tab dt, the scene named dt is
     * returned. The result is empty when no group matches or when no scene in the group carries
     * that name.
     */
    public static Optional<SceneInfoDTO> queryDefaultDTScenes(String pluginTabName, String pluginTabChildName) {
        return queryScenes(pluginTabName, pluginTabChildName).stream()
                .filter(sceneInfoDTO -> pluginTabChildName.equals(sceneInfoDTO.getSceneName()))
                .findFirst();
    }

    // 根据场景ID获取提示词详情
    public static List<ChatGptPromptDetailResponse> queryPromptDetailsBySceneId(String sceneId) {
        // The {sceneId} placeholder in the configured URL is replaced textually, outside the try.
        // A null sceneId therefore makes String.replace throw to the caller.
        String reportUrl = AICodeConfig.getUrl("query.prompt.scene.http.url").replace("{sceneId}", sceneId);
        try {
            HashMap<String, String> headers = buildHeaders();
            String response = HttpClient.sslGetRequest(reportUrl, headers);
            CommonResponse<List<ChatGptPromptDetailResponse>> commonResponse = JSONObject.parseObject(response)
                    .toJavaObject(new TypeResponsePrompts());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[queryPromptDetailsBySceneId] response error ==> {}",
                        JSON.toJSONString(commonResponse, true));
                return Collections.emptyList();
            }

            log.debug("[queryPromptDetailsBySceneId] response error ==> {}",
                    JSON.toJSONString(commonResponse, true));
            // The server's list is returned in the order it was decoded.
            return commonResponse.getData();
        } catch (Exception ex) {
            log.error("[queryPromptDetailsBySceneId] error ==> ", ex);
            return Collections.emptyList();
        }
    }


    // 异步向GTS发送脱敏表
    public static void sendAsyncDangerFuncMask(MaskDangerFuncDTO maskDangerFuncDTO) {
        // executeOnPooledThread returns immediately and the caller gets no result. The task has no
        // try/catch, so an exception from config lookup, header building or the post ends the task
        // without reaching the debug log.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            String reportUrl = AICodeConfig.getUrl("danger.func.mask.http.url");
            HashMap<String, String> headers = buildHeaders();
            String response = HttpClient.httpPost(reportUrl, JSONObject.toJSONString(maskDangerFuncDTO), headers);
            log.debug("http sendDangerFuncMask. response={}", response);
        });
    }

    // 异步向GTS发送真实上报数据
    public static void sendAsyncDangerFuncDetail(DangerFuncDTO dangerFuncDTO) {
        // Uses the same fire-and-forget pattern as the mask sender, posting the detail DTO to its
        // own configured URL.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            String reportUrl = AICodeConfig.getUrl("danger.func.detail.http.url");
            HashMap<String, String> headers = buildHeaders();
            String response = HttpClient.httpPost(reportUrl, JSONObject.toJSONString(dangerFuncDTO), headers);
            log.debug("http sendDangerFuncDetail. response={}", response);
        });
    }

    /**
     * Runs synchronously with no try/catch, so exceptions from config, login or HttpClient
     * propagate. The raw response body is returned without any CommonResponse check, which leaves
     * its interpretation to the caller.
     */
    public static String pushReportData(DotEntity dotEntity) {
        String reportUrl = AICodeConfig.getUrl("report.data.http.url");
        HashMap<String, String> headers = buildHeaders();
        return HttpClient.httpPost(reportUrl, JSONObject.toJSONString(dotEntity), headers);
    }

    /**
     * Generic passthrough for arbitrary endpoints that does not apply buildHeaders, so callers
     * supply all headers, query params, method and timeout. The result is the fastjson parse of
     * the reply, which can be a JSONObject, a JSONArray or a plain value. On exception it wraps
     * the exception message String instead, so callers must check the element's type to tell
     * success from failure; a null message gives an empty Optional.
     */
    public static Optional<Object> sendHttpMessage(String url, String body, Map<String, Object> params,
                                                   Map<String, Object> headers, String method, int timeout) {
        try {
            log.info("[sendHttpMessage]  Time Consumed start ==> {}", System.currentTimeMillis());
            log.debug("[sendHttpMessage] request ==> {}", LogConfigUtil.getPrettyStrFromStr(body));
            // A null body is sent as an empty string.
            String response = HttpClient.httpRequest(url, body == null ? "" : body, params, headers, method,
                    timeout);
            log.debug("[sendHttpMessage] response ==> {}", LogConfigUtil.getPrettyStrFromStr(response));
            return Optional.ofNullable(JSONObject.parse(response));
        } catch (Exception ex) {
            log.error("[sendHttpMessage] error ==> ", ex);
            return Optional.ofNullable(ex.getMessage());
        } finally {
            // The finally block logs the end timestamp on every path, pairing it with the start
            // entry so the call duration can be measured.
            log.info("[sendHttpMessage]  Time Consumed end ==> {}", System.currentTimeMillis());
        }
    }

    /**
     * Follows the same return convention as sendHttpMessage: the parsed reply on success and the
     * exception message on failure.
     */
    public static Optional<Object> sendUpLoadMessage(String url, String body, Map<String, Object> headers,
                                                     int timeout) {
        try {
            log.info("[sendUpLoadMessage]  Time Consumed start ==> {}", System.currentTimeMillis());
            log.debug("[sendUpLoadMessage] request ==> {}", LogConfigUtil.getPrettyStrFromStr(body));
            String response = "";
            // A blank or null body skips the upload entirely and substitutes fixed marker text for
            // the response. That text then goes through the same parse step as a real reply.
            if (StringUtils.isNotBlank(body)) {
                response = HttpClient.httpUploadReport(url, body == null ? "" : body, headers, timeout);
            } else {
                response = "fileBody is null";
            }
            log.debug("[sendUpLoadMessage] response ==> {}", LogConfigUtil.getPrettyStrFromStr(response));
            return Optional.ofNullable(JSONObject.parse(response));
        } catch (Exception ex) {
            log.error("[sendUpLoadMessage] error ==> ", ex);
            return Optional.ofNullable(ex.getMessage());
        } finally {
            log.info("[sendUpLoadMessage]  Time Consumed end ==> {}", System.currentTimeMillis());
        }
    }

    // 组织信息获取
    public static String queryDepartmentCode() {
        // Returns the raw body of the GET unparsed, so the caller receives whatever JSON or text
        // the service sends. Any exception yields an empty string.
        try {
            String reportUrl = AICodeConfig.getUrl("query.department.http.url");
            HashMap<String, String> headers = buildHeaders();
            String response = HttpClient.sslGetRequest(reportUrl, headers);
            log.debug("[queryDepartmentCode] result ==> {}", LogConfigUtil.getPrettyStrFromStr(response));
            return response;
        } catch (Exception ex) {
            log.error("queryDepartmentCode error...", ex);
            return "";
        }
    }

    // 获取代码清单展示信息
    public static Optional<RuleSearchResponse> getDisplayRuleList(RuleSearchRequest ruleSearchRequest) {
        // Sends the rule search as a JSON POST through the ssl helper and applies the standard
        // CommonResponse acceptance rule. The request is logged pretty-printed at info level
        // before it is sent.
        try {
            String reportUrl = AICodeConfig.getUrl("query.display.rules");
            HashMap<String, String> headers = buildHeaders();
            String body = JSONObject.toJSONString(ruleSearchRequest);
            log.info("[getPrompt] request ==> {}", JSONObject.toJSONString(ruleSearchRequest, true));
            String response = HttpClient.sslPostRequest(reportUrl, body, headers);
            CommonResponse<RuleSearchResponse> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseRuleSearchResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[getDisplayRuleList] response error ==> {}", JSON.toJSONString(commonResponse, true));
                return Optional.empty();
            }

            log.debug("[getDisplayRuleList] response ==> {}", JSON.toJSONString(commonResponse, true));
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[getDisplayRuleList] error ==> ", ex);
            return Optional.empty();
        }
    }

    // 获取可引用需求列表
    public static Optional<ReqSearchResponse> getDisplayReqsList(JSONObject param) {
        try {
            String reportUrl = AICodeConfig.getUrl("query.display.reqs");
            HashMap<String, Object> headers = buildObjectHeaders();
            log.info("[getDisplayReqsList] request ==> {}", JSONObject.toJSONString(param, true));
            // This is a GET request. The JSONObject param is passed as the query-parameter map,
            // which works because JSONObject implements Map<String, Object>. The body is empty and
            // the timeout value given to httpRequest is 30000.
            String response = HttpClient.httpRequest(reportUrl, "", param, headers, "GET",
                    30000);
            CommonResponse<ReqSearchResponse> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseReqSearchResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[getDisplayReqsList] response error ==> {}", JSON.toJSONString(commonResponse, true));
                return Optional.empty();
            }
            log.debug("[getDisplayReqsList] response ==> {}", JSON.toJSONString(commonResponse, true));
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[getDisplayReqsList] error ==> ", ex);
            return Optional.empty();
        }
    }

    // 预览文件内容
    public static Optional<JSONObject> queryReqPreview(Map<String, Object> param) {
        try {
            String reportUrl = AICodeConfig.getUrl("query.req.preview");
            HashMap<String, Object> headers = buildObjectHeaders();
            log.info("[queryReqPreview] request ==> {}", JSONObject.toJSONString(param, true));
            // Follows the same GET pattern as getDisplayReqsList. The data object is returned as a
            // JSONObject without mapping to a model, so callers read its fields by key.
            String response = HttpClient.httpRequest(reportUrl, "", param, headers, "GET", 30000);
            CommonResponse<JSONObject> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseJSONObjectResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[queryReqPreview] response error ==> {}", JSON.toJSONString(commonResponse, true));
                return Optional.empty();
            }
            log.debug("[queryReqPreview] response ==> {}", JSON.toJSONString(commonResponse, true));
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[queryReqPreview] error ==> ", ex);
            return Optional.empty();
        }
    }

    // 获取创建源列表
    public static List<String> queryReqSource() {
        try {
            String reportUrl = AICodeConfig.getUrl("query.req.source");
            HashMap<String, Object> headers = buildObjectHeaders();
            // There are no query parameters, so null is passed. Only the raw response is logged,
            // at debug level; a rejected CommonResponse returns an empty list without an error
            // entry.
            String response = HttpClient.httpRequest(reportUrl, "", null, headers, "GET", 30000);
            log.debug("[queryReqSource] response ==> {}", response);
            CommonResponse<List<String>> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseListStr());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                return Collections.emptyList();
            }
            return commonResponse.getData();
        } catch (Exception ex) {
            log.error("[queryReqSource] error ==> ", ex);
            return Collections.emptyList();
        }
    }

    public static String queryFileRegex() {
        try {
            String reportUrl = AICodeConfig.getUrl("query.file.regex");
            HashMap<String, Object> headers = buildObjectHeaders();
            String response = HttpClient.httpRequest(reportUrl, "", null, headers, "GET", 30000);
            log.debug("[queryFileRegex] response ==> {}", response);
            CommonResponse<JSONObject> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseJSONObjectResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                return "";
            }
            // Extracts only the regex field of data. fastjson's getString returns null when that
            // key is absent, so the result can be null even though the other failures give an
            // empty string.
            return commonResponse.getData().getString("regex");
        } catch (Exception ex) {
            log.error("[queryFileRegex] error ==> ", ex);
            return "";
        }
    }

    // 根据场景获取所有提示词拼合
    public static Optional<String> queryPromptByScene(PromptElementRequest promptElementRequest) {
        try {
            // Start and end timestamps are logged at info around the call. The end entry is
            // repeated in each return branch and in the catch so that every exit is paired with
            // its start.
            log.info("[queryPromptByScene]  Time Consumed start ==> {}", System.currentTimeMillis());
            String reportUrl = AICodeConfig.getUrl("query.merge.prompt");
            String body = JSONObject.toJSONString(promptElementRequest);
            // Both the request body and the raw response are logged in full at info level.
            log.info("[queryPromptByScene] request ==> {}", body);
            Map<String, String> headers = buildHeaders();
            String response = HttpClient.httpPost(reportUrl, body, headers);

            log.info("[queryPromptByScene] response ==> {}", response);
            CommonResponse<String> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseStringResponse());

            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.info("[queryPromptByScene]  Time Consumed end ==> {}", System.currentTimeMillis());
                return Optional.empty();

            }
            log.info("[queryPromptByScene]  Time Consumed end ==> {}", System.currentTimeMillis());
            // The accepted data is the merged prompt text assembled by the service for the scene
            // request.
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[queryPromptByScene] error ==> ", ex);
            log.info("[queryPromptByScene]  Time Consumed end ==> {}", System.currentTimeMillis());
            return Optional.empty();
        }
    }

    /**
     * Uses the same flow and timing logs as queryPromptByScene, with the same request type. It
     * posts to the merge-context URL instead and decodes data into a ContextPromptDto.
     */
    public static Optional<ContextPromptDto> queryMergeContext(PromptElementRequest promptElementRequest) {
        try {
            log.info("[queryMergeContext]  Time Consumed start ==> {}", System.currentTimeMillis());
            String reportUrl = AICodeConfig.getUrl("query.merge.context");
            String body = JSONObject.toJSONString(promptElementRequest);
            log.info("[queryMergeContext] request ==> {}", body);
            Map<String, String> headers = buildHeaders();
            String response = HttpClient.httpPost(reportUrl, body, headers);
            log.info("[queryMergeContext] response ==> {}", response);
            CommonResponse<ContextPromptDto> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseContextPromptDtoResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.info("[queryMergeContext]  Time Consumed end ==> {}", System.currentTimeMillis());
                return Optional.empty();

            }
            log.info("[queryMergeContext]  Time Consumed end ==> {}", System.currentTimeMillis());
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[queryMergeContext] error ==> ", ex);
            log.info("[queryMergeContext]  Time Consumed end ==> {}", System.currentTimeMillis());
            return Optional.empty();
        }
    }

    // 根据需求ID获取功能点信息
    public static List<Object> queryFunctionPoints(String reqId) {
        try {
            String reportUrl = AICodeConfig.getUrl("query.function.points");
            HashMap<String, Object> headers = buildObjectHeaders();
            // Map.of rejects null values, so a null reqId throws NullPointerException here, and
            // the catch turns it into an empty list.
            Map<String, Object> params = Map.of("reqId", reqId);
            String response = HttpClient.httpRequest(reportUrl, "", params, headers, "GET", 30000);
            log.debug("[queryFunctionPoints] response ==> {}", response);
            CommonResponse<JSONObject> commonResponse =JSONObject.parseObject(response).toJavaObject(new TypeResponseJSONObjectResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                return Collections.emptyList();
            }
            // Returns the functionPoints array of data directly, since JSONArray implements
            // List<Object>. getJSONArray gives null when the key is missing rather than an empty
            // list.
            return commonResponse.getData().getJSONArray("functionPoints");
        } catch (Exception ex) {
            log.error("[queryFunctionPoints] error ==> ", ex);
            return Collections.emptyList();
        }
    }

    // 根据功能点ID获取功能点提示词信息
    public static String queryFunctionPointPrompt(String functionPointId) {
        try {
            String reportUrl = AICodeConfig.getUrl("query.function.point.prompt");
            HashMap<String, Object> headers = buildObjectHeaders();
            // As in queryFunctionPoints, a null functionPointId fails in Map.of and yields an
            // empty string.
            Map<String, Object> params = Map.of("functionPointId", functionPointId);
            String response = HttpClient.httpRequest(reportUrl, "", params, headers, "GET", 30000);
            log.debug("[queryFunctionPointPrompt] response ==> {}", response);
            CommonResponse<String> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseStringResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                return "";
            }
            return commonResponse.getData();
        } catch (Exception ex) {
            log.error("[queryFunctionPointPrompt] error ==> ", ex);
            return "";
        }
    }

    /**
     * Unlike the other readers, this one inspects the raw JSON instead of a CommonResponse. The
     * code must read as the string 200 and success must be present and true; data is then returned
     * as its JSON text.
     */
    public static String getWidgetList (){
        // {userId} is replaced with the logged-in user's id outside the try, so a null id or a
        // config failure propagates to the caller.
        String reportUrl = AICodeConfig.getUrl("get.widgets.list.http.url").replace("{userId}",LoginService.getInstance().getId());
        String response;
        String data = "";
        try {
            HashMap<String, String> headers = buildHeaders();
            response = HttpClient.sslGetRequest(reportUrl,headers);
            JSONObject jsonObject = JSONObject.parseObject(response);
            // Each field is checked for blankness before it is compared or read as a boolean, so a
            // missing code or success takes the error branch. A success value of false also fails.
            if (StringUtils.isNotBlank(jsonObject.getString("code")) && jsonObject.getString("code").equals("200") && StringUtils.isNotBlank(jsonObject.getString("success")) && jsonObject.getBoolean("success")){
                data = jsonObject.getString("data");
            }else {
                log.error("[getWidgetsList] result error ==> {}", JSONObject.toJSONString(jsonObject, true));
            }
            // A rejected response returns the empty string, while an exception returns the text []
            // of an empty JSON array, so callers can see two different empty forms.
            return data;
        } catch (Exception ex) {
            log.error("getWidgetsList error...", ex);
            return JSONArray.toJSONString(new ArrayList<>());
        }
    }

    // 获取函数链路提示词信息
    public static Optional<String> getFunctionChainPrompt(MethodChainPrompt methodChainPrompt) {
        try {
            String reportUrl = AICodeConfig.getUrl("query.function.chain");
            HashMap<String, String> headers = buildHeaders();
            String body = JSONObject.toJSONString(methodChainPrompt);
            log.info("[getFunctionChainPrompt] request ==> {}", JSONObject.toJSONString(methodChainPrompt, true));
            // Posts the method-chain description through the ssl helper; the accepted data is the
            // assembled prompt text, returned as a String.
            String response = HttpClient.sslPostRequest(reportUrl, body, headers);
            CommonResponse<String> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseStringResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                log.error("[getFunctionChainPrompt] response error ==> {}", JSON.toJSONString(commonResponse, true));
                return Optional.empty();
            }
            log.debug("[getFunctionChainPrompt] response ==> {}", JSON.toJSONString(commonResponse, true));
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[getFunctionChainPrompt] error ==> ", ex);
            return Optional.empty();
        }
    }

    /**
     * Takes an untyped Map and serialises it as the JSON body, so any key layout the caller builds
     * is sent unchanged.
     */
    public static Optional<String> queryFileByCodeBase(Map param) {
        try {
            String reportUrl = AICodeConfig.getUrl("codebase.search.file");
            HashMap<String, Object> headers = buildObjectHeaders();
            String body = JSONObject.toJSONString(param);
            log.debug("[queryFileByCodeBase] response ==> {}", body);
            // Sends a POST with the body and no query parameters. The timeout value is 60000,
            // double the fixed 30000 used by the other httpRequest calls in this class.
            String response = HttpClient.httpRequest(reportUrl, body, null, headers, "POST", 60000);
            log.debug("[queryFileByCodeBase] response ==> {}", response);
            CommonResponse<String> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseStringResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                return Optional.empty();
            }
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[queryFileByCodeBase] error ==> ", ex);
            return Optional.empty();
        }
    }

    /**
     * Follows the same POST pattern as queryFileByCodeBase with a timeout value of 30000. The data
     * is kept as a JSONObject for the caller to read by key.
     */
    public static Optional<JSONObject> queryCodeBasePrompt(JSONObject request) {
        try {
            String reportUrl = AICodeConfig.getUrl("codebase.query.prompt");
            HashMap<String, Object> headers = buildObjectHeaders();
            String body = JSONObject.toJSONString(request);
            log.debug("[queryCodeBasePrompt] response ==> {}", body);
            String response = HttpClient.httpRequest(reportUrl, body, null, headers, "POST", 30000);
            log.debug("[queryCodeBasePrompt] response ==> {}", response);
            CommonResponse<JSONObject> commonResponse = JSONObject.parseObject(response).toJavaObject(new TypeResponseJSONObjectResponse());
            if (commonResponse.getCode() != 200
                    || !commonResponse.getSuccess()
                    || ObjectUtils.isEmpty(commonResponse.getData())) {
                return Optional.empty();
            }
            return Optional.ofNullable(commonResponse.getData());
        } catch (Exception ex) {
            log.error("[queryCodeBasePrompt] error ==> ", ex);
            return Optional.empty();
        }
    }
}
