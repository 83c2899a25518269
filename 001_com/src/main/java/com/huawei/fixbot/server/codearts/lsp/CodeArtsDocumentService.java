/*
 * Runs static analyzers on a temporary copy of a document and turns their findings into LSP code
 * actions for the real URI. getCodeActions picks the language from the URI. JS-like languages go
 * to a SecFinder run. C and C++ go to both clang-tidy and CodeCheck, either one after the other or
 * in parallel through joinTask, depending on the EnvConsts CPU and memory flags. Results are
 * gathered in one list, and format-fix commands are then appended. Document events reach the base
 * service only while checking is enabled.
 */
package com.huawei.fixbot.server.codearts.lsp;

import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.clangtidy.ClangTidyRunner;
import com.huawei.fixbot.clangtidy.conf.ClangTidyCconfig;
import com.huawei.fixbot.clangtidy.conf.ClangTidyCppConfig;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetConfig;
import com.huawei.fixbot.codecheck.CodeCheckRuleSetObserver;
import com.huawei.fixbot.codecheckcdt.CodeCheckCdtUtil;
import com.huawei.fixbot.codecheckcdt.conf.CodeCheckCconfig;
import com.huawei.fixbot.codecheckcdt.conf.CodeCheckCppConfig;
import com.huawei.fixbot.codecheckjs.SecFinderArkTsRunner;
import com.huawei.fixbot.codecheckjs.SecFinderJslikeRunner;
import com.huawei.fixbot.codecheckjs.conf.JsLikeCodeCheckConfig;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.adapter.SarifAdapter;
import com.huawei.fixbot.common.entity.CheckLevel;
import com.huawei.fixbot.common.exception.FixBotUninitializedException;
import com.huawei.fixbot.common.exception.UnSupportedLanguageException;
import com.huawei.fixbot.common.interceptor.GlobInterceptor;
import com.huawei.fixbot.common.lsp.BaseTextDocumentService;
import com.huawei.fixbot.common.mergekey.FunctionRange;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetObserver;
import com.huawei.fixbot.common.scheduler.MemoryScheduler;
import com.huawei.fixbot.common.scheduler.task.FileCheckTask;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.server.codearts.common.EnvConsts;
import com.huawei.fixbot.server.codearts.conf.cdt.FixBotEngineCxxConfig;
import com.huawei.fixbot.server.codearts.conf.clangtidy.ClangTidyConfig;
import com.huawei.fixbot.server.codearts.conf.clangtidy.ClangTidyRuleSetConfig;
import com.huawei.fixbot.server.wecode.util.FormatCommandUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;

public class CodeArtsDocumentService extends BaseTextDocumentService {
    private static final Logger LOGGER = LogManager.getLogger(CodeArtsDocumentService.class);

    /**
     * 初始化语言和对应工具
     */
    public static final Map<Language, Map<String, FixBotRuleSetObserver>> LANGUAGE_TOOL_MAP = Map.of(Language.C, Map.of(ClangTidyCconfig.getInstance().getEngineName(), ClangTidyCconfig.getInstance(), CodeCheckCconfig.getInstance().getEngineName(), CodeCheckCconfig.getInstance()),
        Language.CPP, Map.of(ClangTidyCppConfig.getInstance().getEngineName(), ClangTidyCppConfig.getInstance(), CodeCheckCppConfig.getInstance().getEngineName(), CodeCheckCppConfig.getInstance()));

    @Override
    @Nonnull
    public List<CodeAction> getCodeActions(String tempFileUri, String uri) {
        // Defaults to the ALL level.
        return getCodeActions(tempFileUri, uri, CheckLevel.ALL);
    }

