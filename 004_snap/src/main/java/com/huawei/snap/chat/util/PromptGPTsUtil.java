/*
 * Loads the agent list ("GPTs") and each agent's sub-agent tasks from a remote agent-center
 * service, falling back to a JSON copy cached in PromptGPTsPersistentState and then to a
 * per-locale JSON resource bundled with the plugin. The refresh methods write whatever they obtain
 * back into that persistent state. The read-side methods only parse that cache and never fetch.
 * Remote agents and sub-agents are mapped into PromptGPT and PromptGptTask objects, with ids
 * rewritten through originalId and a bundled id-mapping resource. The list fetch also records the
 * inline-chat agent's real id in static state, so later detail requests made with the alias send
 * the real id, and static page and limit values add paging to the list request.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentDescription;
import com.huawei.snap.chat.model.ModelConfig;
import com.huawei.snap.chat.model.PromptGPT;
import com.huawei.snap.chat.model.PromptGptDetail;
import com.huawei.snap.chat.model.PromptGptTask;
import com.huawei.snap.chat.model.SubAgent;
import com.huawei.snap.chat.model.UserAgents;
import com.huawei.snap.chat.service.UserModelService;
import com.huawei.snap.chat.settings.PromptGPTsPersistentState;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PromptGPT get and display util
 */
public class PromptGPTsUtil {
    private static final Logger log = LoggerFactory.getLogger(PromptGPTsUtil.class);

    private static final String GPTS_DIR = "promptGPTs/";
    /**
     * Joined as GPTS_DIR + locale language + this path, so the bundled list is read from
     * "promptGPTs/<language>/defaultGPTsList.json".
     */
    private static final String DEFAULT_GPTS_PATH = "/defaultGPTsList.json";
    /**
     * Returned as the display name for a blank agent id.
     */
    public static final String DEFAULT_AGENT_NAME = PluginInfoUtils.getPluginName();
    /**
     * A supportedIde entry with this value matches every IDE product code.
     */
    private static final String DEFAULT_SUPPORTED_IDEA_VERSION_NAME = "default";
    private static final String AGENT_ID_MAPPING_PATH = GPTS_DIR + "AgentIdMapping.json";
    /**
     * Loaded once during class initialization; log is declared above, so a read failure inside
     * getAgentIdMapping can already be logged, and a missing resource leaves an empty map.
     */
    private static final Map<String, String> agentIdMapping = getAgentIdMapping();
    /**
     * Both page and limit stay null until the setters run, and both must be non-null before paging
     * parameters are sent; they are static, so every project shares them.
     */
    private static Integer page;
    private static Integer limit;
    /**
     * Set by the remote list fetch whenever an agent resolves to the inline-chat alias; until then
     * it is null, and so is anything getValidAgentIdFromRequest returns for the alias.
     */
    private static String inLineChatAgentId;
    public static final String INLINECHAT_AGENT_ID_ALIAS = "InLineChat";

    private PromptGPTsUtil() {
    }

    /**
     * convert cached GPT data stored under an empty agent id on first installation
     *
     * @param promptGPTList prompt GPT list, the first one is used as default
     */
    public static void convertV2(List<PromptGPT> promptGPTList) {
        // The migration runs only while the first-installation flag is set, and the flag is
        // cleared at the end, so later refreshes skip it.
        if (!PromptGPTsPersistentState.getInstance().isFirstInstallation) {
            return;
        }
        // convert last gpt info
        String lastGPTInfoMap = PromptGPTsPersistentState.getInstance().getLastSelectGPT();

        // 转化最后的gpt选择
        if (!lastGPTInfoMap.isEmpty()) {
            // The stored selection is a JSON object keyed by release type; only the current
            // release type's entry is examined.
            JSONObject lastGPTInfo = JSON.parseObject(lastGPTInfoMap).getJSONObject(VersionUtil.getReleaseType());
            // An empty agent_id marks a selection saved before agents had ids; it is replaced, and
            // the new object holds only the current release type's entry.
            if (lastGPTInfo != null && "".equals(lastGPTInfo.getString("agent_id"))) {
                JSONObject newLastPromptGPTObj = new JSONObject();
                // The first list entry is taken as the default agent, so the list must be
                // non-empty whenever this branch runs.
                newLastPromptGPTObj.put(VersionUtil.getReleaseType(), JSON.toJSONString(promptGPTList.get(0)));
                PromptGPTsPersistentState.getInstance().setLastSelectGPT(newLastPromptGPTObj.toJSONString());
            }
        }
        // 转化自定义提示词的map
        String personalPromptMap = PromptGPTsPersistentState.getInstance().getPersonalPromptMapInfo();
        // Starting from an empty object means "{}" is written back when nothing was stored.
        JSONObject personalPromptMapObj = new JSONObject();
        if (!personalPromptMap.isEmpty()) {
            personalPromptMapObj = JSON.parseObject(personalPromptMap);
            // 将personalPromptMapObj中之前保存的空agentId的自定义提示词，转移到默认的agentId中
            if (personalPromptMapObj != null && personalPromptMapObj.containsKey("")) {
                // Prompts saved under the empty key move to the default agent's id, overwriting
                // any entry already stored under that id.
                personalPromptMapObj.put(promptGPTList.get(0).getAgentId(), personalPromptMapObj.get(""));
                personalPromptMapObj.remove("");
            }
        }

        // Written back even when nothing changed, which normalizes the stored value to the parsed
        // JSON.
        PromptGPTsPersistentState.getInstance().setPersonalPromptMapInfo(personalPromptMapObj.toJSONString());

        PromptGPTsPersistentState.getInstance().isFirstInstallation = false;
    }

