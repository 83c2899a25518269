/*
 * Turns a command-line argument array into a filled FixBotArguments object while the parser is
 * being constructed. Each constructor registers every FixBotOptions constant, plus any custom
 * options, with an argparse4j parser and parses the arguments into the parsedAttrs map. It then
 * runs a fixed chain of steps: copy mapped values into FixBotArguments through setters, check the
 * options the caller type makes compulsory, check the output path, expand and filter the files to
 * check, load rule options from the config file and, for a codecheck caller, parse line ranges.
 * Subclasses supply the file extensions to keep and may override the setter map, the critical
 * options and the ignore list. Failures surface as CodeBot exceptions thrown out of the
 * constructor.
 */
package com.huawei.codebot.dispatcher.entry.argparser;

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
 * abstract class for ArgParser
 */
public abstract class AbstractArgParser {
    private static final Logger logger = LoggerFactory.getLogger(AbstractArgParser.class);

    /**
     * Built with the program name "App"; options are added to it before parseArgs runs in
     * initialize.
     */
    private ArgumentParser parser;
    private FixBotArguments fixBotArguments;
    /**
     * Parsed values keyed by each option's getOptLower name, so hyphens become underscores; filled
     * once by initialize(String[]) and read by every later step.
     */
    private Map<String, Object> parsedAttrs;
    /**
     * Set before any check runs; when true, getCriticalOptions asks only for the rule set.
     */
    private boolean isOneClick;

    /**
     * arg parser constructor with the predefined options only
     * @param args client input args
     * @param isOneClick is one click scenario
     * @throws CodeBotException parsed args error
     */
    public AbstractArgParser(String[] args, boolean isOneClick) throws CodeBotException {
        // The parser and the empty FixBotArguments must exist before initialize, which registers
        // options on the first and fills the second.
        parser = ArgumentParsers.newFor("App").build();
        fixBotArguments = new FixBotArguments();
        initialize(args, isOneClick);
    }

    /**
     * custom arg parser constructor, which could support dynamic arg options
     * @param args client input args
     * @param isOneClick is one click scenario
     * @param customOptionMap <option, help>
     * @throws CodeBotException parsed args error
     */
    public AbstractArgParser(String[] args, boolean isOneClick, Map<String, String> customOptionMap) throws CodeBotException {
        parser = ArgumentParsers.newFor("App").build();
        fixBotArguments = new FixBotArguments();
        if (customOptionMap != null) {
            // Custom options are registered before the predefined ones. Each map key is used as
            // the full option string as given, without the '-' that FixBotOptions adds, and each
            // value becomes its help text.
            customOptionMap.forEach(this::addOption);
        }
        initialize(args, isOneClick);
    }

    /**
     * Runs the steps in a required order. Parsing fills parsedAttrs, and the setter pass stores
     * the caller and repo path that the critical-option check and file validation rely on. The
     * output path suffix is checked before any file expansion, so a bad suffix fails before the
     * disk is walked.
     */
    private void initialize(String[] args, boolean isOneClick) throws CodeBotWarning, CodeBotRuntimeException {
        this.isOneClick = isOneClick;
        initialize(args);
        parseArgsAndCheck();
        initializeOutputPath();
        validateFilesToCheck();
        // The raw -configfile value is read straight from parsedAttrs because it has no setter
        // entry.
        fixBotArguments.loadRuleOptions((String) parsedAttrs.get(FixBotOptions.CONFIG_FILE.getOptLower()));
        // Code ranges are parsed only when FixBotArguments reports a codecheck caller; otherwise
        // -code-range is ignored.
        if (fixBotArguments.isCalledByCodecheck()) {
            initializeCodeRange();
        }
        fixBotArguments.setOneClick(isOneClick);
    }

