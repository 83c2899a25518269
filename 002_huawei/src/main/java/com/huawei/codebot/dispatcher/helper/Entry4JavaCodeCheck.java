/*
 * Runs Java rule checks for code-check and IDE callers, and leaves any other caller to the base
 * entry's processing. Both paths parse each requested file into a JavaClass on a dedicated
 * ForkJoinPool, then run every rule against each parsed class, auto-fixing unless the run is
 * check-only. Code-check runs stream results through an output writer opened before detection and
 * closed after it. IDE runs collect results in two thread-safe lists read through
 * getBaseDefectInfos and getCheckResult.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.crossfile.global.JavaAnalyzerHub;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.SarifUtils;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.framework.utils.OutPutUtil;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;
import com.contrastsecurity.sarif.Result;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry for codecheck scenario
 *
 */
public class Entry4JavaCodeCheck extends BaseEntry4Java {
    private static final Logger logger = LoggerFactory.getLogger(Entry4JavaCodeCheck.class);
    /**
     * Files longer than this many lines are skipped before any rule runs.
     */
    private static final int MAX_FILE_LINES = 10000;
    /**
     * Synchronized because the parallel per-class tasks append from several worker threads; these
     * lists are filled only for IDE callers, one in the default format and one in SARIF.
     */
    private final List<BaseDefectInfo> baseDefectInfos = Collections.synchronizedList(new ArrayList<>());
    private final List<Result> sarifResults = Collections.synchronizedList(new ArrayList<>());

    /**
     * constructor
     * @param fixBotArguments parsed arguments
     * @throws CodeBotRuntimeException CodeBotRuntimeException
     */
    public Entry4JavaCodeCheck(FixBotArguments fixBotArguments) throws CodeBotRuntimeException {
        super(fixBotArguments);
    }

    @Override
    protected boolean isOneClickFixer(GenericDefectFixer fixer) {
        return false;
    }

    @Override
    public void doProcessing() throws CodeBotException {
        // Code-check and IDE callers both build the code net first and release the analyzer hub
        // afterwards, but only code-check output goes through the file writer.
        if (fixBotArguments.isCalledByCodecheck()) {
            buildCodeNetIfNeeded();
            doCodeCheck();
            JavaAnalyzerHub.releaseInstance();
        } else if (fixBotArguments.isCalledByIDE()) {
            buildCodeNetIfNeeded();
            detectDefectsByMultiThread(fixBotArguments);
            JavaAnalyzerHub.releaseInstance();
        } else {
            super.doProcessing();
        }
    }

    public List<BaseDefectInfo> getBaseDefectInfos() {
        return baseDefectInfos;
    }

    private List<Result> getSarifResults() {
        return sarifResults;
    }

    /**
     * it will check and fix with certain coding rules.
     *
     * @throws CodeBotRuntimeException CodeBotRuntimeException
     */
    private void doCodeCheck() throws CodeBotRuntimeException {
        int fileCnt = fixBotArguments.getFilesToCheck().size();
        try {
            // The writer must be open before detection, because non-IDE runs write each file's
            // defects through it as soon as that file is checked.
            OutPutUtil.initWriter(fixBotArguments.getOutputPath(), fixBotArguments.isOutputSarifFormat());
            logger.info("Total check files num is : {}", fileCnt);
            detectDefectsByMultiThread(fixBotArguments);
            logger.info("Total checked files num is : {}", fileCnt);
        } catch (IOException e) {
            throw new CodeBotRuntimeException("Fail to init writer to write defects to json.", e);
        } finally {
            try {
                OutPutUtil.closeWriter(fixBotArguments.isOutputSarifFormat());
            } catch (IOException e) {
                throw new CodeBotRuntimeException("Fail to close writer.", e);
            }
        }
    }

    void detectDefectsByMultiThread(FixBotArguments fixBotArguments) {
        detectDefectsByMultiThread(fixBotArguments, false);
    }