    // if get remote GPTs failed, try to get valid cache, else get default GPTs from local resources
    public static List<PromptGPT> refreshGPTs(@NotNull Project project, boolean useCache, boolean checkLogin) {
        // The remote result is always tried first; the cache and bundled resource are only reached
        // when it comes back empty.
        List<PromptGPT> promptGPTList = getGPTsFromRemote(project, checkLogin);
        if (promptGPTList.isEmpty()) {
            if (useCache) {
                // With useCache false the cache is skipped and an empty remote result goes
                // straight to the bundled list.
                promptGPTList = getGPTsFromCache();
            }
            // Parsing the cached string can give null as well as an empty list, so both are
            // treated as a miss.
            if (promptGPTList == null || promptGPTList.isEmpty()) {
                promptGPTList = getGPTsFromLocal();
            }
        }
        // Whichever source won is written back as the new cache, and convertV2 then runs against
        // it. For example, if the remote list is empty and the cache holds three agents, those
        // three are re-saved unchanged.
        refreshCachedGPTs(promptGPTList);
        return promptGPTList;
    }

    public static PromptGptDetail refreshAgentDetailInfo(@NotNull Project project, boolean useCache, String agentId,
                                                         String realAgentId) {
        // getSubAgents leaves taskInfo null when the user is logged out, the status code fails or
        // an exception occurs, which is what the check below treats as a failed fetch.
        PromptGptDetail promptGptDetail = getSubAgents(project, agentId, realAgentId);
        if (promptGptDetail.getTaskInfo() == null || promptGptDetail.getTaskInfo().getTaskList() == null) {
            // A cached detail is reused only when useCache is true; otherwise, or on a cache miss,
            // the bundled resource supplies the tasks.
            promptGptDetail = useCache ? getTasksFromCache(agentId) : null;
            if (promptGptDetail == null) {
                promptGptDetail = getGptDetailFromLocal(agentId);
            } else {
                // Cached model info is dropped, so model info is only stored and returned when it
                // came from a live response.
                promptGptDetail.setModelInfo(null);
            }
        }

        JSONObject promptTasksListInfoMap = new JSONObject();
        String promptTasksListInfo = PromptGPTsPersistentState.getInstance().getPromptTasksListInfo();
        // With nothing stored, the map starts empty and holds only this agent after the put.
        if (promptTasksListInfo != null) {
            promptTasksListInfoMap = JSON.parseObject(promptTasksListInfo);
        }
        // Stored under agentId, not realAgentId, which is the key getTasksFromCache later uses.
        promptTasksListInfoMap.put(agentId, promptGptDetail);
        PromptGPTsPersistentState.getInstance().setPromptTasksListInfo(promptTasksListInfoMap.toJSONString());

        return promptGptDetail;
    }

    // get from local
    public static List<PromptGPT> getGPTsFromLocal() {
        // Stays empty if the resource is missing or unreadable, so the caller gets an empty list
        // instead of null.
        List<PromptGPT> promptGPTList = new ArrayList<>();
        try (final InputStream input = PromptGPTsUtil.class.getClassLoader()
                .getResourceAsStream(GPTS_DIR + I18nUtil.getLocaleLanguage() + DEFAULT_GPTS_PATH)) {
            if (input != null) {
                promptGPTList = JSON.parseArray(FileUtil.loadTextAndClose(input), PromptGPT.class);
            }
        } catch (IOException | JSONException ex) {
            log.error("[PromptGPTs] Failed to get default GPTs. e={}", ex.getMessage());
        }

        // Only the bundled list is filtered by IDE and release type here; remote and cached lists
        // are not passed through this filter.
        return getFilteredPromptGptList(promptGPTList);
    }