    /**
     * show version, format and add each argument
     */
    private void initialize(String[] args) throws CodeBotWarning, CodeBotRuntimeException {
        // getBundle and getString throw MissingResourceException if the fixbot bundle or its
        // version key is absent.
        ResourceBundle p = ResourceBundle.getBundle("fixbot");
        String version = p.getString(FixBotOptions.VERSION.getOptLower());
        parser.version(version);
        // Every enum constant is registered, including both version spellings.
        EnumSet.allOf(FixBotOptions.class).forEach(this::addOption);

        final String sep = "-";
        // Only a lone '-v' or '-version' takes this path. It ends construction with a
        // CodeBotWarning that carries the SUCCESS code and the version text, without parsing
        // anything else. When other arguments are present, the flag goes to the parser instead.
        if (args.length == 1 && ((sep + FixBotOptions.VERSION_SHORT.getOptLower()).equals(args[0]) || (sep + FixBotOptions.VERSION.getOptLower()).equals(args[0]))) {
            throw new CodeBotWarning(CodeBotResultCode.SUCCESS, version, null, null);
        }

        Namespace res;
        try {
            addDefaultTrue4Boolean(args, FixBotOptions.ONLY_CHECK);
            addDefaultTrue4Boolean(args, FixBotOptions.COPY_AND_FIX_FLAG_FOR_ONE_CLICK);
            addDefaultTrue4Boolean(args, FixBotOptions.CHECK_WITH_EDKII);
            addDefaultTrue4Boolean(args, FixBotOptions.OUTPUT_SARIF_FORMAT);
            res = this.parser.parseArgs(args);
        } catch (ArgumentParserException ex) {
            // handleError reports the parse error and usage, and the failure is then rethrown with
            // the full argument list for the log.
            this.parser.handleError(ex);
            throw new CodeBotRuntimeException("Not able to parse input arguments: " + getPrintableArguments(args), ex);
        }
        if (res == null) {
            throw new CodeBotRuntimeException("Not able to parse input arguments, result is null: " + getPrintableArguments(args));
        }
        parsedAttrs = res.getAttrs();
        LocalDate localDate = LocalDate.now();
        // The reported version gets the current year and month appended, e.g. a bundle version V
        // becomes "V in <year>.<month>", with the month unpadded (March is 3).
        fixBotArguments.setVersion(version + " in " + localDate.getYear() + "." + localDate.getMonthValue());
    }

    /**
     * fill fixbotArguments, check options
     *
     * @throws CodeBotMissArgumentException missing critical argument
     */
    private void parseArgsAndCheck() throws CodeBotMissArgumentException {
        // loop for all options, call each setter regard as its this option can get parsed attr
        getOption2SetterMap().forEach((value, setter) -> {
            // Setters run only for options whose key is in parsedAttrs. The value is handed over
            // as the raw parsed Object, so each setter must accept the type argparse4j produced
            // for that option.
            if (parsedAttrs.containsKey(value.getOptLower())) {
                setter.accept(fixBotArguments, parsedAttrs.get(value.getOptLower()));
            }
        });

        // The fixbot directory is resolved through PathUtil from the parsed value and published as
        // the user.fixbot.dir system property.
        fixBotArguments.setFixbotDir(PathUtil.getUserFixBotBaseDirectory(fixBotArguments.getFixbotDir()));
        System.setProperty("user.fixbot.dir", fixBotArguments.getFixbotDir());
        // Critical options are checked only after the setters run, because getCriticalOptions
        // picks the compulsory set from the caller that the setter pass stored.
        for (FixBotOptions opt : getCriticalOptions()) {
            // A key that is present with a null value also counts as missing.
            if (this.parsedAttrs.get(opt.getOptLower()) == null) {
                throw new CodeBotMissArgumentException(
                        "Option " + opt.getOptWithPrefix()
                                + " is missing in command line arguments. It is critical for CodeBot - will stop processing.");
            }
        }
        // The repo path is normalised here, before validateFilesToCheck compares file paths
        // against it as a string prefix.
        String repoPath = PathUtil.pretreatRepoPath(fixBotArguments.getRepoPath());
        fixBotArguments.setRepoPath(repoPath);
    }

