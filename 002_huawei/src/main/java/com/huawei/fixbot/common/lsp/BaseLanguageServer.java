/*
 * Implements the server side of a Language Server Protocol session on top of LSP4J. On initialize
 * it records the workspace root, advertises full-text document sync plus code actions, and passes
 * document traffic to the text document service supplied by the subclass. The client arrives
 * through connect and is forwarded to that service, which uses it to publish diagnostics. Shutdown
 * sets the exit status to 0, and exit then stops the check scheduler and ends the JVM. Three extra
 * JSON-RPC requests expose a heartbeat, a batch fix over one path, and the cached code actions of
 * a file.
 */
package com.huawei.fixbot.common.lsp;

import com.huawei.fixbot.common.batch.BatchFixResult;
import com.huawei.fixbot.common.batch.BatchUtil;
import com.huawei.fixbot.common.scheduler.HeartBeatListener;
import com.huawei.fixbot.common.scheduler.task.FileCheckTask;
import com.huawei.fixbot.common.utils.FixitsCache;
import com.huawei.fixbot.common.utils.UriUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.SetTraceParams;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.WorkDoneProgressCancelParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.NotebookDocumentService;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * 抽象语言服务器，子类主要用于初始化特定语言的textDocument相关服务.
 */
public abstract class BaseLanguageServer implements LanguageServer, LanguageClientAware {
    /**
     * logger.
     */
    private static final Logger LOGGER = LogManager.getLogger(BaseLanguageServer.class);

    /**
     * 心跳监听器.
     */
    protected final HeartBeatListener heartBeatListener = new HeartBeatListener();

    /**
     * Returned unchanged by getWorkspaceService; this class adds no behaviour to it.
     */
    private final BaseWorkspaceService workspaceService;

    /**
     * Used by several requests here: it owns the FIFO check scheduler that exit stops, and it
     * receives the recheck tasks queued by recheckAllCachedFileAsync.
     */
    private final BaseTextDocumentService textDocumentService;

    /**
     * Process exit status used by exit. It starts at 1, so an exit without a prior shutdown ends
     * the process with status 1; shutdown sets it to 0.
     */
    private int errorCode = 1;

    /**
     * Stays null until connect runs.
     */
    private LanguageClient client;

    /**
     * Filesystem path derived from rootUri by UriUtil; remains null when the client sends no root
     * URI.
     */
    private String rootPath;

    private String rootUri;


    /**
     * 构造方法.
     *
     * @param textDocumentService 文档服务
     * @param workspaceService    工作区服务
     */
    public BaseLanguageServer(final BaseTextDocumentService textDocumentService,
            final BaseWorkspaceService workspaceService) {
        this.textDocumentService = textDocumentService;
        this.workspaceService = workspaceService;
    }

    /**
     * 处理initialize请求，初始化项目信息并返回服务器能力.
     *
     * @param initializeParams InitializeParams
     * @return CompletableFuture<InitializeResult> 服务器端初始化结果
     */
    @Override
    public CompletableFuture<InitializeResult> initialize(final InitializeParams initializeParams) {
        // Root and subclass configuration are set up synchronously inside this request, before the
        // capabilities are built.
        initProject(initializeParams);
        final InitializeResult initializeResult = new InitializeResult(new ServerCapabilities());
        final TextDocumentSyncOptions textDocumentSyncOptions = new TextDocumentSyncOptions();
        textDocumentSyncOptions.setOpenClose(true);
        // Full sync makes each didChange carry the whole document text, which the text document
        // service relies on when it treats the last change event as the new content.
        textDocumentSyncOptions.setChange(TextDocumentSyncKind.Full);
        // Left(true) asks the client to send didSave notifications.
        textDocumentSyncOptions.setSave(Either.forLeft(true));
        initializeResult.getCapabilities().setTextDocumentSync(textDocumentSyncOptions);
        initializeResult.getCapabilities().setDocumentHighlightProvider(false);
        initializeResult.getCapabilities().setDocumentFormattingProvider(false);
        initializeResult.getCapabilities().setDocumentRangeFormattingProvider(false);
        initializeResult.getCapabilities().setDocumentSymbolProvider(false);
        initializeResult.getCapabilities().setReferencesProvider(false);
        initializeResult.getCapabilities().setDefinitionProvider(false);
        initializeResult.getCapabilities().setWorkspaceSymbolProvider(false);
        // Code actions are the only feature advertised beyond sync; every other provider listed
        // here is switched off.
        initializeResult.getCapabilities().setCodeActionProvider(true);
        // The result is already built; supplyAsync only wraps it in a future completed on the
        // common pool.
        return CompletableFuture.supplyAsync(() -> initializeResult);
    }

    /**
     * shutdown.
     *
     * @return CompletableFuture<Object>
     */
    @Override
    public CompletableFuture<Object> shutdown() {
        // Marks a clean shutdown so the following exit ends with status 0.
        errorCode = 0;
        return CompletableFuture.supplyAsync(Object::new);
    }

