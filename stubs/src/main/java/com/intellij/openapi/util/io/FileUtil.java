// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.io.FileUtil: file helpers.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Compares paths case-sensitively on every system, while the platform follows the file
     * system's case sensitivity.
     */
    public static int compareFiles(File a, File b) {
        return a.getPath().compareTo(b.getPath());
    }

    public static String getRelativePath(String base, String file, char separator) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path filePath = Paths.get(file).toAbsolutePath().normalize();
        if (!basePath.getRoot().equals(filePath.getRoot())) {
            return null;
        }
        return basePath.relativize(filePath).toString().replace(File.separatorChar, separator);
    }

    public static String loadTextAndClose(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void writeToFile(File file, String text) throws IOException {
        writeToFile(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeToFile(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.write(file.toPath(), bytes);
    }
}
