/*
 * Serves custom LSP JSON-RPC requests that run clang-format on C and C++ files, measure how
 * formatting changes the file's check warnings, and install a custom format config. Request
 * handlers validate their string arguments and wrap outcomes in an RpcResponse or BatchResultJson,
 * and the single-file handlers run on the inherited customTaskExecutor. The statistics path goes
 * reformatWithStat → doReformatWithStat → doReformat, which turns the URI into a canonical path,
 * picks the language and calls ClangformatUtils. The file is then reread, rechecked through the
 * implementer's BaseTextDocumentService, and compared with the warnings cached in FixitsCache
 * before formatting. Folder requests fan the single-file path out over a dedicated ForkJoinPool.
 */
package com.huawei.fixbot.server.codearts.lsp.controller;

import com.google.gson.Gson;
import com.huawei.fixbot.clangformat.ClangformatUtils;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.batch.BatchFixResult;
import com.huawei.fixbot.common.batch.BatchFixStat;
import com.huawei.fixbot.common.batch.BatchUtil;
import com.huawei.fixbot.common.entity.RpcResponse;
import com.huawei.fixbot.common.exception.FixBotException;
import com.huawei.fixbot.common.exception.FixBotUninitializedException;
import com.huawei.fixbot.common.lsp.BaseTextDocumentService;
import com.huawei.fixbot.common.lsp.controller.LspCustomTaskController;
import com.huawei.fixbot.common.mergekey.CheckResult;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.scheduler.task.FileCheckTask;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.FixitsCache;
import com.huawei.fixbot.common.utils.Tuple2;
import com.huawei.fixbot.common.utils.UriUtil;
import com.huawei.fixbot.common.utils.gson.GsonUtil;
import com.huawei.fixbot.server.codearts.common.EnvConsts;
import com.huawei.fixbot.server.codearts.conf.clangtidy.ClangTidyConfig;
import com.huawei.fixbot.server.codearts.conf.clangtidy.ClangTidyRuleSetObserver;
import com.huawei.fixbot.server.codearts.lsp.rpcVo.RangeReFormateVo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

public interface FormatController extends LspCustomTaskController {
    Logger LOGGER = LogManager.getLogger(FormatController.class);

