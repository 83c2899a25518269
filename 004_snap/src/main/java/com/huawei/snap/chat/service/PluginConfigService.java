/*
 * Applies length and token limits from a policy bundle to process-wide static settings, and keeps
 * a per-agent table of dialog input limits. initLengthLimit parses the first plugin config's JSON
 * into config entries and passes each one to updateContextLengthLimit. That method writes into
 * static fields of other classes and into maxInputLengthMap. Readers of those settings see new
 * values only after initLengthLimit has run; until then INLINECHAT starts at 2000 and other agents
 * have no entry.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.model.language.PluginConfig;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.localcore.common.util.GlobalConstants;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.util.ConstantUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginConfigService {
    private static final Logger log = LoggerFactory.getLogger(PluginConfigService.class);

    /**
     * Keys are agent names upper-cased with Locale.ROOT when written from config; the INLINECHAT
     * default of 2000 is replaced if the config supplies a dialog limit for that agent.
     */
    private static final Map<String, Integer> maxInputLengthMap = new HashMap<>() {
        {
            put("INLINECHAT", 2000);
        }
    };

    public static void initLengthLimit(PolicyBundleResponse policyBundleResponse) {
        // A null bundle or config list leaves all current limits unchanged.
        if (policyBundleResponse == null || policyBundleResponse.getPluginConfigs() == null) {
            return;
        }
        List<PluginConfig> pluginConfigs = policyBundleResponse.getPluginConfigs();
        if (CollectionUtils.isEmpty(pluginConfigs)) {
            log.info("No plugin configs found.");
            return;
        }
        try {
            // Only the first plugin config is read; its config field holds a JSON array of
            // entries.
            List<PluginConfig.Config> configList = JSON.parseArray(pluginConfigs.get(0).getConfig(), PluginConfig.Config.class);
            configList.forEach(PluginConfigService::updateContextLengthLimit);
        } catch (Exception e) {
            // Any exception stops processing of the remaining entries and is only logged; entries
            // applied before it stay in effect.
            log.error("Load plugin config error: {}", e.getMessage());
        }
    }

    private static void updateContextLengthLimit(PluginConfig.Config config) {
        String agent = config.getAgent();
        // ObjectUtils.isNotEmpty is false for null, so a missing context limit skips this whole
        // agent branch while the two later blocks still run.
        if (ObjectUtils.isNotEmpty(agent) && ObjectUtils.isNotEmpty(config.getContextLengthLimit())) {
            int maxLength = config.getContextLengthLimit();
            // The default-agent check comes first, so a name it accepts never reaches the named
            // branches; the other names compare case-insensitively, e.g. "workspace" matches
            // "Workspace".
            if (AgentUtil.isDefaultAgent(agent)) {
                ConstantUtil.MAX_SENDMESSAGE_LENGTH = maxLength;
                ConstantUtil.MAX_DEBUG_LOG_LENGTH = maxLength;
                ConstantUtil.MAX_UT_MESSAGE_LENGTH = maxLength;
                ConstantUtil.MAX_XTS_MESSAGE_LENGTH = maxLength;
            } else if ("Workspace".equalsIgnoreCase(agent)) {
                ConstantUtil.MAX_SENDMESSAGE_LENGTH_WORKSPACE = maxLength;
            } else if ("INLINECHAT".equalsIgnoreCase(agent)) {
                InlineChatHtml.MAX_SELECTION_LENGTH = maxLength;
            } else if ("LocalCore".equalsIgnoreCase(agent)) {
                GlobalConstants.setMaxLength(maxLength);
                // The LocalCore token limits are optional and are only applied together with a
                // context length limit.
                if (ObjectUtils.isNotEmpty(config.getAboveBelowTokenLimit())) {
                     GlobalConstants.setMaxAboveBelowTokenNum(config.getAboveBelowTokenLimit());
                }
                if (ObjectUtils.isNotEmpty(config.getXlContextTokenLimit())) {
                    GlobalConstants.setMaxXlContextTokenNum(config.getXlContextTokenLimit());
                }
            }
        }

        // Recorded for any non-empty agent name, even one matched by none of the branches above;
        // e.g. agent "chat" with 4000 stores CHAT -> 4000.
        if (ObjectUtils.isNotEmpty(agent) && ObjectUtils.isNotEmpty(config.getInputLengthLimitDialog())) {
            maxInputLengthMap.put(agent.toUpperCase(Locale.ROOT), config.getInputLengthLimitDialog());
        }

        // Applied whatever the agent is, so the last entry carrying this value wins.
        if (ObjectUtils.isNotEmpty(config.getTruncateLengthUT())) {
            TruncateUtil.updateMaxLength(config.getTruncateLengthUT());
        }
    }

    public static int getMaxInputLength(String id) {
        // Callers must pass the upper-case key; for an id with no entry the map returns null, and
        // unboxing it to int throws NullPointerException.
        return maxInputLengthMap.get(id);
    }

    public static Map<String, Integer> getMaxInputLengthToWebview() {
        // Builds a new map without the INLINECHAT and LocalCore entries in any letter case; e.g.
        // {INLINECHAT=2000, CHAT=4000} yields {CHAT=4000}.
        return maxInputLengthMap.entrySet()
                .stream()
                .filter(entry -> !"INLINECHAT".equalsIgnoreCase(entry.getKey())
                        && !"LocalCore".equalsIgnoreCase(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
