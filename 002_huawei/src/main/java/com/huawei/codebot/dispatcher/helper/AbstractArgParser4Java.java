/*
 * Turns a command-line string array into a validated FixBotArguments for the Java engine, using an
 * argparse4j parser. Each constructor registers options (custom ones first, then every
 * FixBotJavaOptions constant) and parses the arguments. It then copies the parsed values into
 * FixBotArguments through a setter map, checks the critical options, validates the output path and
 * expands the files to check. Last it loads rule options from the config file and, for the code
 * check caller, parses line ranges. All of this runs inside the constructor, so an exception means
 * no usable object; subclasses then adjust the result through getFixBotArguments.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.framework.BaseJSONConfig;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.api.CodeBotResultCode;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.exception.CodeBotWarning;
import com.huawei.codebot.framework.utils.AnalyzerConst;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.framework.utils.PathUtil;
import com.huawei.codebot.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.Argument;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that covers common arguments handling
 * Specific implementation class for different scenario should extends this one.
 */
public abstract class AbstractArgParser4Java {
    private static final Logger logger = LoggerFactory.getLogger(AbstractArgParser4Java.class);

    // 10 MB
    private static final long MAX_FILE_SIZE = 10485760L;

    /**
     * Program name "App" is what argparse4j shows in usage and error text.
     */
    private ArgumentParser parser = ArgumentParsers.newFor("App").build();
    // 对应config文件中java节点属性
    private FixBotArguments fixBotArguments = new FixBotArguments();
    /**
     * Raw option values from argparse4j, looked up everywhere by the option's getOptLower name;
     * null until initialize(String[]) has parsed the arguments.
     */
    private Map<String, Object> parsedAttrs;
    /**
     * Read by getCriticalOptions, so it must be set before parseArgsAndCheck runs.
     */
    private boolean isOneClick;

    /**
     * If initialize fails, it means engine is definitely not able to run. So you may want to bail out when initialize fails.
     *
     * @param args
     * @throws CodeBotException
     */
    public AbstractArgParser4Java(String[] args, boolean isOneClick) throws CodeBotException {
        // Everything is validated here, so the constructor throws instead of returning a
        // half-built parser.
        initialize(args, isOneClick);
    }

    /**
     * If initialize fails, it means engine is definitely not able to run. So you may want to bail out when initialize fails.
     *
     * @param args
     * @param isOneClick
     * @param customOptionMap
     * @throws CodeBotException
     */
    public AbstractArgParser4Java(String[] args, boolean isOneClick, Map<String, String> customOptionMap)
            throws CodeBotException {
        // A null map just means no extra options; each entry becomes an option name with its help
        // text.
        if (customOptionMap != null) {
            // Custom options must be registered before initialize, because parsing happens there
            // and unknown options would be rejected.
            customOptionMap.forEach(this::addOption);
        }

        initialize(args, isOneClick);
    }

    /**
     * Order matters: parsing fills parsedAttrs, the setter copy fixes the caller and repo path,
     * and both are then needed for the critical-option check and for the file validation.
     */
    private void initialize(String[] args, boolean isOneClick) throws CodeBotWarning, CodeBotRuntimeException {
        // Stored first because getCriticalOptions reads this flag during parseArgsAndCheck.
        this.isOneClick = isOneClick;
        initialize(args);

        // 将java节点属性加载到fixBotArguments对象中
        parseArgsAndCheck();

        // validate outputPath
        initializeOutputPath();

        //validate checked files
        validateFilesToCheck();

        // load ruleOptions
        fixBotArguments.loadRuleOptions((String) parsedAttrs.get(FixBotJavaOptions.CONFIG_FILE.getOptLower()));
        //codeRange
        if (fixBotArguments.isCalledByCodecheck()) {
            // Code ranges are only parsed when the caller is code check; other callers ignore
            // -codeRange.
            initializeCodeRange();
        }

        // Set at the end, after the setter map has copied every parsed value.
        fixBotArguments.setOneClick(isOneClick);

    }

