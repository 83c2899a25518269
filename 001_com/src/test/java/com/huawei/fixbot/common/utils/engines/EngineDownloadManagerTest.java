package com.huawei.fixbot.common.utils.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The download of an engine tool package.
 */
class EngineDownloadManagerTest {
    @TempDir
    Path dir;

    @Test
    void failedDownloadGivesNoToolPath() throws Exception {
        ToolPackage tool = new ToolPackage(dir.resolve("missing").toUri().toString(), dir.toString());
        assertEquals(Optional.empty(), tool.download().get(30, TimeUnit.SECONDS));
        assertFalse(tool.unpacked, "a package that was not downloaded is unpacked");
        assertFalse(tool.isDownloading());
    }

    private static class ToolPackage extends EngineDownloadManager {
        private boolean unpacked;

        ToolPackage(String url, String targetDir) {
            super(url, "tool.zip", targetDir);
        }

        @Override
        public String getPath() {
            return targetDir;
        }

        @Override
        public void afterDownload() {
            unpacked = true;
        }

        @Override
        public boolean isDownloaded() {
            return unpacked;
        }
    }
}