    /**
     * generate {@link #parsedAttrs} and {@link FixBotArguments} setter mapping
     * <p>
     * Note: need add new entry when combine new option to FixBotOptions
     *
     * @return {@link #parsedAttrs} and {@link FixBotArguments} setter mapping
     */
    protected Map<FixBotOptions, BiConsumer<FixBotArguments, Object>> getOption2SetterMap() {
        // Options with no entry here, such as OUTPUT_PATH, CONFIG_FILE and CODE_RANGE, are read
        // from parsedAttrs by their own steps. A fresh map is built on each call, and subclasses
        // may override this method to add entries.
        Map<FixBotOptions, BiConsumer<FixBotArguments, Object>> res = new HashMap<>();
        res.put(FixBotOptions.ONLY_CHECK, FixBotArguments::setOnlyCheck);
        res.put(FixBotOptions.OUTPUT_SARIF_FORMAT, FixBotArguments::setOutputSarifFormat);
        res.put(FixBotOptions.REPO_ID, FixBotArguments::setRepoID);
        res.put(FixBotOptions.REPO_PATH, FixBotArguments::setRepoPath);
        res.put(FixBotOptions.CALLER, FixBotArguments::setCaller);
        res.put(FixBotOptions.CHECK_WITH_EDKII, FixBotArguments::setCheckWithEDKII);
        res.put(FixBotOptions.FIXBOT_DIR, FixBotArguments::setFixbotDir);
        res.put(FixBotOptions.FIXED_FILE_PATH, FixBotArguments::setFixedFilePath);
        res.put(FixBotOptions.RULE_SET, FixBotArguments::setRules);
        res.put(FixBotOptions.USER_DOMAIN_ID, FixBotArguments::setUserDomainId);
        res.put(FixBotOptions.COPY_AND_FIX_FLAG_FOR_ONE_CLICK, FixBotArguments::setCopyAndFixFlagforOneClick);
        res.put(FixBotOptions.THREAD_NUM, FixBotArguments::setThreadNum);
        res.put(FixBotOptions.INCLUDE_PATHS, FixBotArguments::setIncludePaths);
        res.put(FixBotOptions.EXCLUDE, FixBotArguments::setExclude);
        return res;
    }

    /**
     * get critical options useful for codebot work
     *
     * @return subset of FixBotOptions
     */
    protected EnumSet<FixBotOptions> getCriticalOptions() {
        // ruleset option is compulsory for all modes
        EnumSet<FixBotOptions> set = EnumSet.of(FixBotOptions.RULE_SET);
        // compulsory options per caller, not required in one click mode
        if(!isOneClick) {
          // Example: a codecheck caller outside one-click mode needs RULE_SET and OUTPUT_PATH. A
          // caller that FixBotArguments reports as neither codecheck nor IDE needs RULE_SET,
          // REPO_ID, REPO_PATH and FIXED_FILE_PATH.
          if (fixBotArguments.isCalledByCodecheck()) { // For CodeCheck
              set.add(FixBotOptions.OUTPUT_PATH);
          } else if (fixBotArguments.isCalledByIDE()) { // For IDE
              set.add(FixBotOptions.FILES_TO_CHECK);
          } else { // For CLI
              set.add(FixBotOptions.REPO_ID);
              set.add(FixBotOptions.REPO_PATH);
              set.add(FixBotOptions.FIXED_FILE_PATH);
          }
        }
        return set;
    }

    /**
     * Registers one enum constant under its '-' prefixed name, with its argparse4j action if it
     * has one and its default; e.g. THREAD_NUM becomes '-threadnum' with default "10".
     */
    private void addOption(FixBotOptions option) {
        Argument parseArgument = addOption(option.getOptWithPrefix(), option.getHelp());
        if (option.getAction() != null) {
            parseArgument = parseArgument.action(option.getAction());
        }
        if (option.getDefaultValue() != null) {
            parseArgument.setDefault(option.getDefaultValue());
        }
    }

    private Argument addOption(String prefix, String help) {
        // A null help text is replaced by an empty string.
        return parser.addArgument(prefix).help(Optional.ofNullable(help).orElse(""));
    }