    private void initialize(String[] args) throws CodeBotWarning, CodeBotRuntimeException {

        // 初始化parser
        ResourceBundle properties = ResourceBundle.getBundle("fixbot");

        String version = properties.getString(FixBotJavaOptions.VERSION.getOptLower());

        parser.version(version);

        // 要parser传入的所有option&命令属性
        EnumSet.allOf(FixBotJavaOptions.class).forEach(this::addOption);

        // if only version is provide, display it and stop
        String separator = "-";
        // A single argument equal to the short or long version flag with a "-" prefix skips
        // parsing entirely.
        if (args.length == 1 && ((separator + FixBotJavaOptions.VERSION_SHORT.getOptLower()).equals(args[0])
                || (separator + FixBotJavaOptions.VERSION.getOptLower()).equals(args[0]))) {
            // Thrown as a warning with SUCCESS and the version as message, so the caller can print
            // it and stop without treating it as a failure.
            throw new CodeBotWarning(CodeBotResultCode.SUCCESS, version, null, null);
        }

        Namespace res;
        try {
            addDefaultTrue4Boolean(args, FixBotJavaOptions.ONLY_CHECK);
            addDefaultTrue4Boolean(args, FixBotJavaOptions.COPY_AND_FIX_FLAG_FOR_ONE_CLICK);
            addDefaultTrue4Boolean(args, FixBotJavaOptions.CHECK_WITH_EDKII);
            addDefaultTrue4Boolean(args, FixBotJavaOptions.OUTPUT_SARIF_FORMAT);

            // 获取传入的属性
            res = parser.parseArgs(args);
        } catch (ArgumentParserException e) {
            // argparse4j prints the parse error and usage before the exception is rethrown with
            // the joined argument text.
            parser.handleError(e);
            throw new CodeBotRuntimeException("Not able to parse input arguments: " + getPrintableArguments(args), e);
        }

        if (res == null) {
            throw new CodeBotRuntimeException(
                    "Not able to parse input arguments, result is null: " + getPrintableArguments(args));
        }

        parsedAttrs = res.getAttrs();

        LocalDate localDate = LocalDate.now();
        // Appends the current year and unpadded month, so version "V" in the third month reads "V
        // in <year>.3".
        fixBotArguments.setVersion(version + " in " + localDate.getYear() + "." + localDate.getMonthValue());
    }

    // set all parsed values to fixBotArguments and check if all required options are included
    private void parseArgsAndCheck() throws CodeBotMissArgumentException {
        // set all options to FixbotArguments object
        getOption2SetterMap().forEach((value, setter) -> {
            // Only names present in the parsed map are copied; each value is passed to the setter
            // as a raw Object.
            if (parsedAttrs.containsKey(value.getOptLower())) {
                setter.accept(fixBotArguments, parsedAttrs.get(value.getOptLower()));
            }
        });
        // 判断命令中有无传入fixbotdir,有就用传入的绝对路径生成内部用相对路径，没有就用config里面的相对路径
        fixBotArguments.setFixbotDir(PathUtil.getUserFixBotBaseDirectory(fixBotArguments.getFixbotDir()));
        // Publishes the resolved directory as a JVM-wide system property, visible to any code that
        // reads it later.
        System.setProperty("user.fixbot.dir", fixBotArguments.getFixbotDir());
        // check required options
        for (FixBotJavaOptions opt : getCriticalOptions()) {
            // A null value counts as missing, so an option with a non-null default always passes
            // this check.
            if (parsedAttrs.get(opt.getOptLower()) == null) {
                throw new CodeBotMissArgumentException(
                        "Option " + opt.getOptWithPrefix() + " is missing in command line arguments. It is critical for CodeBot - will stop processing.");
            }
        }

        // pretreat repoPath
        String repoPath = PathUtil.pretreatRepoPath(fixBotArguments.getRepoPath());
        // Normalised after the check, so validateFilesToCheck and the path helpers see the
        // pretreated repo path.
        fixBotArguments.setRepoPath(repoPath);
    }

