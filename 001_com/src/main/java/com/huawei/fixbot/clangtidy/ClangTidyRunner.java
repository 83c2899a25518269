/*
 * Runs clang-tidy on one C or C++ file and turns its SARIF report into LSP code actions, keeping
 * only actions for enabled rules. doFileCheck builds a quoted shell command and runs it. In
 * compile-data mode the command also points at a temporary compile_commands.json, built from the
 * cached file's compile data but aimed at the checked copy. The SARIF written to a temp file is
 * then rewritten in place: the checked copy's random-number prefix is stripped from messages and
 * fix text, attachment URIs are mapped back to the user's file, and some rule ids are split into
 * finer sub-rule ids. configFilePath is instance state that init sets before each check, so one
 * runner should not check files concurrently.
 */
package com.huawei.fixbot.clangtidy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.contrastsecurity.sarif.ArtifactChange;
import com.contrastsecurity.sarif.Attachment;
import com.contrastsecurity.sarif.Fix;
import com.contrastsecurity.sarif.Replacement;
import com.contrastsecurity.sarif.Result;
import com.contrastsecurity.sarif.Run;
import com.contrastsecurity.sarif.SarifSchema210;
import com.huawei.fixbot.clangtidy.compiledata.CompileDataUtil;
import com.huawei.fixbot.clangtidy.compiledata.vo.CompileData;
import com.huawei.fixbot.clangtidy.message.ClangTidyJsonMessage;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.constant.EnvConstants;
import com.huawei.fixbot.common.rules.EngineRuleSetConfig;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.SarifUtil;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;

public class ClangTidyRunner {

    private static final Logger LOGGER = LogManager.getLogger(ClangTidyRunner.class);

    private static final String SARIF_RESULT_FILE_PREFIX = "clang-tidy-sarif-result-";

    private static final String SARIF_RESULT_FILE_TYPE = ".json";

    private static final String COMPILE_COMMANDS_DIR_PREFIX = "compile-data-dir";

    private static final String BLANK = " ";

    /**
     * Directory for the temporary SARIF reports; doFileCheck creates it on demand.
     */
    private static final String SARIF_RESULT_FILE_DIR = EnvConstants.CODE_CHECK_OUTPUT_DIR;

    private EngineRuleSetConfig ruleSetConfig;

    private final String clangTidyPath;

    private final CmdUtil.OS os;

    /**
     * Set by init for C and CPP only; for any other language it keeps its previous value, which is
     * null on a first call and is passed through quoteArg as "null".
     */
    private String configFilePath;

    /**
     * Picks the compile-data mode (-p with a generated database) or the plain mode ("--") in both
     * doFileCheck and getCmd.
     */
    private final boolean isEnableCcConfigFile;

    public ClangTidyRunner(EngineRuleSetConfig ruleSetConfig, String clangTidyPath, String osStr,
                           boolean isEnableCcConfigFile) {
        this.ruleSetConfig = ruleSetConfig;
        this.clangTidyPath = clangTidyPath;
        this.os = CmdUtil.OS.parse(osStr);
        this.isEnableCcConfigFile = isEnableCcConfigFile;
    }

    /**
     * Defaults to compile-data mode.
     */
    public ClangTidyRunner(EngineRuleSetConfig ruleSetConfig, String clangTidyPath, String osStr) {
        this(ruleSetConfig, clangTidyPath, osStr, true);
    }

    private void init(Language language) {
        switch (language) {
            case C:
            case CPP:
                configFilePath = EnvConstants.CODE_CHECK_TEMP_DIR + File.separator + language.getName();
                break;
            default:
                LOGGER.error("language {} is not supported by CDT engine", language);
                break;
        }
    }

