/*
 * Runs C/C++ rule checks over a list of files and routes each file's defects to an output chosen
 * by the arguments. For IDE calls, doProcessing formats files first and then checks them in
 * parallel. Each file goes through doDetect, which parses it once and hands the model to one fixer
 * per rule through checkAndFixInLoop. Other callers get the base-class processing. Parallel
 * results collect in two synchronized lists, read afterwards through getBaseDefectInfos and
 * getCheckResult.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.SarifUtils;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.framework.utils.OutPutUtil;
import com.contrastsecurity.sarif.Result;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Entry4CxxCodeCheck extends BaseEntry4Cxx {

  private static final Logger logger = LoggerFactory.getLogger(Entry4CxxCodeCheck.class);
  private static final int DEFAULT_MAX_FILE_LENGTH = 10000;
  /**
   * Both lists are synchronized because parallel-stream worker threads append to them concurrently
   * through addAll. Defect infos fill only for IDE runs without SARIF output, and SARIF results
   * only for IDE runs with it.
   */
  private final List<BaseDefectInfo> baseDefectInfos = Collections.synchronizedList(new ArrayList<>());
  private final List<Result> sarifResults = Collections.synchronizedList(new ArrayList<>());
  /**
   * Line limit above which doDetect skips a file; the static block sets it once per class load.
   */
  private static int maxFileLength;

  static {
    // A missing or non-positive max_file_length option falls back to 10000, so 0 or -5 both give
    // 10000, while 2500 is kept.
    final int fileLength = CXXRuleOptions.getGlobalOptionAsInteger("max_file_length", DEFAULT_MAX_FILE_LENGTH);
    maxFileLength = fileLength <= 0 ? DEFAULT_MAX_FILE_LENGTH : fileLength;
  }

  public Entry4CxxCodeCheck(final FixBotArguments arguments) throws CodeBotRuntimeException {
    super(arguments);
  }

  public List<BaseDefectInfo> getBaseDefectInfos() {
    return this.baseDefectInfos;
  }

  @Override
  protected boolean isOneClickFixer(final GenericDefectFixer fixer) {
    return false;
  }

  @Override
  public void doProcessing() throws CodeBotException {
    // Only IDE calls take the parallel path; formatting also happens only there.
    if (this.fixBotArguments.isCalledByIDE()) {
      detectDefectsByMultiThread(this.fixBotArguments);
    } else {
      super.doProcessing();
    }
  }

  /**
   * 多线程检测文件中的缺陷
   *
   * @param arguments 输入参数
   */
  private void detectDefectsByMultiThread(final FixBotArguments arguments) {
    List<String> allFilesToCheck = this.fixBotArguments.getFilesToCheck();
    int threadNum4Checker = CXXRuleOptions.getMaxNumberThreads();
    // 首先格式化
    if (CollectionUtils.isNotEmpty(arguments.getFormatRuleList())) {
      formatFirst(arguments, allFilesToCheck);
    }
    if (CollectionUtils.isEmpty(arguments.getRuleSet())) {
      return;
    }
    // Thread count is capped by the file count. For example, 3 files with 8 allowed threads gives
    // 3, and 0 files gives 0, which reaches the serial branch where the loop does nothing.
    int maxTask = Math.min(allFilesToCheck.size(), threadNum4Checker);
    logger.info("total thread num: {}", maxTask);
    if (maxTask <= 1) {
      // With one thread or less, each file is passed on its own as a one-element list, so the
      // parallel stream has nothing to split.
      for (final String filePath : allFilesToCheck) {
        doDetectDefectsByMultiThread(arguments, Collections.singletonList(filePath));
      }
      return;
    }
    // The parallel stream starts inside a task of this pool, so its work runs on the pool's
    // maxTask threads rather than the common pool. join blocks until every file is done, and
    // shutdown in finally releases the threads even if the task throws.
    final ForkJoinPool customThreadPool = new ForkJoinPool(maxTask);
    try {
      customThreadPool.submit(
          () -> {
            doDetectDefectsByMultiThread(arguments, allFilesToCheck);
          }
      ).join();
    } finally {
      customThreadPool.shutdown();
    }
  }

  private void doDetectDefectsByMultiThread(final FixBotArguments arguments, final List<String> allFilesToCheck) {
    // IOException, CodeBotRuntimeException and Error are caught per file, so such a failure is
    // logged and the other files still run.
    allFilesToCheck.parallelStream()
        .forEach(
            filePath -> {
              try {
                logger.info("start check file: {}", filePath);
                doDetect(filePath, arguments);
                logger.info("end check file: {}", filePath);
              } catch (final IOException | CodeBotRuntimeException e) {
                logger.error("Unexpected exception in checkFilesByMultiThread: " + filePath);
                logger.error(e.getMessage());
              } catch (final Error e) {
                logger.error("Unexpected error in checkFilesByMultiThread: " + filePath);
                logger.error(e.getMessage());
              }
            });
  }

  private void formatFirst(final FixBotArguments arguments, final List<String> allFilesToCheck) {
    // The format fixer is built once from the format rule list and reused for every file, and
    // files are formatted one after another.
    GenericDefectFixer fixer = dispatchFormatFixer(arguments.getFormatRuleList());
    allFilesToCheck.forEach(
        filePath -> {
          try {
            final File file = new File(filePath);
            if (!(file.exists() && file.isFile())) {
              throw new CodeBotFileException("get content failed of file: " + filePath);
            }
            final Charset charset = FileUtils.detectCharset(filePath);
            final String content = FileUtils.getFileContent(filePath, charset);
            if (StringUtils.isBlank(content)) {
              return;
            }
            final String lineBreak = StringUtil.getLineBreak(content);
            final List<String> lines = StringUtil.getLines(content);
            // Passes the detected charset, line break and split lines to the checkAndFixInLoop
            // overload that takes them.
            checkAndFixInLoop(arguments, filePath, charset, content, lineBreak, lines, fixer);
            logger.info("end check file: {}", filePath);
          }
          catch (IOException | CodeBotRuntimeException e) {
            logger.error("Unexpected error in checkFilesByMultiThread: " + filePath);
            logger.error(e.getMessage());
          }
        });
  }

  @Override
  protected void doDetect(final String filePath, final FixBotArguments arguments)
      throws IOException, CodeBotRuntimeException {
    final File file = new File(filePath);
    if (!(file.exists() && file.isFile())) {
      throw new CodeBotFileException("get content failed of file: " + filePath);
    }
    final Charset charset = FileUtils.detectCharset(filePath);
    final String content = FileUtils.getFileContent(filePath, charset);
    // Empty or whitespace-only files produce no defects and return before parsing.
    if (content == null || content.trim().isEmpty()) {
      return;
    }
    final String lineBreak = StringUtil.getLineBreak(content);
    final List<String> lines = StringUtil.getLines(content);
    // Files longer than maxFileLength lines are skipped with a warning; for example, 10001 lines
    // exceeds the default limit.
    if (lines.size() > maxFileLength) {
      logger.warn(filePath + " over " + maxFileLength + " lines, not check.");
      return;
    }
    CxxFileModel fileModel = null;
    try {
      // The same parsed model is shared by every rule's fixer below. A null model or IOException
      // becomes CodeBotFileException, so no rule runs on an unparsed file.
      fileModel = CxxCodeUtils.getCxxFileModel(filePath);
      if (fileModel == null) {
        throw new CodeBotFileException("getCxxFileModel failed. " + filePath);
      }
    } catch (final IOException e1) {
      throw new CodeBotFileException("getCxxFileModel failed. " + filePath, e1);
    }
    for (final String rule : arguments.getRuleSet()) {
      // Each rule is isolated: any Exception or Error from dispatching or running it is logged,
      // and the loop moves on to the next rule.
      try {
        final CxxGenericDefectFixer fixer = (CxxGenericDefectFixer) this.dispatch(rule);
        fixer.setCurrentFileModel(fileModel);
        fixer.setCharset(charset);
        fixer.setLineBreak(lineBreak);
        fixer.setCurrentFileLines(lines);
        checkAndFixInLoop(arguments, filePath, content, fixer);
      } catch (final Exception e) {
        logger.error("Unexpected exception in checking: " + filePath + ", rule: " + rule);
        logger.error(e.getMessage());
      } catch (final Error e) {
        logger.error("Unexpected error in checking: " + filePath + ", rule: " + rule);
        logger.error(e.getMessage());
      }
    }
  }

  private void checkAndFixInLoop(
      final FixBotArguments arguments,
      final String filePath,
      final String content,
      final GenericDefectFixer fixer)
      throws CodeBotRuntimeException {
    fixer.setCurrentFilePath(filePath);
    fixer.setArguments(arguments);
    // Clears defect instances the fixer still holds from an earlier run, so results don't mix
    // across files.
    if (fixer.getCurrentFileDefectInstances() != null) {
      fixer.getCurrentFileDefectInstances().clear();
    }
    final List<DefectInstance> defectInstances =
        fixer.detectDefectsForSingleFile(filePath, content);
    if (CollectionUtils.isEmpty(defectInstances)) {
      return;
    }
    // Auto-fix runs unless the arguments ask for check only; reporting below happens either way.
    if (!arguments.isOnlyCheck()) {
      fixer.doAutoFix(defectInstances, false);
    }
    // SARIF output from the IDE is collected for getCheckResult, and SARIF output otherwise is
    // written by the fixer. Non-SARIF IDE output becomes BaseDefectInfo entries, and the rest is
    // written to the output path.
    if (arguments.isOutputSarifFormat()) {
      final List<Result> resultList = defectInstances.stream()
          .map(SarifUtils::toSarifResult).collect(Collectors.toList());
      if (arguments.isCalledByIDE()) {
        this.sarifResults.addAll(resultList);
      } else {
        fixer.writeSarifResultsToFile(resultList);
      }
    } else if (arguments.isCalledByIDE()) {
      this.baseDefectInfos.addAll(fixer.generateDefectInfos(defectInstances));
    } else {
      // write defectInstances to the output path
      fixer.writeDefectsToFile(arguments.getOutputPath(), defectInstances);
    }
  }

  /**
   * Wraps every SARIF result collected so far into one SARIF 2.1.0 document under a fixed tool
   * name and version string. The list stays empty unless an IDE run asked for SARIF.
   */
  public SarifSchema210 getCheckResult() {
    return OutPutUtil.getSarifSchema210(this.sarifResults, "fixbotengine-cxx", "3.6.6.1");
  }
}