    private void addDefaultTrue4Boolean(final String[] args, FixBotOptions booleanArgument) {
        final String repoIdKey = "-" + booleanArgument.getOptLower();
        for (int indexArgs = 0; indexArgs < args.length; indexArgs++) {
            if (repoIdKey.equals(args[indexArgs])) {
                if (indexArgs == args.length - 1 || args[indexArgs + 1].startsWith("-")) {
                    final String[] newargs = new String[args.length + 1];
                    int idxNewArr = args.length;
                    for (; idxNewArr >= indexArgs + 1; idxNewArr--) {
                        newargs[idxNewArr] = args[idxNewArr - 1];
                    }
                    newargs[indexArgs + 1] = "true";
                    System.arraycopy(args, 0, newargs, 0, args.length);
                    if(logger.isDebugEnabled()) {
                        logger.debug("newargs [" + indexArgs + "] {}", newargs[indexArgs]);
                    }
                }
            }
        }
    }

    // check parsedAttrs and get files to check
    private List<String> getCheckFiles() throws CodeBotRuntimeException {
        // first look at INCLUDE_PATHS
        String includePaths = (String) parsedAttrs.get(FixBotOptions.INCLUDE_PATHS.getOptLower());
        // Comma-separated values are split as they are, without trimming, e.g. "/r/a.c, /r/b.c"
        // yields "/r/a.c" and " /r/b.c".
        if (!StringUtils.isBlank(includePaths)) {
            return Arrays.asList(includePaths.split(","));
        }

        // then FILES_TO_CHECK
        String checkFiles = (String) parsedAttrs.get(FixBotOptions.FILES_TO_CHECK.getOptLower());
        if (!StringUtils.isBlank(checkFiles)) {
            return Arrays.asList(checkFiles.split(","));
        }

        // then CHECK_LIST_FILE
        String checkListFile = (String) parsedAttrs.get(FixBotOptions.CHECK_LIST_FILE.getOptLower());
        if (!StringUtils.isBlank(checkListFile)) {
            try {
                // Each line of the list file is taken as one path, and blank lines are kept as
                // entries.
                return Files.readAllLines(Paths.get(checkListFile));
            } catch (Exception | Error e) {
                // Any failure while reading, including an Error, is reported as a missing
                // argument.
                throw new CodeBotMissArgumentException("failing to read checked file list from " + checkListFile);
            }
        }

        // last REPO_PATH
        String repoPath = this.fixBotArguments.getRepoPath();
        // With none of the three options given, the repo path itself becomes the root to scan; it
        // can also hold several comma-separated paths.
        if (StringUtils.isBlank(repoPath)) {
            throw new CodeBotMissArgumentException("arguments '-filestocheck' or '-checklistfile' is required");
        }
        checkFiles = repoPath;
        return Arrays.asList(checkFiles.split(","));
    }

