/*
 * Holds the pylint and Python install locations and rewrites the venv's pyvenv.cfg so its
 * interpreter entries point at the given Python install. init stores both locations and rewrites
 * the cfg straight away. It must run before getPythonCommandDir, whose path PylintCommand uses to
 * find the activate script. The rewrite copies the cfg line by line into a temporary file and
 * replaces each line whose key matches an UpdateInfo. The result is copied back over the source
 * only when that temporary file exists.
 */
package com.huawei.fixbot.codecheckpython.pylint;

import com.huawei.fixbot.common.constant.EnvConstants;
import com.huawei.fixbot.common.utils.FileUtil;
import com.huawei.fixbot.common.utils.LspUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * python utils
 */
public class PythonUtils {
    private static final Logger LOGGER = LogManager.getLogger(PythonUtils.class);

    /**
     * Static state shared by all callers; both stay null until init runs.
     */
    private static String pylintHome;
    private static String pythonHome;


    private static String PYTHON_VIRTUAL_ENV_PATH = "venv";
    /**
     * Windows venv layout: Scripts holds the executables, and Lib/site-packages the installed
     * packages.
     */
    private static String PYTHON_COMMAND_DIR = PYTHON_VIRTUAL_ENV_PATH + File.separator + "Scripts";
    private static String PYLINT_PACKAGES_DIR = PYTHON_VIRTUAL_ENV_PATH + File.separator + "Lib" +
            File.separator + "site-packages";
    private static String PYLINT_STREAM_PATH = "pylint" + File.separator + "fix" + File.separator + "stream"
            + File.separator + "streamer.py";

    private static String PYTHON_VIRTUAL_ENV_FILENAME = "pyvenv.cfg";
    private static String PYTHON_VIRTUAL_ENV_CONFIG_PATH = PYTHON_VIRTUAL_ENV_PATH + File.separator
            + PYTHON_VIRTUAL_ENV_FILENAME;
    private static String pylintSourceRoot;

    public static void init(String pylintHome, String pythonHome) {
        LOGGER.info("init pylint");
        PythonUtils.pylintHome = pylintHome;
        PythonUtils.pythonHome = pythonHome;
        updateCfg();
    }

    public static String getPythonCommandDir() {
        return pylintHome + File.separator + PYTHON_COMMAND_DIR;
    }

    public static String getStreamFilePath() {
        return pylintHome + File.separator + PYLINT_PACKAGES_DIR + File.separator
                + pylintSourceRoot + File.separator + PYLINT_STREAM_PATH;
    }

    /**
     * point the python home entries of the venv cfg under pylintHome to pythonHome
     */
    public static void updateCfg() {
        // Example: pylintHome "D:\p" gives "D:\p\venv\pyvenv.cfg" with \ as separator.
        String srcPath = pylintHome + File.separator + PYTHON_VIRTUAL_ENV_CONFIG_PATH;
        // The base-executable entry points at python.exe inside pythonHome, while the other three
        // take pythonHome itself. Example: pythonHome "D:\py" gives "base-executable =
        // D:\py\python.exe".
        List<UpdateInfo> updateInfos = Arrays.asList(
            new UpdateInfo("home", pythonHome, " = "),
            new UpdateInfo("base-prefix", pythonHome, " = "),
            new UpdateInfo("base-exec-prefix", pythonHome, " = "),
            new UpdateInfo("base-executable", pythonHome + File.separator + "python.exe", " = ")
        );
        updateCfg(srcPath, updateInfos);
    }

    /**
     * update content in cfg to targetPath
     *
     * @param srcPath src cfg path
     * @param tarPath updated cfg path
     * @param updateInfos updateInfos
     */
    public static void updateCfg(String srcPath, String tarPath, List<UpdateInfo> updateInfos) {
        try (BufferedReader bufferedReader = new BufferedReader(
            new InputStreamReader(new FileInputStream(srcPath), StandardCharsets.UTF_8));
             BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                 new FileOutputStream(tarPath), StandardCharsets.UTF_8));) {
            LOGGER.info(LspUtil.formatOutput("update cfg"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                for (UpdateInfo updateInfo : updateInfos) {
                    // A line's key is the text before the first " = " (split takes a regex, and
                    // this one has no special characters). Example: "home = C:\old" gives key
                    // "home", so the line becomes "home = D:\py". Lines with no match, including
                    // those written "key=value" without spaces, are copied unchanged. Only the
                    // first matching UpdateInfo applies.
                    if (updateInfo.key.equals(line.split(updateInfo.separator)[0])) {
                        line = updateInfo.toString();
                        break;
                    }
                }
                // Each line is written with \n, whatever line endings the source used.
                bufferedWriter.write(line + "\n");
            }
        } catch (IOException exception) {
            // Errors are logged and the partly written target is removed.
            LOGGER.error("update cfg error: {}", exception.getMessage());
            new File(tarPath).delete();
        }
    }

    /**
     * update content in cfg
     *
     * @param srcPath src cfg path
     * @param updateInfos updateInfos
     */
    public static void updateCfg(String srcPath, List<UpdateInfo> updateInfos) {
        String tmpFile = EnvConstants.CODE_CHECK_HOME_PATH + File.separator + "tmp.conf";
        File tmp = new File(tmpFile);
        // A leftover tmp.conf from an earlier run is removed first, so the exists check below only
        // sees a file written by this call.
        tmp.delete();
        updateCfg(srcPath, tmpFile, updateInfos);
        // tmp.conf exists only when the rewrite finished, because the failure path deletes it.
        // Only then does it replace the source cfg.
        if (tmp.exists()) {
            FileUtil.copyFile(tmpFile, srcPath);
        }
    }

    /**
     * One replacement: the line whose key equals key becomes key + separator + newValue.
     */
    public static class UpdateInfo {
        private String key;
        private String newValue;
        private String separator;

        @Override
        public String toString() {
            return key + separator + newValue;
        }

        public String getKey() {
            return key;
        }

        public String getNewValue() {
            return newValue;
        }

        public String getSeparator() {
            return separator;
        }

        public UpdateInfo(String key, String newValue, String separator) {
            this.key = key;
            this.newValue = newValue;
            this.separator = separator;
        }

        public UpdateInfo() {
        }
    }
}