    /**
     * Each referenced setter must accept an Object parameter for the method reference to fit
     * BiConsumer. Overrides run from the super constructor, before a subclass's own fields are
     * initialised.
     */
    protected Map<FixBotJavaOptions, BiConsumer<FixBotArguments, Object>> getOption2SetterMap() {
        Map<FixBotJavaOptions, BiConsumer<FixBotArguments, Object>> res = new HashMap<>();

        res.put(FixBotJavaOptions.ONLY_CHECK, FixBotArguments::setOnlyCheck);
        res.put(FixBotJavaOptions.OUTPUT_SARIF_FORMAT, FixBotArguments::setOutputSarifFormat);
        res.put(FixBotJavaOptions.REPO_ID, FixBotArguments::setRepoID);
        res.put(FixBotJavaOptions.REPO_PATH, FixBotArguments::setRepoPath);
        res.put(FixBotJavaOptions.CALLER, FixBotArguments::setCaller);
        res.put(FixBotJavaOptions.CHECK_WITH_EDKII, FixBotArguments::setCheckWithEDKII);
        res.put(FixBotJavaOptions.FIXBOT_DIR, FixBotArguments::setFixbotDir);
        res.put(FixBotJavaOptions.FIXED_FILE_PATH, FixBotArguments::setFixedFilePath);
        res.put(FixBotJavaOptions.RULE_SET, FixBotArguments::setRules);
        res.put(FixBotJavaOptions.USER_DOMAIN_ID, FixBotArguments::setUserDomainId);
        res.put(FixBotJavaOptions.COPY_AND_FIX_FLAG_FOR_ONE_CLICK, FixBotArguments::setCopyAndFixFlagforOneClick);
        res.put(FixBotJavaOptions.THREAD_NUM, FixBotArguments::setThreadNum);
        res.put(FixBotJavaOptions.INCLUDE_PATHS, FixBotArguments::setIncludePaths);
        res.put(FixBotJavaOptions.EXCLUDE, FixBotArguments::setExclude);

        return res;
    }

    /**
     * This method will be invoked within parseArgsAndCheck() and determines what are the minimum set of options.
     *
     * @return required options
     */
    protected EnumSet<FixBotJavaOptions> getCriticalOptions() {
        // RULE_SET is always required; in non-one-click mode a code check call also needs
        // OUTPUT_PATH, an IDE call needs FILES_TO_CHECK, and any other caller needs REPO_ID,
        // REPO_PATH and FIXED_FILE_PATH.
        EnumSet<FixBotJavaOptions> set = EnumSet.of(FixBotJavaOptions.RULE_SET);
        if (!isOneClick) {
            if (fixBotArguments.isCalledByCodecheck()) {
                set.add(FixBotJavaOptions.OUTPUT_PATH);
            } else if (fixBotArguments.isCalledByIDE()) {
                set.add(FixBotJavaOptions.FILES_TO_CHECK);
            } else {
                set.add(FixBotJavaOptions.REPO_ID);
                set.add(FixBotJavaOptions.REPO_PATH);
                set.add(FixBotJavaOptions.FIXED_FILE_PATH);
            }
        }

        return set;
    }

    private void addOption(FixBotJavaOptions option) {
        Argument parseArgument = addOption(option.getOptWithPrefix(), option.getHelp());
        // Action and default are only applied when the enum constant defines them; otherwise
        // argparse4j's defaults hold.
        if (option.getAction() != null) {
            parseArgument = parseArgument.action(option.getAction());
        }
        if (option.getDefaultValue() != null) {
            parseArgument.setDefault(option.getDefaultValue());
        }
    }

    private Argument addOption(String prefix, String help) {
        // A null help text is replaced by an empty string before being handed to argparse4j.
        return parser.addArgument(prefix).help(Optional.ofNullable(help).orElse(""));
    }