    /**
     * 根据支持的IDE类型和版本，过滤出适配当前IDE类型和版本的提示词
     *
     * @param promptGPTList 提示词列表
     * @return 适配当前IDE类型和版本的提示词列表
     */
    private static List<PromptGPT> getFilteredPromptGptList(List<PromptGPT> promptGPTList) {
        // An entry survives only if its supportedIde list is non-null and holds the current
        // product code or "default", its filteredIde list does not name the product code, and its
        // supportedVersion holds the release type. For example, supportedIde ["default"] with
        // filteredIde [current code] is dropped.
        return promptGPTList.stream()
                .filter(
                        promptGpt ->
                                promptGpt.getSupportedIde() != null
                                        && (promptGpt.getSupportedIde().contains(PluginInfoUtils.getIdeProductCode())
                                        || promptGpt.getSupportedIde().contains(DEFAULT_SUPPORTED_IDEA_VERSION_NAME))
                                        && (promptGpt.getFilteredIde() == null
                                        || !promptGpt.getFilteredIde().contains(PluginInfoUtils.getIdeProductCode()))
                                        && promptGpt.getSupportedVersion().contains(VersionUtil.getReleaseType()))
                .collect(Collectors.toList());
    }

    private static PromptGptDetail getGptDetailFromLocal(String agentId) {
        // A detail built from the bundled resource carries tasks and help text but no model info.
        PromptGptDetail promptGptDetail = new PromptGptDetail();
        PromptGptDetail.TaskInfo taskInfo = getTasksFromLocal(agentId);
        promptGptDetail.setTaskInfo(taskInfo);
        return promptGptDetail;
    }

    /**
     * Reads the same unfiltered bundled list as getGPTsFromLocal and takes the first entry whose
     * agentId matches; with no match the returned TaskInfo keeps a null task list.
     */
    private static PromptGptDetail.TaskInfo getTasksFromLocal(String agentId) {
        PromptGptDetail.TaskInfo taskInfo = new PromptGptDetail.TaskInfo();
        try (final InputStream input = PromptGPTsUtil.class.getClassLoader()
                .getResourceAsStream(GPTS_DIR + I18nUtil.getLocaleLanguage() + DEFAULT_GPTS_PATH)) {
            if (input != null) {
                String promptGPTListStr = FileUtil.loadTextAndClose(input);
                List<PromptGPT> promptGPTList = JSON.parseArray(promptGPTListStr, PromptGPT.class);
                for (PromptGPT promptGPT : promptGPTList) {
                    if (promptGPT.getAgentId().equals(agentId)) {
                        taskInfo.setHelpDescription(promptGPT.getHelpDescription());
                        taskInfo.setTaskList(promptGPT.getTasks());
                        break;
                    }
                }
            }
        } catch (IOException | JSONException ex) {
            log.error("[PromptGptTasks] Failed to get default GPTs. e={}", ex.getMessage());
        }
        return taskInfo;
    }

    public static String getNameFromAgentId(String agentId) {
        // Blank ids, including null, name the plugin itself.
        if (StringUtils.isBlank(agentId)) {
            return DEFAULT_AGENT_NAME;
        }
        // The workspace agent's id doubles as its display name and is answered without reading the
        // cache.
        if (AgentType.WORKSPACE.getType().equals(agentId)) {
            return AgentType.WORKSPACE.getType();
        }
        // Looks names up only in the cache, so an agent never fetched or refreshed yields "".
        List<PromptGPT> promptGPTList = getGPTsFromCache();
        if (promptGPTList == null || promptGPTList.isEmpty()) {
            return "";
        }
        String name = promptGPTList.stream()
                .filter(promptGPT -> promptGPT.getAgentId().equals(agentId))
                .findFirst()
                .map(PromptGPT::getEnName)
                .orElse("");
        return name;
    }

