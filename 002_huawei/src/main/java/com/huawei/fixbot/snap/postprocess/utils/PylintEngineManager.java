/*
 * Fetches the pylint engine archive through EngineDownloadManager, using the URL and tool name
 * read from SnapEnvUtils. It unpacks the archive into a folder named after the archive without its
 * extension, and marks the venv launcher scripts executable. The constructor fixes that folder;
 * afterDownload expects the archive at targetFilePath, and getPath, isDownloaded and clear all act
 * on the folder.
 */
package com.huawei.fixbot.snap.postprocess.utils;

import com.huawei.fixbot.common.utils.ZipUtil;
import com.huawei.fixbot.common.utils.engines.EngineDownloadManager;
import com.huawei.fixbot.snap.postprocess.conf.EnvConsts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PylintEngineManager extends EngineDownloadManager {
    private final File unzipFileDir;

    public PylintEngineManager(String targetDir) {
        super(SnapEnvUtils.getProperty(SnapEnvPropertiesKey.ENGINE_DOWNLOAD_URL_PYLINT),
                SnapEnvUtils.getProperty(SnapEnvPropertiesKey.TOOL_NAME_PYLINT), targetDir);

        // Creates targetDir up front so the download has a place to write.
        File file = new File(this.targetDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // For example, toolFileName "pylint.zip" gives targetDir/pylint; a name without a dot
        // makes substring throw StringIndexOutOfBoundsException.
        unzipFileDir =
                new File(this.targetDir + File.separator + toolFileName.substring(0, toolFileName.lastIndexOf(".")));
    }

    @Override
    public void afterDownload() {
        if (!unzipFileDir.exists()) {
            unzipFileDir.mkdirs();
        }
        ZipUtil.unZipFiles(new File(targetFilePath), unzipFileDir.getAbsolutePath(), StandardCharsets.UTF_8);
        // Unzipping keeps no file modes, and off Windows the venv's launchers must be executable.
        File[] scripts = new File(unzipFileDir, EnvConsts.PYLINT_RELATED_PATH + File.separator + "venv"
                + File.separator + "Scripts").listFiles();
        // listFiles returns null when that Scripts folder does not exist, and the loop is then
        // skipped.
        if (scripts != null) {
            Arrays.stream(scripts).forEach(script -> script.setExecutable(true));
        }
    }

    @Override
    public String getPath() {
        return unzipFileDir.getAbsolutePath();
    }

    @Override
    public boolean isDownloaded() {
        return unzipFileDir.exists();
    }

    @Override
    public void clear() {
        super.clear();
        unzipFileDir.delete();
    }

}
