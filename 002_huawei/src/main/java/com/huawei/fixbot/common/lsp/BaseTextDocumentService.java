/*
 * Runs code checks for documents and publishes the results as LSP diagnostics. Open, change and
 * save notifications become FileCheckTasks on a FIFO scheduler whose consumer is analysis.
 * analysis writes the content to a temp file, asks the subclass for code actions, stores them with
 * merge keys in FixitsCache and publishes the diagnostics derived from that cache; codeAction
 * later answers from the same cache. didChange first passes a typing filter whose state sits in
 * static maps shared by all instances. Changes that look like continuous typing are held back, and
 * a daemon thread started at class load replays the latest held change once CHECK_DELAY
 * milliseconds pass with no newer change.
 */
package com.huawei.fixbot.common.lsp;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.entity.CheckLevel;
import com.huawei.fixbot.common.exception.FixBotException;
import com.huawei.fixbot.common.mergekey.CheckResult;
import com.huawei.fixbot.common.mergekey.FunctionRange;
import com.huawei.fixbot.common.mergekey.MergeKeyUtils;
import com.huawei.fixbot.common.scheduler.FIFOScheduler;
import com.huawei.fixbot.common.scheduler.task.FileCheckTask;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.FixitsCache;
import com.huawei.fixbot.common.utils.LspUtil;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * TextDocumentService抽象类.
 */
public abstract class BaseTextDocumentService implements TextDocumentService, LanguageClientAware {
    /**
     * logger.
     */
    private static final Logger LOGGER = LogManager.getLogger(BaseTextDocumentService.class);

    /**
     * Guards LASTTEST_INTERCEPTED_EVENT_MAP, which both the notification handlers and the
     * interceptor thread touch.
     */
    private static final Object LOCK = new Object();
    /**
     * Per-URI record of the last change seen by shouldDoCodeCheck: its time, text length and
     * whitespace count. An entry stays until removeDocument, for example on didClose.
     */
    private static final HashMap<String, DocumentChangeData> DOCUMENT_LAST_CHANGE_TIME_MAP = new HashMap<>();
    /**
     * Per-URI latest held-back change. An entry lasts until a later change is checked at once, the
     * interceptor thread replays it, or the document is closed.
     */
    private static final Map<String, InterceptData> LASTTEST_INTERCEPTED_EVENT_MAP = new HashMap<>();
    /**
     * Debounce window in milliseconds and also the interceptor's sleep interval. Because it is
     * static, setCheckDelay affects every service instance.
     */
    private static long CHECK_DELAY = 1000L;


    /**
     * lsp 客户端.
     */
    protected LanguageClient client;

    /**
     * FIFO调度器，处理code check任务.
     */
    protected FIFOScheduler fifoScheduler;

    /**
     * latest file content.
     */
    private HashMap<String, String> latestContentMap = new HashMap<>();


    static {
        // Starts a single interceptor thread per class load, shared by all instances because the
        // held-back event map is static.
        new InterceptorThread().start();
    }


    /**
     * BaseTextDocumentService的构造方法,在构造过程中初始化fifoScheduler.
     */
    public BaseTextDocumentService() {
        final Consumer<FileCheckTask> fileCheckFunction = this::analysis;
        // The scheduler's consumer is analysis on this instance, so every queued task is checked
        // by this service.
        this.fifoScheduler = new FIFOScheduler(fileCheckFunction);
        this.fifoScheduler.start();
    }

    /**
     * connect.
     *
     * @param client lsp
     */
    @Override
    public void connect(final LanguageClient client) {
        this.client = client;
    }

    /**
     * 文件打开后，异步请求服务端对当前文件进行codeCheck.
     *
     * @param didOpenTextDocumentParams DidOpenTextDocumentParams
     */
    @Override
    public void didOpen(final DidOpenTextDocumentParams didOpenTextDocumentParams) {
        LOGGER.info(">> textDocument/didOpen");
        final String uri = didOpenTextDocumentParams.getTextDocument().getUri();
        try {
            // Reads the file from disk by URI instead of taking the text sent with the
            // notification, then queues it directly without the typing filter.
            final String context = FileUtil.getUriFileContent(uri);
            fifoScheduler.addTask(new FileCheckTask(uri, context));
        } catch (final IOException e) {
            LOGGER.error("textDocument/didOpen: error occurred while writing to temp file, the uri is {},"
                    + " Exception {}", uri, e.getMessage());
        }
    }

