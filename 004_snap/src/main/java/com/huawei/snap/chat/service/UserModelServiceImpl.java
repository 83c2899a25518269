/*
 * Keeps per-agent, per-model input length limits in memory and sends the chat webview an agent
 * configuration map built from the policy center bundle. getInputLimit falls back to 8000 for any
 * pair with no recorded limit. refreshAgentConfig re-sends the configuration to every open
 * project, then reads the first plugin config's JSON. It records each user model's input length
 * through updateInputLimit. sendMessageToWebview wraps the map as a RETURN_AGENT_CONFIG message
 * and sends it to the inline chat panel or to the main chat, depending on the inline flag.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.language.PluginConfig;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User model service impl
 */
public class UserModelServiceImpl implements UserModelService {
    private static final Logger log = LoggerFactory.getLogger(UserModelServiceImpl.class);

    /**
     * Keyed by getInputLimitMapKey(agentId, modelId), and written only through updateInputLimit,
     * which refreshAgentConfig calls for each complete user model entry.
     */
    Map<String, Integer> agentModelInputLimitMap = new HashMap<>();

    @Override
    public Integer getInputLimit(String agentId, String modelId) {
        // A pair never seen in a refreshed bundle, for example before the first refresh, gets
        // 8000.
        return agentModelInputLimitMap.getOrDefault(getInputLimitMapKey(agentId, modelId), 8000);
    }

    @Override
    public void updateInputLimit(String agentId, String modelId, Integer inputLength) {
        // A later entry for the same agent and model replaces the earlier limit.
        agentModelInputLimitMap.put(getInputLimitMapKey(agentId, modelId), inputLength);
    }

    /**
     * 获取大模型列表
     */
    @Override
    public void getAgentConfig(Project project, boolean inline) {
        // Uses getPolicyBundleResponse, which may return null; the empty-config case is handled in
        // getAgentConfigFromPolicyCenter.
        Map<String, Object> agentConfig = getAgentConfigFromPolicyCenter(project);
        sendMessageToWebview(project, agentConfig, inline);
    }

    @Override
    public void getAgentConfig(Project project, String agentId, boolean inline) {
        Optional<PolicyBundleResponse> policyBundleResponse = PolicyCenterService.initPolicyBundleData(project);
        // With a bundle, five keys are sent. Without one, only isCodeBaseEnable is sent, unlike
        // getAgentConfigFromPolicyCenter, which fills the other keys with empty lists.
        policyBundleResponse.ifPresentOrElse(response -> {
            List<PluginConfig> pluginConfigs = response.getPluginConfigs();
            List<Object> intentRecognitions = response.getIntentRecognition();
            Map<String, Object> agentConfig = new HashMap<>();
            agentConfig.put("pluginConfig", pluginConfigs);
            agentConfig.put("intentRecognition", intentRecognitions);
            agentConfig.put("W3Search", response.getEnableW3Search());
            agentConfig.put("isCodeBaseEnable", PluginInfoUtils.isIDEAVersion());
            // A mutable list holding one map whose agent_id is the fixed value shown.
            agentConfig.put("relatedQuestion", new ArrayList<>(List.of(Map.of("agent_id", "Pangu_Doer_in_CodeArts"))));
            // 发消息到webview
            sendMessageToWebview(project, agentConfig, inline);
        }, () -> {
            Map<String, Object> agentConfig = new HashMap<>();
            agentConfig.put("isCodeBaseEnable", PluginInfoUtils.isIDEAVersion());
            sendMessageToWebview(project, agentConfig, inline);
        });
    }

    @Override
    public void refreshAgentConfig(PolicyBundleResponse policyBundleResponse) {


        // Re-sends the configuration to each open project's main chat before any null check, so
        // webviews are refreshed even when the bundle is null or holds no plugin configs.
        Arrays.stream(ProjectManager.getInstance().getOpenProjects())
            .forEach(myProject -> UserModelService.getInstance().getAgentConfig(myProject,false));


        if(policyBundleResponse == null){
            return;
        }
        List<PluginConfig> pluginConfigList = policyBundleResponse.getPluginConfigs();
        String config = "";
        if(pluginConfigList != null && !pluginConfigList.isEmpty()) {
            // Only the first plugin config is read; its config string is parsed as a JSON array of
            // PluginConfig.Config.
            config = pluginConfigList.get(0).getConfig();
        } else {
            return;
        }
        // Any exception while parsing or iterating is caught and logged. Limits stored before the
        // failure are kept.
        try{
            List<PluginConfig.Config> configList = JSON.parseArray(config,PluginConfig.Config.class);
            configList.forEach((config1)->{
                List<PluginConfig.UserModel> userModelList = config1.getUserModelList();
                if(userModelList != null && !userModelList.isEmpty()){
                    userModelList.forEach((userModel)->{
                        String agentId = userModel.getAgentId();
                        String modelId = userModel.getModelId();
                        Integer inputLength = userModel.getInputLength();
                        // Entries missing the agent id, the model id or the length are skipped, so
                        // no partial key or null limit is stored.
                        if(agentId != null && modelId != null && inputLength != null ){
                            updateInputLimit(agentId,modelId,inputLength);
                        }
                    });
                }
            });
        }catch(Exception e){
            log.error("refreshAge agent config error: {}",e.getMessage());
        }

    }

    /**
     * Message shape is {"type": RETURN_AGENT_CONFIG's type, "value": agentConfig}. Inline goes
     * straight to the inline chat panel as raw JSON; otherwise it goes through ChatMessageManager
     * with both flags false.
     */
    private void sendMessageToWebview(Project project,Map<String, Object> agentConfig, boolean inline) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_AGENT_CONFIG.getType());
        jsonObject.put("value", agentConfig);
        log.info("Return model list: {}", JSONObject.toJSONString(agentConfig, true));

        if (inline) {
            InlineChatService.getInstance(project).getPanel().postRawMessage(JSON.toJSONString(jsonObject));
        } else {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        }
    }

    /**
     * A null bundle still yields all five keys, with empty lists; W3Search then becomes an empty
     * list instead of the bundle's flag.
     */
    private static Map<String, Object> getAgentConfigFromPolicyCenter(Project project) {
        Map<String, Object> valueMap;
        PolicyBundleResponse policyBundleResponse = PolicyCenterService.getPolicyBundleResponse(project);
        valueMap = new HashMap<>();
        if (policyBundleResponse == null) {
            valueMap.put("pluginConfig", new ArrayList<>());
            valueMap.put("intentRecognition", new ArrayList<>());
            valueMap.put("W3Search", new ArrayList<>());
            valueMap.put("isCodeBaseEnable", PluginInfoUtils.isIDEAVersion());
            valueMap.put("relatedQuestion", new ArrayList<>());
            return valueMap;
        }
        valueMap.put("pluginConfig", policyBundleResponse.getPluginConfigs());
        valueMap.put("intentRecognition", policyBundleResponse.getIntentRecognition());
        valueMap.put("W3Search", policyBundleResponse.getEnableW3Search());
        valueMap.put("isCodeBaseEnable", PluginInfoUtils.isIDEAVersion());
        valueMap.put("relatedQuestion", new ArrayList<>(List.of(Map.of("agent_id", "Pangu_Doer_in_CodeArts"))));
        return valueMap;
    }
}
