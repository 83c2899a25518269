/*
 * Reads code-generation settings flags and fetches knowledge-base and asset listings from a remote
 * service for the settings screens. Both fetch methods follow the same path: they build headers
 * through TsBotServiceUtil, build ordered paging query parameters, call LoginService
 * synchronously, log the status and body, and on an accepted status turn each entry of data.list
 * into an identifier-to-name map entry. Failures are logged and never thrown from inside the try
 * block, so callers receive an empty or partly filled map. The query parameter spelling is fixed
 * once, when the class loads, from a bundle flag.
 */
package com.huawei.snap.code.ui.settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置工具类
 */
public class SettingsUtil {
    private static final Logger log = LoggerFactory.getLogger(SettingsUtil.class);
    /**
     * Page 1 with a page size of 999 asks for everything in one request, so only the first 999
     * entries of a listing are ever requested.
     */
    private static final int DEFAULT_RAG_PAGE_NUMBER = 1;
    private static final int DEFAULT_RAG_PAGE_SIZE = 999;
    // 查询参数名按配置使用驼峰或下划线格式
    private static final String PAGE_NUM_PARAM = CommonSwitchEnum.enable.value.equals(CommonBundle.message("repo.url.param.hump.format"))
            ? "pageNum" : "page_num";
    private static final String PAGE_SIZE_PARAM = CommonSwitchEnum.enable.value.equals(CommonBundle.message("repo.url.param.hump.format"))
            ? "pageSize" : "page_size";
    /**
     * All three names read the same bundle flag, so they switch together: enabled gives pageNum,
     * pageSize and kbSn, and any other value gives page_num, page_size and kb_sn.
     */
    private static final String KBSN_PARAM = CommonSwitchEnum.enable.value.equals(CommonBundle.message("repo.url.param.hump.format"))
            ? "kbSn" : "kb_sn";

    /**
     * 开源代码检索是否开启
     *
     * @return 是否开启
     */
    public static boolean isRetrievalInOpenSourceEnabled() {
        // Both conditions must hold. Boolean.parseBoolean is true only for the text "true" in any
        // letter case. The IDE-wide stored value must equal the enable switch value, so a value
        // that was never stored reads as null and yields false.
        return Boolean.parseBoolean(CommonBundle.message("settings.code.generation.retrievalInOpenSource"))
                && CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().
                getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval"));
    }

    /**
     * 从网络获取知识库列表
     *
     * @return 知识库列表
     */
    public static Map<String, String> getCodeKnowledgeRepoList() {
        // The headers are built outside the try block, so an exception here reaches the caller
        // instead of producing an empty map.
        Map<String, String> headers = TsBotServiceUtil.getRagHeaders();
        Map<String, String> repoMap = new HashMap<>();
        try {
            String url = EnvUtils.getProperty(EnvPropertiesKey.HC_KNOWLEDGE_REPO_LIST_URL);
            // A LinkedHashMap keeps the page number ahead of the page size in the query, and each
            // name maps to a list so that a parameter could carry several values.
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put(PAGE_NUM_PARAM, new ArrayList<String>() {
                        {
                            add(String.valueOf(DEFAULT_RAG_PAGE_NUMBER));
                        }
                    });
                    put(PAGE_SIZE_PARAM, new ArrayList<String>() {
                        {
                            add(String.valueOf(DEFAULT_RAG_PAGE_SIZE));
                        }
                    });
                }
            };
            Optional<HttpResponse> response = LoginService.getInstance().syncGet(null, url, headers, params);
            // An empty Optional means no response object came back, so the empty map is returned
            // without parsing.
            if (response.isEmpty()) {
                log.error("Get code knowledge repo list failed, response is empty!");
                return repoMap;
            }
            log.info("Get code knowledge repo list. response code:{}, response:{}",
                    response.get().getStatusCode(),
                    LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
            // If the status check fails, the map stays empty and nothing beyond the info log above
            // is written.
            if (OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                JSONObject jsonResult = JSON.parseObject(response.get().getBodyAsString());
                JSONObject data = jsonResult.getJSONObject("data");
                // A missing list leaves the map empty. A missing data object makes the next call
                // throw, which is caught below and also leads to an empty map.
                JSONArray list = data.getJSONArray("list");
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject jsonObject = list.getJSONObject(i);
                        String kbSn = jsonObject.getString("sn");
                        String repoName = jsonObject.getString("name");
                        // If two entries share an sn, the later name overwrites the earlier one.
                        // An entry without sn is stored under a null key, which HashMap allows.
                        repoMap.put(kbSn, repoName);
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged. Entries added before the failure stay in the
            // returned map.
            log.error("Get Code generate knowledge repo list error: {}", e.getMessage());
        }
        return repoMap;
    }

    /**
     * 获取知识库关联的资产
     *
     * @param kbSn 知识库唯一标识
     * @return 资产列表
     */
    public static Map<String, String> getAssetList(String kbSn) {
        // Works like the repository listing, adds the knowledge-base identifier as a third query
        // parameter, and keys the result by paasAssetId instead of sn.
        Map<String, String> headers = TsBotServiceUtil.getRagHeaders();
        Map<String, String> assetMap = new HashMap<>();
        try {
            String url = EnvUtils.getProperty(EnvPropertiesKey.HC_ASSET_LIST_URL);
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put(PAGE_NUM_PARAM, new ArrayList<String>() {
                        {
                            add(String.valueOf(DEFAULT_RAG_PAGE_NUMBER));
                        }
                    });
                    put(PAGE_SIZE_PARAM, new ArrayList<String>() {
                        {
                            add(String.valueOf(DEFAULT_RAG_PAGE_SIZE));
                        }
                    });
                    // The identifier is sent as the single value of this parameter, after the page
                    // number and page size.
                    put(KBSN_PARAM, new ArrayList<String>() {
                        {
                            add(kbSn);
                        }
                    });
                }
            };
            Optional<HttpResponse> response = LoginService.getInstance().syncGet(null, url, headers, params);
            if (response.isEmpty()) {
                log.error("Get code knowledge repo list failed, response is empty!");
                return assetMap;
            }
            log.info("Get code knowledge asset list. response code:{}, response:{}",
                    response.get().getStatusCode(),
                    LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
            if (OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                JSONObject jsonResult = JSON.parseObject(response.get().getBodyAsString());
                JSONObject data = jsonResult.getJSONObject("data");
                JSONArray list = data.getJSONArray("list");
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject jsonObject = list.getJSONObject(i);
                        String paasAssetId = jsonObject.getString("paasAssetId");
                        String assetName = jsonObject.getString("name");
                        // Repeated paasAssetId values keep the last name seen, just as repository
                        // sn values do.
                        assetMap.put(paasAssetId, assetName);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Get assert list error: {}", e.getMessage());
        }
        return assetMap;
    }

    public static List<LanguageInfo> getLanguageList() {
        return Collections.emptyList();
    }

    public static boolean checkLanguageEnable(String extension, String storeKey) {
        return true;
    }

    public static Map<String, LanguageInfo> getLocalLanguage(String storeKey) {
        return new HashMap<>();
    }

    public static boolean isWidgetStatusDisable(@NotNull Project project, String extension) {
        return true;
    }

    public static void readLanguageExtensionConfig() {
    }

    public static Map<String, Set<String>> getExtensionToLanguageMap() {
        return null;
    }

}
