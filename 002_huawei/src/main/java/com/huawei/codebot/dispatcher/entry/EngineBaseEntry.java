/*
 * Routes one run of the code bot to defect fixers according to the parsed arguments, while
 * subclasses supply the language-specific fixer lookup and the preparation step. doProcessing
 * picks one of four paths in a fixed order of precedence: the subclass's own one-click formatting,
 * one-click fixing, plain command-line checking, or codecheck mode. In codecheck mode the output
 * writer is opened, format rules run over every file one at a time, every rule of the rule set
 * then runs over the files in parallel inside a bounded ForkJoinPool, and the writer is closed.
 * Each file is read once, and its charset, line break and lines are pushed into a fixer before
 * detection, fixing and reporting.
 */
package com.huawei.codebot.dispatcher.entry;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.huawei.codebot.dispatcher.model.DefectFile;
import com.huawei.codebot.dispatcher.model.UIDefectInstance;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectBlock;
import com.huawei.codebot.framework.model.DefectBlockIndex;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.framework.utils.OutPutUtil;
import com.huawei.codebot.framework.utils.UUIDUtil;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class EngineBaseEntry {
    private static final Logger logger = LoggerFactory.getLogger(EngineBaseEntry.class);
    private static final int THREAD_NUM_4_CHECKER = 10;
    /**
     * Shared by all instances, which is possible because Gson objects are thread-safe; pretty
     * printing makes the written JSON multi-line, and disabled HTML escaping keeps characters such
     * as < and & literal in the output.
     */
    private static Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    protected String repoId;
    private String repoPath;
    /**
     * Collected UI results that writeUiDefectInstanceToFile serializes; only the map's values are
     * written, not its keys.
     */
    private Map<String, DefectFile> uiDefectFiles;
    private List<UIDefectInstance> uiDefectInstances;
    /**
     * Protected so subclasses read the same parsed arguments that drive dispatching here.
     */
    protected FixBotArguments fixBotArguments;

    /**
     * Reads repository id and path from the arguments at once, so fixBotArguments must not be
     * null; both UI collections start empty.
     */
    public EngineBaseEntry(FixBotArguments fixBotArguments) throws CodeBotRuntimeException {
        this.fixBotArguments = fixBotArguments;
        this.repoId = fixBotArguments.getRepoID();
        this.repoPath = fixBotArguments.getRepoPath();
        uiDefectFiles = new HashMap<>();
        uiDefectInstances = new ArrayList<>();
    }

    /**
     * Branch order matters: isNewOneClick is tested first, so a subclass returning true never
     * reaches the one-click or CLI paths even when those flags are set, and isOneClick is tested
     * before isCalledByCLI. If no flag matches, nothing runs.
     */
    public void doProcessing() throws CodeBotException {
        if (isNewOneClick()) {
            final GenericDefectFixer fixer = dispatchFormatFixer(fixBotArguments.getFormatRuleList());
            // dispatchFormatFixer returns null unless a subclass overrides it, and then this
            // branch does nothing.
            if (fixer != null) {
                fixer.setOverwriteDirectly(true);
                fixer.setArguments(fixBotArguments);
                fixer.detectDefectsForAllFiles(fixBotArguments.getFilesToCheck());
            }
        } else if (fixBotArguments.isOneClick()) {
            final GenericDefectFixer fixer = dispatch(fixBotArguments.getRule());
            fixer.setOverwriteDirectly(true);
            fixer.setArguments(fixBotArguments);
            // The one-click fixer overwrites files directly; a CLI caller gets check failures
            // logged by processInCLIMode, while a codecheck caller gets them propagated from
            // checkAndFix.
            if (fixBotArguments.isCalledByCLI()) {
                processInCLIMode(fixer, true);
            } else if (fixBotArguments.isCalledByCodecheck()) {
                fixer.checkAndFix(fixBotArguments, fixBotArguments.getFilesToCheck());
            }
        } else if (fixBotArguments.isCalledByCLI()) {
            final GenericDefectFixer fixer = dispatch(fixBotArguments.getRule());
            // Unlike the one-click branch, a missing fixer here stops the run with an error naming
            // the rule.
            if (fixer == null) {
                throw new CodeBotRuntimeException("Fail to create the given defect checker. " + fixBotArguments.getRule());
            }
            fixer.setArguments(fixBotArguments);
            // Preparation runs after the fixer has its arguments and before any file is checked.
            buildCodeNetIfNeeded();
            processInCLIMode(fixer, false);
        } else if (fixBotArguments.isCalledByCodecheck()) {
            doCodeCheck();
        }
    }

    /**
     * Prepares via buildCodeNetIfNeeded, opens the shared output writer (SARIF when requested),
     * runs detection over all files and closes the writer; failures to open or close are rethrown
     * as CodeBotRuntimeException. Both log lines report the input file count, not how many files
     * produced results.
     */
    private void doCodeCheck() throws CodeBotRuntimeException {
        List<String> allFilesToCheck = fixBotArguments.getFilesToCheck();
        buildCodeNetIfNeeded();
        int fileCnt = allFilesToCheck.size();
        try {
            OutPutUtil.initWriter(fixBotArguments.getOutputPath(), fixBotArguments.isOutputSarifFormat());
            logger.info("Total check files num is : {}", fileCnt);
            this.detectDefectsByMultiThread(fixBotArguments);
            logger.info("Total checked files num is : {}", fileCnt);
        } catch (IOException e) {
            throw new CodeBotRuntimeException("Fail to init writer to write defects to json.", e);
        }

        try {
            OutPutUtil.closeWriter(fixBotArguments.isOutputSarifFormat());
        } catch (IOException e) {
            throw new CodeBotRuntimeException("Fail to close writer.", e);
        }
    }

    /**
     * The file list comes from the fixBotArguments field, while rule lists come from the arguments
     * parameter. Per-file failures, including Errors, are logged and swallowed so one bad file
     * does not stop the others, and the method returns only after every file has been processed.
     */
    private void detectDefectsByMultiThread(FixBotArguments arguments) {
        List<String> allFilesToCheck = fixBotArguments.getFilesToCheck();
        int threadNum4Checker = RuleOptions.getMaxNumberThreads();
        // Format rules are applied before any rule-set check begins, in the calling thread, one
        // file at a time.
        if (CollectionUtils.isNotEmpty(arguments.getFormatRuleList())) {
            formatFirst(arguments, allFilesToCheck);
        }
        // nothing to check; also avoids creating a pool with zero threads
        if (CollectionUtils.isEmpty(arguments.getRuleSet()) || allFilesToCheck.isEmpty()) {
            return;
        }
        // Pool size is capped by both the file count and the configured maximum: with 3 files and
        // a maximum of 8 threads, 3 workers are created.
        int maxTask = Math.min(allFilesToCheck.size(), threadNum4Checker);
        logger.info("total thread num: {}", maxTask);
        ForkJoinPool customThreadPool = new ForkJoinPool(maxTask);
        try {
            // A parallel stream started from a task running inside a ForkJoinPool uses that pool's
            // workers rather than the common pool, which is what bounds the parallelism to
            // maxTask; join blocks until every file is done.
            customThreadPool.submit(() ->
                allFilesToCheck.parallelStream().forEach(filePath -> {
                    try {
                        logger.info("start check file: {}", filePath);
                        doDetect(filePath, arguments);
                        logger.info("end check file: {}", filePath);
                    } catch (Exception e) {
                        logger.error("Unexpected exception in checkFilesByMultiThread: " + filePath, e);
                    } catch (Error e) {
                        logger.error("Unexpected error in checkFilesByMultiThread: " + filePath, e);
                    }
                })
            ).join();
        } finally {
            // Runs even if join throws, so the pool's threads are always released.
            customThreadPool.shutdown();
        }
    }

    /**
     * Protected so subclasses can change per-file detection. A missing path or a directory raises
     * CodeBotFileException, and an empty or whitespace-only file yields no results. The file is
     * read and split once, and the same content and lines are handed to a fixer from dispatch for
     * each rule, in rule-set order.
     */
    protected void doDetect(String filePath, FixBotArguments arguments) throws IOException, CodeBotRuntimeException {
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            throw new CodeBotFileException("get content failed of file: " + filePath);
        }

        // Reading with the detected charset rather than the platform default; the same charset is
        // later given to each fixer.
        Charset charset = FileUtils.detectCharset(filePath);
        String content = FileUtils.getFileContent(filePath, charset);
        if (content == null || content.trim().isEmpty()) {
            return;
        }

        String lineBreak = StringUtil.getLineBreak(content);
        List<String> lines = StringUtil.getLines(content);
        for (String rule : arguments.getRuleSet()) {
            GenericDefectFixer fixer = dispatch(rule);
            checkAndFixInLoop(arguments, filePath, charset, content, lineBreak, lines, fixer);
        }
    }

    /**
     * Same read-and-check sequence as doDetect but with one format fixer shared by every file, and
     * per-file failures are logged instead of thrown; the return inside the lambda skips only the
     * current blank file.
     */
    private void formatFirst(FixBotArguments arguments, List<String> allFilesToCheck) {
        GenericDefectFixer fixer = dispatchFormatFixer(arguments.getFormatRuleList());
        allFilesToCheck.forEach(filePath -> {
            try {
                File file = new File(filePath);
                if (!file.exists() || !file.isFile()) {
                    throw new CodeBotFileException("get content failed of file: " + filePath);
                }

                Charset charset = FileUtils.detectCharset(filePath);
                String content = FileUtils.getFileContent(filePath, charset);
                if (content == null || content.trim().isEmpty()) {
                    return;
                }

                String lineBreak = StringUtil.getLineBreak(content);
                List<String> lines = StringUtil.getLines(content);
                checkAndFixInLoop(arguments, filePath, charset, content, lineBreak, lines, fixer);
                logger.info("end check file: {}", filePath);
            } catch (IOException | CodeBotRuntimeException e) {
                logger.error("Unexpected error in checkFilesByMultiThread: " + filePath, e);
            }
        });
    }

    /**
     * Hook for subclasses that support format rules; the default null means there is no format
     * fixer.
     */
    protected GenericDefectFixer dispatchFormatFixer(List<String> formatRuleList) {
        return null;
    }

    /**
     * Resets the fixer's per-file state before each detection, since one fixer object can be
     * passed in for many files. Defects are auto-fixed unless only checking is requested and are
     * written to the output path either way; nothing is written when detection finds none.
     */
    protected void checkAndFixInLoop(FixBotArguments arguments, String filePath, Charset charset, String content, String lineBreak, List<String> lines, GenericDefectFixer fixer) throws CodeBotRuntimeException {
        fixer.setCharset(charset);
        fixer.setCurrentFilePath(filePath);
        fixer.setLineBreak(lineBreak);
        fixer.setCurrentFileLines(lines);
        fixer.setArguments(arguments);
        // Clearing keeps instances collected for an earlier file out of this file's results.
        if (fixer.getCurrentFileDefectInstances() != null) {
            fixer.getCurrentFileDefectInstances().clear();
        }

        List<DefectInstance> defectInstances = fixer.detectDefectsForSingleFile(filePath, content);
        if (CollectionUtils.isNotEmpty(defectInstances)) {
            if (!arguments.isOnlyCheck()) {
                fixer.doAutoFix(defectInstances, false);
            }
            fixer.writeDefectsToFile(arguments.getOutputPath(), defectInstances);
        }
    }

    /**
     * Called before any file is checked in both CLI and codecheck modes.
     */
    protected abstract void buildCodeNetIfNeeded() throws CodeBotRuntimeException;

    /**
     * Maps a rule or checker name to its fixer; in codecheck mode it is called once per rule for
     * every file.
     */
    protected abstract GenericDefectFixer dispatch(String checkerName) throws CodeBotRuntimeException;

    /**
     * Runs the fixer over every file to check; a CodeBotRuntimeException is logged and swallowed,
     * so the run still ends normally.
     */
    private void processInCLIMode(GenericDefectFixer fixer, boolean isOneClick) throws CodeBotException {
        try {
            fixer.checkAndFix(fixBotArguments, fixBotArguments.getFilesToCheck());
            logger.info("checkAndFix end");
        } catch (CodeBotRuntimeException ex) {
            logger.error("checkAndFix failed", ex);
        }
    }

    private void doWithBlockIndex(DefectInstance defectInstance, UIDefectInstance uiDefectInstance, String currentFilePath,
                                  Integer buggyStartLine, DefectBlockIndex defectBlockIndex) {
        uiDefectInstance.addDefectBlocksItem(defectBlockIndex);
        if (Objects.equal(defectInstance.getMainBuggyFilePath(), currentFilePath)
            && Objects.equal(defectInstance.getMainBuggyLineNumber(), buggyStartLine)) {
            uiDefectInstance.setMainDefectBlock(defectBlockIndex);
        }
    }

    private int calFixedEndLine(Integer fixedStartLine, String fixedLine) {
        int fixedEndLine = fixedStartLine;
        if (fixedLine != null) {
            if (fixedStartLine > 0) {
                fixedEndLine = (fixedStartLine + StringUtil.getLOC(fixedLine)) - 1;
            } else {
                fixedEndLine = (fixedStartLine - StringUtil.getLOC(fixedLine)) + 1;
            }
        }
        return fixedEndLine;
    }

    private void setLineNos(Integer buggyStartLine, int buggyEndLine, DefectBlock defectBlock, Integer fixedStartLine, int fixedEndLine) {
        defectBlock.setDefectBlockStartLine(buggyStartLine);
        defectBlock.setDefectBlockEndLine(buggyEndLine);
        defectBlock.setAutoFixedBlockStartLine(fixedStartLine);
        defectBlock.setAutoFixedBlockEndLine(fixedEndLine);
        defectBlock.setManualFixedBlockStartLine(fixedStartLine);
        defectBlock.setManualFixedBlockEndLine(fixedEndLine);
    }

    private DefectFile generateDefectFile(String repoId, String filePath) {
        DefectFile defectFile;
        if (uiDefectFiles.containsKey(filePath)) {
            defectFile = uiDefectFiles.get(filePath);
        } else {
            defectFile = new DefectFile();
            defectFile.setId(UUIDUtil.get24UUID());
            defectFile.setRepoId(repoId);
            defectFile.setFilePath(filePath);
            defectFile.setStatus(DefectFile.StatusEnum.NOT_REVIEWED);
            uiDefectFiles.put(filePath, defectFile);
        }
        return defectFile;
    }

    private DefectBlock generateDefectBlock(FixStatus defectStatus, DefectFile defectFile) {
        DefectBlock defectBlock = new DefectBlock();
        defectBlock.setId(UUIDUtil.get24UUID());
        defectBlock.setStatus(DefectBlock.StatusEnum.NOT_REVIEWED);
        defectBlock.setFixStatus(defectStatus);
        defectFile.addAutoFixedBlocksItem(defectBlock);
        defectFile.addManualFixedBlocksItem(defectBlock);
        return defectBlock;
    }

    private DefectBlockIndex generateDefectBlockIndex(DefectBlock defectBlock, DefectFile defectFile) {
        DefectBlockIndex defectBlockIndex = new DefectBlockIndex();
        defectBlockIndex.setDefectBlockId(defectBlock.getId());
        defectBlockIndex.setDefectFileId(defectFile.getId());
        return defectBlockIndex;
    }

    /**
     * Writes the UI defect instances and the defect files as pretty-printed JSON, each to the
     * canonical path of its target file.
     */
    protected void writeUiDefectInstanceToFile(File uiDefectInstancesFile, File uiDefectFilesFile) throws IOException {
        if (logger.isInfoEnabled()) {
            logger.info("write defect instances to file, size: " + uiDefectInstances.size());
        }
        FileUtils.writeNewFileSimpleUtf8(uiDefectInstancesFile.getCanonicalPath(), gson.toJson(uiDefectInstances));
        if (logger.isInfoEnabled()) {
            logger.info("write defect files to file, size: " + uiDefectFiles.size());
        }
        FileUtils.writeNewFileSimpleUtf8(uiDefectFilesFile.getCanonicalPath(), gson.toJson(uiDefectFiles.values()));
    }

    /**
     * Default false; subclasses override it to recognise their own fixer kinds.
     */
    protected boolean isClangTidyFixer(GenericDefectFixer fixer) {
        return false;
    }
    
    protected abstract boolean isOneClickFixer(GenericDefectFixer fixer);
    
    /**
     * Default false keeps the one-click and CLI paths; a subclass returning true routes
     * doProcessing to its format fixer instead.
     */
    protected boolean isNewOneClick(){
        return false;
    }

    /**
     * Holds three sibling directories under one base: for base out they are out/original,
     * out/fixbot and out/manual, joined with the platform separator.
     */
    class CLIPathEntity {

        protected String originalBasePath;
        protected String fixBotBasePath;
        protected String manualBasePath;

        public CLIPathEntity(String fixedFileBasePath) {
            this.originalBasePath = Paths.get(fixedFileBasePath, "original").toString();
            this.fixBotBasePath = Paths.get(fixedFileBasePath, "fixbot").toString();
            this.manualBasePath = Paths.get(fixedFileBasePath, "manual").toString();
        }
    }
}
