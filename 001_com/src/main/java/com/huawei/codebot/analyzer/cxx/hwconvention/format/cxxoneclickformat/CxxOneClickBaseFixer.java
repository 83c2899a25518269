/*
 * Formats one C/C++ source file by running the external cxx-oneclick-format binary under time and
 * memory watch, with helper fixers run before and after it. doFix sets the brace style, runs the
 * K&R checker unless Allman is chosen, and builds an inline style string from the normalized
 * config fields. It then runs the binary in place with optional -lines ranges and picks a
 * post-pass from the outcome. On SUCCESS the AST and line-traversal fixers run; on FAILED or
 * TERMINATED the file is reformatted by fixers alone. initParams must run before getFilePathToFix
 * or doFix, because both read the paths, repo id and code ranges it stores.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat;

import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.krstyle.KRStyleChecker;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.thirdtoolfixer.ThirdToolBaseFixer;
import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.StreamGobbler;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CxxOneClickBaseFixer extends ThirdToolBaseFixer {
    private static final Logger logger = LoggerFactory.getLogger(CxxOneClickBaseFixer.class);

    /**
     * Upper bound for the memory figure parsed from a tasklist line: 2048 * 1024 = 2,097,152. A
     * value at or above it makes isMemoryDump report true.
     */
    private static final Integer MEMORYLIMIT = 2048 * 1024;

    /**
     * Watch window in milliseconds (60,000). It is checked only while the binary still appears in
     * tasklist output.
     */
    private static final Integer TIMELIMIT = 60 * 1000;

    /**
     * Characters that stop the tasklist watch: &, |, >, -, /, backtick, $, ; and %. If the windir
     * variable contains any of them, isMemoryDump returns false instead of building a command from
     * it.
     */
    private static final Pattern SEPARATES_PATTERN = Pattern.compile("(&)|(\\|)|>|-|/|`|(\\$)|;|%");

    private Path formatBinaryPath;

    /**
     * When true, getFilePathToFix copies each source into a per-repo output tree and formats the
     * copy; when false it formats the source file in place.
     */
    private boolean copyAndFixFlagforOneClick;

    private Path fixbotBasePath;

    private String repoId;

    private String repoPath;

    /**
     * Each inner list holds a start and end line at indexes 0 and 1. It becomes one
     * -lines=start:end argument and is also handed to every OptimizeFixerWeakness helper. Null
     * means the whole file.
     */
    private List<List<Integer>> codeRange;

    /**
     * Assigned by the subclass constructors before getCustomizedConfig runs, so every later
     * getJsonValue call relies on it being set.
     */
    protected BaseJSONConfig config;

    // the configuration of CxxOneClickFixer
    private String parametersAlignmentStyle;  // Parameter Lists Formatting
    private String pointerAlignment; // Right Alignment / Left Alignment
    private String namespaceIndentation; // WithIndention / WithoutIndention
    private String directivesIndention;  // Preprocessor directive indent
    private String alignComments; // AlignTrailingComments
    private String allowShortFunctionsOnASingleLine; // ShortFunctionsOnASingleLine
    /**
     * Defaults to K&R and is switched to Allman only by doFix. It never switches back on the same
     * instance.
     */
    private String styleOfBrace = "K&R"; // Braces in Compound Statements Formatting
    private String macroBlockBegin;
    private String macroBlockEnd;
    private String fixNamespaceComments; // FixNamespaceComments

    /**
     * Selects which helper fixers optimizeFixerWeakness applies: the pre-format checker or the
     * post-format passes.
     */
    private enum OptimizeType {
        OPTIMIZE_BEFORE_ONECLICKFIXER,
        OPTIMIZE_AFTTER_ONECLICKFIXER
    }

    public Path getFormatBinaryPath() {
        return formatBinaryPath;
    }

    public void setFormatBinaryPath(Path formatBinaryPath) {
        this.formatBinaryPath = formatBinaryPath;
    }

    public boolean isCopyAndFixFlagforOneClick() {
        return copyAndFixFlagforOneClick;
    }

    public void setCopyAndFixFlagforOneClick(boolean copyAndFixFlagforOneClick) {
        this.copyAndFixFlagforOneClick = copyAndFixFlagforOneClick;
    }

    public Path getFixbotBasePath() {
        return fixbotBasePath;
    }

    public void setFixbotBasePath(Path fixbotBasePath) {
        this.fixbotBasePath = fixbotBasePath;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public String getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(String repoPath) {
        this.repoPath = repoPath;
    }

    public List<List<Integer>> getCodeRange() {
        return codeRange;
    }

    public void setCodeRange(List<List<Integer>> codeRange) {
        this.codeRange = codeRange;
    }

    /**
     * Removes the temporary file. When deleteIfExists reports nothing deleted, or throws, it
     * retries with commons-io forceDelete. Errors are only logged, so cleanup never aborts a fix.
     */
    @Override
    protected void deleteTmpFiles(String tempFilePath, String filePathToFix) {
        // delete the temporary file
        try {
            boolean deleteTempFiles = Files.deleteIfExists(Paths.get(tempFilePath));
            if (!deleteTempFiles) {
                File needDelete = new File(tempFilePath);
                FileUtils.forceDelete(needDelete);
            }
        } catch (IOException ioError) {
            logger.error("deleteIfExists fail");
            logger.error(ioError.getMessage());
            File needDelete = new File(tempFilePath);
            try {
                FileUtils.forceDelete(needDelete);
            } catch (IOException e) {
                logger.error("Delete error: " + e.getMessage());
            }
        }
    }

    /**
     * The order matters: the pre-pass rewrites braces before the binary sees the file. The binary
     * then edits the same path in place, and its result picks the post-pass.
     */
    @Override
    protected void doFix(String filePathToFix, String tempFilePath) throws CodeBotRuntimeException {
        // StyleOfBrace is matched case-insensitively, so "ALLMAN" or "allman" also skips the K&R
        // pre-pass.
        if (config.getJsonValue("StyleOfBrace").toLowerCase(Locale.ROOT).equals("allman")) {
            styleOfBrace = "Allman";
        }
        optimizeBeforeOneClickFixer(filePathToFix);

        ExecResult result = runExecutableFile(filePathToFix);

        optimizeFix(result, filePathToFix);
    }

    /**
     * Reads the binary location, the copy flag, the output base, the repo id/path and the code
     * ranges from the framework arguments. The output base is read only when copy mode is on.
     */
    @Override
    public void initParams() {
        FixBotArguments args = getArguments();
        setFormatBinaryPath(PathUtil.initFormatBinaryPath(args.getFixbotDir(), "cxx-oneclick-format"));
        setCopyAndFixFlagforOneClick(args.isCopyAndFixFlagforOneClick());
        if (isCopyAndFixFlagforOneClick()) {
            setFixbotBasePath(Paths.get(args.getFixedFilePath()));
        }
        setRepoId(args.getRepoID());
        setRepoPath(args.getRepoPath());
        setCodeRange(args.getCodeRange());
    }

    /**
     * Maps a source path to the file that will actually be formatted. In copy mode it mirrors the
     * path under the output base and copies the source there before returning.
     */
    @Override
    protected String getFilePathToFix(String sourceFilePath) {
        String folderPath = getRepoPath();
        String filePathToFix;
        if (isCopyAndFixFlagforOneClick()) {
            String fileRelativePath;
            if (sourceFilePath.contains(folderPath)) {
                // With repoPath "/repo" and source "/repo/src/a.c", this skips past "/repo" plus
                // one separator character, giving "src/a.c". A source outside the repo keeps only
                // its file name.
                fileRelativePath = sourceFilePath.substring(
                        sourceFilePath.indexOf(folderPath) + folderPath.length() + 1);
            } else {
                fileRelativePath = sourceFilePath.substring(sourceFilePath.lastIndexOf(File.separator) + 1);
            }

            // With base "/out", repo id "42" and relative "src/a.c", the target becomes
            // "/out_42/src/a.c".
            filePathToFix = getFixbotBasePath().toString() + "_" + getRepoId() + File.separator +
                    fileRelativePath;

            File folderToFix = new File(filePathToFix).getParentFile();
            if (!folderToFix.isDirectory() && !folderToFix.mkdirs()) {
                logger.error("Not able to create a directory: " + folderToFix);
            }
            // The copy is made even if the parent directory could not be created; that failure is
            // only logged. setCurrentFilePath then points the framework at the copy.
            com.huawei.codebot.utils.FileUtils.copyFile(sourceFilePath, filePathToFix);
            setCurrentFilePath(filePathToFix);
        } else {
            filePathToFix = sourceFilePath;
        }
        return filePathToFix;
    }

    // obtain CxxOneClickFixer configuration
    void getCustomizedConfig(BaseJSONConfig config) {
        // Normalizes each option to one of two known values, so any missing or unexpected value
        // falls back to a default. getJsonValue returns "" for absent keys, so equals never sees
        // null here.
        parametersAlignmentStyle = config.getJsonValue("ParametersAlignment");
        if (!parametersAlignmentStyle.equals("AlignOnBracket")) {
            parametersAlignmentStyle = "AlignWithFourSpace";
        }
        pointerAlignment = config.getJsonValue("PointerAlignment");
        // Only this option is compared after trimming and lowercasing. A value of " LEFT " is kept
        // as written, and getStyleParams lowercases it again to emit Left.
        if (!pointerAlignment.trim().toLowerCase(Locale.ROOT).equals("left")) {
            pointerAlignment = "Right";
        }
        namespaceIndentation = config.getJsonValue("NamespaceIndentation");
        if (!namespaceIndentation.equals("WithIndention")) {
            namespaceIndentation = "WithoutIndention";
        }
        directivesIndention = config.getJsonValue("PPDirectivesIndention");
        if (!directivesIndention.equals("WithIndention")) {
            directivesIndention = "WithoutIndention";
        }
        alignComments = config.getJsonValue("AlignTrailingComments");
        if (!alignComments.equals("false")) {
            alignComments = "true";
        }
        allowShortFunctionsOnASingleLine = config.getJsonValue("AllowShortFunctionsOnASingleLine");
        if (!allowShortFunctionsOnASingleLine.equals("true")) {
            allowShortFunctionsOnASingleLine = "false";
        }
        fixNamespaceComments = config.getJsonValue("FixNamespaceComments");
        if (!fixNamespaceComments.equals("true")) {
            fixNamespaceComments = "false";
        }
        // Macro block markers are stored without normalization, and an empty value leaves them out
        // of the style string.
        macroBlockBegin = config.getJsonValue("MacroBlockBegin");
        macroBlockEnd = config.getJsonValue("MacroBlockEnd");
    }

    /**
     * Builds the body of -style={...} as "Key : Value," entries, each ending with a comma so
     * subclasses can append more. For example, AlignOnBracket and left pointers give
     * "BinPackArguments : false, BinPackParameters : false, AlignAfterOpenBracket :
     * Align,PointerAlignment : Left,…".
     */
    protected String getStyleParams() {
        StringBuffer styleParams = new StringBuffer();

        if (parametersAlignmentStyle.equals("AlignOnBracket")) {
            // Align parameters on the open bracket
            styleParams.append("BinPackArguments : false, BinPackParameters : false, AlignAfterOpenBracket : Align,");
        } else {
            // aligned 4 spaces
            styleParams.append("BinPackArguments : true, BinPackParameters : true, AlignAfterOpenBracket : Align,");
        }
        if (pointerAlignment.trim().toLowerCase(Locale.ROOT).equals("left")) {
            styleParams.append("PointerAlignment : Left,");
        } else {
            styleParams.append("PointerAlignment : Right,");
        }
        if (namespaceIndentation.equals("WithIndention")) {
            styleParams.append("NamespaceIndentation : All,");
        } else {
            styleParams.append("NamespaceIndentation : None,");
        }
        if (directivesIndention.equals("WithoutIndention")) { // whether preprocessor directives are indented
            styleParams.append("IndentPPDirectives : None,");
        } else {
            styleParams.append("IndentPPDirectives : BeforeHash,");
        }
        if (alignComments.equals("false")) {
            styleParams.append("AlignTrailingComments : false,");
        } else {
            styleParams.append("AlignTrailingComments : true,");
        }
        // When the option is "false", no AllowShortFunctionsOnASingleLine entry is written at all,
        // so the binary's own default applies.
        if (allowShortFunctionsOnASingleLine.equals("true")) {
            styleParams.append("AllowShortFunctionsOnASingleLine : Empty,");
        }
        if (fixNamespaceComments.equals("true")) {
            styleParams.append("FixNamespaceComments : true,");
        } else {
            styleParams.append("FixNamespaceComments : false,");
        }

        // no space before a C++11 braced list
        styleParams.append("SpaceBeforeCpp11BracedList : false,");
        // break in ternary operator
        styleParams.append("BreakBeforeTernaryOperators : false,");
        // Delete the default features: Allow all arguments of the function to be placed on the next line.
        styleParams.append("AllowAllArgumentsOnNextLine : false,");
        styleParams.append("AllowAllParametersOfDeclarationOnNextLine : false,");
        styleParams.append("AllowShortCaseLabelsOnASingleLine : false,");
        // macro block markers from the configuration
        if (macroBlockBegin != null && !macroBlockBegin.isEmpty()) {
            // The configured marker text is inserted verbatim after the colon.
            styleParams.append("MacroBlockBegin : " + macroBlockBegin + ",");
        }
        if (macroBlockEnd != null && !macroBlockEnd.isEmpty()) {
            styleParams.append("MacroBlockEnd : " + macroBlockEnd + ",");
        }
        return styleParams.toString();
    }

    /**
     * Builds the argument list [binary, -style={…}, zero or more -lines=a:b, -i, file] and runs
     * it. The -i flag makes the binary rewrite targetFilePath itself, which the post-passes then
     * read.
     */
    public ExecResult runExecutableFile(String targetFilePath) throws CodeBotRuntimeException {
        try {
            String styleParams = getStyleParams();
            String customizedStyle = "-style={" + styleParams + "}";

            List<String> command = new LinkedList<>();
            // Each element is passed to the process as a separate argument, so spaces need no quoting.
            String path = getFormatBinaryPath().toString();
            command.add(path);
            command.add(customizedStyle);

            // A null code range emits no -lines argument. An inner list with fewer than two
            // elements would throw here, and that error is wrapped below.
            if (codeRange != null) {
                for (int i = 0; i < codeRange.size(); i++) {
                    command.add("-lines=" + codeRange.get(i).get(0) + ":" + codeRange.get(i).get(1));
                }
            }

            command.add("-i");
            command.add(targetFilePath);

            return execOneClickFormat(command);
        } catch (IOException | InterruptedException | RuntimeException ex) {
            logger.error("error in runExecutableFile{}", targetFilePath);
            logger.error(ex.getMessage());
            // Wrapping every failure in CodeBotRuntimeException makes doFix stop before
            // optimizeFix runs, so no fallback reformat happens.
            throw new CodeBotRuntimeException(ex);
        }
    }

    /**
     * SUCCESS means exit code 0. FAILED means a non-zero exit. TERMINATED means the memory or time
     * watch killed the process.
     */
    private enum ExecResult {
        SUCCESS,
        FAILED,
        TERMINATED
    }

    /**
     * Starts the process, lets isMemoryDump decide whether to kill it, then drains both output
     * streams and waits for the exit code. The finally block destroys the process if it is still
     * alive on any path.
     */
    private ExecResult execOneClickFormat(List<String> invocation) throws IOException, InterruptedException,
            RuntimeException, CodeBotRuntimeException {
        // build command array
        String[] cmd = new String[invocation.size()];
        cmd = invocation.toArray(cmd);
        // The joined string is used only for logging and error text; the process receives the
        // array elements.
        String cmdString = String.join(" ", cmd);
        if (logger.isInfoEnabled()) {
            logger.info(cmdString);
        }

        Process proc = null;
        try {
            // run the binary directly with its argument list, on Windows, Linux, Unix and MacOS
            proc = Runtime.getRuntime().exec(cmd);

            // Runtime.exec itself throws rather than returning null on launch failure, so this
            // check only guards against an unexpected null.
            if (proc == null) {
                throw new CodeBotRuntimeException("Fail to run one-click format : " + cmdString);
            }

            //  get the memory usage of the process. If it exceeds MEMORYLIMIT, the process will be terminated
            if (isMemoryDump()) {
                proc.destroy();
                return ExecResult.TERMINATED;
            }

            // Both gobbler threads copy the child's stderr and stdout to this JVM's streams. They
            // are joined after waitFor so all output is forwarded before the result is decided.
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), System.err);
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), System.out);
            errorGobbler.start();
            outputGobbler.start();

            int exitVal = proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();
            if (exitVal != 0) {
                logger.error("run command failed. " + cmdString);
                return ExecResult.FAILED;
            }
        } finally {
            if (proc != null && proc.isAlive()) {
                proc.destroy();
            }
        }

        return ExecResult.SUCCESS;
    }

    // check the memory usage of cxx-oneclick-format, the process terminates when it takes too much time
    private boolean isMemoryDump() {
        // Polls the Windows task list until the binary disappears, passes the memory limit, or
        // outlives TIMELIMIT. On Linux, or on any error, it returns false at once, so the process
        // is left to finish.
        try {
            long startTime = System.currentTimeMillis();

            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            // The OS name is lowercased, so "Linux" matches. Other non-Windows systems go on to
            // the windir lookup, which returns false when windir is unset.
            if (os.contains("linux")) {
                return false;
            }
            while (true) {
                String winDir = System.getenv("windir");
                if (winDir == null || SEPARATES_PATTERN.matcher(winDir).find()) {
                    return false;
                }
                // A new tasklist process is started on every loop pass. Each one is destroyed once
                // its output has been scanned.
                Process tasklistProcess = Runtime.getRuntime().exec(winDir + "\\system32\\tasklist.exe");
                boolean isExistOneClick = false;

                try (BufferedReader input = new BufferedReader(
                        new InputStreamReader(tasklistProcess.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = input.readLine()) != null) {
                        // Only the first line starting with the binary's name is examined, and the
                        // break skips the rest of the listing.
                        if (line.startsWith("cxx-oneclick-format")) {
                            isExistOneClick = true;
                            // Takes characters 64 to 75 of the fixed-width line as the memory
                            // figure and removes commas. A shorter line throws and is caught below
                            // as a failed read.
                            String memory = line.substring(64, 75).trim();
                            memory = memory.replaceAll(",", "");
                            // For example, "2,100,000" becomes 2100000, which is at least
                            // 2,097,152, so the process is reported for termination.
                            if (Integer.parseInt(memory) >= MEMORYLIMIT) {
                                logger.error("cxx-oneclick-format takes too much memory, force to terminate");
                                input.close();
                                tasklistProcess.destroy();
                                return true;
                            }
                            break;
                        }
                    }
                }
                tasklistProcess.destroy();

                // If the binary is no longer listed, it has exited and the watch ends without a
                // kill.
                if (!isExistOneClick) {
                    return false;
                }

                long endTime = System.currentTimeMillis();
                // The elapsed time is measured from the first poll. Past 60,000 ms the method
                // returns true even when memory stays below the limit.
                if (endTime - startTime > TIMELIMIT) {
                    logger.error("cxx-oneclick-format takes too much time, force to terminate");
                    return true;
                }
            }
        } catch (IOException | RuntimeException e) {
            // A failed poll or a failed parse counts as "not too big", so the formatter keeps
            // running.
            logger.error("get process memory fail");
            return false;
        }
    }

    // optimize before fixed by CcxOneClick  Engine
    private void optimizeBeforeOneClickFixer(String filePathToFix) throws CodeBotRuntimeException {
        // Runs before the external binary so brace placement is already in K&R form when it
        // formats the file.
        optimizeFixerWeakness(filePathToFix, OptimizeType.OPTIMIZE_BEFORE_ONECLICKFIXER);
    }

    // optimize after fixed by CxxOneClick Engine.
    private void optimizeAfterOneClickFixer(String filePathToFix) throws CodeBotRuntimeException {
        optimizeFixerWeakness(filePathToFix, OptimizeType.OPTIMIZE_AFTTER_ONECLICKFIXER);
    }

    /**
     * Each call creates a fresh OptimizeFixerWeakness bound to this fixer and file, with the same
     * code ranges as the binary. The post-format path applies the AST fixer first, then the line
     * traversal fixer.
     */
    private void optimizeFixerWeakness(String filePathToFix, OptimizeType optimizeType) throws CodeBotRuntimeException {
        OptimizeFixerWeakness optimizeFixerWeakness = new OptimizeFixerWeakness(this, filePathToFix);
        optimizeFixerWeakness.setCodeRange(codeRange);
        if (optimizeType == OptimizeType.OPTIMIZE_BEFORE_ONECLICKFIXER) {
            // With Allman braces the pre-pass does nothing, because the K&R checker would move
            // braces against the chosen style.
            if (!styleOfBrace.equals("Allman")) {
                optimizeFixerWeakness.optimizeByCallingExistedFixer(new KRStyleChecker());
            }
        } else {
            optimizeFixerWeakness.optimizeByCallingExistedFixer(new OptimizeOneClickWithAstFixer());
            optimizeFixerWeakness.optimizeByCallingExistedFixer(new OptimizeByTraversingLinesFixer());
        }
    }
    /**
     * Fallback path for a failed or terminated binary: formatting is attempted with fixers only,
     * on the same code ranges.
     */
    private void reformatByFixers(String filePathToFix) throws CodeBotRuntimeException {
        OptimizeFixerWeakness optimizeFixerWeakness = new OptimizeFixerWeakness(this, filePathToFix);
        optimizeFixerWeakness.setCodeRange(codeRange);
        optimizeFixerWeakness.reformatByFixers();
    }
    /**
     * TERMINATED and FAILED both take the fallback, so only exit code 0 leads to the post-format
     * optimizers.
     */
    private void optimizeFix(ExecResult result, String filePathToFix) throws CodeBotRuntimeException {
        if (result == ExecResult.SUCCESS) {
            optimizeAfterOneClickFixer(filePathToFix);
        } else {
            reformatByFixers(filePathToFix);
        }
    }
}
