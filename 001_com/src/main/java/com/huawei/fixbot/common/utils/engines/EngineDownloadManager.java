package com.huawei.fixbot.common.utils.engines;

import com.huawei.fixbot.common.utils.JavaHttpClientUtil;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.Data;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * EngineDownloadManager, downloads an engine tool guarded by a lock file
 **/
@Data
public abstract class EngineDownloadManager {
    private static final Logger LOGGER = LogManager.getLogger(EngineDownloadManager.class);

    /**
     * download url
     */
    protected String downloadUrl;

    /**
     * tool file name
     */
    protected String toolFileName;

    /**
     * target Dir
     */
    protected String targetDir;

    /**
     * target file path
     */
    protected final String targetFilePath;

    /**
     * lock file
     */
    private final File lockFilePath;
    /**
     * lock file extension
     */
    private final String fileLockExtension = ".lock";
    /**
     * constructor
     *
     * @param downloadUrl downloadUrl
     * @param toolFileName toolFileName
     * @param targetDir targetDir
     */
    public EngineDownloadManager(String downloadUrl, String toolFileName, String targetDir) {
        // The lock file is <targetDir>/<toolFileName>.lock beside the tool. Both paths are fixed
        // here, so later setter changes to targetDir or toolFileName do not move them.
        this.downloadUrl = downloadUrl;
        this.toolFileName = toolFileName;
        this.targetDir = targetDir;
        this.lockFilePath = new File(this.targetDir + File.separator + toolFileName + fileLockExtension);
        this.targetFilePath = this.targetDir + File.separator + toolFileName;
    }

    /**
     * download
     *
     * @return file path output
     */
    public final CompletableFuture<Optional<String>> download() {
        File lockFilePath = new File(targetDir + File.separator + toolFileName + fileLockExtension);
        // Every branch has already done its work on the caller's thread; supplyAsync only wraps
        // the finished result.
        try {
            // An existing lock file means another download is in progress. Returns empty at once
            // instead of waiting.
            if (this.isDownloading()) {
                LOGGER.info("{} is downloading by other server,ignored", toolFileName);
                return CompletableFuture.supplyAsync(Optional::empty);
            }
            // Callers get this getPath() value on both the already-downloaded route and the
            // freshly-downloaded route.
            Optional<String> result = Optional.of(this.getPath());
            if (this.isDownloaded()) {
                LOGGER.info("{} is downloaded", toolFileName);
                return CompletableFuture.supplyAsync(() -> result);
            }
            LOGGER.info("begin to download {}", toolFileName);
            // The lock is created before fetching so that concurrent callers see isDownloading()
            // as true.
            if (!lockFilePath.createNewFile()) {
                LOGGER.info("{} is downloading by other server,ignored", toolFileName);
                return CompletableFuture.supplyAsync(Optional::empty);
            }
            lockFilePath.deleteOnExit();
            try {
                String targetFilePath = targetDir + File.separator + toolFileName;
                // A false download result is raised as an IOException, so afterDownload runs only
                // after a successful download.
                if (!JavaHttpClientUtil.download(downloadUrl, targetFilePath)) {
                    LOGGER.info("Download engine tool [url: {}] fail!", downloadUrl);
                    throw new IOException("Download engine tool fail: " + toolFileName);
                }
                LOGGER.info("Download engine tool success!");

                this.afterDownload();
            } finally {
                // The lock is removed however the download or afterDownload ends.
                if (lockFilePath.exists()) {
                    lockFilePath.delete();
                }
            }
            return CompletableFuture.supplyAsync(() -> result);
        } catch (IOException e) {
            LOGGER.error("error happened while downloading {}", toolFileName, e);
            // Removing the lock lets a later call try again.
            this.clear();
            return CompletableFuture.supplyAsync(Optional::empty);
        }
    }

    /**
     * get path
     *
     * @return path
     */
    public abstract String getPath();

    /**
     * after download
     */
    public abstract void afterDownload();

    /**
     * is downloaded
     *
     * @return downloaded
     */
    public abstract boolean isDownloaded();

    /**
     * is downloading
     *
     * @return downloading
     */
    public final boolean isDownloading() {
        // Stays true for as long as the lock file exists, including one left behind by a run that
        // never removed it.
        return this.lockFilePath.exists();
    }

    /**
     * clear lock file
     *
     */
    public void clear() {
        this.lockFilePath.delete();
    }

    /**
     * Download File
     *
     * @param url，指定地址
     * @param targetFilePath，文件保存路径
     * @throws IOException IOException
     */
    public static void downloadFile(@NonNull String url, @NonNull String targetFilePath) throws IOException {
        boolean result = JavaHttpClientUtil.download(url, targetFilePath);
        if (result) {
            LOGGER.info("Download engine tool success!");
        } else {
            LOGGER.info("Download engine tool [url: {}] fail!", url);
        }
    }
}
