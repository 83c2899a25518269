/*
 * Builds and runs the script command that generates a compilation database for a build script.
 * generateCompdb makes sure the output directory exists, then getCmd picks the script in
 * cceToolDir by OS and quotes its arguments before CmdUtil.excute runs it.
 */
package com.huawei.fixbot.cce;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CceUtil {
    private static final Logger LOGGER = LogManager.getLogger(CceUtil.class);

    public static final String LINUX_GENERATE_COMPDB_SCRIPT = "generate_compdb.sh";
    public static final String WIN_GENERATE_COMPDB_SCRIPT = "generate_compdb.bat";
    private static final String BLANK = " ";
    private final CmdUtil.OS os;
    private final String cceToolDir;

    public CceUtil(CmdUtil.OS os, String cceToolDir) {
        this.os = os;
        this.cceToolDir = cceToolDir;
    }

    /**
     * The mkdirs result is only logged, so the command runs even if the directory could not be
     * created; exceptions from running the command reach the caller.
     */
    public void generateCompdb(String buildScriptPath, String compdbDir, Language language)
            throws IOException, InterruptedException {
        File outputDir = new File(compdbDir);
        if (!outputDir.exists()) {
            boolean isCreated = outputDir.mkdirs();
            LOGGER.info("create dir{} :{}", outputDir.getPath(), isCreated);
        }
        final String cmd = getCmd(buildScriptPath, compdbDir, language);
        CmdUtil.excute(os, cmd);
    }

    /**
     * cceTempDir receives the compdb output directory. Example with cceToolDir /opt/cce, compdbDir
     * /tmp/db and script /src/build.sh on Linux: "/opt/cce/generate_compdb.sh" "/tmp/db"
     * "/src/build.sh" followed by the unquoted language.
     */
    private String getCmd(String buildScriptPath, String cceTempDir, Language language) {

        String cmdPath;
        switch (os) {
            case WIN32:
                cmdPath = cceToolDir + File.separator + WIN_GENERATE_COMPDB_SCRIPT;
                break;
            // Every OS other than WIN32 uses the .sh script and is given execute permission before
            // it is invoked.
            default:
                cmdPath = cceToolDir + File.separator + LINUX_GENERATE_COMPDB_SCRIPT;
                CmdUtil.addExecutablePermission(cmdPath);
                break;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\"")
                .append(cmdPath)
                .append("\"")
                .append(BLANK)
                .append("\"")
                .append(cceTempDir)
                .append("\"")
                .append(BLANK)
                .append("\"")
                .append(buildScriptPath)
                .append("\"")
                .append(BLANK)
                .append(language);
        return stringBuilder.toString();
    }
}