    private void addDefaultTrue4Boolean(String[] args, FixBotJavaOptions booleanArgument) {
        String repoIdKey = "-" + booleanArgument.getOptLower();
        // args[(indexArgs + 1)].startsWith("-") 是为了排除 -repoID最后一个位置有值的情况
        for (int indexArgs = 0; indexArgs < args.length; indexArgs++) {
            if (repoIdKey.equals(args[indexArgs]) && (indexArgs == args.length - 1
                    || args[(indexArgs + 1)].startsWith("-"))) {
                String[] newargs = new String[args.length + 1];
                for (int idxNewArr = args.length; idxNewArr >= indexArgs + 1; idxNewArr--) {
                    newargs[idxNewArr] = args[idxNewArr - 1];
                }
                newargs[indexArgs + 1] = "true";

                System.arraycopy(args, 0, newargs, 0, args.length);
                if (logger.isDebugEnabled()) {
                    logger.debug("newargs [{}] {}", indexArgs, newargs[indexArgs]);
                }
            }
        }
    }

    /**
     * Sources are tried in fixed order: include paths, files-to-check, the list file, then the
     * repo path; the first non-blank one wins.
     */
    private List<String> getCheckFiles() throws CodeBotRuntimeException {
        String includePaths = (String) parsedAttrs.get(FixBotJavaOptions.INCLUDE_PATHS.getOptLower());
        if (!StringUtils.isBlank(includePaths)) {
            // Comma split without trimming, so "a.java,b.java" gives two entries and a space after
            // a comma stays part of the next path.
            return Arrays.asList(includePaths.split(","));
        }

        String checkFiles = (String) parsedAttrs.get(FixBotJavaOptions.FILES_TO_CHECK.getOptLower());
        if (!StringUtils.isBlank(checkFiles)) {
            return Arrays.asList(checkFiles.split(","));
        }

        String checkListFile = (String) parsedAttrs.get(FixBotJavaOptions.CHECK_LIST_FILE.getOptLower());
        if (!StringUtils.isBlank(checkListFile)) {
            try {
                // The list file holds one path per line; each line becomes one entry.
                return Files.readAllLines(Paths.get(checkListFile));
            } catch (Exception | Error e) {
                // Any read failure, including an Error, is reported as a missing-argument problem
                // naming the list file.
                throw new CodeBotMissArgumentException("failing to read checked file list from " + checkListFile);
            }
        }

        String repoPath = fixBotArguments.getRepoPath();
        if (!StringUtils.isBlank(repoPath)) {
            // Falling back to the repo path means the whole repository (or several comma-separated
            // roots) is scanned.
            checkFiles = repoPath;
            return Arrays.asList(checkFiles.split(","));
        }

        throw new CodeBotMissArgumentException("arguments '-filestocheck' or '-checklistfile' is required");
    }