    /**
     * check the given file with clang-tidy
     * @param cachedUri          uri of the user's file
     * @param checkedUri       uri of the file handed to clang-tidy
     * @param language           lang
     * @return code actions of enabled rules, empty on error
     */
    public List<CodeAction> doFileCheck(String cachedUri, String checkedUri,
                                        Language language) {
        // init has to run before the command is built, because getCmd reads configFilePath.
        init(language);
        File outputDir = new File(SARIF_RESULT_FILE_DIR);
        if (!outputDir.exists()) {
            boolean isCreated = outputDir.mkdirs();
            LOGGER.info("create dir{} :{}", outputDir.getPath(), isCreated);
        }
        File tempOutPutFile = null;
        try {
            // clang-tidy writes its SARIF into this file through --export-sarif, and the content
            // is read back once the process has run.
            tempOutPutFile = File.createTempFile(SARIF_RESULT_FILE_PREFIX, SARIF_RESULT_FILE_TYPE, outputDir);
            if (isEnableCcConfigFile) {
                doFileCheckWithCompileData(cachedUri, checkedUri, tempOutPutFile.getPath());
            } else {
                doFileCheckWithoutCompileData(cachedUri, checkedUri, tempOutPutFile.getPath());
            }
            final String content = FileUtil.getFileContent(tempOutPutFile.getPath());
            SarifSchema210 sarifSchema210 = postProcessSarifString(content, cachedUri, checkedUri);
            // The rule set config turns the rewritten SARIF into code actions, and isInRuleSet
            // then drops those whose rule is not enabled.
            List<CodeAction> actions = ruleSetConfig.parse(sarifSchema210, cachedUri, checkedUri);
            LOGGER.info("clang-tidy reported {} codeActions in file {}", actions.size(), cachedUri);
            List<CodeAction> filteredActions = actions.stream().filter(action -> isInRuleSet(action))
                    .collect(Collectors.toList());
            if (filteredActions.size() != actions.size()) {
                LOGGER.info("size after filter: {}", filteredActions.size());
            }
            return filteredActions;
        } catch (Throwable e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.error("error happened while check file", e);
            return Collections.emptyList();
        } finally {
            try {
                // If createTempFile threw, tempOutPutFile is still null, and the
                // NullPointerException is caught here with the IOException.
                Files.delete(tempOutPutFile.toPath());
            } catch (IOException | NullPointerException e) {
                LOGGER.error("error happened while deleting file", e);
            }
        }
    }

    /**
     * Only the first diagnostic's code decides; an action with no diagnostics, or with a null left
     * code, is dropped.
     */
    private boolean isInRuleSet(CodeAction action) {
        if (action.getDiagnostics() == null || action.getDiagnostics().isEmpty()) {
            return false;
        }
        String ruleName = action.getDiagnostics().get(0).getCode().getLeft();
        return ruleName != null && ruleSetConfig.getEnabledCheckers().contains(ruleName);
    }

