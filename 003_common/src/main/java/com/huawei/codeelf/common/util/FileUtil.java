/*
 * Collects file helpers: copying files on disk or out of the classpath, finding the file in the
 * selected editor, turning paths into project-relative paths and back into virtual files, reading
 * a file's text through its document, checking image extensions, and opening base64 image data as
 * an in-memory file in an editor. Many methods catch their own exceptions, log them, and return an
 * empty string, null, false or the input path instead of throwing. Callers therefore learn of
 * failure from return values rather than exceptions.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.testFramework.BinaryLightVirtualFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnusedDeclaration")
public class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    private FileUtil() {
        // Throwing here blocks reflective construction as well as normal construction; every
        // member is static.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Copies only when the source exists and is a regular file, and otherwise returns silently. A
     * missing target is created first, and a failure to create it ends the call without copying.
     */
    public static void copyFile(String srcFilePath, String targetFilePath) {
        File source = new File(srcFilePath);
        if (!(source.exists() && source.isFile())) {
            return;
        }
        File dest = new File(targetFilePath);
        if (!dest.exists()) {
            try {
                boolean isSuccess = dest.createNewFile();
                log.info("create file:{}, isSuccesses:{}", dest.getAbsoluteFile(), isSuccess);
            } catch (IOException ioException) {
                log.error(ioException.getMessage());
                return;
            }
        }
        // The File overload opens a FileOutputStream on dest, so any existing target content is
        // replaced.
        copyFile(source, dest);
    }

    /**
     * Copies a classpath resource into targetFileDir under the resource's own file name; for
     * example, resource scripts/run.sh with directory /tmp/out gives /tmp/out/run.sh. The
     * directory is created first if it does not exist.
     */
    public static void copyFileFromResource(String relatedResourcePath, String targetFileDir) {
        File dir = new File(targetFileDir);
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                log.info("create dir:{}", dir.getAbsolutePath());
            }
        }
        File file = new File(relatedResourcePath);
        // Only the last path element of the resource name is kept, so subdirectories inside the
        // resource path are not recreated under the target.
        String targetFilePath = targetFileDir + File.separator + file.getName();

        URL classResourceURL = FileUtil.class.getClassLoader().getResource(relatedResourcePath);
        // With an unpacked classpath the copy uses the resource's file on disk.
        if (classResourceURL.getProtocol().equals("file")) {
            try {
                copyFile(new File(classResourceURL.toURI()).getPath(), targetFilePath);
            } catch (URISyntaxException e) {
                log.error(e.getMessage());
            }
            return;
        }

        // A resource inside a jar has no file on disk, so its bytes are read from the class loader
        // stream and written in one piece; any other protocol leads to no copy.
        if (classResourceURL.getProtocol().equals("jar")) {
            try (InputStream resourceAsStream = FileUtil.class.getClassLoader().getResourceAsStream(relatedResourcePath)) {
                if (resourceAsStream == null) {
                    return;
                }
                File dest = new File(targetFilePath);
                if (!dest.exists()) {
                    try {
                        boolean isSuccesses = dest.createNewFile();
                        log.info("create file:{},isSuccesses:{}", dest.getAbsoluteFile(), isSuccesses);
                    } catch (IOException ioException) {
                        log.error(ioException.getMessage());
                    }
                }
                // readAllBytes holds the whole resource in memory; FileOutputStream replaces any
                // existing target content.
                try (FileOutputStream fileOutputStream = new FileOutputStream(dest)) {
                    fileOutputStream.write(resourceAsStream.readAllBytes());
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * The two channels are closed in separate try blocks, so a failure closing the input still
     * lets the output close. Errors are only logged, and the method returns normally either way.
     */
    public static void copyFile(File source, File dest) {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            copyFile(inputChannel, outputChannel);
        } catch (IOException ioException) {
            log.error(ioException.getMessage());
        } finally {
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
            } catch (IOException ioException) {
                log.error(ioException.getMessage());
            }
            try {
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException ioException) {
                log.error(ioException.getMessage());
            }
        }
    }

    /**
     * Writes from output position 0 the number of bytes the input held when size() was read; an
     * IOException goes to the caller.
     */
    public static void copyFile(FileChannel inputChannel, FileChannel outputChannel)
            throws IOException {
        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
    }

    /**
     * Returns the file behind the selected text editor's document, or null when no text editor is
     * selected, the document has no file, or the lookup throws.
     */
    public static VirtualFile getCurrentEditFile(Project project) {
        VirtualFile file = null;
        try {
            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
                return file;
            }
            file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        } catch (Exception e) {
            log.error("getCurrentEditFile error: {}", e.getMessage());
        }
        return file;
    }

    /**
     * Each missing step gives an empty string, as does any exception: no project, no selected text
     * editor, no file for its document, or no base directory. A file whose relative path VfsUtil
     * cannot build gives its full path instead.
     */
    public static String getRelativeFilePath(Project project) {
        if (project == null) {
            return "";
        }
        try {
            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
                return "";
            }
            VirtualFile file = FileDocumentManager.getInstance().getFile(
                    editor.getDocument());
            if (file == null) {
                return "";
            }
            VirtualFile projectBaseFile = ProjectUtils.getBaseDirByFile(project, file);
            if (projectBaseFile == null) {
                return "";
            }
            // The '/' separator gives paths such as src/Main.java on every platform.
            String relativePath = VfsUtil.getRelativePath(file, projectBaseFile, '/');
            if (relativePath == null) {
                return file.getPath();
            }
            return relativePath;
        } catch (Exception e) {
            log.error("getRelativeFilePath error: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Get the relative path of the specified file
     *
     * @param virtualFile The file.
     * @param project     The current project.
     * @return Returns the relative path, or the full path if relative path retrieval fails.
     */
    public static String getRelativeFilePath(VirtualFile virtualFile, @NotNull Project project) {
        // A blank relative path also falls back to the absolute path. Any exception falls back the
        // same way, including one raised when the base directory comes back null and getPath is
        // called on it.
        try {
            VirtualFile projectDir = ProjectUtils.getBaseDirByFile(project, virtualFile);
            // Compared as path strings, so the base directory itself is reported as an empty
            // relative path.
            if (virtualFile.getPath().equals(projectDir.getPath())) {
                return "";
            }
            String relativePath = VfsUtil.getRelativePath(virtualFile, projectDir, '/');
            if (StringUtils.isNotBlank(relativePath)) {
                return relativePath;
            }
            log.warn("Failed to get relative path, fallback to absolute path {}", virtualFile.getPath());
            return virtualFile.getPath();
        } catch (Exception ex) {
            log.error("[getFileRelativePath] error ==> ", ex);
            return virtualFile.getPath();
        }
    }

    /**
     * Retrieves the relative path of a file based on its absolute path and the given project.
     *
     * @param filePath The absolute path to the file. The method first attempts to locate the file using this path.
     * @param project  The current project context. It is used to resolve the relative path if the file is found.
     * @return If the file can be located by the provided absolute path, it returns the file's relative path.
     * If the file cannot be directly located, it returns the original absolute path.
     */
    public static String getRelativeFilePath(String filePath, @NotNull Project project) {
        // Looks only at what the VFS already knows, without a refresh, so a file just created on
        // disk may not be found and the input path comes back unchanged.
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath);
        if (virtualFile != null) {
            return getRelativeFilePath(virtualFile, project);
        }
        log.warn("Failed to get relative path, fallback to original path {}", filePath);
        return filePath;
    }

    /**
     * Gets a file based on its absolute path.
     *
     * @param filePath The absolute path of the file.
     * @param project  The current project.
     * @return The retrieved virtual file.
     */
    public static VirtualFile getFileByAbsolutePath(String filePath, @NotNull Project project) {
        VirtualFile virtualFile = VirtualFileManager.getInstance().findFileByUrl(filePath);
        if (virtualFile != null) {
            return virtualFile;
        }
        virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath);
        if (virtualFile != null) {
            return virtualFile;
        }
        // refreshAndFindFileByPath syncs the VFS with disk, which finds files created after the
        // VFS last saw them.
        virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
        if (virtualFile != null) {
            return virtualFile;
        }
        try {
            // A relative input such as src/A.java with base path /work/app is retried as
            // /work/app/src/A.java; an absolute input is retried unchanged.
            String absolutePath = getFileAbsPath(project, filePath);
            log.warn("Failed to get file by absolute path, fallback to original path {}", absolutePath);
            virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(absolutePath);
        } catch (Exception ex) {
            log.error("[getFileByAbsolutePath] error ==>  {}", ex.getMessage(), ex);
        }
        return virtualFile;
    }

    /**
     * Get file absolute path
     *
     * @param project  The current project.
     * @param filePath The file path.
     * @return Returns the path resolved against the project base path, or the original path if it is
     * already absolute or the base path is unknown.
     */
    private static String getFileAbsPath(@NotNull Project project, String filePath) {
        // absolute path directly
        if (isAbsolutePath(filePath)) {
            return filePath;
        }
        // resolve relative to the project base path
        String basePath = project.getBasePath();
        if (basePath == null) {
            return filePath;
        }
        // Paths.get joins with the platform separator, so on Windows the result uses backslashes.
        return Paths.get(basePath, filePath).toString();
    }

    /**
     * Checks whether the given path is an absolute path.
     *
     * @param path The file path
     * @return true if it is an absolute path; false otherwise.
     */
    private static boolean isAbsolutePath(String path) {
        // Null and empty count as not absolute, so getFileAbsPath resolves an empty path to the
        // base path itself.
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            Path p = Paths.get(path);
            return p.isAbsolute();
        } catch (InvalidPathException e) {
            // If the path string cannot be parsed (invalid), it is definitely not a valid absolute path.
            return false;
        }
    }

    /**
     * Reads the text through the file's document inside a read action. Unsaved editor changes are
     * therefore included. Null, directories and files with no document all give an empty string.
     */
    public static String readFileContent(VirtualFile path) {
        if (Objects.isNull(path)) {
            return "";
        }
        if (path.isDirectory()) {
            return "";
        }
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(path));
        return document == null ? "" : document.getText();
    }

    public static boolean isSupportPictureType(@NotNull VirtualFile file) {
        return isSupportPictureType(file.getName());
    }

    /**
     * Accepts .jpg, .jpeg and .png, compared in lower case under Locale.ROOT so a name such as
     * PHOTO.JPG matches whatever the default locale is.
     */
    public static boolean isSupportPictureType(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    /**
     * Accepts a different set from isSupportPictureType: .gif is allowed here but .jpeg is not.
     */
    public static boolean isFeedBackPictureType(@NotNull VirtualFile file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif");
    }

    /**
     * Decodes the data, wraps it in an in-memory file and schedules the editor to open it. True
     * means the open was scheduled, not that the editor showed it; data that fails to decode gives
     * false.
     */
    public static boolean previewBase64AsVirtualFile(Project project, String base64Data, String fileName) {
        try {
            byte[] imageBytes = decodeBase64Image(base64Data);
            if (imageBytes == null) {
                return false;
            }
            BinaryLightVirtualFile virtualFile = createImageVirtualFile(imageBytes, fileName);
            // invokeLater queues the open on the event dispatch thread, so this method can be
            // called from any thread.
            ApplicationManager.getApplication().invokeLater(() -> FileEditorManager.getInstance(project).openFile(virtualFile, true));
            return true;
        } catch (Exception e) {
            log.error("preview base64 img failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 解码Base64图片数据
     */
    @Nullable
    private static byte[] decodeBase64Image(String base64Data) {
        // A data URL such as data:image/png;base64, followed by the payload is cut at the comma
        // and only the payload is decoded; text without a comma is decoded as is. Only the text
        // between the first and second comma is kept.
        try {
            String imageData = base64Data;
            if (base64Data.contains(",")) {
                imageData = base64Data.split(",")[1];
            }
            return Base64.getDecoder().decode(imageData);
        } catch (Exception e) {
            log.error("decode base64 image failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 创建图片虚拟文件
     */
    private static BinaryLightVirtualFile createImageVirtualFile(byte[] imageBytes, String fileName) {
        // The file type comes from the name's extension, which decides how the editor opens the
        // file; the bytes themselves are not checked against it.
        BinaryLightVirtualFile virtualFile = new BinaryLightVirtualFile(fileName, imageBytes);
        virtualFile.setFileType(FileTypeManager.getInstance().getFileTypeByFileName(fileName));
        return virtualFile;
    }

    /**
     * Relativizes otherPath against basePath only when otherPath is absolute, and returns a
     * relative otherPath unchanged. For example, base /work/app with other /work/app/src/A.java
     * gives src/A.java, and with other /work/lib gives ../lib. If relativize throws, as with roots
     * on different Windows drives, the original path is returned.
     */
    public static String getRelativeIfAbsolute(String basePath, String otherPath) {
        try {
            // 解析为 Path 对象
            Path base = Paths.get(basePath);
            Path other = Paths.get(otherPath);

            // 如果 other 是绝对路径，就用 base.relativize(other)
            if (!other.isAbsolute()) {
                return otherPath;
            }
            return base.relativize(other).toString();
        } catch (Exception exp) {
            log.warn("parse params of list_files error", exp.getMessage());
            // 解析失败则返回原始路径
            return otherPath;
        }
    }
}
