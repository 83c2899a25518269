package com.huawei.fixbot.common.lsp.controller;

import com.google.common.reflect.TypeToken;
import com.huawei.fixbot.common.interceptor.GlobInterceptor;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

/**
 * Through Json request to obtain the glob patterns of file exclusion
 * and the unique exclusion of the file
 */
public interface FileExcludeController {
    Logger LOGGER = LogManager.getLogger(FileExcludeController.class);

    /**
     * Obtain glob exclusion rules
     *
     * @param globListJsonStr JSON array of glob patterns
     * @return acknowledgement message
     */
    @JsonRequest("textDocument/updateExcludeGlobs")
    default CompletableFuture<String> updateExcludeGlobs(String globListJsonStr) {
        LOGGER.info("textDocument/updateExcludeGlobs >> receved data[{}]", globListJsonStr);
        // The TypeToken keeps the List<String> element type that erasure would otherwise drop, so
        // Gson returns a list of strings.
        List<String> globList = GsonUtil.getGson().fromJson(globListJsonStr, new TypeToken<List<String>>() {
        }.getType());
        // This replaces the whole rule set, while addExcludeGlob only appends one pattern. Cached
        // files are rechecked afterwards so they are judged by the new rules.
        updateGlobIntercepter(globList);

        // recheck
        recheckAllCachedFileAsync();
        return CompletableFuture.supplyAsync(() -> "update globList >>>>>>>>> " + globList);
    }

    /**
     * Add exclusive rules
     *
     * @param glob glob pattern to add
     * @return acknowledgement message
     */
    @JsonRequest("textDocument/addExcludeGlob")
    default CompletableFuture<String> addExcludeGlob(String glob) {
        // Appends one pattern to the shared interceptor singleton and keeps the existing rules.
        GlobInterceptor.getInstance().addRule(glob);
        // recheck
        recheckAllCachedFileAsync();
        return CompletableFuture.supplyAsync(() -> "add glob:" + glob);
    }

    /**
     * Update rules
     *
     * @param globStrList glob patterns replacing the current rules
     */
    default void updateGlobIntercepter(List<String> globStrList) {
        // Replaces the rules on the process-wide singleton, so every user of GlobInterceptor sees
        // the change.
        GlobInterceptor.getInstance().updateRule(globStrList);
        // recheck
        recheckAllCachedFileAsync();
    }

    /**
     * Recheck all files
     */
    void recheckAllCachedFileAsync();
}
