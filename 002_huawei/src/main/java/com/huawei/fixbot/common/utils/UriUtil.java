package com.huawei.fixbot.common.utils;

import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;

/**
 * Converts between the file URIs of the language server protocol ("file:///a/b.c") and file
 * system paths.
 */
public final class UriUtil {
    private UriUtil() {
    }

    /**
     * file URI of a path, e.g. "/a/b.c" gives "file:///a/b.c"
     *
     * @param path file system path
     * @return file URI
     */
    public static String getUri(String path) {
        return Paths.get(path).toUri().toString();
    }

    /**
     * file system path of a file URI, percent-escapes decoded. A text that is no file URI is taken
     * to be a path already and comes back unchanged.
     *
     * @param uri file URI
     * @return file system path
     */
    public static String getPath(String uri) {
        try {
            return Paths.get(URI.create(uri)).toString();
        } catch (IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
            return uri;
        }
    }

    /**
     * last name of a URI's path, e.g. "file:///a/b.c" gives "b.c"
     *
     * @param uri file URI (or plain path)
     * @return file name
     */
    public static String getUriFileName(String uri) {
        String path;
        try {
            path = URI.create(uri).getPath();
        } catch (IllegalArgumentException e) {
            path = null;
        }
        return FilenameUtils.getName(path == null ? uri : path);
    }
}