    private void validateFilesToCheck() throws CodeBotRuntimeException {
        try {
            // 命令中的可以是文件也可以是目录，这里归一化为新的文件列表
            List<String> rawCheckFiles = getCheckFiles();
            // Guards against a source that yields no entries at all.
            if (rawCheckFiles == null || rawCheckFiles.isEmpty()) {
                throw new CodeBotMissArgumentException("no check files specified");
            }

            HashSet<String> extensionSet = new HashSet<>(Arrays.asList(getFocusedFileExtensions()));
            HashSet<String> ignoredDirs = new HashSet<>(Arrays.asList(getIgnoreList()));
            String repoPath = fixBotArguments.getRepoPath();

            List<String> filesToCheckList = new ArrayList<>();
            for (String fileToCheck : rawCheckFiles) {
                //去除路径前后的引号
                if (fileToCheck.startsWith("\"") || fileToCheck.endsWith("\"")) {
                    logger.warn("Manually remove redundant quotation marks of file {}", fileToCheck);
                    fileToCheck = fileToCheck.replaceAll("\"", "");
                }
                // Plain string prefix check on the raw entry, done before canonicalisation, so an
                // entry must be spelled starting with the repo path text.
                if (StringUtils.isNotBlank(repoPath) && !fileToCheck.startsWith(repoPath)) {
                    throw new CodeBotMissArgumentException(
                            "target file " + fileToCheck + " is not in or repo-path " + repoPath);
                }

                // 根据命令传入的文件列表逐一校验存在性、黑名单、大小
                File file = new File(fileToCheck);
                // Missing paths are logged and skipped; the run fails only if nothing valid
                // remains.
                if (!file.exists()) {
                    logger.error("file or directory does not exist: " + fileToCheck);
                    continue;
                }

                String filePath = file.getCanonicalPath();
                String exclude = fixBotArguments.getExclude();
                List<String> includePaths = fixBotArguments.getIncludePaths();
                if (file.isFile()) {
                    // A single file must pass the extension, ignored-directory and 10 MB size
                    // checks and not be excluded; the canonical path is stored.
                    if (FileUtils.isValidFile(filePath, extensionSet, ignoredDirs, ignoredDirs, MAX_FILE_SIZE)
                            && !FileUtils.isExclude(file.getCanonicalPath(), exclude, includePaths)) {
                        filesToCheckList.add(file.getCanonicalPath());
                    }
                } else {
                    // Directories are expanded through FileUtils.listAllFiles with the same
                    // filters, then exclude rules are applied to each listed path.
                    if (file.isDirectory()) {
                        // 如果是文件夹,遍历下面的文件
                        List<String> list = FileUtils.listAllFiles(filePath, extensionSet, ignoredDirs, ignoredDirs,
                                MAX_FILE_SIZE).stream().filter(path -> !FileUtils.isExclude(path, exclude, includePaths))
                                .collect(Collectors.toList());
                        filesToCheckList.addAll(list);
                    }
                }
            }

            // Fails when every entry was missing, filtered or excluded.
            if (CollectionUtils.isEmpty(filesToCheckList)) {
                throw new CodeBotMissArgumentException(
                        "validateFilesToCheck failed. invalid filestocheck argument.");
            }
            // No de-duplication: a file named twice, directly or through a directory, appears
            // twice in the list.
            this.fixBotArguments.setFilesToCheck(filesToCheckList);
        } catch (IOException e) {
            // getCanonicalPath can throw IOException; it is wrapped as a file exception.
            throw new CodeBotFileException("validateFilesToCheck failed", e);
        }
    }

    private void initializeOutputPath() throws CodeBotMissArgumentException {
        String outputPath = (String) parsedAttrs.getOrDefault(FixBotJavaOptions.OUTPUT_PATH.getOptLower(), "");
        // Check is case-insensitive with Locale.ROOT, so "out/Report.JSON" is accepted; a missing
        // or blank path is stored as given.
        if (StringUtils.isNotBlank(outputPath) && !outputPath.toLowerCase(Locale.ROOT).endsWith(".json")) {
            throw new CodeBotMissArgumentException("outputpath should be a json file.");
        }
        fixBotArguments.setOutputPath(outputPath);
    }

    protected void initializeIgnoredPaths() throws CodeBotRuntimeException {
        // The unchecked cast requires EXCLUDED_PATH to be parsed as a list of strings.
        List<String> excludedPaths = (List<String>) parsedAttrs.get(FixBotJavaOptions.EXCLUDED_PATH.getOptLower());
        List<String> ignoredPaths = new ArrayList<>();

        BaseJSONConfig baseJSONConfig = BaseJSONConfig.getInstance();
        ignoredPaths.addAll(baseJSONConfig.getIgnoredDirs());
        ignoredPaths.addAll(baseJSONConfig.getIgnoredFiles());
        if (excludedPaths != null) {
            for (String excludedPath : excludedPaths) {
                // Each excluded path is resolved under the repo path, so repo "/r" with "gen"
                // yields "/r/gen" on a "/" file system.
                Path path = Paths.get(fixBotArguments.getRepoPath(), excludedPath);
                ignoredPaths.add(path.toString());
            }
        }

        // An empty result is stored as null rather than an empty array.
        String[] ignoredList = ignoredPaths.size() == 0 ? null : ignoredPaths.toArray(new String[ignoredPaths.size()]);
        fixBotArguments.setIgnoredList(ignoredList);
    }

