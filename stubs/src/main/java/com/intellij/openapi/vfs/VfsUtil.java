// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VfsUtil: file helpers.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VfsUtil extends VfsUtilCore {
    public static VirtualFile createDirectories(String path) throws IOException {
        return VirtualFile.of(Files.createDirectories(Paths.get(path)));
    }

    /**
     * The refresh flag is ignored, and the file is looked up on disk directly.
     */
    public static VirtualFile findFile(Path path, boolean refresh) {
        return LocalFileSystem.getInstance().findFileByPath(path.toString());
    }

    public static VirtualFile findFileByURL(URL url) {
        return VirtualFileManager.getInstance().findFileByUrl(url.toString().replaceFirst("^file:(//)?", "file://"));
    }

    public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
        String relative = VfsUtilCore.getRelativePath(file, ancestor);
        return relative == null ? null : relative.replace('/', separator);
    }

    public static String loadText(VirtualFile file) throws IOException {
        return new String(file.contentsToByteArray(), file.getCharset());
    }
}