    /**
     * 设置格式化自定义配置文件
     * 
     * @param args 参数列表
     * @return 结果
     */
    @JsonRequest("textDocument/setFormatConfigUri")
    default CompletableFuture<RpcResponse> setFormatConfigUri(String[] args) {
        // The work runs on customTaskExecutor, not on the caller's thread; a missing first
        // argument returns FAILED before any config is touched.
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("document/setFormatConfigUri");
            RpcResponse rpcResponse = new RpcResponse();
            rpcResponse.setApi("textDocument/setFormatConfig");
            if (args == null || args.length < 1) {
                rpcResponse.setStatus(RpcResponse.Status.FAILED);
                rpcResponse.setData("Invalid parameter: " + Arrays.toString(args));
                return rpcResponse;
            }
            LOGGER.info("Format config uri is: {}", args[0]);
            try {
                // The same custom config URI is applied once per engine rule set observer. A
                // FixBotException from any one of them ends the loop with FAILED and its message,
                // leaving observers handled earlier already updated.
                List<ClangTidyRuleSetObserver> list = ClangTidyConfig.getInstance(EnvConsts.getInstance())
                    .getEngineRuleSetObserverList();
                for (ClangTidyRuleSetObserver observer : list) {
                    updateClangTidyFormatConfigFile(args[0], observer.getJsonConfiguration());
                }
            } catch (FixBotException e) {
                rpcResponse.setStatus(RpcResponse.Status.FAILED);
                rpcResponse.setData(e.getMessage());
                return rpcResponse;
            }

            rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
            rpcResponse.setData("");
            Gson gson = GsonUtil.getGson();
            LOGGER.info(gson.toJson(rpcResponse));
            return rpcResponse;
        }, customTaskExecutor);
    }

    @JsonRequest("textDocument/reformat")
    default CompletableFuture<RpcResponse> reformat(String[] args) {
        // Only args[0] is used. The file is formatted in place over its whole length because
        // shouldWriteToFile is true, and the returned text is discarded, so SUCCESS only means no
        // FixBotException was thrown.
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("document/reformat");
            RpcResponse rpcResponse = new RpcResponse();
            rpcResponse.setApi("textDocument/reformat");
            if (args == null || args.length < 1) {
                rpcResponse.setStatus(RpcResponse.Status.FAILED);
                rpcResponse.setData("Invalid parameter: " + Arrays.toString(args));
                return rpcResponse;
            }
            try {
                doReformat(args[0], true, Optional.empty());
            } catch (FixBotException e) {
                rpcResponse.setStatus(RpcResponse.Status.FAILED);
                rpcResponse.setData(e.getMessage());
                return rpcResponse;
            }
            rpcResponse.setStatus(RpcResponse.Status.SUCCESS);
            rpcResponse.setData("");
            return rpcResponse;
        }, customTaskExecutor);
    }

    /**
     * Converts a file URI to a path and classifies it as C++ or C with the URI extension checks.
     * It then delegates to the line-range overload when a range is given, or to the whole-file
     * overload otherwise. A file that is neither C++ nor C is rejected with a FixBotException
     * before clang-format runs.
     */
    default Optional<String> doReformat(String uri, boolean shouldWriteToFile,
            Optional<Tuple2<Integer, Integer>> range) throws FixBotException {
        try {
            String filePath = Path.of(URI.create(uri)).toString();
            try {
                // If canonicalisation fails, the error is only logged and the plain path taken
                // from the URI is used.
                filePath = new File(filePath).getCanonicalPath();
            } catch (IOException e) {
                LOGGER.error(e);
            }
            Language language = Language.OTHER;
            // The C++ check runs first, so a URI that matches both checks is treated as C++.
            if (FileUtil.isCppFile(uri)) {
                language = Language.CPP;
            } else if (FileUtil.isCFile(uri)) {
                language = Language.C;
            } else {
                throw new FixBotException("only C/C++ file is supported");
            }
            LOGGER.info("begin to format file,{}", uri);
            EnvConsts envConsts = EnvConsts.getInstance();
            if (range.isPresent()) {
                Tuple2<Integer, Integer> tuple2 = range.get();
                return doReformat(envConsts, filePath, language, shouldWriteToFile, tuple2.left, tuple2.right);
            }
            return doReformat(envConsts, filePath, language, shouldWriteToFile);
        } catch (FixBotUninitializedException e) {
            throw new FixBotException("Failed to obtain initialization parameters.");
        }
    }

    /**
     * Formats the whole file using the OS and the clang-format path from EnvConsts. Any
     * RuntimeException from the formatter is logged and rethrown as a FixBotException that carries
     * its message.
     */
    default Optional<String> doReformat(EnvConsts envConsts, String filePath, Language language, boolean shouldWriteToFile)
            throws FixBotException {
        try {
            return ClangformatUtils.doFormat(envConsts.getOs(), filePath, envConsts.getClangFormatPath(), language, shouldWriteToFile);
        } catch (RuntimeException e) {
            LOGGER.error("error happened while formatting file", e);
            throw new FixBotException("error happened while formatting file with error message:" + e.getMessage());
        }
    }
    /**
     * Same as the whole-file overload, but formatting is limited to startLine through endLine,
     * which are passed unchanged to ClangformatUtils.
     */
    default Optional<String> doReformat(EnvConsts envConsts, String filePath, Language language, boolean shouldWriteToFile,
                                        int startLine, int endLine)
            throws FixBotException {
        try {
            return ClangformatUtils.doFormat(envConsts.getOs(), filePath, envConsts.getClangFormatPath(), language,
                    shouldWriteToFile, startLine, endLine);
        } catch (RuntimeException e) {
            LOGGER.error("error happened while formatting file", e);
            throw new FixBotException("error happened while formatting file with error message:" + e.getMessage());
        }
    }

    @JsonRequest("textDocument/reformatWithStat")
    default CompletableFuture<BatchFixResult.BatchResultJson> reformatWithStat(String[] args) {
        // Invalid arguments yield an empty BatchResultJson rather than an error, so callers can
        // tell it apart from a failed format only through the log.
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("document/reformatWithStat");
            if (args == null || args.length < 1) {
                LOGGER.error("Invalid parameter: {}", Arrays.toString(args));
                return new BatchFixResult.BatchResultJson();
            }
            String uri = args[0];
            return reformatWithStat(uri,Optional.empty());
        }, customTaskExecutor);
    }

    @JsonRequest("textDocument/rangeReformatWithStat")
    default CompletableFuture<BatchFixResult.BatchResultJson> rangeReformatWithStat(RangeReFormateVo vo) {
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("document/rangeReformatWithStat");
            if (vo == null) {
                LOGGER.error("Invalid parameter: null");
                return new BatchFixResult.BatchResultJson();
            }
            // The Tuple2 carries the start line as left and the end line as right, matching how
            // doReformat unpacks it.
            Tuple2<Integer,Integer> tuple2 = new Tuple2<>(vo.getStartLine(), vo.getEndLine());
            return reformatWithStat(vo.getUri(),Optional.of(tuple2));
        }, customTaskExecutor);
    }

    /**
     * The cached results are read before formatting, so they serve as the "before" warnings. A
     * FixBotException anywhere in the format-and-check path is logged, and the JSON of an empty
     * BatchFixResult is returned instead.
     */
    default BatchFixResult.BatchResultJson reformatWithStat(String fileUri,Optional<Tuple2<Integer, Integer>> range) {
        List<CheckResult> actionsBefore = FixitsCache.get(fileUri);
        BatchFixResult formatResult = new BatchFixResult();
        try {
            formatResult = doReformatWithStat(fileUri, actionsBefore,range);
        } catch (FixBotException e) {
            LOGGER.error("Error on reformatWithStat: ", e);
        }
        return formatResult.getJsonObject();
    }


    @JsonRequest("textDocument/folderReformatWithStat")
    default CompletableFuture<List<BatchFixResult.BatchResultJson>> folderReformatWithStat(String[] args) {
        // Unlike the single-file requests, this handler does all formatting on the calling thread
        // and blocks until every file is done; only the handover of the filled list goes through
        // supplyAsync. Files are listed recursively from the folder URI's path.
        LOGGER.info("document/folderReformatWithStat");
        if (args == null || args.length < 1) {
            LOGGER.error("Invalid parameter: {}", Arrays.toString(args));
            return CompletableFuture.supplyAsync(Collections::emptyList);
        }
        String uri = args[0];
        String path = UriUtil.getPath(uri);
        File file = new File(path);
        List<String> fileList = FileUtil.listFileUris(file, true);
        LOGGER.info("to be formatted file size:{}", fileList.size());
        if (fileList.isEmpty()) {
            return CompletableFuture.supplyAsync(Collections::emptyList);
        }

        // The pool size is the file count capped at processors plus one. For example, 3 files on 8
        // processors give min(3, 9) = 3 threads, while 40 files give 9.
        int threadNum = Math.min(fileList.size(), Runtime.getRuntime().availableProcessors() + 1);
        ForkJoinPool filePool = new ForkJoinPool(threadNum);
        // Workers add results concurrently, hence the synchronized list; its order follows
        // completion, not the order of fileList.
        List<BatchFixResult.BatchResultJson> result = Collections.synchronizedList(new ArrayList<>());
        // There is one latch count per file. countDown sits in finally, so a worker that throws
        // still releases the wait.
        CountDownLatch countDownLatch = new CountDownLatch(fileList.size());
        for (String fileUri : fileList) {
            CompletableFuture.runAsync(() -> {
                try {
                    // reformatWithStat catches FixBotException itself, so a file that fails to
                    // format still contributes an empty result entry.
                    result.add(reformatWithStat(fileUri, Optional.empty()));
                } finally {
                    LOGGER.info("finished to reformat file {}", fileUri);
                    countDownLatch.countDown();
                }
            }, filePool);
        }
        try {
            // If the thread is interrupted, the wait ends early, the error is logged, and whatever
            // results have arrived so far are returned.
            countDownLatch.await();
        } catch (InterruptedException e) {
            LOGGER.error(e);
        } finally {
            // Shutdown after the wait accepts no new tasks, so the pool's threads end once the
            // submitted work is done.
            filePool.shutdown();
        }
        return CompletableFuture.supplyAsync(() -> result);
    }

    /**
     * @param uri          单文件uri
     * @param actionsBefore format之前的CodeAction
     * @param range        格式化的行范围，为空时格式化整个文件
     * @return 格式化相关统计信息
     */
    default BatchFixResult doReformatWithStat(String uri, List<CheckResult> actionsBefore,
                                              Optional<Tuple2<Integer, Integer>> range) throws FixBotException {
        // The file must be formatted on disk first. The content reread afterwards drives both the
        // whole-document replacement CodeAction and the re-check.
        BatchFixResult formatResult = new BatchFixResult();

        // format
        doReformat(uri, true, range);
        String formattedContent;
        try {
            formattedContent = FileUtil.getUriFileContent(uri);
            // 整文件替换codeAction
            CodeAction formatCodeAction = BatchUtil.getDocumentReplacementCodeAction(uri, formattedContent);
            formatResult.setAction(formatCodeAction);
        } catch (IOException e) {
            throw new FixBotException(e.getMessage());
        }

        // The re-check runs on the formatted text held in memory and goes through
        // getBaseTextDocumentService with merge keys, yielding the "after" list for comparison.
        FileCheckTask fileCheckTask = new FileCheckTask(uri, formattedContent);
        List<CheckResult> actionsAfter;
        try {
            // check
            actionsAfter = getBaseTextDocumentService().getFileCheckResultWithMergeKey(fileCheckTask);
        } catch (IOException | FixBotException e) {
            throw new FixBotException(e.getMessage());
        }
        LOGGER.info("generating fix statistics, {} warnings before, {} warnings after", actionsBefore.size(),
                actionsAfter.size());

        // BatchFixStat compares the before and after lists, and its fixed code actions are what
        // the log reports as warnings fixed.
        BatchFixStat stat = new BatchFixStat(actionsBefore, actionsAfter);
        formatResult.setStat(stat);
        LOGGER.info("Reformat fixed {} warnings in total", stat.getFixedCodeActions().size());
        return formatResult;
    }
    
    /**
     * Each implementation must supply the text document service that doReformatWithStat uses to
     * re-check formatted files.
     */
    BaseTextDocumentService getBaseTextDocumentService();

    /**
     * Passes the rule set configuration and the clang-format config directory from EnvConsts to
     * ClangformatUtils.updateFormatConfigFile.
     */
    default void updateClangTidyFormatConfigFile(JsonConfiguration jsonConfiguration)
            throws FixBotUninitializedException {
        EnvConsts instance = EnvConsts.getInstance(); 
        ClangformatUtils.updateFormatConfigFile(instance.getClangFormatConfigDir(), jsonConfiguration);
    }

    default void updateClangTidyFormatConfigFile(String configUri, JsonConfiguration jsonConfiguration)
            throws FixBotException {
        // The rule-set config file is still regenerated when the custom config is rejected. The
        // failure is raised only afterwards, so a caller sees the exception after the write has
        // already happened.
        boolean isSuccess = ClangformatUtils.updateCustomFormatConfig(configUri);
        updateClangTidyFormatConfigFile(jsonConfiguration);

        if(!isSuccess)
            throw new FixBotException("Bad format config file " + configUri);
    }
}
