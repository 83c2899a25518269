package com.huawei.codebot.framework;

import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotFixException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.contrastsecurity.sarif.Result;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of defect fixers.
 */
public abstract class GenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(GenericDefectFixer.class);
    /**
     * The default suffix appended to the repo path to build the folder that holds fixed files.
     */
    private static final String FIXFOLDER_SUFFIX = "_fixedtmpfolder";
    protected FixerInfo fixerInfo = null;
    /**
     * Is it required to format the changed lines in each fix rule? Default to False.
     */
    protected boolean basicFormatAfterFix;
    /**
     * total number of defects detected.
     */
    protected int totalDetectedDefectNumber;
    /**
     * number of files being analyzed.
     */
    protected AtomicInteger analyzedFileNum = new AtomicInteger(0);
    /**
     * A list of all detected defects.
     */
    protected List<DefectInstance> defectInstances;
    /**
     * A list of actually fixed defects.
     */
    protected List<DefectInstance> fixedDefectInstances = new ArrayList<>();
    protected FixBotArguments arguments;
    /**
     * number of files being checked.
     */
    private int toAnalyzeFileNum = 0;
    /**
     * Set only by initProjectFolders, from the repo path.
     */
    private String currentToFixProjectFolder;
    /**
     * Equal to the to-fix folder when overwriteDirectly is on. Otherwise the to-fix folder plus
     * currentFixedFolderSuffix.
     */
    private String currentFixedProjectFolder;
    /**
     * Instances saved for the file being processed. It is emptied before each file in
     * detectDefectsForAllFiles.
     */
    private ArrayList<DefectInstance> currentFileDefectInstances = new ArrayList<>();
    /**
     * Defect instances from previous fixers.
     */
    private List<DefectInstance> instancesFromPreFixers = new ArrayList<>();
    /**
     * Is it required to overwrite the buggy source file directly to generate fix
     * results instead of creating a new folder? Default to False.
     */
    private boolean overwriteDirectly = false;
    /**
     * indicates whether the generation of modified files should be delayed. Default to False
     */
    private boolean delayGenerateFixedFiles;
    /**
     * total number of defects fixed.
     */
    private int totalFixedDefectNumber;
    /**
     * total number of buggy files fixed.
     */
    private int totalFixedBuggyFiles;
    /**
     * Increased only through incrementTotalChangedFiles.
     */
    private int totalChangedFiles;
    /**
     * The list containing all files that may be changed after running all the
     * fix rules.
     */
    private List<String> fixedFileList;
    /**
     * Increased only through incrementTotalChangedLineNumber.
     */
    private int totalChangedLineNumber;
    /**
     * Suffix of the folder used to create modified files. Default to
     * _fixedtmpfolder.
     */
    private String currentFixedFolderSuffix;
    /**
     * The file currently being processed. It is also stamped on every instance created by
     * createADummyDefectInstance.
     */
    private String currentFilePath;
    private List<String> currentFileLines;
    /**
     * Line break detected from the current file's content, cached alongside its lines.
     */
    private String lineBreak;
    /**
     * Charset detected for the last file read. It is replaced on every read.
     */
    private Charset charset;
    private boolean errorOccurs = false;
    private String errorContent = "";
    /**
     * Defaults to true. Only the accessors touch it here.
     */
    private boolean shouldOverridePreviousFix = true;
    /**
     * indicates whether a new fix should be ignored when it overlaps with previously
     * generated fixes. Default to False.
     */
    private boolean shouldNewFixIgnored = false;

    /**
     * constructor.
     */
    public GenericDefectFixer() {
        initialize();
    }


    /**
     * initialize all variables.
     */
    protected final void initialize() {
        // Called from the constructor, hence final so that subclasses cannot change it. It does
        // not reset analyzedFileNum, fixedDefectInstances, currentFileDefectInstances,
        // shouldOverridePreviousFix or shouldNewFixIgnored.
        overwriteDirectly = false;
        basicFormatAfterFix = false;
        delayGenerateFixedFiles = false;
        totalDetectedDefectNumber = 0;
        totalFixedDefectNumber = 0;
        totalFixedBuggyFiles = 0;
        totalChangedFiles = 0;
        totalChangedLineNumber = 0;
        defectInstances = new ArrayList<>();
        fixedFileList = new ArrayList<>();
        // Every fixer starts with the default suffix until setCurrentFixedFolderSuffix changes it.
        currentFixedFolderSuffix = FIXFOLDER_SUFFIX;
    }

    /**
     * get fix rule info.
     *
     * @return FixerInfo
     */
    public
    abstract FixerInfo getFixerInfo();


    /**
     * Determines whether the fix rule is valid or not.
     *
     * @param fixedDefect DefectInstance
     * @return whether fix is reasonable
     */
    @Deprecated
    protected boolean isFixReasonable(DefectInstance fixedDefect) {
        // Always true. The base class never calls it.
        return true;
    }


    /**
     * confirm if warning need to be rendered.
     *
     * @param defectWarning defectWarning
     * @return if warning need to be rendered
     */
    protected boolean verifyWarning(DefectInstance defectWarning) {
        // The default accepts every warning. An override filters only the list returned by
        // detectDefectsForAllFiles.
        return true;
    }

    /**
     * Check and fix all {@link com.huawei.codebot.framework.model.DefectInstance}.
     *
     * @param arguments  arguments including info and etc
     * @param allFileList file list to fix
     * @throws CodeBotRuntimeException codeBotRuntimeException
     */
    public void checkAndFix(FixBotArguments arguments, List<String> allFileList) throws CodeBotRuntimeException {
        // Arguments must be set before initProjectFolders, which reads the repo path from them.
        // overwriteDirectly and the folder suffix must already be set at that point, because the
        // folders are computed once here.
        try {
            setArguments(arguments);
            // initialize the project folders, including the target folder for fixes
            initProjectFolders();
            // find defects
            List<DefectInstance> defectWarnings = detectDefectsForAllFiles(allFileList);

            if (CollectionUtils.isNotEmpty(defectWarnings)) {
                // defectInstances is not cleared here, so it keeps growing across calls on the
                // same fixer.
                defectInstances.addAll(defectWarnings);
            }

            // Adds only the number of warnings found by this call.
            increaseTotalDetectedDefectNumber(defectWarnings == null ? 0 : defectWarnings.size());

            if (logger.isInfoEnabled()) {
                logger.info("totalDetectedDefectNumber is: " + getTotalDetectedDefectNumber());
                logger.info("Project under analysis: " + getArguments().getRepoPath() + "; Defects fixed/detected: " +
                        getTotalFixedDefectNumber() + "/" + totalDetectedDefectNumber + "; Buggy Files updated: " +
                        getTotalFixedBuggyFiles());
            }
        } catch (CodeBotRuntimeException ex) {
            // Only CodeBotRuntimeException is wrapped. The message carries the last file path set,
            // which is the file being processed when detection failed.
            throw new CodeBotFixException("something wrong when fix code, currentFilePath=<" + getCurrentFilePath() +
                    ">.", null, ex);
        }
    }


    /**
     * auto fix.
     *
     * @param defectWarnings defectWarnings
     * @param doFix          whether need fix code
     * @throws CodeBotRuntimeException codeBotRuntimeException
     */
    public void doAutoFix(List<DefectInstance> defectWarnings, boolean doFix)
            throws CodeBotRuntimeException {
        // if no defect warning, return directly.
        if (CollectionUtils.isEmpty(defectWarnings)) {
            return;
        }
        // Fixes are generated one defect at a time, in list order, and duplicate lines are merged
        // only after every defect of the list has its fix.
        for (DefectInstance defectInstance : defectWarnings) {
            /**
             * generate a new fixed code here.
             */
            generateFixCode(defectInstance);
        }
        mergeDuplicateFixedLines(defectWarnings);
        if (doFix) {
            String filePath = defectWarnings.get(0).getMainBuggyFilePath();
            writeFixes(filePath, getCurrentFixedFilePath(filePath), defectWarnings);
        }
    }

    /**
     * Applies the first fix option of each defect to the file, skipping a defect whose edits
     * overlap edits already taken (an edit equal to a taken one counts as taken), and writes the
     * result to fixedFilePath in the file's charset if it changed. Applied defects and written
     * files are counted.
     *
     * @return true if the content changed
     */
    protected boolean writeFixes(String filePath, String fixedFilePath, List<DefectInstance> defects)
            throws CodeBotFileException {
        Charset charset = getCharset() == null ? StandardCharsets.UTF_8 : getCharset();
        try {
            String content = FileUtils.getFileContent(filePath, charset);
            List<int[]> lineSpans = lineSpans(content);
            // each edit: {start offset, end offset, index into texts}
            List<int[]> edits = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            for (DefectInstance defect : defects) {
                if (defect.getFixes() == null || defect.getFixes().isEmpty()
                        || defect.getFixes().get(0).getActions().isEmpty()) {
                    continue;
                }
                List<int[]> defectEdits = new ArrayList<>();
                for (FixAction action : defect.getFixes().get(0).getActions()) {
                    int[] span = toOffsets(action.getRange(), lineSpans);
                    String text = action.getNewText() == null ? "" : action.getNewText();
                    if (span != null && edits.stream().anyMatch(edit -> edit[0] == span[0] && edit[1] == span[1]
                            && texts.get(edit[2]).equals(text))) {
                        continue;
                    }
                    if (span == null || overlaps(span, edits) || overlaps(span, defectEdits)) {
                        defectEdits = null;
                        break;
                    }
                    defectEdits.add(new int[] {span[0], span[1], texts.size()});
                    texts.add(text);
                }
                if (defectEdits != null) {
                    edits.addAll(defectEdits);
                    totalFixedDefectNumber++;
                }
            }
            // Applied from the end of the file backwards, so earlier offsets stay valid.
            edits.sort(Comparator.<int[]>comparingInt(edit -> edit[0]).thenComparingInt(edit -> edit[1]).reversed());
            StringBuilder fixed = new StringBuilder(content);
            for (int[] edit : edits) {
                fixed.replace(edit[0], edit[1], texts.get(edit[2]));
            }
            if (fixed.toString().equals(content)) {
                return false;
            }
            FileUtils.writeNewFileSimpleUtf8(fixedFilePath, Collections.singletonList(fixed.toString()), getLineBreak(),
                    charset);
            logger.info("{} fixes written to {}", edits.size(), fixedFilePath);
            if (!fixedFileList.contains(fixedFilePath)) {
                fixedFileList.add(fixedFilePath);
                incrementTotalChangedFiles();
                incrementTotalFixedBuggyFilesCount();
            }
            return true;
        } catch (IOException e) {
            throw new CodeBotFileException("Fail to write the fixes of " + filePath, e);
        }
    }

    /**
     * Start and end offset of each line's text, line breaks excluded; one more empty line follows
     * a final line break.
     */
    private static List<int[]> lineSpans(String content) {
        List<int[]> spans = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (ch == '\n' || ch == '\r') {
                spans.add(new int[] {start, i});
                if (ch == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
            }
        }
        spans.add(new int[] {start, content.length()});
        return spans;
    }

    /**
     * Lines are 1-based. Columns are 1-based too, 0 also meaning the line start; a null end
     * column is the end of the end line. Returns null for a range outside the file.
     */
    private static int[] toOffsets(FixRange range, List<int[]> lineSpans) {
        if (range == null || range.getStartLine() < 1 || range.getEndLine() > lineSpans.size()
                || range.getStartLine() > range.getEndLine()) {
            return null;
        }
        int[] startLine = lineSpans.get(range.getStartLine() - 1);
        int[] endLine = lineSpans.get(range.getEndLine() - 1);
        int start = Math.min(startLine[0] + Math.max(range.getStartColumn() - 1, 0), startLine[1]);
        int end = range.getEndColumn() == null ? endLine[1]
                : Math.min(endLine[0] + Math.max(range.getEndColumn() - 1, 0), endLine[1]);
        return end < start ? null : new int[] {start, end};
    }

    private static boolean overlaps(int[] span, List<int[]> edits) {
        return edits.stream().anyMatch(edit -> span[0] < edit[1] && edit[0] < span[1]
                || span[0] == edit[0] && (span[1] > span[0]) != (edit[1] > edit[0]));
    }

    /**
     * Merge duplicate fixed lines; does nothing by default.
     *
     * @param defectInstances Defect Instance
     */
    public void mergeDuplicateFixedLines(List<DefectInstance> defectInstances) {
        // Subclasses override this to combine fixes that touch the same lines.
        return;
    }

    /**
     * Automatically checks and repairs all defects in the files in the allFileList.
     *
     * @param allFileList a list of paths to files for detection
     * @return A list of DefectInstances
     * @throws CodeBotRuntimeException codeBotRuntimeException
     */
    public List<DefectInstance> detectDefectsForAllFiles(List<String> allFileList)
            throws CodeBotRuntimeException {
        List<DefectInstance> defectInstancesForAllFiles = new ArrayList<>();
        for (String filePath : allFileList) {
            try {
                File file = new File(filePath);
                // Missing paths and directories still count as analyzed, so the analyzed count can
                // reach the number of listed paths.
                if (!file.exists() || !file.isFile()) {
                    analyzedFileNum.getAndIncrement();
                    continue;
                }
                Charset detectedCharset = FileUtils.detectCharset(filePath);
                String content = FileUtils.getFileContent(filePath, detectedCharset);
                // Empty or whitespace-only files are skipped without being counted as analyzed.
                if (content == null || content.trim().isEmpty()) {
                    logger.info("{} is empty, skipped.", filePath);
                    continue;
                }

                // cache the charset.
                setCharset(detectedCharset);
                // Per-file state must be set before detection, because createADummyDefectInstance
                // stamps instances with getCurrentFilePath and rules read the cached lines.
                setCurrentFilePath(filePath);
                setLineBreak(StringUtil.getLineBreak(content));
                setCurrentFileLines(StringUtil.getLines(content));
                // Saved instances are per file, so the buffer is emptied before each file. It can
                // be null only if set so through setCurrentFileDefectInstances.
                if (currentFileDefectInstances != null) {
                    currentFileDefectInstances.clear();
                }

                // detect defects of the single file.
                List<DefectInstance> defectsForOneFile = detectDefectsForSingleFile(filePath, content);
                if (CollectionUtils.isNotEmpty(defectsForOneFile)) {
                    defectInstancesForAllFiles.addAll(defectsForOneFile);
                    // generate fixed code unless only checking is requested
                    if (!getArguments().isOnlyCheck()) {
                        // Only CLI and one-click callers ask for fixed code to be written.
                        if (getArguments().isCalledByCLI() || getArguments().isOneClick()) {
                            // CLI needs to generate fixed code
                            doAutoFix(defectsForOneFile, true);
                        } else {
                            // other callers
                            doAutoFix(defectsForOneFile, false);
                        }
                    }
                    // code check needs to save defect report
                    if (arguments.isCalledByCodecheck()) {
                        // The report is written per file with that file's unfiltered defects. The
                        // verifyWarning filter below applies only to the returned list, after
                        // fixing and reporting have run.
                        writeDefectsToFile(arguments.getOutputPath(), defectsForOneFile);
                    }
                }

                // Counted only when the file was processed without an exception.
                analyzedFileNum.getAndIncrement();
            } catch (CodeBotRuntimeException | IOException e) {
                // A failing file is logged and skipped and is not counted as analyzed. The
                // remaining files are still processed.
                logger.error("error in detectDefectsForAllFiles", e);
            }
        }
        // keep only the warnings accepted by verifyWarning
        defectInstancesForAllFiles =
                defectInstancesForAllFiles.stream().filter(this::verifyWarning).collect(Collectors.toList());

        return defectInstancesForAllFiles;
    }

    /**
     * write defects.
     *
     * @param outputDefectFilePath output defect report file path
     * @param rawDefectWarnings    the defects
     * @throws CodeBotFileException dangerous exception
     */
    public void writeDefectsToFile(String outputDefectFilePath, List<DefectInstance> rawDefectWarnings)
            throws CodeBotFileException {
        logger.debug("{} defects", rawDefectWarnings.size());
        if (CollectionUtils.isEmpty(rawDefectWarnings)) {
            return;
        }

        writeDefectsToJsonWithEngineName(outputDefectFilePath, rawDefectWarnings);
    }

    /**
     * write defects report via sarif.
     *
     * @param sarifResults sarif engine report
     */
    public void writeSarifResultsToFile(List<Result> sarifResults) {
        logger.debug("{} defects", sarifResults.size());
        writeSarifResultsToJsonWithEngineName(sarifResults);
    }


    /**
     * generate defect info.
     *
     * @param defectInstances defect list
     * @return defect report bean
     */
    public List<? extends BaseDefectInfo> generateDefectInfos(List<DefectInstance> defectInstances) {
        logger.debug("{} defects", defectInstances.size());
        if (CollectionUtils.isEmpty(defectInstances)) {
            // Returns an immutable empty list, so callers must not add to it.
            return Collections.emptyList();
        }

        return generateDefectInfosWithEngineName(defectInstances);
    }

    /**
     * Output detected defects to a specific output file based on the type of
     * report.
     *
     * @param outputDefectFilePath defect report file path
     * @param rawDefectWarnings    defect report list
     */
    protected abstract void writeDefectsToJsonWithEngineName(String outputDefectFilePath,
                                                             List<DefectInstance> rawDefectWarnings) throws CodeBotFileException;


    /**
     * Output Sarif Result to a specific output file based on the type of
     * report.
     *
     * @param sarifResults sarif defect list
     */
    protected
    abstract void writeSarifResultsToJsonWithEngineName(List<Result> sarifResults);


    /**
     * generate defect infos.
     *
     * @param defectInstances defect instance
     * @return defect info
     */
    protected
    abstract List<? extends BaseDefectInfo> generateDefectInfosWithEngineName(List<DefectInstance> defectInstances);


    /**
     * detect defect instance for currently single file.
     *
     * @param filePath file path
     * @param content  file content
     * @return defect instances for singe file
     * @throws CodeBotRuntimeException dangerous exception
     */
    public
    abstract List<DefectInstance> detectDefectsForSingleFile(String filePath, String content)
            throws CodeBotRuntimeException;


    /**
     * To determine whether we should ignore this folder.
     *
     * @param canonicalPath String
     * @param ignoreList    String[]
     * @return boolean
     */
    protected boolean shouldIgnoreFolder(String canonicalPath, String[] ignoreList) {
        // 0. Always ignore ".git" and ".svn"
        if (canonicalPath.endsWith(".git") || canonicalPath.endsWith(".svn")) {
            if (logger.isDebugEnabled()) {
                logger.debug("To ignore: " + canonicalPath);
            }
            // endsWith also matches names that only end in these strings, such as "/a/my.git".
            return true;
        }

        // 1. If ignoreList is not empty, test against the items one by one.
        if (ignoreList != null && ignoreList.length > 0) {
            // Each rule is a plain substring test on the whole path. For example, the rule "test"
            // also ignores "/src/latest/x".
            for (String ignoreFolder : ignoreList) {
                if (canonicalPath.contains(ignoreFolder)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("To ignore: " + canonicalPath + "; ignore rule: " + ignoreFolder);
                    }
                    return true;
                }
            }
        }

        // do not ignore in all other cases.
        return false;
    }

    /**
     * Save original file content.
     *
     * @param filePath String
     * @return String
     */
    protected String holdOriginalFileLines(String filePath) throws CodeBotFileException {
        // the cached lines are refreshed only when the file path changed or no lines are cached yet
        boolean needReadFile = false;
        // The cached lines are rebuilt only for a new path or when none are cached, and the
        // current path is switched to the given one first.
        if (getCurrentFilePath() == null || !filePath.equals(getCurrentFilePath())) {
            needReadFile = true;
            setCurrentFilePath(filePath);
        } else {
            if (getCurrentFileLines() == null) {
                needReadFile = true;
            }
        }

        String fileContent = null;
        // The file is always read and its charset cached again, even when the cached lines are
        // kept. The returned content is therefore always fresh, but the cached lines may predate
        // it.
        try {
            Charset detectedCharset = FileUtils.detectCharset(filePath);
            setCharset(detectedCharset);
            fileContent = FileUtils.getFileContent(filePath, detectedCharset);
        } catch (IOException e) {
            throw new CodeBotFileException("getFileContent failed " + filePath, e);
        }
        if (needReadFile) {
            setLineBreak(StringUtil.getLineBreak(fileContent));
            setCurrentFileLines(StringUtil.getLines(fileContent));
        }

        return fileContent;
    }


    /**
     * Given a file path, returns the corresponding fixed file path. In one-click
     * mode, returns the current file path. Otherwise, returns the fixed file path
     * based on the current file and project path
     *
     * @param filePath The file path
     * @return the fixed filePath
     */
    private String getCurrentFixedFilePath(String filePath) {
        String currentFixedFilePath;

        // in one-click mode, just returns the current file path.
        if (getArguments().isOneClick()) {
            // In one-click mode fixes go to the file being processed, and the filePath argument is
            // not used.
            currentFixedFilePath = getCurrentFilePath();
            return currentFixedFilePath;
        }

        // otherwise the to-fix project folder is replaced by the fixed project folder.
        if (logger.isDebugEnabled()) {
            logger.debug("currentSubjectProjectFolder : " + getCurrentToFixProjectFolder()
                    + " currentFixedProjectFolder: " + getCurrentFixedProjectFolder() + " filePath: " + filePath);
        }
        // String.replace swaps every occurrence of the to-fix folder. For example, repo "/a/proj"
        // and fixed folder "/a/proj_fixedtmpfolder" turn "/a/proj/src/X.java" into
        // "/a/proj_fixedtmpfolder/src/X.java". With overwriteDirectly both folders are equal and
        // the path is unchanged.
        currentFixedFilePath = filePath.replace(getCurrentToFixProjectFolder(), getCurrentFixedProjectFolder());
        if (logger.isDebugEnabled()) {
            logger.debug("currentFixedFilePath: " + currentFixedFilePath);
        }
        return currentFixedFilePath;
    }

    /**
     * update total changed line number.
     *
     * @param revisedLineNumber revised line number
     */
    protected void incrementTotalChangedLineNumber(int revisedLineNumber) {
        totalChangedLineNumber += revisedLineNumber;
    }


    /**
     * set total changed files count.
     */
    protected void incrementTotalChangedFiles() {
        totalChangedFiles += 1;
    }


    /**
     * generate corresponding fixed file.
     *
     * @param buggyFile file path
     * @return fixed file path
     */
    public String getCorrespondingFixedFile(String buggyFile) {
        // Always appends the suffix, even when overwriteDirectly made the fixed folder equal to
        // the repo path.
        return buggyFile.replace(getCurrentToFixProjectFolder(),
                getCurrentToFixProjectFolder() + getCurrentFixedFolderSuffix());
    }


    /**
     * save a defect instance for a buggy line with its fixed line content.
     *
     * @param buggyLineNumber  buggy line number
     * @param fixedLineContent fixed line conetnt
     */
    protected void saveDefectInstanceWithFixedLine(int buggyLineNumber, String fixedLineContent) {
        // The fixer's description is used as the message.
        saveDefectInstanceWithContext(buggyLineNumber, getFixerInfo().getDescription(), true, fixedLineContent, null);
    }


    /**
     * save a defect instance for a buggy line with its fixed line content.
     *
     * @param buggyLineNumber   buggy line number
     * @param buggyColumnNumber buggy column number
     * @param fixedLineContent  fixed line conetnt
     */
    protected void saveDefectInstanceWithFixedLine(int buggyLineNumber, int buggyColumnNumber,
                                                   String fixedLineContent) {
        saveDefectInstanceWithContext(buggyLineNumber, buggyColumnNumber, getFixerInfo().getDescription(), true,
                fixedLineContent, null);
    }


    /**
     * save a defect instance.
     *
     * @param defectInstance defect instance need to be saved.
     */
    public void saveDefectInstance(DefectInstance defectInstance) {
        // This overload adds the instance as given, with no duplicate check against instances
        // already saved.
        getCurrentFileDefectInstances().add(defectInstance);
    }

    /**
     * save a defect instance for the given line.
     *
     * @param buggyLineNumber  buggy line number
     * @param fixedLineContent fixed line conetnt
     */
    protected void saveDefectInstance(int buggyLineNumber, String fixedLineContent, String description) {
        saveDefectInstanceWithContext(buggyLineNumber, description, true, fixedLineContent, null);
    }


    /**
     * save a defect instance for the given position.
     *
     * @param buggyLineNumber   buggy line number
     * @param buggyColumnNumber buggy column number
     * @param fixedLineContent  fixed line conetnt
     */
    protected void saveDefectInstance(int buggyLineNumber, int buggyColumnNumber, String fixedLineContent,
                                      String description) {
        saveDefectInstanceWithContext(buggyLineNumber, buggyColumnNumber, description, true, fixedLineContent, null);
    }


    /**
     * save a defect instance for the given line.
     *
     * @param buggyLineNumber buggy line number
     * @param context         report context
     */
    protected void saveDefectInstance(int buggyLineNumber, String description, Context context) {
        saveDefectInstanceWithContext(buggyLineNumber, description, false, null, context);
    }


    /**
     * save a defect instance for the given position.
     *
     * @param buggyLineNumber   buggy line number
     * @param buggyColumnNumber buggy column number
     * @param context           report context
     */
    protected void saveDefectInstance(int buggyLineNumber, int buggyColumnNumber, String description, Context context) {
        saveDefectInstanceWithContext(buggyLineNumber, buggyColumnNumber, description, false, null, context);
    }


    /**
     * save a defect instance for the given line.
     *
     * @param buggyLineNumber buggy line number
     */
    protected void saveDefectInstance(int buggyLineNumber, String description) {
        // The new Context is empty, so it is not attached to the instance.
        saveDefectInstanceWithContext(buggyLineNumber, description, false, null, new Context());
    }


    /**
     * save a defect instance for the given position.
     *
     * @param buggyLineNumber   buggy line number
     * @param buggyColumnNumber buggy column number
     */
    protected void saveDefectInstance(int buggyLineNumber, int buggyColumnNumber, String description) {
        saveDefectInstanceWithContext(buggyLineNumber, buggyColumnNumber, description, false, null, new Context());
    }


    /**
     * Records a defect for the current file unless one with the same line and message already
     * exists. The column is not part of that check, so two hits on one line with the same message
     * keep only the first.
     */
    private void saveDefectInstanceWithContext(int buggyLineNumber, int buggyColumnNumber, String description,
                                               boolean isFixed, String fixedLineContent, Context context) {
        // check to skip same issue
        boolean isExisted =
                getCurrentFileDefectInstances().stream().anyMatch(existing -> existing.getMainBuggyLineNumber() ==
                        buggyLineNumber && existing.getMessage().equals(description)
                );

        // Skipping here keeps repeated reports of the same line and message from piling up when a
        // rule visits a line more than once.
        if (isExisted) {
            return;
        }

        DefectInstance defectInstance = createADummyDefectInstance(buggyLineNumber, buggyColumnNumber);
        // A null or empty description keeps the fixer's own description, which
        // createADummyDefectInstance already set.
        if (!StringUtil.isEmpty(description)) {
            defectInstance.setMessage(description);
        }
        // the fixed line replaces the whole buggy line
        if (fixedLineContent != null) {
            defectInstance.getUniqueFixOption().addAction(
                    new FixAction(new FixRange(buggyLineNumber, 0, buggyLineNumber, null), fixedLineContent));
        }

        // set context
        if (context != null && context.getAll().size() != 0) {
            defectInstance.setContext(context);
        }

        getCurrentFileDefectInstances().add(defectInstance);
    }


    private void saveDefectInstanceWithContext(int buggyLineNumber, String description, boolean isFixed,
                                               String fixedLineContent, Context context) {
        // Callers without a column get column 0.
        saveDefectInstanceWithContext(buggyLineNumber, 0, description, isFixed, fixedLineContent, context);
    }


    /**
     * create a dummy defect instance for the given range.
     *
     * @param buggyLineNum      buggy line number
     * @param buggyColumnNum    buggy column number
     * @param buggyEndLineNum   buggy end line number
     * @param buggyEndColumnNum buggy end column number
     * @return dummy defect instance
     */
    protected DefectInstance createADummyDefectInstance(int buggyLineNum, int buggyColumnNum, int buggyEndLineNum,
                                                        int buggyEndColumnNum) {
        // Start positions come from the two-argument overload. Only the end line and column are
        // added here.
        DefectInstance defectInstance = createADummyDefectInstance(buggyLineNum, buggyColumnNum);
        defectInstance.setMainBuggyEndLineNumber(buggyEndLineNum);
        defectInstance.setMainBuggyEndColumnNumber(buggyEndColumnNum);
        return defectInstance;
    }


    /**
     * create a dummy defect instance for the given position; the fixed line number is not used.
     *
     * @param buggyLineNum    buggy line number
     * @param fixedLineNum    fixed line number
     * @param buggyColumnNum  buggy column number
     * @return dummy defect instance
     */
    protected DefectInstance createADummyDefectInstance(int buggyLineNum, int fixedLineNum, int buggyColumnNum) {
        return createADummyDefectInstance(buggyLineNum, buggyColumnNum);
    }


    /**
     * create a dummy defect instance for the given position.
     *
     * @param buggyLineNum  buggy line number
     * @param buggyColumnNum buggy column number
     * @return dummy defect instance
     */
    protected DefectInstance createADummyDefectInstance(int buggyLineNum, int buggyColumnNum) {
        // Every instance carries the current file path, so this must run after setCurrentFilePath
        // for the file the defect belongs to.
        DefectInstance defectInstance = new DefectInstance();
        defectInstance.setMainBuggyFilePath(this.getCurrentFilePath());
        defectInstance.setMainBuggyLineNumber(buggyLineNum);
        defectInstance.setMainBuggyColumnNumber(buggyColumnNum);
        // The type comes from getFixerInfo on every call, so subclasses must return non-null info
        // with a type.
        defectInstance.setDefectType(getFixerInfo().getType().toString());
        defectInstance.setMessage(getFixerInfo().getDescription());
        return defectInstance;
    }


    /**
     * Based on the detected defects, generates the corresponding fixed code.
     *
     * @param defectInstance defect instance for fix
     * @throws CodeBotRuntimeException dangerous exception
     */
    public void generateFixCode(DefectInstance defectInstance) throws CodeBotRuntimeException {
    }


    /**
     * whether the code net needs to be built.
     *
     * @return whether the code net needs to be built
     */
    public
    abstract boolean needBuildCodeNet();


    /**
     * set to analyzed file num.
     *
     * @param i file number
     */
    public void setToAnalyzeFileNum(int i) {
        toAnalyzeFileNum = i;
    }


    /**
     * get to analyzed file num.
     *
     * @return file number
     */
    public int getToAnalyzeFileNum() {
        return toAnalyzeFileNum;
    }


    /**
     * get analyzed file number.
     *
     * @return analyzed file number
     */
    public int getAnalyzedFileNum() {
        return analyzedFileNum.get();
    }


    /**
     * set analyzed file number.
     *
     * @param i file number
     */
    public void setAnalyzedFileNum(int i) {
        analyzedFileNum.set(i);
    }


    /**
     * increment total fixed buggy files count.
     */
    public void incrementTotalFixedBuggyFilesCount() {
        // Not reset except by initialize.
        totalFixedBuggyFiles += 1;
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }

    public void setCurrentFilePath(String currentFilePath) {
        this.currentFilePath = currentFilePath;
    }

    public void setOverwriteDirectly(boolean overwriteDirectly) {
        this.overwriteDirectly = overwriteDirectly;
    }

    public List<DefectInstance> getDefectInstances() {
        return defectInstances;
    }

    public int getTotalFixedDefectNumber() {
        return totalFixedDefectNumber;
    }

    public void setTotalFixedDefectNumber(int totalFixedDefectNumber) {
        this.totalFixedDefectNumber = totalFixedDefectNumber;
    }

    public int getTotalFixedBuggyFiles() {
        return totalFixedBuggyFiles;
    }

    public boolean isShouldNewFixIgnored() {
        return shouldNewFixIgnored;
    }

    public void setShouldNewFixIgnored(boolean shouldNewFixIgnored) {
        this.shouldNewFixIgnored = shouldNewFixIgnored;
    }

    public int getTotalChangedFiles() {
        return totalChangedFiles;
    }

    public int getTotalChangedLineNumber() {
        return totalChangedLineNumber;
    }

    public String getErrorContent() {
        return errorContent;
    }

    public void setErrorContent(String errorContent) {
        this.errorContent = errorContent;
    }

    public boolean isErrorOccurs() {
        return errorOccurs;
    }

    public void setErrorOccurs(boolean errorOccurs) {
        this.errorOccurs = errorOccurs;
    }

    public List<String> getFixedFileList() {
        return fixedFileList;
    }

    public List<String> getCurrentFileLines() {
        return currentFileLines;
    }

    public void setCurrentFileLines(List<String> currentFileLines) {
        this.currentFileLines = currentFileLines;
    }

    public boolean isShouldOverridePreviousFix() {
        return shouldOverridePreviousFix;
    }

    public void setShouldOverridePreviousFix(boolean shouldOverridePreviousFix) {
        this.shouldOverridePreviousFix = shouldOverridePreviousFix;
    }

    public boolean isDelayGenerateFixedFiles() {
        return delayGenerateFixedFiles;
    }

    public void setDelayGenerateFixedFiles(boolean delayGenerateFixedFiles) {
        this.delayGenerateFixedFiles = delayGenerateFixedFiles;
    }

    public String getCurrentFixedFolderSuffix() {
        return currentFixedFolderSuffix;
    }

    public void setCurrentFixedFolderSuffix(String currentFixedFolderSuffix) {
        this.currentFixedFolderSuffix = currentFixedFolderSuffix;
    }

    public int getTotalDetectedDefectNumber() {
        return totalDetectedDefectNumber;
    }

    public void setTotalDetectedDefectNumber(int totalDetectedDefectNumber) {
        this.totalDetectedDefectNumber = totalDetectedDefectNumber;
    }

    public FixBotArguments getArguments() {
        return arguments;
    }

    public void setArguments(FixBotArguments args) {
        arguments = args;
    }

    public ArrayList<DefectInstance> getCurrentFileDefectInstances() {
        return currentFileDefectInstances;
    }

    public List<DefectInstance> getInstancesFromPreFixers() {
        return instancesFromPreFixers;
    }

    public String getCurrentToFixProjectFolder() {
        return currentToFixProjectFolder;
    }

    public String getCurrentFixedProjectFolder() {
        return currentFixedProjectFolder;
    }

    public void setCurrentFileDefectInstances(ArrayList<DefectInstance> currentFileDefectInstances) {
        this.currentFileDefectInstances = currentFileDefectInstances;
    }


    /**
     * Init path of different projects.
     */
    protected void initProjectFolders() {
        // Requires arguments to be set. The file list holds canonical paths, so the repo path is
        // taken in that form too: spelled otherwise (relative, through a link) it would not map the
        // files into the fixed folder and the sources would be overwritten.
        String repoPath = this.arguments.getRepoPath();
        try {
            repoPath = repoPath == null ? null : new File(repoPath).getCanonicalPath();
        } catch (IOException e) {
            logger.warn("cannot resolve the repo path {}", repoPath);
        }
        this.currentToFixProjectFolder = repoPath;
        String fixedPath = null;
        // Without direct overwrite, fixes go to a sibling folder named repo path plus suffix. For
        // example, "/a/proj" becomes "/a/proj_fixedtmpfolder".
        if (!this.overwriteDirectly) {
            fixedPath = repoPath + this.currentFixedFolderSuffix;
        } else {
            fixedPath = repoPath;
        }
        this.currentFixedProjectFolder = fixedPath;
    }

    public void setLineBreak(String lineBreak) {
        this.lineBreak = lineBreak;
    }

    public String getLineBreak() {
        return lineBreak;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public void setFixedDefectInstances(List<DefectInstance> fixedDefectInstances) {
        this.fixedDefectInstances = fixedDefectInstances;
    }

    public List<DefectInstance> getFixedDefectInstances() {
        return fixedDefectInstances;
    }

    public void increaseTotalDetectedDefectNumber(int size) {
        // Adds to the running total rather than replacing it.
        this.totalDetectedDefectNumber += size;
    }
}