    /**
     * collect valid files from args and set them as files to check
     */
    private void validateFilesToCheck() throws CodeBotRuntimeException {
        try {
            List<String> rawCheckFiles = getCheckFiles();
            // An empty check list file, or a value made only of commas such as ",", gives an empty
            // list here because split drops trailing empty strings.
            if (rawCheckFiles == null || rawCheckFiles.isEmpty()) {
                throw new CodeBotMissArgumentException("no check files specified");
            }
            // Extensions come from the subclass. The ignore list is passed to FileUtils in both of
            // its ignore parameters.
            HashSet<String> extensionSet = new HashSet<>(Arrays.asList(this.getFocusedFileExtensions()));
            HashSet<String> ignoredDirs = new HashSet<>(Arrays.asList(this.getIgnoreList()));

            String repoPath = this.fixBotArguments.getRepoPath();
            List<String> filesToCheckList = new ArrayList<>();
            for (String fileToCheck : rawCheckFiles) {
                // A plain string prefix test on the raw argument, done before canonicalisation.
                // With repo "/src", the file "/srcold/a.c" passes while "../src/a.c" fails.
                if (StringUtils.isNotBlank(repoPath) && !fileToCheck.startsWith(repoPath)) {
                    throw new CodeBotMissArgumentException("target file " + fileToCheck + " is not in or repo-path " + repoPath);
                }

                File file = new File(fileToCheck);
                // Missing paths are logged and skipped, so one bad entry does not stop the run;
                // only an empty final list does.
                if (!file.exists()) {
                    logger.error("file or directory does not exist: " + fileToCheck);
                    continue;
                }

                // get absolute paths
                String filePath = file.getCanonicalPath();
                String exclude = fixBotArguments.getExclude();
                List<String> includePaths = fixBotArguments.getIncludePaths();
                if (file.isFile()) {
                    // The size limit passed is 10 * 1024 * 1024 = 10485760 bytes. The exclude
                    // pattern and include paths are then applied to the canonical path.
                    if (FileUtils.isValidFile(filePath, extensionSet, ignoredDirs, ignoredDirs, 10 * 1024 * 1024)
                            && !FileUtils.isExclude(file.getCanonicalPath(), exclude, includePaths)) {
                        filesToCheckList.add(file.getCanonicalPath());
                    }
                } else if (file.isDirectory()) {
                    // A directory is listed by FileUtils with the same extension, ignore and size
                    // limits, and each listed path is then filtered by the exclude rules.
                    List<String> list = FileUtils.listAllFiles(filePath, extensionSet, ignoredDirs, ignoredDirs, 10 * 1024 * 1024).stream().filter(path -> !FileUtils.isExclude(path, exclude, includePaths)).collect(Collectors.toList());
                    filesToCheckList.addAll(list);
                }
            }
            // Fails when nothing is left, for example when every path was missing or every file
            // was filtered out.
            if (CollectionUtils.isEmpty(filesToCheckList)) {
                throw new CodeBotMissArgumentException("validateFilesToCheck failed. invalid filestocheck argument.");
            }
            fixBotArguments.setFilesToCheck(filesToCheckList);
        } catch (IOException e) {
            // IOExceptions from getCanonicalPath and the FileUtils calls are wrapped as
            // CodeBotFileException.
            throw new CodeBotFileException("validateFilesToCheck failed", e);
        }
    }

    private void initializeOutputPath() throws CodeBotMissArgumentException {
        // A blank or absent output path is allowed and stored as it is. A non-blank one must end
        // in .json, compared with Locale.ROOT lowercasing, so "out.JSON" passes and "out.txt"
        // fails whatever the default locale.
        String outputPath = (String) parsedAttrs.getOrDefault(FixBotOptions.OUTPUT_PATH.getOptLower(), "");
        if (StringUtils.isNotBlank(outputPath)) {
            if (!outputPath.toLowerCase(Locale.ROOT).endsWith(".json")) {
                throw new CodeBotMissArgumentException("outputpath should be a json file.");
            }
        }
        fixBotArguments.setOutputPath(outputPath);
    }

    /**
     * merge default ignored paths (from BaseJSONConfig)
     * and user specified paths (from the excludedpath option)
     */
    protected void initializeIgnoredPaths() throws CodeBotRuntimeException {
        // initialize does not call this method. -excludedpath uses the append action, so its value
        // is the list of every occurrence, or null when the option was never given.
        List<String> excludedPaths = (List<String>) parsedAttrs.get(FixBotOptions.EXCLUDED_PATH.getOptLower());
        List<String> ignoredPaths = new ArrayList<>();

        BaseJSONConfig baseJSONConfig = BaseJSONConfig.getInstance();
        ignoredPaths.addAll(baseJSONConfig.getIgnoredDirs());
        ignoredPaths.addAll(baseJSONConfig.getIgnoredFiles());
        if (excludedPaths != null) {
            for (String excludedPath : excludedPaths) {
                // Each excluded path is resolved against the repo path, e.g. repo "/src" and "gen"
                // give "/src/gen"; Paths.get throws NullPointerException if the repo path is null.
                Path path = Paths.get(this.fixBotArguments.getRepoPath(), excludedPath);
                ignoredPaths.add(path.toString());
            }
        }
        // An empty merged list is stored as null rather than as an empty array.
        String[] ignoredList = ignoredPaths.size() == 0 ? null : ignoredPaths.toArray(new String[ignoredPaths.size()]);
        fixBotArguments.setIgnoredList(ignoredList);
    }

