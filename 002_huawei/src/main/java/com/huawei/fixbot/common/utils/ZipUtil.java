/*
 * Extracts the entries of a zip archive into a target folder, decoding entry names with the given
 * charset. unZipFiles walks the entries in archive order and resolves each name to a canonical
 * path through validFileName. It then creates any folders needed and streams the file contents
 * out. I/O errors are logged, not thrown to the caller.
 */
package com.huawei.fixbot.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZipUtil.class);

    /**
     * A missing target folder is created with mkdirs; whether that worked is only logged, not
     * checked.
     */
    public static void unZipFiles(File zipFile, String descDir, Charset charset) {
        File destFile = new File(descDir);
        if (!destFile.exists()) {
            boolean state = destFile.mkdirs();
            LOGGER.info("create dir:{},state:{}", destFile.getAbsoluteFile(), state);
        }
        ZipFile zip = null;
        try {
            String outPath;
            zip = new ZipFile(zipFile, charset);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String curEntryName = entry.getName();
                int endIndex = curEntryName.lastIndexOf('/');
                // validFileName throws an unchecked IllegalStateException, which the IOException
                // handler below does not catch, so one escaping entry stops the whole extraction
                // after the finally block closes the archive.
                outPath = validFileName(curEntryName, descDir).replaceAll("\\*", "/");
                if (endIndex != -1) {
                    File file = new File(outPath.substring(0, outPath.lastIndexOf("/")));
                    if (!file.exists()) {
                        boolean isSuccessed = file.mkdirs();
                        LOGGER.info("create dir:{},isSuccessed:{}", file.getAbsoluteFile(), isSuccessed);
                    }
                }
                File outFile = new File(outPath);
                // the canonical path has no trailing slash, so directory entries are created here
                if (entry.isDirectory() && !outFile.exists()) {
                    boolean isSuccessed = outFile.mkdirs();
                    LOGGER.info("create dir:{},isSuccessed:{}", outFile.getAbsoluteFile(), isSuccessed);
                }
                // Skips directory entries and any path that already exists as a folder, so nothing
                // is written over it.
                if (outFile.isDirectory()) {
                    continue;
                }
                try (OutputStream out = new FileOutputStream(outPath);
                    InputStream in = zip.getInputStream(entry)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException ioException) {
                    LOGGER.error(ioException.getMessage());
                }
            }
            LOGGER.info("unzip file {} success", zipFile.getName());
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Resolves entryName under intendedDir and compares canonical forms, which collapse ".." and
     * symbolic links; with intendedDir "/tmp/out", an entry "../x" resolves to "/tmp/x" and is
     * rejected.
     */
    private static String validFileName(String entryName, String intendedDir) throws IOException {
        File entryFile = new File(intendedDir, entryName);
        String canonicalPath = entryFile.getCanonicalPath();
        File intendedDirFile = new File(intendedDir);
        String canonicalID = intendedDirFile.getCanonicalPath();
        // Appending the separator stops a sibling such as "/tmp/out2" from passing a plain prefix
        // test against "/tmp/out".
        if (!canonicalPath.equals(canonicalID) && !canonicalPath.startsWith(canonicalID + File.separator)) {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
        return canonicalPath;
    }
}