    @Override
    public List<CodeAction> getCodeActions(String tempFileUri, String uri, CheckLevel level) {
        LOGGER.info("GetCodeActions with level {}", level.name());
        try {
            EnvConsts envConsts = EnvConsts.getInstance();
            Language language;
            // Header files are always checked as C, before the extension-based lookup. A URI whose
            // language is OTHER yields no actions and runs no engine.
            if (FileUtil.isHeaderFile(uri)) {
                language = Language.C;
            } else if (FileUtil.getLanguage(uri) != Language.OTHER) {
                language = FileUtil.getLanguage(uri);
            } else {
                return Collections.emptyList();
            }
            if (language.isJsLike()) {
                // JS-like files are checked only when the level includes ONSAVE.
                if (Boolean.FALSE.equals(level.hasEnabled(CheckLevel.ONSAVE))) {
                    LOGGER.info("No check triggered for JS at level {}", level.name());
                    return Collections.emptyList();
                }
                return getJsLikeResultWithCmd(tempFileUri, uri, envConsts, language);
            }
            // Synchronized because in the parallel branch both tasks call addAll on this list at
            // the same time.
            List<CodeAction> codeActions = Collections.synchronizedList(new ArrayList<>());
            // With the CPU flag set, both engines run in turn on the calling thread. An
            // UnSupportedLanguageException from either engine then reaches the outer catch, and
            // all results, even those already gathered, are replaced by an empty list.
            if (envConsts.isOptimizeCpu()) {
                codeActions.addAll(getClangTidyResult(tempFileUri, uri, envConsts, language));
                if (envConsts.isOptimizeMemory()) {
                    codeActions.addAll(getCdtResultWithCmd(tempFileUri, uri, envConsts, language));
                } else {
                    codeActions.addAll(getCdtResultWithApi(tempFileUri, uri, language));
                }
            } else {
                // Each task catches only UnSupportedLanguageException; any other runtime failure is
                // logged by joinTask, and that engine's results are just missing.
                Runnable clangTask = () -> {
                    try {
                        codeActions.addAll(getClangTidyResult(tempFileUri, uri, envConsts, language));
                    } catch (UnSupportedLanguageException e) {
                        LOGGER.error("error happened while checking file {}", tempFileUri, e);
                    }
                };

                Runnable cdtTask;
                // The memory flag only selects the Cmd variant of the CodeCheck run over the Api
                // variant; clang-tidy runs the same way in both cases.
                if (envConsts.isOptimizeMemory()) {
                    cdtTask = () -> {
                        try {
                            codeActions.addAll(getCdtResultWithCmd(tempFileUri, uri, envConsts, language));
                        } catch (UnSupportedLanguageException e) {
                            LOGGER.error("error happened while checking file {}", tempFileUri, e);
                        }
                    };
                } else {
                    cdtTask = () -> {
                        try {
                            codeActions.addAll(getCdtResultWithApi(tempFileUri, uri, language));
                        } catch (UnSupportedLanguageException e) {
                            LOGGER.error("error happened while checking file {}", tempFileUri, e);
                        }
                    };
                }
                // The latch has one count per task and is always present here, since two tasks are
                // passed.
                Optional<CountDownLatch> optional = joinTask(clangTask, cdtTask);
                if (optional.isPresent()) {
                    // Waits with no timeout. Each task counts down in joinTask's finally block, so
                    // a task that fails still releases the wait; an interrupt lands in the catch
                    // below.
                    optional.get().await();
                }
            }
            return postProcessCodeActions(uri, codeActions);
        } catch (Throwable throwable) {
            LOGGER.error("error while check file:{} \n error message", uri, throwable);
            return Collections.emptyList();
        }
    }

    /**
     * 后置操作
     *
     * @param fileUri     fileUri
     * @param codeActions 结果列表
     * @return List
     */
    private List<CodeAction> postProcessCodeActions(String fileUri, List<CodeAction> codeActions) {
        // Adds to the passed list in place. Only when format-able diagnostics exist does it append
        // single-line fix commands and then one command that fixes the whole file.
        List<Diagnostic> formatableDiags = FormatCommandUtils.getFormatableDiags(codeActions);
        if (formatableDiags.isEmpty()) {
            return codeActions;
        }
        codeActions.addAll(FormatCommandUtils.makeSingleLineFixCommand(fileUri, formatableDiags));
        codeActions.add(FormatCommandUtils.makeFileFixCommand(fileUri, formatableDiags));
        return codeActions;
    }