    /**
     * change.
     *
     * @param didChangeTextDocumentParams DidChangeTextDocumentParams
     */
    @Override
    public void didChange(final DidChangeTextDocumentParams didChangeTextDocumentParams) {
        LOGGER.info(">> textDocument/didChange");
        // When a change is skipped as typing, shouldDoCodeCheck has already stored it so the
        // interceptor thread can check it later.
        if (!shouldDoCodeCheck(didChangeTextDocumentParams)) {
            LOGGER.info("Skipping check due to consecutive typing");
            return;
        }
        didChangeNoFilter(didChangeTextDocumentParams);
    }

    /**
     * Shared by didChange and the interceptor's replay; it applies no filter.
     */
    private void didChangeNoFilter(final DidChangeTextDocumentParams didChangeTextDocumentParams) {
        final VersionedTextDocumentIdentifier documentItem = didChangeTextDocumentParams.getTextDocument();
        final List<TextDocumentContentChangeEvent> contentChanges = didChangeTextDocumentParams.getContentChanges();
        // Requires at least one change event. The last event's text is taken as the whole
        // document, as under the full sync advertised at initialize.
        final String lastEditionText = contentChanges.get(contentChanges.size() - 1).getText();
        final String uri = documentItem.getUri();
        synchronized (latestContentMap) {
            latestContentMap.put(uri, lastEditionText);
        }
        // The client's document version travels with the task so the diagnostics are tied to that
        // version.
        final Integer version = didChangeTextDocumentParams.getTextDocument().getVersion();
        this.addFileCheckTaskAsync(new FileCheckTask(uri, lastEditionText, version));
    }

    /**
     * close.
     *
     * @param didCloseTextDocumentParams DidCloseTextDocumentParams
     */
    @Override
    public void didClose(final DidCloseTextDocumentParams didCloseTextDocumentParams) {
        LOGGER.info(">> textDocument/didClose");
        final String uri = didCloseTextDocumentParams.getTextDocument().getUri();
        // Drops the cached fixits and the latest content, clears the file's diagnostics on the
        // client, then removes the typing-filter state so a held-back change is not replayed after
        // close.
        FixitsCache.remove(uri);
        synchronized (latestContentMap) {
            if (latestContentMap.containsKey(uri)) {
                latestContentMap.remove(uri);
            }
        }
        // An empty list clears any diagnostics published earlier for this file.
        client.publishDiagnostics(new PublishDiagnosticsParams(uri, Collections.emptyList()));
        //remove timeStamp
        removeDocument(didCloseTextDocumentParams.getTextDocument().getUri());
    }

    /**
     * didSave.
     *
     * @param didSaveTextDocumentParams DidSaveTextDocumentParams
     */
    @Override
    public void didSave(final DidSaveTextDocumentParams didSaveTextDocumentParams) {
        LOGGER.info(">> textDocument/didSave");
        final String uri = didSaveTextDocumentParams.getTextDocument().getUri();
        try {
            // Re-reads the saved file from disk. The null version makes analysis publish without a
            // version.
            final String context = FileUtil.getUriFileContent(uri);
            addFileCheckTaskAsync(new FileCheckTask(uri, context, null));
        } catch (final IOException e) {
            LOGGER.error("textDocument/didSave: error occurred while writing to temp file, the uri is {}", uri);
        }
    }

    /**
     * 用户点击check result后，提供code fix列表.
     *
     * @param params CodeActionParams
     * @return CompletableFuture<List < Either < Command, CodeAction>>>
     */
    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(final CodeActionParams params) {
        LOGGER.info(">> textDocument/CodeAction params :{}", GsonUtil.getGson().toJson(params));
        final String uri = params.getTextDocument().getUri();
        final List<Diagnostic> diagnostics = params.getContext().getDiagnostics();
        // Only the diagnostics the client sent in the request context are matched against the
        // cache.
        return CompletableFuture.supplyAsync(() -> getCodeCheckCodeActions(uri, diagnostics));
    }