    /**
     * get adapted GPTs for ui
     *
     * @return prompt GPT list
     */
    public static List<PromptGPT> getAdaptedGPTs() {
        // The list is parsed anew from the cached JSON on every call, so sorting changes only the
        // returned list, not the stored string.
        List<PromptGPT> adaptedGPTList = getGPTsFromCache();
        if (adaptedGPTList == null || adaptedGPTList.isEmpty()) {
            return Collections.emptyList();
        }
        // index comes from the server's agentOrder or the agent's position in the response.
        adaptedGPTList.sort(Comparator.comparingInt(PromptGPT::getIndex));
        return adaptedGPTList;
    }

    /**
     * get adapted agent info by task
     *
     * @param agentId agent id
     * @return agent detail info
     */
    public static PromptGptDetail getAdaptedAgentInfoByTask(String agentId) {
        // Returns null when no detail is cached for this agent or any level below it is missing,
        // so callers must handle null.
        PromptGptDetail promptGptDetail = getTasksFromCache(agentId);
        if (promptGptDetail == null) {
            return null;
        }
        PromptGptDetail.TaskInfo taskInfo = promptGptDetail.getTaskInfo();
        if (taskInfo == null) {
            return null;
        }
        List<PromptGptTask> cacheTasksList = taskInfo.getTaskList();
        if (cacheTasksList == null) {
            return null;
        }
        List<PromptGptTask> adaptedTasksList = new ArrayList<>();
        // Tasks with no supportedIde list, or one naming this IDE or "default", are kept.
        for (PromptGptTask promptGptTask : cacheTasksList) {
            if (isAdaptedTask(promptGptTask)) {
                adaptedTasksList.add(promptGptTask);
            }
        }
        // Ties in taskOrder keep their cached order, since List.sort is stable.
        adaptedTasksList.sort(Comparator.comparingInt(PromptGptTask::getTaskOrder));
        // Only the parsed copy is filtered; the cached JSON still holds every task.
        taskInfo.setTaskList(adaptedTasksList);
        promptGptDetail.setTaskInfo(taskInfo);
        return promptGptDetail;
    }

    /**
     * is adapted task
     *
     * @param promptGptTask task
     * @return true if adapted
     */
    private static boolean isAdaptedTask(PromptGptTask promptGptTask) {
        // Unlike the agent filter, a null supportedIde here means the task fits every IDE.
        return promptGptTask.getSupportedIde() == null
                || promptGptTask.getSupportedIde().contains(PluginInfoUtils.getIdeProductCode())
                || promptGptTask.getSupportedIde().contains(DEFAULT_SUPPORTED_IDEA_VERSION_NAME);
    }

    /**
     * get agents info
     *
     * @param agentId agent id
     * @return agents info
     */
    public static PromptGptDetail getTasksFromCache(String agentId) {
        String promptTasksListInfo = PromptGPTsPersistentState.getInstance().getPromptTasksListInfo();
        if (promptTasksListInfo != null) {
            // The whole stored map is parsed on each call even though one entry is needed; a
            // missing agent id yields null.
            Map<String, PromptGptDetail> promptGptDetailMap = JSON.parseObject(promptTasksListInfo,
                    new TypeReference<Map<String, PromptGptDetail>>() {
                    }.getType());
            return promptGptDetailMap.get(agentId);
        }
        return null;
    }

    private static List<PromptGPT> getGPTsFromCache() {
        // Can return null when no list has been stored yet.
        return JSON.parseArray(PromptGPTsPersistentState.getInstance().getPromptGPTsListInfo(), PromptGPT.class);
    }

    private static void refreshCachedGPTs(List<PromptGPT> promptGPTList) {
        // The list is stored before convertV2 runs, and convertV2 then reads and rewrites the
        // other persistent fields.
        PromptGPTsPersistentState.getInstance().setPromptGPTsListInfo(JSONArray.toJSONString(promptGPTList));
        convertV2(promptGPTList);
    }

    @NotNull
    private static List<PromptGPT> getGPTsFromRemote(@NotNull Project project, boolean checkLogin, long timeout) {
        // The blocking fetch runs on the common fork-join pool; the future is not cancelled after
        // a timeout, so the request can still finish later and update inLineChatAgentId.
        CompletableFuture<List<PromptGPT>> getFromRemote = CompletableFuture.supplyAsync(
                () -> getGPTsFromRemote(project, checkLogin));
        List<PromptGPT> promptGPTList;
        try {
            // A timeout, interruption or exception inside the fetch all end in the catch and give
            // an empty list.
            promptGPTList = getFromRemote.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.error("[PromptGPTs] Failed to get remote GPTs in {} ms. e={}", timeout, e.getMessage());
            return Collections.emptyList();
        }
        return promptGPTList;
    }

