/*
 * Lets the client replace or extend the exclusion globs held by the GlobInterceptor singleton,
 * then rechecks every cached file through the implementer's recheckAllCachedFileAsync. Rule
 * changes happen on the calling thread, before any recheck is queued on the custom-task pool, so
 * each recheck sees the new rules.
 */
package com.huawei.fixbot.common.lsp.controller;

import com.google.common.reflect.TypeToken;
import com.huawei.fixbot.common.interceptor.GlobInterceptor;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

public interface FileExcludeController extends LspCustomTaskController {
  final Logger LOGGER = LogManager.getLogger(FileExcludeController.class);
  @JsonRequest("textDocument/updateExcludeGlobs")
  default CompletableFuture<String> updateExcludeGlobs(String globListJsonStr) {
    LOGGER.info("textDocument/updateExcludeGlobs >> receved data[{}]", globListJsonStr);
    // The payload is a JSON array of glob strings, parsed with Gson into a list.
    List<String> globList = GsonUtil.getGson().fromJson(globListJsonStr, new TypeToken<List<String>>() {}.getType());
    // updateGlobIntercepter already calls recheckAllCachedFileAsync, and the future below calls it
    // again, so one replace leads to two rechecks.
    updateGlobIntercepter(globList);
    return CompletableFuture.supplyAsync(
        () -> {
          recheckAllCachedFileAsync();
          // The reply echoes the parsed list through its toString form.
          return "update globList >>>>>>>>> " + globList;
        },
        customTaskExecutor);
  }
  @JsonRequest("textDocument/addExcludeGlob")
  default CompletableFuture<String> addExcludeGlob(String glob) {
    // Unlike updateExcludeGlobs, this appends one rule to the existing ones instead of replacing
    // the whole list.
    GlobInterceptor.getInstance().addRule(glob);
    return CompletableFuture.supplyAsync(
        () -> {
          recheckAllCachedFileAsync();
          return "add glob:" + glob;
        },
        customTaskExecutor);
  }
  /**
   * Replaces all rules, then rechecks, so it can also be called without going through a JSON
   * request.
   */
  default void updateGlobIntercepter(List<String> globStrList) {
    GlobInterceptor.getInstance().updateRule(globStrList);
    recheckAllCachedFileAsync();
  }
  void recheckAllCachedFileAsync();
}
