/*
 * Provides the shared skeleton of an LSP server, whose concrete subclass supplies the document
 * service type and project-specific setup. On initialize it records the workspace root, then runs
 * the subclass hook. It then advertises full-text document sync and code actions, with the other
 * listed features switched off. After connect, the client handle goes to the document service.
 * That service's FIFO scheduler runs the file check tasks, which are queued individually or
 * re-queued for every cached URI. Code actions and batch fixes are served from the cached fix
 * results. The process exit code depends on call order: shutdown before exit yields 0, while exit
 * alone yields 1.
 */
package com.huawei.fixbot.common.lsp;

import com.huawei.fixbot.common.batch.BatchFixResult;
import com.huawei.fixbot.common.batch.BatchUtil;
import com.huawei.fixbot.common.lsp.controller.BatchController;
import com.huawei.fixbot.common.lsp.controller.HeartBeatController;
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
 * LSP 实现
 */
public abstract class BaseLanguageServer<MyDocumentService extends BaseTextDocumentService>
    implements LanguageServer, LanguageClientAware, BatchController, HeartBeatController {
    private static final Logger LOGGER = LogManager.getLogger(BaseLanguageServer.class);
    private final BaseWorkspaceService workspaceService;
    /**
     * 代码变更监控处理服务
     */
    protected final MyDocumentService textDocumentService;
    /**
     * This is the process exit status. It starts at 1, so an exit without a prior shutdown reports
     * failure; shutdown sets it to 0.
     */
    private int errorCode = 1;
    private LanguageClient client;
    /**
     * Stays null until initialize runs, and also stays null if the client sends no root URI.
     */
    private String rootPath;
    private String rootUri;

    public BaseLanguageServer(MyDocumentService textDocumentService, BaseWorkspaceService workspaceService) {
        this.textDocumentService = textDocumentService;
        this.workspaceService = workspaceService;
    }

    /**
     * 初始化客户端
     *
     * @param initializeParams 初始化参数
     * @return 回应
     */
    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams initializeParams) {
        final InitializeResult initializeResult;
        initializeResult = new InitializeResult(new ServerCapabilities());
        // Runs synchronously before the response is built, so the root fields and the subclass
        // configuration are already set when the future is returned.
        initProject(initializeParams);
        // 设置文件的更新情况为全部同步
        final TextDocumentSyncOptions textDocumentSyncOptions = new TextDocumentSyncOptions();
        textDocumentSyncOptions.setOpenClose(true);
        // With `Full` sync, the client sends the whole document text on each change rather than
        // incremental edits.
        textDocumentSyncOptions.setChange(TextDocumentSyncKind.Full);
        // `forLeft(true)` asks for save notifications using the plain boolean form, with no save
        // options.
        textDocumentSyncOptions.setSave(Either.forLeft(true));
        initializeResult.getCapabilities().setTextDocumentSync(textDocumentSyncOptions);
        // 则不需要点击变量的时候，高亮显示所有使用的地方了
        initializeResult.getCapabilities().setDocumentHighlightProvider(false);
        // 则不会支持代码的格式化功能了
        initializeResult.getCapabilities().setDocumentFormattingProvider(false);
        initializeResult.getCapabilities().setDocumentRangeFormattingProvider(false);
        // 则不会在函数浏览中出现自定义的函数
        initializeResult.getCapabilities().setDocumentSymbolProvider(false);
        // 不支持变量的前后进行查询捆绑跳转支持
        initializeResult.getCapabilities().setReferencesProvider(false);
        initializeResult.getCapabilities().setDefinitionProvider(false);
        initializeResult.getCapabilities().setWorkspaceSymbolProvider(false);
        // Code actions are the only language feature advertised here; the fixes are served to the
        // client through them.
        initializeResult.getCapabilities().setCodeActionProvider(true);
        // The result is already complete, so `supplyAsync` only wraps it in a future on the common
        // pool.
        return CompletableFuture.supplyAsync(() -> initializeResult);
    }

    /**
     * 停止服务
     *
     * @return 回应
     */
    @Override
    public CompletableFuture<Object> shutdown() {
        // Shutdown only changes the exit code; stopping the scheduler and ending the process
        // happen later in exit.
        errorCode = 0;
        return CompletableFuture.supplyAsync(Object::new);
    }

    /**
     * 退出服务
     */
    @Override
    public void exit() {
        // The scheduler is stopped before `System.exit`, using whichever code shutdown did or did
        // not set.
        textDocumentService.getFifoScheduler().stop();
        System.exit(errorCode);
    }

    /**
     * 获取文本监听处理服务类
     *
     * @return 文本监听处理服务类
     */
    @Override
    public TextDocumentService getTextDocumentService() {
        return textDocumentService;
    }

    /**
     * 获取工作空间处理服务类
     *
     * @return 工作空间处理服务类
     */
    @Override
    public WorkspaceService getWorkspaceService() {
        return workspaceService;
    }

    /**
     * 获取文本监听处理服务类
     *
     * @return 文本监听处理服务类
     */
    public BaseTextDocumentService getBaseTextDocumentService() {
        return textDocumentService;
    }

    /**
     * backend能够主动发送notification给client
     *
     * @param languageClient Client句柄
     */
    @Override
    public void connect(LanguageClient languageClient) {
        this.client = languageClient;
        // Forwards the client handle to the document service so that it can push notifications to
        // the client.
        textDocumentService.connect(this.client);
    }

    /**
     * 获取notebook文档处理服务
     *
     * @return notebook文档处理服务
     */
    @Override
    public NotebookDocumentService getNotebookDocumentService() {
        // Delegates to the interface's default implementation; this class adds no notebook support
        // of its own.
        return LanguageServer.super.getNotebookDocumentService();
    }

    /**
     * 取消进度条
     *
     * @param params 工作完成进度取消参数
     */
    @Override
    public void cancelProgress(WorkDoneProgressCancelParams params) {
        LOGGER.info("cancelProgress called");
    }

    /**
     * Notification from the client to the server indicating that the user wants to change the log level of
     * the server's output
     *
     * @param params 设置trace参数
     */
    @Override
    public void setTrace(SetTraceParams params) {
        LOGGER.info("setTrace called");
    }

    private void initProject(InitializeParams initializeParams) {
        rootUri = initializeParams.getRootUri();
        if (rootUri != null) {
            // Converts the URI to a file path only when one was given; otherwise `rootPath` stays
            // null.
            rootPath = UriUtil.getPath(rootUri);
        }
        LOGGER.info("rootUri {},rootPath {}", rootUri, rootPath);
        // Runs after the root fields are set, so the subclass hook can read `getRootPath` and
        // `getRootUri`.
        initCustomizedConf(initializeParams);
    }

    /**
     * 刷新所有tasks
     * 对所有ide侧 缓存中的uri 进行一次全部重新检测
     */
    public void recheckAllCachedFileAsync() {
        // 遍历所有的检测结果的uri，重新进行一次检测
        FixitsCache.getKeys().forEach(uri -> {
            try {
                // Each cached URI gets a new check task. An `IOException` for one URI is logged,
                // and the loop continues with the remaining URIs.
                textDocumentService.addFileCheckTaskAsync(new FileCheckTask(uri));
            } catch (IOException e) {
                LOGGER.error("error happened while recheck file {}", uri, e);
            }
        });
    }

    /**
     * This subclass hook runs inside initialize on the request thread, before the capabilities are
     * returned.
     */
    public abstract void initCustomizedConf(InitializeParams initializeParams);

    @Override
    public BatchFixResult.BatchResultJson doBatchFixWithStat(String uri) {
        // Runs the batch fix for this one URI through this server's document service and returns
        // only the JSON form of the statistics.
        return BatchUtil.batchFixWithStat(getBaseTextDocumentService(), uri).getJsonObject();
    }

    /**
     * 为定制化的ide侧提供该uri文件对应的所有已有code actions
     *
     * @param uri 文件的uri
     * @return 该文件对应的所有code actions
     */
    @JsonRequest(value = "textDocument/allCodeActions")
    public CompletableFuture<List<CodeAction>> allCodeActions(String uri) {
        LOGGER.info("textDocument/allCodeActions,{}", uri);
        // The cache lookup runs later on the common pool, so the list reflects the cache contents
        // at that moment, not at request time.
        return CompletableFuture.supplyAsync(() -> FixitsCache.getCodeActions(uri));
    }

    public LanguageClient getLanguageClient() {
        // Returns null until connect has been called.
        return this.client;
    }

    public String getRootPath() {
        return this.rootPath;
    }

    public String getRootUri() {
        return this.rootUri;
    }
}