    /**
     * get prompt GPT list from remote, empty if not logged in or the request failed
     *
     * @param project project
     * @param checkLogin check if login
     * @return prompt GPT list
     */
    @NotNull
    private static List<PromptGPT> getGPTsFromRemote(@NotNull Project project, boolean checkLogin) {
        List<PromptGPT> promptGPTList = new ArrayList<>();
        // Without a login or a valid routing environment no request is made.
        if (!LoginService.getInstance().isLogin() || !TsBotServiceUtil.isValidUserRoutingEnv()) {
            return Collections.emptyList();
        }

        try {
            String requestUrl = TsBotServiceUtil.getUserAgentUrl();
            long beginTime = System.currentTimeMillis();
            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .syncGet(project, requestUrl, getAgentHeader(), getAgentReqParams());
            // An empty Optional throws here and is caught below, giving an empty list.
            HttpResponse response = httpResponse.get();
            int statusCode = response.getStatusCode();
            String responseBody = response.getBodyAsString();
            long endTime = System.currentTimeMillis();
            log.info("[PromptGPTs] Time logger: get gpt request begin at:{}, end at:{}, cost time:{}",
                    beginTime, endTime, endTime - beginTime);
            log.info("[PromptGPTs] Response code: {}", statusCode);
            // The body is parsed as JSON just for logging before the status check, so a body that
            // is not a JSON object ends in the catch with an empty list.
            log.info("[PromptGPTs] Response body: {}", JSONObject.toJSONString(
                    JSONObject.parseObject(responseBody), true));
            if (OkHttpUtil.checkResponseCode(statusCode)) {
                List<UserAgents> promptGPTS = getUserAgentsFromResponse(responseBody);
                for (int i = 0; i < promptGPTS.size(); i++) {
                    UserAgents userAgent = promptGPTS.get(i);
                    String agentId = userAgent.getAgentId();
                    String originalId = userAgent.getOriginalId();
                    // The inline-chat id is recorded for every agent, including those hidden from
                    // the IDE, before the showInIde filter.
                    if (INLINECHAT_AGENT_ID_ALIAS.equals(getValidAgentIdFromResponse(agentId, originalId))) {
                        inLineChatAgentId = agentId;
                    }
                    if (userAgent.isShowInIde()) {
                        PromptGPT promptGPT = new PromptGPT();
                        // realAgentId keeps the server's id for later requests, while agentId
                        // holds the mapped id. For example, agentId "a1" with originalId "o1" and
                        // a mapping "o1" to "X" gives realAgentId "a1" and agentId "X".
                        promptGPT.setRealAgentId(agentId);
                        promptGPT.setAgentId(getValidAgentIdFromResponse(agentId, originalId));
                        promptGPT.setZhName(userAgent.getAlias().getZhName());
                        promptGPT.setEnName(userAgent.getAlias().getEnName());
                        promptGPT.setDescription(getDescription(userAgent.getAgentDescription()));
                        promptGPT.setIcon(userAgent.getIcon());
                        // Without agentOrder the position in the full response is used, hidden
                        // agents included, so the third element gets index 2 even if an earlier
                        // one was skipped.
                        promptGPT.setIndex(userAgent.getAgentOrder() != null ? userAgent.getAgentOrder() : i);
                        // Copied into an ArrayList so later code gets a resizable list instead of
                        // the fixed-size Arrays.asList view.
                        promptGPT.setSupportedIde(new ArrayList<>(Arrays.asList(userAgent.getSupportedClients())));
                        promptGPTList.add(promptGPT);
                    }
                }
            } else {
                // The re-login prompt appears only for the access-denied code and only when the
                // caller asked for the login check; other failures are just logged.
                if (checkLogin && HttpStatusCode.ACCESS_DENIED.getCode() == statusCode) {
                    ChatMessageManager.getInstance(project)
                            .showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"));
                }
                log.error("[PromptGPTs] Failed to get remote GPTs, response code: {}", statusCode);
            }
        } catch (Exception e) {
            log.error("[PromptGPTs] Failed to get remote GPTs, error: {}", e.getMessage());
        }
        // Never returns null; any failure or an all-hidden response gives an empty list.
        return promptGPTList == null || promptGPTList.isEmpty() ? Collections.emptyList() : promptGPTList;
    }

