/*
 * Answers code-action requests by choosing an engine from the file type of uri. Java files are
 * checked by the JDT engine with the shared FixBotEngineJavaConfig checkers. Python files go
 * through the PylintRunner singleton once a pylint environment has been downloaded. C and C++
 * files use the CDT engine with that language's config. The checks read tempFileUri, while uri
 * selects the engine and is passed along with the results. Document open, change, close and save
 * notifications do nothing. joinTask is a separate static helper that runs tasks asynchronously
 * and hands back a latch to wait on.
 */
package com.huawei.fixbot.snap.postprocess.lsp;

import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.codecheckcdt.CodeCheckCdtUtil;
import com.huawei.fixbot.codecheckcdt.conf.CodeCheckCconfig;
import com.huawei.fixbot.codecheckcdt.conf.CodeCheckConfig;
import com.huawei.fixbot.codecheckcdt.conf.CodeCheckCppConfig;
import com.huawei.fixbot.codecheckjdt.CodeCheckJDTUtils;
import com.huawei.fixbot.codecheckpython.pylint.PylintRunner;
import com.huawei.fixbot.codecheckpython.pylint.PythonUtils;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.adapter.SarifAdapter;
import com.huawei.fixbot.common.lsp.BaseTextDocumentService;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.snap.postprocess.conf.EnvConsts;
import com.huawei.fixbot.snap.postprocess.conf.jdt.FixBotEngineJavaConfig;
import com.huawei.fixbot.snap.postprocess.utils.PylintEngineManager;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;

/**
 * SnapPostprocess语言服务实现 TextDocumentService
 */
public class SnapPostprocessDocumentService extends BaseTextDocumentService {
    private static final Logger LOGGER = LogManager.getLogger(SnapPostprocessDocumentService.class);
    /**
     * volatile because the download callback sets it on another thread while request threads read
     * it. Nothing ever resets it, so once true it stays true.
     */
    private volatile boolean isPylintInited = false;
    /**
     * Downloads the pylint environment under EnvConsts.TOOL_DIR.
     */
    private final PylintEngineManager pylintEngineManager = new PylintEngineManager(EnvConsts.TOOL_DIR);

    @Nonnull
    @Override
    public List<CodeAction> getCodeActions(String tempFileUri, String uri) {
        try {

            // Any exception thrown by an engine is logged and ends in the same empty list that an
            // unsupported file type gets.
            if (FileUtil.isJavaFile(uri)) {
                SarifSchema210 sarifSchema210 = CodeCheckJDTUtils.checkFileWithSarifResult(tempFileUri,
                        FixBotEngineJavaConfig.getInstance().getEnabledCheckers());
                // The observer's checker-to-rule map turns engine checker IDs into rule names when
                // the SARIF results become CodeActions.
                List<CodeAction> codeActions = FixBotEngineJavaConfig.getInstance().getSarifAdapter().parse(
                        sarifSchema210,
                        uri,
                        tempFileUri,
                        FixBotEngineJavaConfig.getInstance().getObserver().getCheckerToRuleNameMap()
                );
                LOGGER.info("CodeAction size:{}", codeActions.size());
                return codeActions;
            } else if (FileUtil.isPythonFile(uri)) {
                // While the download is still running, Python requests return nothing. A later
                // request succeeds once the flag has been set.
                if (!initPylint()) {
                    LOGGER.warn("The pylint environment is not available now. Please try again later");
                    return Collections.emptyList();
                }
                // Both URIs are set on the shared runner before run. The temporary file is the one
                // checked, and the original uri is given as the cache uri.
                PylintRunner pylintRunner = PylintRunner.getInstance();
                pylintRunner.setUri(tempFileUri);
                pylintRunner.setCacheUri(uri);
                return pylintRunner.run();
            } else if (FileUtil.isCFile(uri) || FileUtil.isCppFile(uri)) {
                Language language = FileUtil.getLanguage(uri);
                // Only Language.CPP selects the C++ config; anything else reaching this branch,
                // such as C, uses the C config.
                CodeCheckConfig config =
                        language == Language.CPP ? CodeCheckCppConfig.getInstance() : CodeCheckCconfig.getInstance();
                SarifSchema210 sarifSchema210 = CodeCheckCdtUtil.checkFileWithSarifResult(tempFileUri, language,
                        config.getEnabledCheckerList());
                // Unlike the Java branch, a fresh SarifAdapter is used and the whole config is
                // passed instead of a checker-to-rule map.
                List<CodeAction> codeActions = new SarifAdapter().parse(sarifSchema210, uri, tempFileUri, config);
                LOGGER.info("CodeAction size:{}", codeActions.size());
                return codeActions;
            }

        } catch (Exception exception) {
            LOGGER.error("exception", exception);
        }

        return Collections.emptyList();
    }

    /**
     * 初始化pylint detail pylint
     *
     * @return pylint是否已经成功初始化
     */
    private boolean initPylint() {
        // Never waits for the download. While the flag is false, each call starts another
        // asynchronous download and returns the flag as it stands now.
        if (!this.isPylintInited) {
            // 异步处理Pylint的初始化
            CompletableFuture.runAsync(() -> pylintEngineManager.download()
                    .thenAccept(opt -> {
                        // An empty result from download leaves the flag false, so a later request
                        // tries again.
                        if (opt.isPresent()) {
                            this.isPylintInited = true;
                            String pylintDir = opt.get();
                            // The pylint and Python paths are built by appending their relative
                            // paths to the downloaded directory.
                            PythonUtils.init(pylintDir + File.separator + EnvConsts.PYLINT_RELATED_PATH,
                                    pylintDir + File.separator + EnvConsts.PYTHON_RELATED_PATH);
                        }
                    }));
        }
        return isPylintInited;
    }

    @Override
    public boolean isIntercepted(String uri) {
        return false;
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams didOpenTextDocumentParams) {

    }

    @Override
    public void didChange(DidChangeTextDocumentParams didChangeTextDocumentParams) {

    }

    @Override
    public void didClose(DidCloseTextDocumentParams didCloseTextDocumentParams) {

    }

    /**
     * 监听代码保存
     *
     * @param didSaveTextDocumentParams 保存的重要参数
     */
    @Override
    public void didSave(DidSaveTextDocumentParams didSaveTextDocumentParams) {
    }

    /**
     * 异步执行各个任务，返回在所有任务结束后归零的计数器
     *
     * @param task 任务
     * @return 计数器，没有任务时为空
     */
    public static Optional<CountDownLatch> joinTask(Runnable... task) {
        // A null or empty argument returns an empty Optional rather than a latch whose count is
        // zero.
        if (task == null || task.length == 0) {
            return Optional.empty();
        }
        // The count equals the number of tasks. For example, three runnables give a latch of 3
        // that reaches 0 after all three finish.
        CountDownLatch countDownLatch = new CountDownLatch(task.length);
        for (final Runnable runnable : task) {
                // Tasks run on CompletableFuture's default executor, not on the launcher's pool.
                CompletableFuture.runAsync(() ->
                {
                    try {
                        runnable.run();
                    } finally {
                        // countDown sits in finally so that a task that throws still releases
                        // waiters. The task's exception stays in its future, which is not kept.
                        countDownLatch.countDown();
                    }
                });
        }
        return Optional.of(countDownLatch);
    }
}