    private void initializeCodeRange() {
        // codeRange
        String codeRangeStr = (String) parsedAttrs.get(FixBotOptions.CODE_RANGE.getOptLower());
        if (codeRangeStr != null) {
            List<List<Integer>> codeRanges = new ArrayList<>();
            // Example: "3:5,10:12" yields [[3,5],[10,12]]. A segment such as "7" or "1:2:3" is
            // logged and skipped, and a non-numeric bound makes Integer.valueOf throw
            // NumberFormatException out of the constructor.
            String[] rangeArray = codeRangeStr.split(",");
            for (int i = 0; i < rangeArray.length; i++) {
                String[] lineList = rangeArray[i].split(":");
                if (lineList.length == 2) {
                    List<Integer> oneRange = new ArrayList<>();
                    oneRange.add(Integer.valueOf(lineList[0]));
                    oneRange.add(Integer.valueOf(lineList[1]));
                    codeRanges.add(oneRange);
                } else {
                    logger.error("codeRange should contain both start line and end line, split by :, e.g. -codeRange 1:2");
                }
            }
            // If no segment was valid, the code range is left unset and the error is logged once
            // more.
            if (codeRanges.size() > 0) {
                fixBotArguments.setCodeRange(codeRanges);
            } else {
                logger.error("codeRange should contain both start line and end line, split by :, e.g. -codeRange 1:2");
            }
        }
    }

    /**
     * get clang scan path from args and update fixbotArguments
     */
    protected void initializeScanPaths() {
        // -scanpaths uses the append action, so this is the list of all occurrences, or null when
        // the option was absent; it is passed to PathUtil together with the repo path.
        List<String> scanPaths = (List<String>) parsedAttrs.get(FixBotOptions.CLANG_SCAN_PATHS.getOptLower());
        List<String> scanRanges = PathUtil.getAbsolutePaths(this.fixBotArguments.getRepoPath(), scanPaths);
        this.fixBotArguments.setScanPaths(scanRanges);
    }

    /**
     * get clang warning filter path from args and update fixbotArguments
     */
    protected void initializeWarningFilterPaths() {
        // Same handling as initializeScanPaths, applied to the -warningfilterpaths list.
        List<String> warningFilterPaths = (List<String>) parsedAttrs.get(FixBotOptions.CLANG_WARNING_FILTER_PATHS.getOptLower());
        List<String> warningRanges = PathUtil.getAbsolutePaths(this.fixBotArguments.getRepoPath(), warningFilterPaths);
        this.fixBotArguments.setWarningFilterPaths(warningRanges);
    }

    /**
     * get focused file extensions
     *
     * @return file extensions
     */
    protected abstract String[] getFocusedFileExtensions();

    /**
     * get ignored files and paths list
     *
     * @return ignored list
     */
    public String[] getIgnoreList() {
        // Returns a new array on each call. Subclasses may override this method to change what
        // validateFilesToCheck skips.
        return AnalyzerConst.DEFAULT_IGNORELIST.toArray(new String[0]);
    }

    /**
     * The printable arguments
     *
     * @param args the arguments
     * @return the printable arguments which can be printed into the logs
     */
    public String getPrintableArguments(final String[] args) {
        // Example: {"-ruleset", "A,B"} gives "-ruleset A,B". Arguments are not quoted, so one that
        // contains a space looks like two.
        StringJoiner printableArguments = new StringJoiner(" ");
        for (String arg : args) {
            printableArguments.add(arg);
        }
        return printableArguments.toString();
    }

    /**
     * get FixBotArguments.
     *
     * @return FixBotArguments
     */
    public FixBotArguments getFixBotArguments() {
        // Returns the same instance the constructor filled, not a copy.
        return fixBotArguments;
    }

}