    private List<CodeAction> getJsLikeResultWithCmd(String tempFileUri, String uri, EnvConsts envConsts,
        Language language) {
        SecFinderJslikeRunner runner;
        // ARKTS gets its own runner and directory; every other JS-like language uses the generic
        // JS runner.
        if (language == Language.ARKTS) {
            runner = new SecFinderArkTsRunner(envConsts.getSecArkTsDir(), envConsts.getOs());
            LOGGER.info("using arkts runner from {} to check file {}, temp file is {}",
                envConsts.getSecArkTsDir(), uri, tempFileUri);
        } else {
            runner = new SecFinderJslikeRunner(envConsts.getSecJsDir(), envConsts.getOs());
            LOGGER.info("using js runner from {} to check file {}, temp file is {}", envConsts.getSecJsDir(), uri, tempFileUri);
        }
        final Optional<CodeCheckRuleSetConfig<CodeCheckRuleSetObserver>> config =
            JsLikeCodeCheckConfig.getConfigByLanguage(language);
        // When the language has no config, the runner is given an empty rule list.
        final List<String> rules = config.isPresent() ? config.get().getEnabledCheckers()
            : Collections.emptyList();
        LOGGER.info("{} rules: size:{}, {}", language.getName(), rules.size(), rules);
        SarifSchema210 sarifSchema210 = runner.checkFileWithCmd(tempFileUri, language, rules);
        return new SarifAdapter().parse(sarifSchema210, uri, tempFileUri, Collections.emptyMap(),
            runner.getEnginePrefix());
    }

    /**
     * Same as getCdtResultWithCmd except that the check runs through checkFileWithSarifResult and
     * needs no OS value. Both parse the SARIF with the language's adapter, mapping the temp file
     * back to uri.
     */
    private List<CodeAction> getCdtResultWithApi(String tempFileUri, String uri, Language language)
        throws UnSupportedLanguageException {
        SarifSchema210 sarifSchema210 = CodeCheckCdtUtil.checkFileWithSarifResult(tempFileUri, language,
            FixBotEngineCxxConfig.getInstance().getRuleList(language));
        List<CodeAction> cdtCodeActions =
            FixBotEngineCxxConfig.getInstance().getSarifAdapter(language).parse(sarifSchema210, uri, tempFileUri);
        LOGGER.info("{} end check {} file:{} with codeAction size:{}",
            FixBotEngineCxxConfig.getInstance().getEngineRuleSetObserver(language).getEngineName(),
            language.getName(), tempFileUri, cdtCodeActions.size());
        return cdtCodeActions;
    }

    private List<CodeAction> getCdtResultWithCmd(String tempFileUri, String uri, EnvConsts envConsts,
        Language language) throws UnSupportedLanguageException {
        // Unlike the Api variant, this passes the OS from EnvConsts into the check.
        SarifSchema210 sarifSchema210 = CodeCheckCdtUtil.checkFileWithCmd(envConsts.getOs(), tempFileUri, language,
            FixBotEngineCxxConfig.getInstance().getRuleList(language));
        List<CodeAction> cdtCodeActions =
            FixBotEngineCxxConfig.getInstance().getSarifAdapter(language).parse(sarifSchema210, uri, tempFileUri);
        LOGGER.info("{} end check {} file:{} with codeAction size:{}",
            FixBotEngineCxxConfig.getInstance().getEngineRuleSetObserver(language).getEngineName(),
            language.getName(), tempFileUri, cdtCodeActions.size());
        return cdtCodeActions;
    }

    private List<CodeAction> getClangTidyResult(String tempFileUri, String uri, EnvConsts envConsts,
        Language language) throws UnSupportedLanguageException {
        // A new runner is built on each call from the language's rule set, the clang-tidy path,
        // the OS string and the compile-config flag.
        ClangTidyRuleSetConfig ruleSetConfig =
            ClangTidyConfig.getInstance(envConsts).getRuleSetConfig(language);
        ClangTidyRunner clangTidyRunner = new ClangTidyRunner(ruleSetConfig, envConsts.getClangTidyPath(),
            envConsts.getOs().getOsStr(), envConsts.isCcConfigJsonEnable());
        List<CodeAction> clangTidyCodeActionList = clangTidyRunner.doFileCheck(uri, tempFileUri, language);
        LOGGER.info("{} end check {} file:{} with codeAction size:{}",
            ruleSetConfig.getObserver().getEngineName(), language.getName(), tempFileUri, clangTidyCodeActionList.size());
        return clangTidyCodeActionList;
    }

    @Override
    public void analysis(FileCheckTask fileCheckTask) {
        // The scheduler is notified only after the base analysis returns normally; if it throws,
        // finishAnalysis is skipped.
        super.analysis(fileCheckTask);
        MemoryScheduler.getInstance().finishAnalysis();
    }