    /**
     * get subAgents
     * @param project project
     * @param realAgentId agentId
     * @return detail agent info
     */
    @NotNull
    public static PromptGptDetail getSubAgents(@NotNull Project project, String agentId, String realAgentId) {
        // On any early exit or failure this detail has no taskInfo, which refreshAgentDetailInfo
        // reads as a failed fetch.
        PromptGptDetail promptGptDetail = new PromptGptDetail();
        if (!LoginService.getInstance().isLogin() || !TsBotServiceUtil.isValidUserRoutingEnv()) {
            return promptGptDetail;
        }

        try {
            String requestUrl = TsBotServiceUtil.getAgentDetailUrl();
            // Only realAgentId is sent, with the inline-chat alias swapped for its recorded id;
            // agentId is used below for input limits.
            String validAgentIdToRequest = getValidAgentIdFromRequest(realAgentId);
            long beginTime = System.currentTimeMillis();
            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .syncGet(project, requestUrl, getAgentHeader(), getDetailRequestParams(validAgentIdToRequest));
            HttpResponse response = httpResponse.get();
            int statusCode = response.getStatusCode();
            String responseBody = response.getBodyAsString();
            long endTime = System.currentTimeMillis();
            log.info("[GetSubAgents] Time logger: get gpt request begin at:{}, end at:{}, cost time:{}",
                    beginTime, endTime, endTime - beginTime);
            log.info("[GetSubAgents] Response code: {}", statusCode);
            log.info("[GetSubAgents] Response body: {}", JSONObject.toJSONString(
                    JSONObject.parseObject(responseBody), true));
            if (OkHttpUtil.checkResponseCode(statusCode)) {
                List<PromptGptTask> subAgentList = new ArrayList<>();
                List<SubAgent> subAgents = getSubAgentFromResponse(responseBody);
                PromptGptDetail.TaskInfo taskInfo = new PromptGptDetail.TaskInfo();
                for (int i = 0; i < subAgents.size(); i++) {
                    SubAgent subAgent = subAgents.get(i);
                    // Sub-agents not supporting this IDE type and plugin version are skipped.
                    if (isValidSubAgent(subAgent)) {
                        PromptGptTask promptGptTask = new PromptGptTask();
                        // The task name is the mapped id, following the same originalId and
                        // mapping rules as agents.
                        promptGptTask.setName(getValidAgentIdFromResponse(subAgent.getAgentId(), subAgent.getOriginalId()));
                        promptGptTask.setAlias(subAgent.getAlias().getEnName());
                        promptGptTask.setDescription(getDescription(subAgent.getDescription()));
                        promptGptTask.setSupportedIde(new ArrayList<>(Arrays.asList(subAgent.getSupportedClients())));
                        // Falls back to the response position, counting skipped sub-agents.
                        promptGptTask.setTaskOrder(subAgent.getAgentOrder() != null ? subAgent.getAgentOrder() : i);
                        subAgentList.add(promptGptTask);
                    }
                }
                // Null when help_desc is missing or cannot be parsed.
                taskInfo.setHelpDescription(getHelpDescription(responseBody));
                taskInfo.setTaskList(subAgentList);
                promptGptDetail.setTaskInfo(taskInfo);
                PromptGptDetail.ModelList modelList = new PromptGptDetail.ModelList();
                // Models are kept as the raw JSON array text from gpts.models.
                modelList.setModelList(getModelsFromResponse(responseBody));
                promptGptDetail.setModelInfo(modelList);
                List<ModelConfig> models = getModelListFromResponse(responseBody);
                // Each model's input length is registered under the agentId passed in and the
                // model alias.
                for (ModelConfig model : models) {
                    UserModelService.getInstance().updateInputLimit(agentId, model.getModelAlias(),
                            model.getModelParameters().getInputLength());
                }
            } else {
                // Unlike the list fetch, the re-login prompt is shown on access-denied without any
                // checkLogin switch.
                if (HttpStatusCode.ACCESS_DENIED.getCode() == statusCode) {
                    ChatMessageManager.getInstance(project)
                            .showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"));
                }
                log.error("[GetSubAgents] Failed to get remote GPTs, response code: {}", statusCode);
            }
        } catch (Exception e) {
            log.error("[GetSubAgents]Failed to get children agent, error: {}", e.getMessage());
        }
        return promptGptDetail;
    }