    /**
     * The version is optional in PublishDiagnosticsParams; null selects the constructor without
     * it.
     */
    private void publishDiagnostics(final String uri, final List<Diagnostic> diagnostics, final Integer version) {
        if (version != null) {
            this.client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics, version));
        } else {
            this.client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics));
        }
    }

    /**
     * 根据缓存信息，生成CodeAction.
     *
     * @param uri         String
     * @param diagnostics List<Diagnostic>
     * @return codeAction响应结果
     */
    public List<Either<Command, CodeAction>> getCodeCheckCodeActions(final String uri,
            final List<Diagnostic> diagnostics) {
        // Cached actions are narrowed to those matching the given diagnostics, then converted to
        // LSP's Command-or-CodeAction union.
        final List<CodeAction> codeActions = FixitsCache.getCodeActions(uri, diagnostics);
        return LspUtil.toCodeActionResponse(codeActions);
    }

    /**
     * 根据缓存信息，生成CodeAction.
     *
     * @param uri uri String
     * @return codeAction响应结果
     */
    public List<Either<Command, CodeAction>> getCodeCheckCodeActions(final String uri) {
        final List<CodeAction> codeActions = FixitsCache.getCodeActions(uri);
        return LspUtil.toCodeActionResponse(codeActions);
    }

    /**
     * 同步code check方法，子类需要实现该方法，返回code fixit.
     *
     * @param tempUri  临时文件
     * @param fileName 文件名
     * @return code fixit list
     */
    @Nonnull
    public abstract List<CodeAction> getCodeActions(String tempUri, final String fileName);

    /**
     * 按检查级别同步code check，默认不区分级别，需要区分的子类覆盖该方法.
     *
     * @param tempUri    临时文件
     * @param fileName   文件名
     * @param checkLevel 触发检查的级别
     * @return code fixit list
     */
    public List<CodeAction> getCodeActions(String tempUri, final String fileName, CheckLevel checkLevel) {
        return getCodeActions(tempUri, fileName);
    }

    /**
     * 同步收集document code check数据.
     *
     * @param fileCheckTask FileCheckTask
     * @return code fixit list
     */
    public List<CodeAction> getFileCheckResult(final FileCheckTask fileCheckTask) throws IOException, FixBotException {
        final String uri = fileCheckTask.getFileUri();
        final String content = fileCheckTask.getLatestContent();
        // The subclass checks a temp file holding the task content instead of the file at uri; a
        // null temp URI aborts with FixBotException.
        final String tempUri = FileUtil.writeSourceCodeTempFile(uri, content);
        if (tempUri == null) {
            throw new FixBotException("unable to write temp file");
        }
        final List<CodeAction> result = getCodeActions(tempUri, uri, fileCheckTask.getCheckLevel());
        Files.delete(Path.of(URI.create(tempUri)));
        return result;
    }

    /**
     * 同步收集document code check数据,返回带merge key的结果.
     *
     * @param fileCheckTask FileCheckTask
     * @return code fixit list
     */
    public List<CheckResult> getFileCheckResultWithMergeKey(final FileCheckTask fileCheckTask)
            throws IOException, FixBotException {
        final String uri = fileCheckTask.getFileUri();
        final String content = fileCheckTask.getLatestContent();
        // Function ranges come from the same content that is checked; with the default empty list,
        // merge keys are built without them.
        final List<FunctionRange> functionRanges = getFunctionRange(content, uri);
        final String tempUri = FileUtil.writeSourceCodeTempFile(uri, content);
        if (tempUri == null) {
            throw new FixBotException("unable to write temp file");
        }
        final List<CodeAction> codeActions = getCodeActions(tempUri, uri, fileCheckTask.getCheckLevel());
        final List<CheckResult> checkResults = new ArrayList<>();
        final Language language = FileUtil.getLanguage(uri);
        // Each action is paired with a merge key generated from this service, the original uri,
        // the content, the function ranges and the file's language.
        codeActions.forEach(action -> checkResults.add(new CheckResult(action,
                MergeKeyUtils.generateMergeKey(this, action, uri, content, functionRanges, language))));
        Files.delete(Path.of(URI.create(tempUri)));
        return checkResults;
    }

    /**
     * 收集给定的代码段中所有方法的方法范围, 主要用以merge key计算.
     *
     * @param content String
     * @param uri     String
     * @return List<FunctionRange>
     */
    public List<FunctionRange> getFunctionRange(final String content, final String uri) {
        // Default yields no ranges; subclasses that can locate functions override it.
        return Collections.emptyList();
    }

    /**
     * 对指定uri的文件进行code check，并将结果放入缓存.
     *
     * @param fileCheckTask fileCheckTask
     */
    public void analysis(final FileCheckTask fileCheckTask) {
        final long startTime = System.currentTimeMillis();
        final String uri = fileCheckTask.getFileUri();
        try {
            // An intercepted file is not checked. Its cache entry becomes an empty list, and the
            // diagnostics derived from it are published, clearing earlier ones.
            if (isIntercepted(uri)) {
                FixitsCache.put(uri, new ArrayList<>());
                publishDiagnostics(uri, FixitsCache.getDiagnostics(uri), null);
                return;
            }

            // An IOException or FixBotException from here on is logged and leaves the previous
            // cache entry and diagnostics in place.
            final List<CheckResult> checkResults = getFileCheckResultWithMergeKey(fileCheckTask);
            // The cache is updated even when the task was stopped, so code actions reflect the
            // newest finished check; only publishing is skipped.
            FixitsCache.put(uri, checkResults);
            final List<Diagnostic> diagnostics = FixitsCache.getDiagnostics(uri);
            if (fileCheckTask.getIsStopped().get()) {
                LOGGER.info("FileCheckTask:{} is stopped and do not publishDiagnostics to client", fileCheckTask);
                return;
            }
            final Integer version = fileCheckTask.getVersion();
            if (version != null) {
                this.client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics, version));
            } else {
                this.client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics));
            }
        } catch (final IOException | FixBotException exception) {
            LOGGER.error("exception: {}", exception.getMessage());
        }
        LOGGER.info("check file: {}  \n used time: {} mills", fileCheckTask, (System.currentTimeMillis() - startTime));
    }

    public FIFOScheduler getFifoScheduler() {
        return fifoScheduler;
    }

    /**
     * 将code check task加入fifo listened队列.
     *
     * @param fileCheckTask FileCheckTask
     */
    public void addFileCheckTaskAsync(FileCheckTask fileCheckTask) {
        this.fifoScheduler.addTask(fileCheckTask);
    }

    /**
     * should open code check
     *
     * @param didChangeTextDocumentParams e
     * @return true should open ;false should no change
     */
    public boolean shouldDoCodeCheck(DidChangeTextDocumentParams didChangeTextDocumentParams) {
        // Returns true when the change should be checked now. Example with CHECK_DELAY 1000: the
        // first change for a URI is checked, and so is a change more than 1000 ms after the
        // previous one. Otherwise the change is stored for replay, but it is still checked now if
        // its length differs from the previous one by anything but 1, or if the whitespace count
        // changed. Typing a letter 200 ms after the last change, with length 100 to 101 and spaces
        // 20 to 20, returns false.
        final List<TextDocumentContentChangeEvent> events = didChangeTextDocumentParams.getContentChanges();
        // Nothing to inspect; the change is dropped without storing any state.
        if (events == null || events.isEmpty()) {
            return false;
        }

        // only the last change event is considered
        final String newFragment = events.get(events.size() - 1).getText();
        final Long spacesCount = countWhiteSpaces(newFragment);
        final int documentLength = newFragment.length();
        DocumentChangeData curChange =
                new DocumentChangeData(System.currentTimeMillis(), documentLength, spacesCount);

        LOGGER.info("Current Change has {} WHITESPACES and {} CHARS", spacesCount, documentLength);

        final String uri = didChangeTextDocumentParams.getTextDocument().getUri();
        // if no data, this is the first request
        if (!DOCUMENT_LAST_CHANGE_TIME_MAP.containsKey(uri)) {
            DOCUMENT_LAST_CHANGE_TIME_MAP.put(uri, curChange);
            removeCachedEvent(uri);
            return true;
        }

        // if the last change was longer ago than the delay, check now
        long currentTimeMillis = System.currentTimeMillis();
        DocumentChangeData oldChangeData = DOCUMENT_LAST_CHANGE_TIME_MAP.get(uri);
        LOGGER.info("Old Change has {} WHITESPACES and {} CHARS", oldChangeData.getDocumentSpacesCount(),
                oldChangeData.getDocumentLength());
        long timeFlowed = currentTimeMillis - oldChangeData.getChangeTime();
        // The newest change replaces the stored one before the decision, so timing is always
        // measured from the immediately preceding change, not from the last checked one.
        DOCUMENT_LAST_CHANGE_TIME_MAP.put(uri, curChange);

        if (timeFlowed > CHECK_DELAY) {
            removeCachedEvent(uri);
            return true;
        }

        // Stored before the length and whitespace tests. Each branch that returns true removes it
        // again, so it survives only when false is returned.
        cacheEvent(uri, new InterceptData(currentTimeMillis, this, didChangeTextDocumentParams));

        // if the length changed by more than one character, check now
        int sizeDelta = documentLength - oldChangeData.getDocumentLength();
        if (sizeDelta != 1 && sizeDelta != -1) {
            removeCachedEvent(uri);
            return true;
        }

        // a single character change without whitespace change is continuous typing
        long spacesChanged = spacesCount - oldChangeData.getDocumentSpacesCount();
        if (spacesChanged == 0L) {
            return false;
        } else {
            removeCachedEvent(uri);
            return true;
        }
    }

    /**
     * Uses Character.isWhitespace, so spaces, tabs and line breaks all count.
     */
    private static boolean shouldDoCheckWhenChanged(char c) {
        if (Character.isWhitespace(c)) {
            return true;
        }
        return false;
    }

    /**
     * Adapter for the IntStream from String.chars; each UTF-16 unit is cast to char.
     */
    private static boolean shouldDoCheckWhenChanged(int c) {
        return shouldDoCheckWhenChanged((char) c);
    }

    private static long countWhiteSpaces(String str) {
        return str.chars().filter(BaseTextDocumentService::shouldDoCheckWhenChanged).count();
    }

    private static void cacheEvent(String uri, InterceptData change) {
        synchronized (LOCK) {
            LASTTEST_INTERCEPTED_EVENT_MAP.put(uri, change);
        }
    }

    private static void removeCachedEvent(String uri) {
        synchronized (LOCK) {
            LASTTEST_INTERCEPTED_EVENT_MAP.remove(uri);
        }
    }

    /**
     * The held-back event is removed only when a change-time entry existed for the URI.
     */
    public static void removeDocument(String uri) {
        if (DOCUMENT_LAST_CHANGE_TIME_MAP.containsKey(uri)) {
            DOCUMENT_LAST_CHANGE_TIME_MAP.remove(uri);
            removeCachedEvent(uri);
        }
    }

    private static class InterceptorThread extends Thread {
        public InterceptorThread() {
            setDaemon(true);
            setName("FixBotCodeCheckInterceptor-Thread");
        }

        @Override
        public void run() {
            // Polls every CHECK_DELAY ms. An interrupt is only logged and the loop continues.
            while (true) {
                try {
                    sleep(CHECK_DELAY);
                } catch (final InterruptedException e) {
                    LOGGER.warn(e);
                }

                synchronized (LOCK) {
                    if (LASTTEST_INTERCEPTED_EVENT_MAP.size() > 0) {
                        final Set<Map.Entry<String, InterceptData>> entries = LASTTEST_INTERCEPTED_EVENT_MAP.entrySet();
                        final Iterator<Map.Entry<String, InterceptData>> iterator = entries.iterator();
                        while (iterator.hasNext()) {
                            final Map.Entry<String, InterceptData> next = iterator.next();
                            final InterceptData data = next.getValue();
                            // Example with CHECK_DELAY 1000: an event stored at t=5000 is skipped
                            // on a pass at t=5800 and replayed on the first pass at or after
                            // t=6000. Each new change replaces the entry, so only the last change
                            // of a burst is replayed.
                            if (System.currentTimeMillis() - data.getChangeTime() < CHECK_DELAY) {
                                continue;
                            }
                            // The replay runs on the common pool, outside the lock. The entry is
                            // removed in the same pass, so it is replayed only once.
                            CompletableFuture.runAsync(() -> consume(data));
                            iterator.remove();
                        }
                    }
                }
            }
        }

        private void consume(final InterceptData data) {
            LOGGER.info("Check the file {} that was intercepted last time:\n",
                    data.getChangeParams().getTextDocument().getUri());
            // Replays through didChangeNoFilter on the instance that received the change, so the
            // filter cannot hold it back again.
            data.getService().didChangeNoFilter(data.getChangeParams());
        }
    }

    public static long getCheckDelay() {
        return CHECK_DELAY;
    }

    public static void setCheckDelay(final long checkDelay) {
        // The interceptor reads the new value from its next sleep and comparison onward.
        CHECK_DELAY = checkDelay;
    }

    /**
     * Default identifies a rule by its rule name alone, ignoring tool and language.
     */
    public String getRuleId(String toolName, String ruleName, Language language) {
        return ruleName;
    }

    /**
     * 判断指定文件是否被拦截，被拦截时不做code check.
     */
    public abstract boolean isIntercepted(final String uri);


    /**
     * Definition requests always get an empty location list, matching the disabled definition
     * provider in initialize.
     */
    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params) {
        return CompletableFuture.supplyAsync(() -> Either.forLeft(Collections.emptyList()));
    }
}