    /**
     * exit.
     */
    @Override
    public void exit() {
        // Stops the check scheduler first, then terminates the JVM with the status recorded by
        // shutdown.
        textDocumentService.getFifoScheduler().stop();
        System.exit(errorCode);
    }


    /**
     * getTextDocumentService.
     *
     * @return TextDocumentService
     */
    @Override
    public TextDocumentService getTextDocumentService() {
        return textDocumentService;
    }

    /**
     * getWorkspaceService.
     *
     * @return WorkspaceService
     */
    @Override
    public WorkspaceService getWorkspaceService() {
        return workspaceService;
    }

    /**
     * 获取BaseTextDocumentService实例.
     *
     * @return BaseTextDocumentService
     */
    public BaseTextDocumentService getBaseTextDocumentService() {
        return textDocumentService;
    }

    /**
     * connect.
     *
     * @param languageClient client
     */
    @Override
    public void connect(final LanguageClient languageClient) {
        this.client = languageClient;
        // Forwarded so the document service publishes diagnostics through the same client.
        textDocumentService.connect(client);
    }

    /**
     * getNotebookDocumentService.
     *
     * @return NotebookDocumentService
     */
    @Override
    public NotebookDocumentService getNotebookDocumentService() {
        // Delegates to the LanguageServer interface default instead of providing a notebook
        // service.
        return LanguageServer.super.getNotebookDocumentService();
    }


    /**
     * cancelProgress.
     *
     * @param params WorkDoneProgressCancelParams
     */
    @Override
    public void cancelProgress(final WorkDoneProgressCancelParams params) {
        // Cancellation is only logged; no running check is cancelled.
        LOGGER.info("cancelProgress called");
    }

    /**
     * setTrace.
     *
     * @param params SetTraceParams
     */
    @Override
    public void setTrace(final SetTraceParams params) {
        LOGGER.info("setTrace called");
    }

    /**
     * Converts the root URI to a path only when one is present, then lets the subclass read its
     * own settings from the same parameters.
     */
    private void initProject(final InitializeParams initializeParams) {
        this.rootUri = initializeParams.getRootUri();
        if (this.rootUri != null) {
            this.rootPath = UriUtil.getPath(this.rootUri);
        }
        LOGGER.info("rootUri {},rootPath {}", rootUri, rootPath);
        initCustomizedConf(initializeParams);
    }

    /**
     * 重新检测缓存文件.
     *
     */
    public void recheckAllCachedFileAsync() {
        // Queues a fresh check for every URI currently in the fixit cache. An IOException from
        // building a task is logged for that URI, and the remaining files are still queued.
        FixitsCache.getKeys().forEach(uri -> {
            try {
                this.textDocumentService.addFileCheckTaskAsync(new FileCheckTask(uri));
            } catch (IOException e) {
                LOGGER.error("error happened while recheck file {}", uri, e);
            }
        });
    }

    /**
     * 初始化自定义配置信息,子类按需实现.
     *
     * @param initializeParams InitializeParams
     */
    public abstract void initCustomizedConf(InitializeParams initializeParams);


    /**
     * 心跳功能.
     *
     * @param args null
     * @return "heartbeat ok"
     */
    @JsonRequest(value = "heartBeat")
    public CompletableFuture<String> heartBeat(String[] args) {
        // Records the beat on the listener before answering; the arguments are ignored.
        heartBeatListener.beat();
        return CompletableFuture.supplyAsync(() -> "heartbeat ok");
    }

    /**
     * 自定义 BatchFixWithStat 功能.
     *
     * @param args 指定文件目录路径
     * @return fix结果
     */
    @JsonRequest(value = "textDocument/batchFixWithStat")
    public CompletableFuture<BatchFixResult.BatchResultJson> batchCheckWithStat(String[] args) {
        // Exactly one argument, the path to process, is accepted; null or any other count returns
        // an empty result object instead of failing.
        if (args == null || args.length != 1) {
            LOGGER.error("args is Invalid ");
            return CompletableFuture.supplyAsync(BatchFixResult.BatchResultJson::new);
        }
        final String uri = args[0];
        LOGGER.info("textDocument/batchFixWithStat,{}", uri);
        // The method reference evaluates BatchUtil.batchFixWithStat right away on the request
        // thread. Only the getJsonObject conversion is deferred into the future.
        return CompletableFuture.supplyAsync(BatchUtil.batchFixWithStat(getBaseTextDocumentService(), uri)::getJsonObject);

    }


    /**
     * 获取指定文件的所有fix.
     *
     * @param uri 文件URI
     * @return CodeAction List
     */
    @JsonRequest(value = "textDocument/allCodeActions")
    public CompletableFuture<List<CodeAction>> allCodeActions(String uri) {
        LOGGER.info("textDocument/allCodeActions,{}", uri);
        // Returns every cached action for the file, without the diagnostic filter that codeAction
        // applies.
        return CompletableFuture.supplyAsync(() -> FixitsCache.getCodeActions(uri));
    }

    public LanguageClient getLanguageClient() {
        return client;
    }

    /**
     * Null when initialize received no root URI.
     */
    public String getRootPath() {
        return rootPath;
    }

    public String getRootUri() {
        return rootUri;
    }

}