    @NotNull
    private static Map<String, String> getAgentHeader() {
        // A new map is built per call, so each request gets a fresh trace id; the token header is
        // added only for internal builds.
        return new HashMap<>() {
            {
                if (VersionUtil.isInternal()) {
                    put("x-auth-token", LoginService.getInstance().getToken());
                }
                put("X-Language", I18nUtil.getXLanguage());
                put("Agent-Type", "AgentCenter");
                put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            }
        };
    }

    private static LinkedHashMap<String, List<String>> getAgentReqParams() {
        // LinkedHashMap keeps the parameters in insertion order. Paging is added only when both
        // values are set: page 2 with limit 20 sends offset "40" and limit "20".
        return new LinkedHashMap<>() {
            {
                put("is_primary_agent", new ArrayList<>() {{
                    add("true");
                }});
                put("supported_client", new ArrayList<>() {{
                    add(PluginInfoUtils.getIdeProductCode());
                }});
                put("min_compatible_plugin_version", new ArrayList<>() {{
                    add(PluginInfoUtils.getPluginVersion());
                }});
                if (PromptGPTsUtil.page != null && PromptGPTsUtil.limit != null) {
                    put("offset", new ArrayList<>() {{
                        add(String.valueOf(PromptGPTsUtil.page * PromptGPTsUtil.limit));
                    }});
                    put("limit", new ArrayList<>() {{
                        add(String.valueOf(PromptGPTsUtil.limit));
                    }});
                }
            }
        };
    }

    // get detailed tasks
    private static LinkedHashMap<String, List<String>> getDetailRequestParams(String agentID) {
        // The id can be null when the inline-chat alias has not yet been resolved.
        return new LinkedHashMap<>() {
            {
                put("agent_id", new ArrayList<>() {{
                    add(agentID);
                }});
            }
        };
    }

    private static List<UserAgents> getUserAgentsFromResponse(String response) {
        // Returns an empty list when the "agents" key is missing or the body fails to parse, so
        // callers can iterate without a null check.
        List<UserAgents> userAgentsList = Collections.emptyList();
        try {
            JSONObject jsonResult = JSON.parseObject(response);
            JSONArray agents = jsonResult.getJSONArray("agents");
            if (agents == null) {
                log.error("[UserAgentQuery] Parse JSON Object fail: doesn't contains key[agents]");
                return userAgentsList;
            }
            // The array is re-serialized and parsed again to bind it to UserAgents.
            userAgentsList = JSON.parseArray(agents.toJSONString(), UserAgents.class);
        } catch (Exception e) {
            log.error("[UserAgentQuery] Parse JSON Object error: {}", e.getMessage());
        }
        return userAgentsList;
    }

    private static List<SubAgent> getSubAgentFromResponse(String response) {
        // Same contract as getUserAgentsFromResponse, for the "sub_agents" key.
        List<SubAgent> subAgentList = Collections.emptyList();
        try {
            JSONObject jsonResult = JSON.parseObject(response);
            JSONArray subAgents = jsonResult.getJSONArray("sub_agents");
            if (subAgents == null) {
                log.error("[GetSubAgents] Parse JSON Object fail: doesn't contains key[sub_agents]");
                return subAgentList;
            }
            subAgentList = JSON.parseArray(subAgents.toJSONString(), SubAgent.class);
        } catch (Exception e) {
            log.error("[GetSubAgents] Parse JSON Object error: {}", e.getMessage());
        }
        return subAgentList;
    }

    private static String getModelsFromResponse(String response) {
        // Returns the gpts.models array as JSON text, or null when either level is missing or
        // parsing fails.
        try {
            JSONObject jsonResult = JSON.parseObject(response);
            JSONObject gpts = jsonResult.getJSONObject("gpts");
            if (gpts == null) {
                log.error("[GetModels] Parse JSON Object fail: doesn't contains key[gpts]");
                return null;
            }
            JSONArray models = gpts.getJSONArray("models");
            if (models == null) {
                log.error("[GetModels] Parse JSON Object fail: doesn't contains key[models]");
                return null;
            }
            return models.toJSONString();
        } catch (Exception e) {
            log.error("[GetModels] Parse JSON Object error: {}", e.getMessage());
        }
        return null;
    }

    private static List<ModelConfig> getModelListFromResponse(String response) {
        String models = getModelsFromResponse(response);
        // Null when the response has no models array.
        if (models != null) { return JSON.parseArray(models, ModelConfig.class); }
        return null;
    }

