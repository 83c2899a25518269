/*
 * Provides a template for fetching a tool file into targetDir/toolFileName, using a sibling
 * ".lock" file as a marker that a download is in progress. download() checks the lock, asks the
 * subclass whether the file is already present, claims the lock, copies the URL to disk, runs
 * afterDownload (such as unpacking), and then removes the lock. All of this work runs on the
 * calling thread before the method returns; the future only hands back the resulting Optional
 * path. Subclasses supply getPath, isDownloaded and afterDownload.
 */
package com.huawei.fixbot.common.utils.engines;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.Data;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public abstract class EngineDownloadManager {
    private static final Logger LOGGER = LogManager.getLogger(EngineDownloadManager.class);

    protected String downloadUrl;

    protected String toolFileName;

    protected String targetDir;

    protected final String targetFilePath;
    private final File lockFilePath;

    private final String fileLockExtension = ".lock";

    public EngineDownloadManager(String downloadUrl, String toolFileName, String targetDir) {
        this.downloadUrl = downloadUrl;
        this.toolFileName = toolFileName;
        this.targetDir = targetDir;
        // lockFilePath and targetFilePath are fixed here. download() rebuilds both paths from the
        // current fields, so changing targetDir or toolFileName through the setters makes
        // isDownloading and clear look at a different lock than download uses.
        lockFilePath = new File(this.targetDir + File.separator + toolFileName + fileLockExtension);
        targetFilePath = this.targetDir + File.separator + toolFileName;
    }

    /**
     * 下载文件，需反复下载时可反复调用
     *
     * @return
     */
    public final CompletableFuture<Optional<String>> download() {
        File lockFile = new File(targetDir + File.separator + toolFileName + fileLockExtension);

        try {
            // This is only a quick pre-check. The createNewFile call below is the atomic claim: if
            // two callers both pass this check, only one creates the lock file and the other
            // returns empty.
            if (isDownloading()) {
                LOGGER.info("{} is downloading by other server,ignored", toolFileName);
                return CompletableFuture.supplyAsync(Optional::empty);
            }
            // The path is taken before downloading because, for archives, the file it points to
            // may only exist after afterDownload runs.
            Optional<String> result = Optional.of(getPath());
            if (isDownloaded()) {
                LOGGER.info("{} is downloaded", toolFileName);
                return CompletableFuture.supplyAsync(() -> result);
            }
            LOGGER.info("begin to download {}", toolFileName);
            // 创建文件锁
            if (!lockFile.createNewFile()) {
                LOGGER.info("{} is downloading by other server,ignored", toolFileName);
                return CompletableFuture.supplyAsync(Optional::empty);
            }
            // deleteOnExit removes the lock if the JVM exits normally during the download.
            lockFile.deleteOnExit();
            try {
                // 开始下载
                String targetFilePath = targetDir + File.separator + toolFileName;
                downloadFile(new URL(downloadUrl), targetFilePath);
                // 下载或解压后的动作, 如解压等
                afterDownload();
            } finally {
                // The lock is removed whether the download succeeds or throws.
                if (lockFile.exists()) {
                    lockFile.delete();
                }
            }
            return CompletableFuture.supplyAsync(() -> result);

        } catch (IOException e) {
            LOGGER.error("error happened while downloading {}", toolFileName, e);
            // Every IOException path, including a failing createNewFile, ends by deleting the
            // constructor-fixed lock file.
            clear();
            return CompletableFuture.supplyAsync(Optional::empty);
        }
    }


    /**
     * 下载结束后的动作,如解压等等,不一定要实现
     */
    public abstract void afterDownload();

    /**
     * 获取文件目录，下载之前可能没有文件,如jar包文件压缩包下载之前,就没有jar包文件
     *
     * @return
     */
    public abstract String getPath();

    /**
     * 获取文件是否已经下载
     *
     * @return
     */
    public abstract boolean isDownloaded();

    /**
     * 获取文件是否正在被下载,判断锁文件判断
     *
     * @return
     */
    public final boolean isDownloading() {
        return lockFilePath.exists();
    }

    /**
     * 清理资源
     */
    public void clear() {
        lockFilePath.delete();
    }

    /**
     * 下载文件到指定地址
     *
     * @param url            下载链接
     * @param targetFilePath 下载路径
     * @throws IOException
     */
    public static void downloadFile(@NonNull URL url, @NonNull String targetFilePath) throws IOException {

        //检查文件到指定地址
        File file = new File(targetFilePath);
        // createNewFile throws IOException when the parent directory is missing; FileOutputStream
        // below truncates any existing file.
        if (!file.exists()) {
            file.createNewFile();
        }
        //打开链接
        URLConnection ucon = url.openConnection();

        // try with resource
        try (InputStream is = ucon.getInputStream();
             BufferedInputStream bis = new BufferedInputStream(is);
             FileOutputStream fos = new FileOutputStream(targetFilePath);
             BufferedInputStream bi = new BufferedInputStream(bis);) {

            // Data is copied in chunks of up to 1024 bytes until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int current = 0;
            while ((current = bi.read(buffer)) != -1) {
                fos.write(buffer, 0, current);
            }
        }


    }

}