    void detectDefectsByMultiThread(FixBotArguments fixBotArguments, boolean isNeedReformat) {
        Set<String> rules = fixBotArguments.getRuleSet();
        List<String> files = fixBotArguments.getFilesToCheck();
        // Returning on no rules or no files also keeps the pool size below at least one, which
        // ForkJoinPool requires.
        if (CollectionUtils.isEmpty(rules) || CollectionUtils.isEmpty(files)) return;
        // A positive threadNum wins; otherwise it is processors plus one, e.g. 8 processors give
        // 9, and the pool is capped at the file count, so 3 files with 10 threads use 3.
        int threadNum4Checker = fixBotArguments.getThreadNum() > 0 ? fixBotArguments.getThreadNum()
                : Runtime.getRuntime().availableProcessors() + 1;
        List<JavaClass> javaClasses = Collections.synchronizedList(new ArrayList<>());
        ForkJoinPool filePool = new ForkJoinPool(Math.min(files.size(), threadNum4Checker));
        // Running the parallel stream inside a task submitted to filePool draws its workers from
        // this pool instead of the common pool; join waits until every file is parsed, so the rule
        // phase sees the complete list.
        filePool.submit(() -> files.parallelStream().forEach(filePath -> {
            try {
                File file = new File(filePath);
                // A missing path or a directory is logged and skipped while the other files
                // continue.
                if (!file.exists() || !file.isFile()) {
                    throw new CodeBotFileException("get content failed of file: " + filePath);
                }
                // The file is rewritten on disk within the code range before parsing, so the
                // parsed class reflects the reformatted text.
                if (isNeedReformat) {
                    JavaCodeAnalyzer.rewriteReformat(filePath, fixBotArguments.getCodeRange());
                }
                JavaCodeAnalyzer.extractJavaClassInfo(filePath).ifPresent(javaClasses::add);
            } catch (CodeBotFileException e) {
                logger.error("Unexpected error in checkFilesByMultiThread: {}", filePath, e);
            }
        })).join();
        filePool.submit(() -> javaClasses.parallelStream().forEach(javaClass -> {
            // E.g. a 12000-line class is logged and skipped for all rules, while one with exactly
            // 10000 lines is checked.
            if (!filter(javaClass)) {
                logger.warn("Filter out files whose lines exceed the threshold.{}file:{}{}line size:{}",
                        System.lineSeparator(), javaClass.getFilePath(), System.lineSeparator(),
                        javaClass.getFileLines().size());
                return;
            }
            for (String rule : rules) {
                String filePath = javaClass.getFilePath();
                // Each rule is guarded separately, Errors included, so a failing rule only loses
                // its own results for this file and the remaining rules still run.
                try {
                    checkAndFixInLoop(fixBotArguments, dispatch(rule), javaClass);
                } catch (Exception e) {
                    logger.error("Unexpected exception in checkFilesByMultiThread: {} with {}", filePath, rule, e);
                } catch (Error e) {
                    logger.error("Unexpected error in checkFilesByMultiThread: {} with {}", filePath, rule, e);
                }
            }
        })).join();
        filePool.shutdown();
    }

    public boolean filter(JavaClass javaClass) {
        return javaClass.getFileLines().size() <= MAX_FILE_LINES;
    }

    /**
     * Loads the file's charset, path, line break, lines and arguments into the fixer and clears
     * its per-file defect list, so earlier state does not mix into this file's results. Only
     * JavaGenericDefectFixer instances go on to detection; any other fixer returns after this
     * setup.
     */
    private void checkAndFixInLoop(FixBotArguments fixBotArguments, GenericDefectFixer fixer,
            JavaClass javaClass) throws CodeBotRuntimeException {
        fixer.setCharset(javaClass.getCharset());
        fixer.setCurrentFilePath(javaClass.getFilePath());
        fixer.setLineBreak(javaClass.getLineBreak());
        fixer.setCurrentFileLines(javaClass.getFileLines());
        fixer.setArguments(fixBotArguments);
        fixer.getCurrentFileDefectInstances().clear();
        if (!(fixer instanceof JavaGenericDefectFixer)) return;
        JavaGenericDefectFixer genericFixer = (JavaGenericDefectFixer) fixer;
        List<DefectInstance> defectInstances =
                genericFixer.detectDefectsForSingleFile(javaClass.getFilePath(), javaClass);
        if (!fixBotArguments.isOnlyCheck()) {
            genericFixer.doAutoFix(defectInstances, false);
        }
        if (fixBotArguments.isOutputSarifFormat()) {
            List<Result> currentResults = defectInstances.stream().map(SarifUtils::toSarifResult)
                    .collect(Collectors.toList());
            // IDE callers keep results in memory for later retrieval, while other callers have the
            // fixer write them out at once.
            if (fixBotArguments.isCalledByIDE()) {
                sarifResults.addAll(currentResults);
            } else {
                genericFixer.writeSarifResultsToFile(currentResults);
            }
        } else {
            if (fixBotArguments.isCalledByIDE()) {
                baseDefectInfos.addAll(genericFixer.generateDefectInfos(defectInstances));
            } else {
                genericFixer.writeDefectsToFile(fixBotArguments.getOutputPath(), defectInstances);
            }
        }
    }

    public SarifSchema210 getCheckResult() {
        // Wraps the SARIF results collected so far, gathered only for IDE callers using SARIF
        // output, in a SARIF 2.1.0 document naming this engine as the tool.
        return OutPutUtil.getSarifSchema210(getSarifResults(), "fixbotengine-java", "3.5.3.3");
    }
}