    private static boolean isValidSubAgent(SubAgent subAgent) {
        // A sub-agent without metadata or client-support entries is never shown.
        if (ObjectUtils.isEmpty(subAgent.getMetaData())) {
            return false;
        }

        List<SubAgent.ClientSupport> clientSupports = subAgent.getMetaData().getClientSupport();
        if (ObjectUtils.isEmpty(clientSupports)) {
            return false;
        }

        String localIdeType = PluginInfoUtils.getIdeProductCode();
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        // Valid when any entry names this IDE type and has an empty minVersion or one at or below
        // the plugin version. VersionComparatorUtil compares segments numerically, so plugin 1.2.0
        // against minVersion 1.10.0 is too old.
        for (SubAgent.ClientSupport clientSupport : clientSupports) {
            String minVersion = clientSupport.getMinVersion();
            if (localIdeType.equals(clientSupport.getClientType())
                && (ObjectUtils.isEmpty(minVersion)
                    || VersionComparatorUtil.compare(localPluginVersion, minVersion) >= 0)) {
                return true;
            }
        }
        return false;
    }

    private static String getHelpDescription(String response) {
        try {
            JSONObject jsonResult = JSON.parseObject(response);
            JSONObject helpDescriptions = jsonResult.getJSONObject("help_desc");
            if (helpDescriptions == null) {
                log.error("[GetHelpDesc] Parse JSON Object fail: doesn't contains key[help_desc]");
                return null;
            }
            // The help_desc object is bound to HelpDesc and reduced to the text for the current
            // locale.
            return getValidHelpDescription(JSON.parseObject(helpDescriptions.toJSONString(),
                UserAgents.HelpDesc.class));
        } catch (Exception e) {
            log.error("[GetHelpDesc] Parse JSON Object error: {}", e.getMessage());
        }
        return null;
    }

    /**
     * 请求接口时，将内联对话的别名InLineChat换回真实的agentId
     *
     * @param realAgentId realAgentId
     * @return agent id to request
     */
    public static String getValidAgentIdFromRequest(String realAgentId) {
        // Only the alias is translated; other ids pass through unchanged.
        if (INLINECHAT_AGENT_ID_ALIAS.equals(realAgentId)) {
            return inLineChatAgentId;
        }
        return realAgentId;
    }

    private static String getValidAgentIdFromResponse(String agentId, String originalId) {
        // A non-blank originalId takes precedence over agentId; the chosen id is then replaced by
        // its mapping if one exists, otherwise returned as is.
        agentId = StringUtils.isNotBlank(originalId) ? originalId : agentId;
        return agentIdMapping.get(agentId) != null ? agentIdMapping.get(agentId) : agentId;
    }

    private static Map<String, String> getAgentIdMapping() {
        // An empty map is returned when the resource is missing or unreadable, so lookups simply
        // fall back to the id itself.
        Map<String, String> agentIdMapping = new HashMap<>();
        try (final InputStream input = PromptGPTsUtil.class.getClassLoader()
            .getResourceAsStream(AGENT_ID_MAPPING_PATH)) {
            if (input != null) {
                String agentIdMappingsStr = FileUtil.loadTextAndClose(input);
                agentIdMapping = JSON.parseObject(agentIdMappingsStr, new TypeReference<Map<String, String>>() {
                    }.getType());
            }
        } catch (IOException ex) {
            log.error("[AgentIdMapping] Failed to get agent id mapping. e={}", ex.getMessage());
        }
        return agentIdMapping;
    }

    private static String getValidHelpDescription(UserAgents.HelpDesc helpDesc) {
        // The "zh" language picks the Chinese text; every other language gets the English text.
        return I18nUtil.getLocaleLanguage().equals("zh") ? helpDesc.getHelpDescZhCn() : helpDesc.getHelpDescEnUs();
    }

    private static String getDescription(AgentDescription description) {
        // Uses the human-readable part of the description, with the same locale rule as the help
        // text.
        return I18nUtil.getLocaleLanguage().equals("zh") ? description.getHuman().getHumanZhCn() : description.getHuman().getHumanEnUs();
    }

    /**
     * 设置用户的GPTS 当前页码
     * 从0开始
     *
     * @param page 页码
     */
    public static void setPage(Integer page) {
        // Used together with limit to compute the request offset as page times limit.
        PromptGPTsUtil.page = page;
    }

    /**
     * 设置用户的GPTS 查询的每页的数量
     *
     * @param limit 每页的数量
     */
    public static void setLimit(Integer limit) {
        // Sent as the page size and used in the offset; paging is omitted while either value is
        // null.
        PromptGPTsUtil.limit = limit;
    }
}
