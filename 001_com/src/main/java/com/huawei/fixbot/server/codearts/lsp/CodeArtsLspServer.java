/*
 * Sets up the language server from the client's initialization options and exposes custom JSON-RPC
 * requests that adjust its behaviour while it runs. initCustomizedConf parses the options and
 * builds the EnvConsts singleton. It then loads format, rule-set, compile-database and
 * exclude-glob settings in a fixed order. Later requests read and change that singleton, so before
 * it exists they report "Failed to obtain initialization parameters" or throw
 * FixBotUninitializedException. Most requests build an RpcResponse up front and return it, or its
 * string form, through CompletableFuture.supplyAsync. Diagnostics clearing uses the URIs held in
 * FixitsCache.
 */
package com.huawei.fixbot.server.codearts.lsp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.huawei.fixbot.clangformat.ClangformatUtils;
import com.huawei.fixbot.clangtidy.compiledata.CompileDataUtil;
import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.codecheckjs.conf.JsLikeCodeCheckConfig;
import com.huawei.fixbot.common.batch.BatchUtil;
import com.huawei.fixbot.common.entity.RpcResponse;
import com.huawei.fixbot.common.exception.FixBotException;
import com.huawei.fixbot.common.exception.FixBotUninitializedException;
import com.huawei.fixbot.common.lsp.BaseLanguageServer;
import com.huawei.fixbot.common.lsp.BaseTextDocumentService;
import com.huawei.fixbot.common.lsp.BaseWorkspaceService;
import com.huawei.fixbot.common.lsp.controller.FileExcludeController;
import com.huawei.fixbot.common.rules.Observer;
import com.huawei.fixbot.common.scheduler.task.FileCheckTask;
import com.huawei.fixbot.common.utils.FixitsCache;
import com.huawei.fixbot.common.utils.gson.GsonUtil;
import com.huawei.fixbot.server.codearts.common.EnvConsts;
import com.huawei.fixbot.server.codearts.conf.CodeArtsConf;
import com.huawei.fixbot.server.codearts.conf.cdt.FixBotEngineCxxConfig;
import com.huawei.fixbot.server.codearts.conf.clangtidy.ClangTidyConfig;
import com.huawei.fixbot.server.codearts.conf.ruleset.CodeArtsConfigUtil;
import com.huawei.fixbot.server.codearts.conf.seca.SecACxxConfig;
import com.huawei.fixbot.server.codearts.lsp.controller.FormatController;
import com.huawei.fixbot.server.codearts.lsp.controller.RuleSetController;
import com.huawei.fixbot.server.codearts.lsp.controller.SecAController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.SetTraceParams;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

/**
 * Language server wired to a CodeArtsDocumentService; the controller interfaces it implements tie
 * it to rule-set, file-exclude, format and SecA handling in the base server.
 */
