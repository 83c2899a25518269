/*
 * Handles the updateJsonConfig request, which loads rule definitions from JSON files and pushes
 * them to the code-check rule set subject's observers. receiveRule parses the JSON argument into
 * UpdateJsonConfigParams, records the repository, branch and task ids, and then calls
 * updateJsonConfig. updateJsonConfig checks that each path is an existing regular file, loads the
 * rules with retries, and notifies the subject. Each failure is turned into a FAILED RpcResponse
 * carrying the message.
 */
package com.huawei.fixbot.server.codearts.lsp.controller;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetSubject;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.common.entity.RpcResponse;
import com.huawei.fixbot.common.exception.FixBotException;
import com.huawei.fixbot.common.lsp.plugins.RuleSetPlugin;
import com.huawei.fixbot.common.rules.Subject;
import com.huawei.fixbot.common.utils.gson.GsonUtil;
import com.huawei.fixbot.server.codearts.common.UpdateJsonConfigParams;
import com.huawei.fixbot.server.codearts.conf.ruleset.CodeArtsConfigUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

public interface RuleSetController extends RuleSetPlugin<List<RuleNodeInfo>> {
    Logger LOGGER = LogManager.getLogger(RuleSetController.class);

    /**
     * 重试次数
     */
    int MAX_CONFIG_RETRIES = 3;

    /**
     * 初始重试间隔ms
     */
    int INITIAL_RETRY_INTERVAL = 1000;

    /**
     * Always returns CodeCheckRuleSetSubject.getInstance(), the subject that updateJsonConfig
     * notifies.
     */
    @Nonnull
    @Override
    default Subject<List<RuleNodeInfo>> getSubject() {
        return CodeCheckRuleSetSubject.getInstance();
    }

    @JsonRequest("updateJsonConfig")
    default CompletableFuture<RpcResponse> receiveRule(final String[] args) {
        LOGGER.info("begin to execute api:updateJsonConfig, parameters:{}", Arrays.toString(args));
        // This runs on the default supplyAsync pool because no executor is passed. Gson's fromJson
        // returns null for empty input, hence the explicit null check below.
        return CompletableFuture.supplyAsync(() -> {
            RpcResponse rpcResponse = new RpcResponse();
            rpcResponse.setApi("updateJsonConfig");
            if (args == null || args.length < 1) {
                rpcResponse.setStatus(RpcResponse.Status.FAILED);
                rpcResponse.setData("Invalid parameter: " + Arrays.toString(args));
            } else {
                try {
                    Gson gson = GsonUtil.getGson();
                    String content = args[0];
                    final UpdateJsonConfigParams params = gson.fromJson(content, UpdateJsonConfigParams.class);
                    if (params == null) {
                        throw new FixBotException("Invalid parameter: " + content);
                    }
                    LOGGER.info("json path is:{}", params);
                    List<String> jsonPath = params.getJsonPaths();
                    // Match info is updated before the paths are validated, so it changes even
                    // when the file checks in updateJsonConfig fail.
                    CodeArtsConfigUtil.updateMatchInfo(params.getRepository(), params.getBranch(), params.getTaskIds());
                    updateJsonConfig(jsonPath);
                    rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
                } catch (FixBotException | JsonSyntaxException e) {
                    LOGGER.warn("execute api:updateJsonConfig failed ", e);
                    rpcResponse.setStatus(RpcResponse.Status.FAILED);
                    rpcResponse.setData(e.getMessage());
                }
            }
            return rpcResponse;
        });
    }

    /**
     * Rejects a null or empty path list, and stops at the first path that is missing or a
     * directory before anything is loaded. An empty rule list also counts as failure, so observers
     * are never notified with an empty rule set.
     */
    default void updateJsonConfig(List<String> jsonPaths) throws FixBotException {
        if (null == jsonPaths || jsonPaths.isEmpty()) {
            throw new FixBotException("JsonConfig file should not be null");
        }
        for (String jsonPath : jsonPaths) {
            File file = new File(jsonPath);
            if (!file.exists() || file.isDirectory()) {
                throw new FixBotException(String.format("file [%s] is not exists or is a directory", jsonPath));
            }
        }
        List<RuleNodeInfo> ruleNodeInfoList = getRuleNodeInfoListWithRetry(jsonPaths);
        if (ruleNodeInfoList.size() == 0) {
            LOGGER.warn("Trying to update empty rule config, rule set will not be updated");
            throw new FixBotException("updated failed due to empty config map");
        }
        // update rule set module
        getSubject().notifyObservers(ruleNodeInfoList);
    }

    /**
     * 多次重试获取rule config，每次重试间隔加倍
     * 
     * @param path 配置文件路径列表
     * @return rule config列表
     */
    private List<RuleNodeInfo> getRuleNodeInfoListWithRetry(@Nonnull List<String> path) throws FixBotException {
        // Makes up to MAX_CONFIG_RETRIES attempts and doubles the wait after each failure. With 3
        // attempts and a 1000 ms start, failures sleep 1000, 2000 and 4000 ms, so the final
        // exception comes after about 7 seconds, including a sleep after the last attempt. The
        // success log reports the failed attempts so far, which is 0 on the first try. An
        // interrupt aborts at once with a FixBotException.
        int currentRetryInterval = INITIAL_RETRY_INTERVAL;
        int retry = 0;
        while (retry < MAX_CONFIG_RETRIES) {
            try {
                final List<RuleNodeInfo> ruleList =
                    CodeArtsConfigUtil.getRuleList(path);
                LOGGER.info("Get config success after {} retries", retry);
                return ruleList;
            } catch (final FixBotException e) {
                try {
                    Thread.sleep(currentRetryInterval);
                    currentRetryInterval *= 2;
                    retry++;
                } catch (final InterruptedException e1) {
                    throw new FixBotException("Interrupted while retrying");
                }
            }
        }
        throw new FixBotException("Cannot get config map after max retries");
    }

}
