/*
 * Keeps a static map from source file path to its compile-commands entry, built by running a
 * bundled converter executable over a project's compile_commands.json and reading the converted
 * output. The static initializer creates the base directory and copies the converter binaries and
 * conv.yaml from resources when they are absent. `updateCompileCommandsFile` runs the conversion
 * and then reloads the map, clearing it when either step finds no usable result.
 * `createTempCompileDataFile` looks up a cached file's entry, points it at the checked file and
 * writes it alone as a JSON array to a new file, whose path it returns.
 */
package com.huawei.fixbot.clangtidy.compiledata;

import com.google.gson.Gson;
import com.huawei.fixbot.clangtidy.ClangtidyCompdbReader;
import com.huawei.fixbot.clangtidy.compiledata.vo.CompileData;
import com.huawei.fixbot.common.constant.EnvConstants;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompileDataUtil {
    private static final Logger LOGGER = LogManager.getLogger(CompileDataUtil.class);

    /**
     * Keys are the file values of the entries as read, so lookups with canonical paths match only
     * when the converted data holds canonical paths. Entries are replaced wholesale by
     * `updateCompileData` and removed by `clear`.
     */
    private static final HashMap<String, CompileData> COMPILE_DATA_MAP = new HashMap<>();

    private static final String PYTHON_COMMAND_FILE_WIN32 = "cct.exe";

    private static final String PYTHON_COMMAND_FILE_LINUX = "cct";

    private static final String CONV_YAML_FILE = "conv.yaml";
    private static final String BLANK = " ";

    static {
        initEnv();
    }

    private static void initEnv() {
        File file = new File(EnvConstants.COMPILE_DATA_BASE_DIR);
        if (!file.exists()) {
            boolean isSuccessful = file.mkdirs();
            LOGGER.info("mkdir:{}, isSuccessful{}", file.getPath(), isSuccessful);
        }
        copyFileIfNeeded(PYTHON_COMMAND_FILE_WIN32);
        copyFileIfNeeded(PYTHON_COMMAND_FILE_LINUX);
        copyFileIfNeeded(CONV_YAML_FILE);
    }

    /**
     * Copies only when the file is missing, so a copy already in the base directory is never
     * refreshed.
     */
    private static void copyFileIfNeeded(String fileName) {
        File pythonCommandFile = new File(EnvConstants.COMPILE_DATA_BASE_DIR + File.separator + fileName);
        if (!pythonCommandFile.exists()) {
            FileUtil.copyFileFromResource(fileName, EnvConstants.COMPILE_DATA_BASE_DIR);
        }
    }

    /**
     * Returns null when the path has no entry, including after `clear` or a failed update.
     */
    @Nullable
    public static CompileData getCompileData(String path) {
        return COMPILE_DATA_MAP.get(path);
    }

    /**
     * Both arguments must be file URIs that `Path.of(URI)` can convert. Paths are canonicalised
     * before lookup, and an empty Optional covers a path error, a missing entry or a failed write.
     */
    public static Optional<String> createTempCompileDataFile(String cachedUri, String checkedUri) {
        String filePath = Path.of(URI.create(cachedUri)).toString();
        try {
            filePath = new File(filePath).getCanonicalPath();
        } catch (IOException e) {
            LOGGER.error(e);
            return Optional.empty();
        }

        CompileData compileData = getCompileData(filePath);
        if (compileData == null) {
            LOGGER.warn("no compile data for file:{}", filePath);
            return Optional.empty();
        }

        String tempPath = Path.of(URI.create(checkedUri)).toString();
        try {
            tempPath = new File(tempPath).getCanonicalPath();
        } catch (IOException e) {
            LOGGER.error(e);
            return Optional.empty();
        }
        compileData.setFile(tempPath);
        return Optional.ofNullable(createTempCompileDataFile(compileData));
    }

    /**
     * Serialises the entry inside a one-element list, so the file holds a JSON array of one
     * compile command; returns null if writing fails.
     */
    public static String createTempCompileDataFile(CompileData compileData) {
        String compileDataFile = createTempCompileDataFile();
        Gson gson = GsonUtil.getGson();
        String fileContent = gson.toJson(Arrays.asList(compileData));
        try {
            FileUtil.writeContentOverrideToFile(fileContent, new File(compileDataFile));
        } catch (IOException e) {
            LOGGER.error(e);
            return null;
        }

        return compileDataFile;
    }

    private static String createTempCompileDataFile() {
        // Each call makes a new directory named "compile_commands.json" followed by a random UUID,
        // holding a file named compile_commands.json. As a result, separate calls never share an
        // output file.
        String dirPath = EnvConstants.COMPILE_DATA_BASE_DIR + File.separator + "compile_commands.json" + UUID.randomUUID();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean isSuccessFul = dir.mkdirs();
            LOGGER.info("create dir {} result:{}", dirPath, isSuccessFul);
        }

        return dirPath + File.separator + "compile_commands.json";
    }

    public static void clear() {
        COMPILE_DATA_MAP.clear();
        LOGGER.info("Clear compile Data ");
    }

    /**
     * when everything is ok, return True else False
     */
    public static boolean updateCompileCommandsFile(String compileCommandsDataPath, String projectName, CmdUtil.OS os) {
        // Clearing here means a failed conversion leaves no entries from an earlier project in the
        // map.
        if (!transformCompileCommandsFile(compileCommandsDataPath, projectName, os)) {
            LOGGER.warn("transform compile commands file failed:{} ", compileCommandsDataPath);
            clear();
            return false;
        }
        return updateCompileData(getCompileCommandsFilePath(projectName));
    }

    /**
     * True means only that the command ran without IOException or InterruptedException. Whether
     * the output file was produced is checked afterwards by `updateCompileData`. On Linux the line
     * has the form 'BASE/cct' --conv-config 'BASE/conv.yaml' --clean-rsp 'input'
     * 'BASE/project/compile_commands.json'.
     */
    public static boolean transformCompileCommandsFile(String compileCommandsPath, String projectName, CmdUtil.OS os) {
        if (compileCommandsPath == null) {
            return false;
        }
        File file = new File(compileCommandsPath);
        if (!file.exists()) {
            return false;
        }

        //创建projectName文件夹
        String targetCompileFileDir = EnvConstants.COMPILE_DATA_BASE_DIR + File.separator + projectName;
        file = new File(targetCompileFileDir);
        if (!file.exists()) {
            boolean isSuccessful = file.mkdirs();
            LOGGER.info("create dir {} isSuccessful:{}", targetCompileFileDir, isSuccessful);
        }
        String cmdFileName;
        switch (os) {
            case WIN32:
                cmdFileName = PYTHON_COMMAND_FILE_WIN32;
                break;
            default:
                cmdFileName = PYTHON_COMMAND_FILE_LINUX;
                // The Linux binary copied from resources needs the executable bit before it can
                // run.
                CmdUtil.addExecutablePermission(EnvConstants.COMPILE_DATA_BASE_DIR + File.separator + cmdFileName);
                break;
        }
        String targetCompileFilePath = targetCompileFileDir + File.separator + "compile_commands.json";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(quote(os, EnvConstants.COMPILE_DATA_BASE_DIR + File.separator + cmdFileName)).append(BLANK)
                .append("--conv-config").append(BLANK)
                .append(quote(os, EnvConstants.COMPILE_DATA_BASE_DIR + File.separator + CONV_YAML_FILE)).append(BLANK)
                .append("--clean-rsp").append(BLANK)
                .append(quote(os, compileCommandsPath)).append(BLANK)
                .append(quote(os, targetCompileFilePath));
        try {
            // cmd /C drops the first and the last quote of its line, so on WIN32 the line gets one
            // more pair around it.
            CmdUtil.excute(os, os == CmdUtil.OS.WIN32 ? "\"" + stringBuilder + "\"" : stringBuilder.toString());
        } catch (IOException | InterruptedException e) {
            LOGGER.error("error happened while transforming file {}", compileCommandsPath, e);
            return false;
        }
        return true;
    }

    /**
     * Quotes a path so the shell of os takes it as one argument: double quotes for cmd on WIN32,
     * single quotes for sh elsewhere, with each inner single quote written as '\''.
     */
    private static String quote(CmdUtil.OS os, String arg) {
        if (os == CmdUtil.OS.WIN32) {
            return "\"" + arg + "\"";
        }
        // For example, the path it's becomes 'it'\''s', where sh closes the quote, adds an escaped
        // quote and reopens it.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * The map is cleared when the file is missing or empty, and before filling. On an IOException,
     * though, the earlier entries are left in place. When two entries name the same file, the
     * later one wins after a warning.
     */
    private static boolean updateCompileData(String compileDataPath) {
        LOGGER.warn("updateCompileData");
        File file = new File(compileDataPath);
        if (!file.exists()) {
            LOGGER.warn("file {} does not exist", compileDataPath);
            clear();
            return false;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            ClangtidyCompdbReader compdbReader = new ClangtidyCompdbReader(fis);
            List<Map<String, Object>> compdbItems = compdbReader.getCompdbItems();
            if (compdbItems == null || compdbItems.isEmpty()) {
                LOGGER.warn("compileDataPath:{}  has no data", compileDataPath);
                clear();
                return false;
            }
            clear();
            compdbItems.stream().forEach(map -> {
                CompileData compileData = new CompileData(map);
                if (COMPILE_DATA_MAP.containsKey(compileData.getFile())) {
                    LOGGER.warn("Duplicate entry:\n{}", compileData.getFile());
                }
                COMPILE_DATA_MAP.put(compileData.getFile(), compileData);
            });
            LOGGER.info("update compile data with size:{}", COMPILE_DATA_MAP.size());
            return true;
        } catch (IOException e) {
            LOGGER.error(e);
            return false;
        }
    }

    /**
     * Must build the same path as targetCompileFilePath in `transformCompileCommandsFile`, because
     * that is where the converter writes its output.
     */
    private static String getCompileCommandsFilePath(String projectName) {
        return EnvConstants.COMPILE_DATA_BASE_DIR + File.separator + projectName + File.separator + "compile_commands.json";
    }

}