    // codeRange是形如1:2,5:10的字符串,表示只扫描第1到2行和第5到10行
    private void initializeCodeRange() {
        // For "1:2,5:10" the loop builds [[1,2],[5,10]].
        String codeRangeStr = (String) parsedAttrs.get(FixBotJavaOptions.CODE_RANGE.getOptLower());
        if (codeRangeStr != null) {
            List<List<Integer>> codeRanges = new ArrayList<>();
            String[] rangeArray = codeRangeStr.split(",");

            for (int i = 0; i < rangeArray.length; i++) {
                String[] lineList = rangeArray[i].split(":");
                if (lineList.length == 2) {
                    List<Integer> oneRange = new ArrayList<>();
                    // A non-numeric part such as "a:3" makes Integer.valueOf throw
                    // NumberFormatException, which is not caught here.
                    oneRange.add(Integer.valueOf(lineList[0]));
                    oneRange.add(Integer.valueOf(lineList[1]));
                    codeRanges.add(oneRange);
                } else {
                    // A part without exactly one colon, such as "7" or "1:2:3", is logged and
                    // skipped while the other parts are kept.
                    logger.error(
                            "codeRange should contain both start line and end line, split by :, e.g. -codeRange 1:2");
                }
            }
            if (codeRanges.size() > 0) {
                // 申请修复的代码段所在的行
                fixBotArguments.setCodeRange(codeRanges);
            } else {
                // When no part was valid, nothing is stored and only an error is logged.
                logger.error("codeRange should contain both start line and end line, split by :, e.g. -codeRange 1:2");
            }
        }
    }

    // initialize scan paths, relative to repo path
    protected void initializeScanPaths() {
        // Expected to be parsed as a list; PathUtil turns each relative path into one under the
        // repo path.
        List<String> scanPaths = (List<String>) parsedAttrs.get(FixBotJavaOptions.CLANG_SCAN_PATHS.getOptLower());
        // 相对路径转换为绝对路径
        List<String> scanRanges = PathUtil.getAbsolutePaths(fixBotArguments.getRepoPath(), scanPaths);
        fixBotArguments.setScanPaths(scanRanges);
    }

    // initialize clang analysis warning ignore paths,
    // relative path, ext: '-clangWarningFilterPaths tmp/dir1,tmp/file2.c'
    protected void initializeWarningFilterPaths() {
        List<String> warningFilterPaths = (List<String>) parsedAttrs.get(
                FixBotJavaOptions.CLANG_WARNING_FILTER_PATHS.getOptLower());
        List<String> warningRanges = PathUtil.getAbsolutePaths(fixBotArguments.getRepoPath(), warningFilterPaths);
        fixBotArguments.setWarningFilterPaths(warningRanges);
    }

    public String[] getIgnoreList() {
        // Returns a fresh array each call; subclasses may override it to change the directories
        // validateFilesToCheck ignores.
        return AnalyzerConst.DEFAULT_IGNORELIST.toArray(new String[0]);
    }

    /**
     * Used only to put the original command line into parse error messages, e.g. ["-a","b"]
     * becomes "-a b".
     */
    public String getPrintableArguments(String[] args) {
        StringJoiner printableArguments = new StringJoiner(" ");
        for (String arg : args) {
            printableArguments.add(arg);
        }
        return printableArguments.toString();
    }

    public FixBotArguments getFixBotArguments() {
        return fixBotArguments;
    }

    protected String[] getFocusedFileExtensions() {
        // Hook used by validateFilesToCheck to filter files by extension; override to target other
        // file types.
        return AnalyzerConst.FOCUSED_FILE_EXTENSIONS_JAVA;
    }
}
