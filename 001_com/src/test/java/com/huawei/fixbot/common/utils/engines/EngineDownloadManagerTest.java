/*
 * Drives the engine package download through a test subclass that counts unpack calls and can fail
 * the first one. A download from a missing URL must complete with an empty path, unpack nothing
 * and leave no download marked as in progress. An unpack failure must propagate out of download,
 * yet must not block the next download, which then returns the target directory.
 */
package com.huawei.fixbot.common.utils.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The download of an engine tool package, and the lock file that keeps two servers from downloading
 * the same package at once.
 */
class EngineDownloadManagerTest {
    @TempDir
    Path dir;

    @Test
    void failedDownloadGivesNoToolPath() throws Exception {
        // A file URI under the temp directory that does not exist, so the download step fails.
        ToolPackage tool = new ToolPackage(dir.resolve("missing").toUri().toString(), dir.toString(), false);
        assertEquals(Optional.empty(), tool.download().get(30, TimeUnit.SECONDS));
        assertFalse(tool.unpackings > 0, "a package that was not downloaded is unpacked");
        assertFalse(tool.isDownloading());
    }

    @Test
    void failedUnpackingLetsTheNextDownloadTryAgain() throws Exception {
        Path source = Files.writeString(dir.resolve("served.zip"), "package");
        Path target = Files.createDirectories(dir.resolve("tools"));
        ToolPackage tool = new ToolPackage(source.toUri().toString(), target.toString(), true);
        // The first call throws from afterDownload straight out of download itself, not through
        // the returned future.
        assertThrows(IllegalStateException.class, tool::download);
        // If the failed attempt had left the in-progress mark behind, this call would be skipped
        // instead of unpacking again and returning the path.
        assertEquals(Optional.of(target.toString()), tool.download().get(30, TimeUnit.SECONDS),
                "the second download is skipped as still in progress");
    }

    private static class ToolPackage extends EngineDownloadManager {
        /**
         * When true, the first afterDownload throws and every later call succeeds.
         */
        private final boolean failsFirstUnpacking;

        /**
         * Number of afterDownload calls, counted even when the call throws, because the increment
         * comes before the check.
         */
        private int unpackings;

        ToolPackage(String url, String targetDir, boolean failsFirstUnpacking) {
            super(url, "tool.zip", targetDir);
            this.failsFirstUnpacking = failsFirstUnpacking;
        }

        @Override
        public String getPath() {
            return targetDir;
        }

        @Override
        public void afterDownload() {
            if (++unpackings == 1 && failsFirstUnpacking) {
                throw new IllegalStateException("the package could not be unpacked");
            }
        }

        @Override
        public boolean isDownloaded() {
            // Downloaded once an unpack has succeeded. With a failing first unpack that takes two
            // calls: after the failure 1 > 1 is false, and after the retry 2 > 1 is true.
            return unpackings > (failsFirstUnpacking ? 1 : 0);
        }
    }
}