    /**
     * Parses the report with Jackson and mutates every result in place, so the returned object is
     * the same one that was parsed; runs or results that are null are skipped.
     */
    private SarifSchema210 postProcessSarifString(String sarifJsonStr, String uri, String tempFileUri)
            throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        SarifSchema210 sarifSchema210 = mapper.readValue(sarifJsonStr, SarifSchema210.class);
        List<Run> runs = sarifSchema210.getRuns();
        if (runs == null) {
            return sarifSchema210;
        }
        for (Run run : runs) {
            List<Result> results = run.getResults();
            if (results == null) {
                continue;
            }
            postProcessResults(results, uri, tempFileUri);
        }
        return sarifSchema210;
    }

    private static void postProcessResults(List<Result> results, String uri, String tempFileUri) {
        // results grows while iterating, added results are processed as well
        for (int i = 0; i < results.size(); i++) {
            List<Result> additionalResults = postProcessResult(results.get(i), uri, tempFileUri);
            results.addAll(additionalResults);
        }
    }

    /**
     * process result reported by engine, make a special treatment based on the rule name
     *
     * @param result single result reported by engine
     * @param uri    identifier of user uri
     * @param tempFileUri identifier of clang-tidy checked file
     * @return additional results need to add to sarif
     */
    public static List<Result> postProcessResult(Result result, String uri, String tempFileUri) {
        // modifyResult runs first, so messages and attachment URIs are already cleaned before any
        // copies are made; it leaves the function-size rule id untouched, so the check below still
        // matches.
        modifyResult(result, uri, tempFileUri);
        List<Result> additionalResults = new ArrayList<>();
        // special treatment for readability-function-size rule
        if (!"readability-function-size".equals(result.getRuleId())) {
            return additionalResults;
        }
        Set<Attachment> attachments = result.getAttachments();
        if (attachments == null) {
            return additionalResults;
        }
        // The first attachment stays on the original result and each further attachment gets its
        // own copy. Example: attachments noting parameters and then lines give the original
        // readability-function-size_parameters and one copy readability-function-size_lines. The
        // order follows the set's iteration order.
        boolean isFirstItem = true;

        for (Attachment attachment : attachments) {
            String nameFromAttachment = getRuleNameFromAttachment(attachment);
            if (isFirstItem) {
                isFirstItem = false;
                result.setRuleId(nameFromAttachment);
                result.setAttachments(Collections.singleton(attachment));
                continue;
            }
            // add additional result
            Result newResult = SarifUtil.shallowCopyResult(result);
            newResult.setRuleId(nameFromAttachment);
            newResult.setAttachments(Collections.singleton(attachment));
            additionalResults.add(newResult);
        }
        return additionalResults;
    }

    /**
     * The message is cleaned first because the rule renaming below matches on the cleaned text;
     * attachments pointing at the checked copy are re-pointed at the user's uri.
     * result.getMessage() must not be null.
     */
    private static void modifyResult(Result result, String uri, String tempFileUri) {
        String ruleName = result.getRuleId();
        String message = getDescription(tempFileUri, result.getMessage().getText());
        result.getMessage().setText(message);
        modifyFixes(tempFileUri, result.getFixes());
        if (result.getAttachments() != null) {
            for (Attachment attachment : result.getAttachments()) {
                if (attachment.getArtifactLocation() == null) {
                    continue;
                }
                String currentUri = attachment.getArtifactLocation().getUri();
                if (FileUtil.isSameFileUri(currentUri, tempFileUri)) {
                    attachment.getArtifactLocation().setUri(uri);
                }
            }
        }
        // Messages naming 'if' or 'if-else' become the _if sub-rule; every other message for this
        // rule, loops included, becomes _loop.
        if ("readability-braces-around-statements".equals(ruleName)) {
            if (message.contains("'if'") || message.contains("'if-else'")) {
                ruleName = "readability-braces-around-statements_if";
            } else {
                ruleName = "readability-braces-around-statements_loop";
            }
        }
        if ("huawei-identifier-naming".equals(ruleName)) {
            // global variable messages without the "$g" hint map to the global rule, all others to camel
            if (message.contains("global variable") && !message.contains("global variable $g")) {
                ruleName = "huawei-identifier-naming_global";
            } else {
                ruleName = "huawei-identifier-naming_camel";
            }
        }
        result.setRuleId(ruleName);
    }

    private static void modifyFixes(String tempFileUri, java.util.Set<Fix> fixes) {
        if (fixes == null) {
            return;
        }
        // Used as a regular expression by replaceAll: if the number were 123, inserted text
        // "123_foo" would become "foo".
        String removeText = FileUtil.getRandomNumberFromUri(tempFileUri) + "_";

        // remove the random number prefix of the temp file from the inserted fix content
        for (Fix fix : fixes) {
            // Every fix is expected to have non-null artifact changes and replacements; only
            // inserted content can be missing and is skipped.
            for (ArtifactChange change : fix.getArtifactChanges()) {
                for (Replacement replacement : change.getReplacements()) {
                    if (replacement.getInsertedContent() == null || replacement.getInsertedContent().getText() == null) {
                        continue;
                    }
                    String text = replacement.getInsertedContent().getText().replaceAll(removeText, "");
                    replacement.getInsertedContent().setText(text);
                }
            }
        }
    }

    /**
     * A null or blank message becomes "". Otherwise the temp prefix is stripped. If the trimmed
     * text starts with '{' and contains "info":, it is parsed as a ClangTidyJsonMessage and
     * main.info is returned. A parse failure falls back to the stripped text.
     */
    private static String getDescription(String tempFileUri, String message) {
        if (message == null || message.trim().length() == 0) {
            return "";
        }
        String randomNumber = FileUtil.getRandomNumberFromUri(tempFileUri);
        message = message.replaceAll(randomNumber + "_", "");
        if (message.trim().charAt(0) != '{' || !message.contains("\"info\":")) {
            return message;
        }
        // then is json message
        try {
            ObjectMapper objMapper = new ObjectMapper();
            ClangTidyJsonMessage jmsg = objMapper.readValue(message, ClangTidyJsonMessage.class);
            return jmsg.getMain().getInfo();
        } catch (JsonProcessingException ex) {
            LOGGER.debug("clangtidy error getDescription:" + ex.getMessage());
        }
        return message;
    }

    @Nullable
    private static String getRuleNameFromAttachment(Attachment attachment) {
        if (attachment.getDescription() == null || attachment.getDescription().getText() == null) {
            return null;
        }
        String noteMessage = attachment.getDescription().getText();
        if (noteMessage.contains("parameters")) {
            return "readability-function-size_parameters";
        } else if (noteMessage.contains("lines")) {
            return "readability-function-size_lines";
        } else if (noteMessage.contains("nesting")) {
            return "readability-function-size_nesting";
        } else {
            LOGGER.warn("readability-function-size does not match any underscore rule, message {}", noteMessage);
            return null;
        }
    }

    private void doFileCheckWithoutCompileData(String cachedUri,
                                               String checkedUri, String outFilePath)
            throws IOException, InterruptedException {
        // In this mode getCmd ends the command with "--", so clang-tidy runs without a compilation
        // database.
        String cmd = getCmd(cachedUri, checkedUri, outFilePath);
        CmdUtil.excute(os, cmd);
    }

    private void doFileCheckWithCompileData(String cachedUri,
                                            String checkedUri, String outFilePath)
            throws IOException, InterruptedException {
        String tempCompileDataFilePath = createTempCompileDataFile(cachedUri, checkedUri);
        try {
            String cmd = getCmd(cachedUri, checkedUri, tempCompileDataFilePath, outFilePath);
            CmdUtil.excute(os, cmd);
        } finally {
            // Deleting the parent removes the per-call UUID directory even when clang-tidy fails
            // or the json was never written.
            FileUtil.deleteFolder(new File(tempCompileDataFilePath).getParentFile());
        }
    }

    private String getCmd(String cachedUri, String checkedUri, String outFilePath) {
        return getCmd(cachedUri, checkedUri, "", outFilePath);
    }

    /**
     * Result on Linux: ulimit -S -c 0 && 'tidy' -allow-enabling-analyzer-alpha-checkers
     * -extra-arg=-ferror-limit=0 '-extra-arg=-I<dir>' --config-path 'cfg' --export-sarif 'out'
     * --fix-remove-incompatible-errors=0 'file' followed by -p 'db' or "--". Both URIs must be
     * file URIs, which Path.of(URI) requires.
     */
    private String getCmd(String cachedUri, String checkedUri, String tempCompileDataFilePath, String outFilePath) {
        String checkedFilePath = Path.of(URI.create(checkedUri)).toString();
        String cachedFileDir =
                new File(Path.of(URI.create(cachedUri)).toString()).getParent();
        StringBuilder stringBuilder = new StringBuilder();
        // Disable core dumps on linux
        if (os.equals(CmdUtil.OS.LINUX)) {
            // Sets the soft core-file size to 0 for the process chained after &&.
            stringBuilder.append("ulimit -S -c 0 &&").append(BLANK);
        }
        // append clangtidy path
        stringBuilder.append(quoteArg(clangTidyPath)).append(BLANK)
                // append clangtidy extra arg used to allow enable alpha checkers
                .append("-allow-enabling-analyzer-alpha-checkers").append(BLANK)
                // append clangtidy extra arg used to get unlimited error
                .append("-extra-arg=-ferror-limit=0").append(BLANK)
                // add the directory of the cached file as include dir
                .append(quoteArg("-extra-arg=-I" + cachedFileDir)).append(BLANK)
                // append clangtidy config file
                .append("--config-path").append(BLANK).append(quoteArg(configFilePath)).append(BLANK)
                // append clang tidy sarif output arg
                .append("--export-sarif").append(BLANK).append(quoteArg(outFilePath)).append(BLANK)
                // do not remove incompatible errors
                .append("--fix-remove-incompatible-errors=0").append(BLANK)
                // append clang tidy target file
                .append(quoteArg(checkedFilePath)).append(BLANK);
        // if support compile-commands, append compile-commands-filePath, else append --
        if (isEnableCcConfigFile) {
            stringBuilder.append("-p").append(BLANK).append(quoteArg(tempCompileDataFilePath));
        } else {
            stringBuilder.append("--");
        }
        return stringBuilder.toString();
    }

    /**
     * On Linux the value goes in single quotes and each embedded quote becomes '\'' (it's ->
     * 'it'\''s'). Elsewhere it goes in double quotes with embedded double quotes removed (a"b ->
     * "ab"). A null argument becomes "null".
     */
    private String quoteArg(String arg) {
        String value = String.valueOf(arg);
        if (os.equals(CmdUtil.OS.LINUX)) {
            return "'" + value.replace("'", "'\\''") + "'";
        }
        return "\"" + value.replace("\"", "") + "\"";
    }

    /**
     * Creates a fresh UUID-named directory under the compile-data base dir. It looks up compile
     * data by the canonical path of the cached file, retargets that entry at the canonical path of
     * the checked copy, and writes it as a one-element JSON array. The json path is returned on
     * every branch, even when nothing was written.
     */
    private String createTempCompileDataFile(String cachedUri, String checkedUri) {
        String dirPath = EnvConstants.COMPILE_DATA_BASE_DIR
                + File.separator + COMPILE_COMMANDS_DIR_PREFIX + UUID.randomUUID();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean isSuccessFul = dir.mkdirs();
            LOGGER.info("create dir {} result:{}", dirPath, isSuccessFul);
        }
        String compileDataFile = dirPath + File.separator + "compile_commands.json";
        String filePath = Path.of(URI.create(cachedUri)).toString();
        try {
            filePath = new File(filePath).getCanonicalPath();
        } catch (IOException e) {
            LOGGER.error(e);
            return compileDataFile;
        }
        CompileData compileData = CompileDataUtil.getCompileData(filePath);
        if (compileData == null) {
            LOGGER.warn("no compile data for file:{}", filePath);
            return compileDataFile;
        }
        String tempPath = Path.of(URI.create(checkedUri)).toString();
        try {
            tempPath = new File(tempPath).getCanonicalPath();
        } catch (IOException e) {
            LOGGER.error(e);
            return compileDataFile;
        }

        // The user's file's compile flags are applied to the checked copy, which is the file
        // clang-tidy actually analyses.
        compileData.setFile(tempPath);
        Gson gson = GsonUtil.getGson();
        String fileContent = gson.toJson(Arrays.asList(compileData));
        try {
            FileUtil.writeContentOverrideToFile(fileContent, new File(compileDataFile));
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return compileDataFile;
    }

}