    @Override
    public String getRuleId(String toolName, String ruleName, Language lang) {
        // An unknown language gives an empty map and thus a null rule set; an unknown tool or
        // checker name returns ruleName unchanged.
        FixBotRuleSetObserver ruleSet = LANGUAGE_TOOL_MAP.getOrDefault(lang, Collections.emptyMap()).getOrDefault(toolName, null);
        if (ruleSet == null || !ruleSet.getCheckerToRuleIdMap().containsKey(ruleName)) {
            return ruleName;
        }
        return ruleSet.getCheckerToRuleIdMap().get(ruleName);
    }

    @Override
    public List<FunctionRange> getFunctionRange(String content, String uri) {
        // C is tested before C++, and each passes its own dialect string to the parser; any other
        // file yields an empty list.
        if (FileUtil.isCFile(uri)) {
            return CxxCodeAnalyzer.getFunctionInfo(content, "c").stream().map(CodeArtsDocumentService::transformFunctionRange).collect(Collectors.toList());
        }
        if (FileUtil.isCppFile(uri)) {
            return CxxCodeAnalyzer.getFunctionInfo(content, "cpp").stream().map(CodeArtsDocumentService::transformFunctionRange).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private static FunctionRange transformFunctionRange(com.huawei.codebot.codeparsing.cxx.FunctionRange fr) {
        // Copies only start line, end line and name into the common FunctionRange type.
        return new FunctionRange(fr.getStartLine(), fr.getEndLine(), fr.getName());
    }

    @Override
    public boolean isIntercepted(String uri) {
        return GlobInterceptor.getInstance().isIntercept(uri);
    }

    public static int getGCInterval() {
        // Static pass-through: the interval lives in MemoryScheduler and is shared by every user
        // of it.
        return MemoryScheduler.getGcCheckInterval();
    }

    public static void setGCInterval(int gcCheckInterval) {
        MemoryScheduler.setGcCheckInterval(gcCheckInterval);
    }

    /**
     * Runs every task asynchronously; the returned latch reaches zero once all tasks have finished.
     *
     * @param tasks tasks to run
     * @return latch for the tasks, empty if there are none
     */
    public static Optional<CountDownLatch> joinTask(Runnable... tasks) {
        // Null or no tasks gives an empty Optional, so callers must not assume a latch exists.
        if (tasks == null || tasks.length == 0) {
            return Optional.empty();
        }
        CountDownLatch countDownLatch = new CountDownLatch(tasks.length);
        for (Runnable runnable : tasks) {
            // Each task runs on CompletableFuture's default async executor, not on the JSON-RPC
            // pool.
            CompletableFuture.runAsync(() -> {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    LOGGER.error("error happened while running task", e);
                } finally {
                    countDownLatch.countDown();
                }
            });
        }
        return Optional.of(countDownLatch);
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams didOpenTextDocumentParams) {
        // If EnvConsts is not initialized, the exception is logged and the event is still
        // forwarded, so checking is skipped only when the flag reads false.
        try {
            if (!EnvConsts.getInstance().isEnableCheck()) {
                return;
            }
        } catch (FixBotUninitializedException e) {
            LOGGER.error("error", e);
        }
        super.didOpen(didOpenTextDocumentParams);
    }

    @Override
    public void didChange(DidChangeTextDocumentParams didChangeTextDocumentParams) {
        // Same enabled-check gate as didOpen, applied to change events.
        try {
            if (!EnvConsts.getInstance().isEnableCheck()) {
                return;
            }
        } catch (FixBotUninitializedException e) {
            LOGGER.error("error", e);
        }
        super.didChange(didChangeTextDocumentParams);
    }

    @Override
    public void didSave(DidSaveTextDocumentParams didSaveTextDocumentParams) {
        // Same gate for save events, so saves are not forwarded while checking is disabled.
        try {
            if (!EnvConsts.getInstance().isEnableCheck()) {
                return;
            }
        } catch (FixBotUninitializedException e) {
            LOGGER.error("error", e);
        }
        super.didSave(didSaveTextDocumentParams);
    }

    @Override
    public void didClose(DidCloseTextDocumentParams didCloseTextDocumentParams) {
        // Close events are gated too, so while checking is disabled the base service never sees
        // the document close.
        try {
            if (!EnvConsts.getInstance().isEnableCheck()) {
                return;
            }
        } catch (FixBotUninitializedException e) {
            LOGGER.error("error", e);
        }
        super.didClose(didCloseTextDocumentParams);
    }
}