public class CodeArtsLspServer extends BaseLanguageServer<CodeArtsDocumentService>
    implements RuleSetController, FileExcludeController, FormatController, SecAController {
    private static final Logger LOGGER = LogManager.getLogger(CodeArtsLspServer.class);

    /**
     * CodeArtsLspServer constructor
     *
     * @param textDocumentService CodeArtsDocumentService
     * @param workspaceService BaseWorkspaceService
     */
    public CodeArtsLspServer(CodeArtsDocumentService textDocumentService, BaseWorkspaceService workspaceService) {
        super(textDocumentService, workspaceService);
    }

    /**
     * Get observer list
     *
     * @return Observer
     */
    @Override
    @Nonnull
    public List<Observer<List<RuleNodeInfo>>> registerObserver() {
        // Builds a fresh list on each call, adding the rule-set observers from four engine
        // configurations in a fixed order: CDT engine, SecA, JS-like code check, then clang-tidy.
        List<Observer<List<RuleNodeInfo>>> result = new ArrayList<>();
        result.addAll(FixBotEngineCxxConfig.getInstance().getEngineRuleSetObserverList());
        result.addAll(SecACxxConfig.getInstance().getEngineRuleSetObserverList());
        result.addAll(JsLikeCodeCheckConfig.getEngineRuleSetObserverList());
        try {
            // The clang-tidy config needs the EnvConsts singleton; if that is not built yet, the
            // error is logged and the observers from the other three engines are still returned.
            result.addAll(ClangTidyConfig.getInstance(EnvConsts.getInstance()).getEngineRuleSetObserverList());
        } catch (FixBotUninitializedException e) {
            LOGGER.error(e);
        }
        return result;
    }

    @Override
    public void initCustomizedConf(InitializeParams initializeParams) {
        // Any FixBotException or RuntimeException from a step stops the remaining steps; it is
        // only logged, so initialization returns normally with a partial configuration.
        try {
            Object initializationOptions = initializeParams.getInitializationOptions();
            // Only a JsonPrimitive whose string holds a JSON object is accepted; a string holding
            // anything other than an object makes getAsJsonObject throw, which the catch below
            // logs.
            if (initializationOptions instanceof JsonPrimitive) {
                JsonPrimitive jsonPrimitive = (JsonPrimitive) initializationOptions; // jsonPrimitive是initializationOptions处理后的json结果
                String jsonString = jsonPrimitive.getAsString();
                JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
                CodeArtsConf weCodeConf = new CodeArtsConf(jsonObject);
                Gson gson = GsonUtil.getGson();
                LOGGER.info("initialization data:{}{}", System.lineSeparator(), gson.toJson(weCodeConf));
                // The cut starts at the last slash and keeps it, so a root URI ending in
                // "/work/proj" yields "/proj"; a null root URI throws and aborts initialization.
                String projectName =
                        initializeParams.getRootUri().substring(initializeParams.getRootUri().lastIndexOf("/"));
                // Set CodeArts Extension Parameters
                EnvConsts instance = EnvConsts.getInstance(weCodeConf, projectName, getRootPath());

                // The EnvConsts singleton is created just above, before the steps here, because
                // each of them reads settings from it.
                if (instance.isEnableHeartBeat()) {
                    LOGGER.info("Heartbeat started in initialization");
                    heartBeatListener.start();
                }

                // Init custom format configuration
                String formatConfigURI = instance.getFormatConfigURI();
                // The custom clang-format file is loaded only when a non-empty URI is configured,
                // and the warning fires only when that update reports false.
                if (formatConfigURI != null && !formatConfigURI.isEmpty()
                    && !ClangformatUtils.updateCustomFormatConfig(formatConfigURI)) {
                    LOGGER.warn("Initialize custom clang format config file {} failed.", formatConfigURI);
                }

                // update default config
                init();

                // The rule-set match info is set from the configured repository, branch and task
                // id before the JSON rule configuration is loaded from its path.
                CodeArtsConfigUtil.updateMatchInfo(instance.getConfigRepository(), instance.getConfigBranch(),
                        instance.getConfigTaskId());
                updateJsonConfig(instance.getConfigJsonPath());

                // The compile database is loaded after the rule configuration; its outcome can
                // switch the compile-database flag off.
                initCompileData(instance);

                // The configured exclude globs are applied last, through the same method the
                // updateExcludeGlobs request uses.
                updateGlobIntercepter(instance.getGlobs());
                LOGGER.info("fixbot-server for vscode initialized successfully ");
            } else {
                // When no options were sent, the getClass call throws NullPointerException, which
                // the RuntimeException handler logs in place of this message.
                LOGGER.info("initializationOptions is not supported format:{}",
                        initializeParams.getInitializationOptions().getClass());
            }
        } catch (FixBotException | RuntimeException e) {
            LOGGER.error("error while inited ", e);
        }
    }

    /**
     * Loads the compile commands file named in EnvConsts for the current project and OS, then
     * updates the enable flag from the result.
     */
    public void initCompileData(EnvConsts instance) {
        boolean isSucceed =
                CompileDataUtil.updateCompileCommandsFile(instance.getCcConfigJson(), instance.getProjectName(),
                instance.getOs());
        // The flag can only be kept or cleared here, never turned on: enabled plus failed load
        // gives false, and disabled plus successful load stays false.
        instance.setCcConfigJsonEnable(instance.isCcConfigJsonEnable() && isSucceed);
    }

    /**
     * API支持：设置GC间隔
     *
     * @param args 待设置整数[eg:10]
     * @return 执行结果字符串
     */
    @JsonRequest("setGCInterval")
    public CompletableFuture<String> setGCInterval(String[] args) {
        LOGGER.info("setting GC interval with args:{}", args);
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("setGCInterval");
        rpcResponse.setStatus(RpcResponse.Status.FAILED);
        rpcResponse.setData("failed due to bad argument");
        // Exactly one argument is required; null, empty or longer arrays fall through to the error
        // log and the prefilled failure response.
        if (args != null && args.length == 1) {
            LOGGER.info("setGCInterval,{}", args[0]);
            try {
                // The old interval is read before parsing, so the success message can show the
                // change; with current 5 and args {"10"} the data is "set GC interval success: 5
                // -> 10".
                int currentInterval = CodeArtsDocumentService.getGCInterval();
                int newInterval = Integer.parseInt(args[0]);
                CodeArtsDocumentService.setGCInterval(newInterval);
                rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
                rpcResponse.setData(
                    String.format(Locale.ROOT, "set GC interval success: %d -> %d", currentInterval, newInterval));
            } catch (NumberFormatException e) {
                // the response keeps its failure status
            }
            // The response is completed as its string form, not as the RpcResponse object.
            return CompletableFuture.supplyAsync(rpcResponse::toString);
        }
        // The cast makes the logger receive the array as one parameter rather than as several
        // varargs.
        LOGGER.error("args {} is Invalid ", (Object) args);
        return CompletableFuture.supplyAsync(rpcResponse::toString);
    }

    /**
     * API支持：设置检测延时
     *
     * @param args 待设置长整数[eg:50]
     * @return 执行结果字符串
     */
    @JsonRequest("setCheckDelay")
    public CompletableFuture<String> setCheckDelay(String[] args) {
        LOGGER.info("setting Check delay with args:{}", args);
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("setCheckDelay");
        rpcResponse.setStatus(RpcResponse.Status.FAILED);
        rpcResponse.setData("failed due to bad argument");
        // Same argument rules as setGCInterval, but the value is parsed as a long and stored
        // through BaseTextDocumentService.
        if (args != null && args.length == 1) {
            LOGGER.info("setCheckDelay,{}", args[0]);
            try {
                long currentInterval = BaseTextDocumentService.getCheckDelay();
                long newInterval = Long.parseLong(args[0]);
                BaseTextDocumentService.setCheckDelay(newInterval);
                rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
                // With current delay 50 and args {"200"} the data becomes "set check delay
                // success: 50 -> 200"; a non-numeric argument leaves the failure response
                // unchanged.
                rpcResponse.setData(
                        String.format(Locale.ROOT, "set check delay success: %d -> %d", currentInterval, newInterval));
            } catch (NumberFormatException e) {
                // the response keeps its failure status
            }
            return CompletableFuture.supplyAsync(rpcResponse::toString);
        }
        LOGGER.error("args {} is Invalid ", (Object) args);
        return CompletableFuture.supplyAsync(rpcResponse::toString);
    }

    /**
     * Factory that pairs a new CodeArtsDocumentService with a new BaseWorkspaceService; each build
     * call returns a separate server with its own services.
     */
    public static class Builder {
        /**
         * 构建 CodeArtsLspServer 对象
         *
         * @return CodeArtsLspServer
         */
        public static BaseLanguageServer build() {
            CodeArtsDocumentService textDocumentService = new CodeArtsDocumentService();
            BaseWorkspaceService workspaceService = new BaseWorkspaceService();
            return new CodeArtsLspServer(textDocumentService, workspaceService);
        }
    }

    @JsonRequest("setCcConfigJsonEnable")
    public CompletableFuture<RpcResponse> setCcConfigJsonEnable(String[] args) {
        LOGGER.info("begin to execute api:toggleCompileCommandFileSwitch");
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("toggleCompileCommandFileSwitch");
        // Only the first argument is read; any extra ones are ignored.
        if (args == null || args.length < 1) {
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData("Invalid parameter: " + Arrays.toString(args));
            return CompletableFuture.supplyAsync(() -> rpcResponse);
        }
        try {
            String status = args[0];
            // parseBoolean yields true only for "true" in any letter case, so "yes", "1" or "" all
            // disable the compile database.
            boolean isEnable = Boolean.parseBoolean(status);
            // Cached files are rechecked only when the flag really changes, so sending the current
            // value again does no work.
            if (isEnable != EnvConsts.getInstance().isCcConfigJsonEnable()) {
                EnvConsts.getInstance().setCcConfigJsonEnable(isEnable);
                recheckAllCachedFileAsync();
            }
            rpcResponse.setData("Compile database enabling status:" + isEnable);
            rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
        } catch (FixBotUninitializedException e) {
            LOGGER.warn("execute api:updateCompileCommandFile failed ", e);
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData("Failed to obtain initialization parameters.");
        }
        return CompletableFuture.supplyAsync(() -> rpcResponse);
    }

    /**
     * 更新编译数据库
     * 从外部界面更新单个路径下的编译数据库
     *
     * @param args 数据库路径
     * @return CompletableFuture
     */
    @Override
    @JsonRequest("updateCompileCommandFile")
    public CompletableFuture<RpcResponse> updateCompileCommandFile(String[] args) {
        LOGGER.info("begin to execute api:updateCompileCommandFile");
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("updateCompileCommandFile");
        if (args == null || args.length < 1) {
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData("Invalid parameter: " + Arrays.toString(args));
            return CompletableFuture.supplyAsync(() -> rpcResponse);
        }
        try {
            String filePath = args[0];
            EnvConsts envConsts = EnvConsts.getInstance();
            // The first argument is taken as the path of the compile commands file to load for the
            // current project and OS.
            boolean isSucceed =
                CompileDataUtil.updateCompileCommandsFile(filePath, envConsts.getProjectName(), envConsts.getOs());
            EnvConsts instance = EnvConsts.getInstance();
            // As in initCompileData, a failed load switches the compile database off, while a
            // successful one leaves the current flag as it was.
            instance.setCcConfigJsonEnable(isSucceed && instance.isCcConfigJsonEnable());
            // Cached files are rechecked whether or not the load succeeded, so they pick up the
            // new flag and database; the status reflects only the load result.
            recheckAllCachedFileAsync();
            rpcResponse.setData("updateCompileCommandFile to" + filePath);
            rpcResponse.setStatus(isSucceed ? RpcResponse.Status.SUCCESS : RpcResponse.Status.FAILED);
        } catch (FixBotUninitializedException e) {
            LOGGER.warn("execute api:updateCompileCommandFile failed ", e);
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData("Failed to obtain initialization parameters.");
        }
        return CompletableFuture.supplyAsync(() -> rpcResponse);
    }

    @Override
    public CompletableFuture<String> heartBeat(String[] args) {
        // Starts the heartbeat listener before delegating, so a client heartbeat also starts it
        // when initialization did not.
        heartBeatListener.start();
        return super.heartBeat(args);
    }

    /**
     * 更改trace设置
     *
     * @param params trace设置
     */
    @Override
    public void setTrace(SetTraceParams params) {
        // Only logs the parameters as JSON; no trace level is stored.
        LOGGER.info(GsonUtil.getGson().toJson(params));
    }

    /**
     * API接口：更新忽略文件列表glob表达式
     *
     * @param globList 待更新glob表达式集合
     * @return String
     */
    @JsonRequest("updateExcludeGlobs")
    public CompletableFuture<String> updateExcludeGlobs(String[] globList) {
        LOGGER.info("begin to execute api:updateExcludeGlobs");
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("updateExcludeGlobs");
        // A null array gives a failed response; an array that holds a null element makes List.of
        // throw NullPointerException instead.
        if (globList == null) {
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData("globList is null");
        } else {
            // 删除所有正则表达式,然后新增globList
            updateGlobIntercepter(List.of(globList));
            rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
        }
        return CompletableFuture.supplyAsync(() -> "update globList >>>>>>>>> " + Arrays.toString(globList));
    }

    /**
     * API接口：开启关闭内存优化
     *
     * @param args 开关状态[true/false]
     * @return 执行结果：CompletableFuture<RpcResponse>
     */
    @JsonRequest("optimizeMemory")
    public CompletableFuture<RpcResponse> optimizeMemory(String[] args) {
        LOGGER.info("begin to execute api:optimizeMemory");
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("optimizeMemory");
        if (args == null || args.length < 1) {
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData("Invalid parameter: " + Arrays.toString(args));
            return CompletableFuture.supplyAsync(() -> rpcResponse);
        }
        try {
            String status = args[0];
            // As elsewhere, only "true" in any case enables the option; every other string
            // disables it.
            boolean isEnable = Boolean.parseBoolean(status);
            // The setting is stored in EnvConsts on each call, with no comparison against the
            // current value.
            EnvConsts.getInstance().setOptimizeMemory(isEnable);
            rpcResponse.setData("optimizeMemory:" + isEnable);
            rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
        } catch (FixBotUninitializedException e) {
            LOGGER.warn("execute api:optimizeMemory failed ", e);
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData("Failed to obtain initialization parameters.");
        }
        return CompletableFuture.supplyAsync(() -> rpcResponse);
    }

    /**
     * API接口：是否降低CPU使用
     *
     * @param args 开关状态[true/false]
     * @return 执行结果：CompletableFuture<RpcResponse>
     */
    @JsonRequest("optimizeCpu")
    public CompletableFuture<RpcResponse> optimizeCpu(String[] args) {
        LOGGER.info("begin to execute api:optimizeCpu");
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("optimizeCpu");
        if (args == null || args.length < 1) {
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData("Invalid parameter: " + Arrays.toString(args));
            return CompletableFuture.supplyAsync(() -> rpcResponse);
        }
        try {
            String status = args[0];
            // Any value other than "true" in any case turns CPU optimization off.
            boolean isEnable = Boolean.parseBoolean(status);
            EnvConsts.getInstance().setOptimizeCpu(isEnable);
            rpcResponse.setData("optimizeCpu:" + isEnable);
            rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
        } catch (FixBotUninitializedException e) {
            LOGGER.warn("execute api:optimizeCpu failed ", e);
            rpcResponse.setStatus(RpcResponse.Status.FAILED);
            rpcResponse.setData("Failed to obtain initialization parameters.");
        }
        return CompletableFuture.supplyAsync(() -> rpcResponse);
    }

    /**
     * 清空诊断
     */
    @JsonRequest("textDocument/clearDiagnostics")
    public CompletableFuture<RpcResponse> clearDiagnostics(String[] args) {
        LOGGER.info("textDocument/clearDiagnostics");
        // An empty diagnostics list is published for each URI in FixitsCache, which clears that
        // file's markers on the client; this has to happen before the cache is cleared, because
        // the keys come from it.
        for (String uri : FixitsCache.getKeys()) {
            getLanguageClient().publishDiagnostics(new PublishDiagnosticsParams(uri, Collections.emptyList()));
        }
        FixitsCache.clear();
        LOGGER.info("begin to execute api:textDocument/clearDiagnostics");
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("textDocument/clearDiagnostics");
        rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
        return CompletableFuture.supplyAsync(() -> rpcResponse);
    }

    @JsonRequest("textDocument/disableCheck")
    public CompletableFuture<RpcResponse> disableCheck(String[] args) throws FixBotUninitializedException {
        LOGGER.info("begin to execute api:textDocument/disableCheck");
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("textDocument/disableCheck");
        rpcResponse.setStatus(RpcResponse.Status.SUCCESS);

        // Disabling is idempotent: when checks are already off, nothing is cleared and success is
        // returned.
        if (!EnvConsts.getInstance().isEnableCheck()) {
            return CompletableFuture.supplyAsync(() -> rpcResponse);
        }
        // Checks are turned off before diagnostics are cleared; clearDiagnostics ignores its
        // arguments and its returned future is discarded.
        EnvConsts.getInstance().setEnableCheck(false);
        clearDiagnostics(args);
        return CompletableFuture.supplyAsync(() -> rpcResponse);
    }

    @JsonRequest("textDocument/enableCheck")
    public CompletableFuture<RpcResponse> enableCheck(String[] args) throws FixBotUninitializedException, IOException {
        LOGGER.info("begin to execute api:textDocument/enableCheck");
        RpcResponse rpcResponse = new RpcResponse();
        rpcResponse.setApi("textDocument/enableCheck");
        rpcResponse.setStatus(RpcResponse.Status.SUCCESS);

        // Enabling is idempotent as well: when checks are already on, no file is queued.
        if (EnvConsts.getInstance().isEnableCheck()) {
            return CompletableFuture.supplyAsync(() -> rpcResponse);
        }
        // Checks are switched on before the argument checks, so a call without a URI still enables
        // checking and reports success.
        EnvConsts.getInstance().setEnableCheck(true);
        if (args == null || args.length < 1) {
            return CompletableFuture.supplyAsync(() -> rpcResponse);
        }
        String uri = args[0];
        if (uri == null || uri.isBlank()) {
            return CompletableFuture.supplyAsync(() -> rpcResponse);
        }
        // When a non-blank URI is given, only that one file is queued for checking; other open
        // files are not rechecked here.
        getBaseTextDocumentService().addFileCheckTaskAsync(new FileCheckTask(uri));
        return CompletableFuture.supplyAsync(() -> rpcResponse);
    }

    /**
     * API接口：批量修复
     *
     * @param args 待修复文件uri
     * @return 执行结果：CompletableFuture<List<TextEdit>>
     */
    @JsonRequest("textDocument/batchFix")
    public CompletableFuture<List<TextEdit>> batchCheck(String[] args) {
        // Exactly one URI is required; otherwise an empty edit list is returned without any
        // fixing.
        if (args == null || args.length != 1) {
            LOGGER.error("args {} is Invalid ", args);
            return CompletableFuture.supplyAsync(Collections::emptyList);
        }
        String uri = args[0];
        LOGGER.info("textDocument/batchFix,{}", uri);
        // The receiver of the method reference is evaluated at once, so batchFixWithStat runs on
        // the calling thread, and only the getEdit call on its result runs asynchronously.
        return CompletableFuture
                .supplyAsync(BatchUtil.batchFixWithStat(getBaseTextDocumentService(), uri)::getEdit);
    }
}
