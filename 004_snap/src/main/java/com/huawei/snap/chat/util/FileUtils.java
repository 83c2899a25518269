/*
 * Provides static file, editor and browser helpers for an IntelliJ plugin's chat features, working
 * on both java.io files and the IDE's virtual file system. Generated unit-test text is written
 * under the project's .idea/ut/ANSWER_ID folder; each write is first checked with isInsideDir so
 * that only the last name segment lands there. Project walks gather files through VFS traversal
 * and drop entries that the VCS change list manager ignores. Web detail pages open as an empty
 * temp file in an editor, with a JCEF browser added beside it and login cookies loaded into it.
 * The other helpers read whole files or 500-line ranges, and the PSI reads run inside read
 * actions. The class keeps no mutable state: it has only a logger, a path pattern and two
 * constants.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ReferenceFolderEntity;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiQualifiedNamedElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.util.ui.UIUtil;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.cef.network.CefCookie;
import org.cef.network.CefCookieManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, and the only shared values are the constants below, so the helpers can
 * be called from any thread that meets their own threading rules.
 */
public class FileUtils {
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * There are three alternatives: a double dot followed by a slash or backslash ("../", "..\"),
     * a slash or backslash followed by a double dot ("/..", "\.."), or a whole string made only of
     * two or more dots. For example, "a/../b" and "..." match, while "a..b" and "a/.b" do not.
     */
    private static final Pattern UNSAFE_SAFE_PATH_PATTERN =
        Pattern.compile("(\\.\\.[/\\\\]{1})|([/\\\\]{1}\\.\\.)|(^\\.{2,}$)");
    /**
     * This is the upper limit on how many paths getOptimizedFileList returns.
     */
    private static final int MAX_FILE_SIZE = 200;

    /**
     * This is the folder name under the project-level root that holds web detail temp files;
     * getTempDir appends it and getOrCreateWebDetailTempFile creates it.
     */
    private static final String TEMP_DIR_NAME = "temp";

    /**
     * Determine whether one directory is a subdirectory of another directory.
     *
     * @param sourceDir Parent directory
     * @param targetDir subdirectory
     * @return Is it a subdirectory
     */
    public static boolean isSubDir(File sourceDir, File targetDir) {
        // Collects sourceDir (when it is a directory) and every nested directory, then tests each
        // one against targetDir. So sourceDir itself counts, and isSubDir(a, a) is true. The whole
        // tree is walked before comparing, so the cost grows with the size of the tree, not with
        // the depth of the target.
        List<File> subDirs = new ArrayList<>();
        findSubDirectory(sourceDir, subDirs);
        for (File file : subDirs) {
            // FileUtil.compareFiles returns zero when the two paths are treated as the same file,
            // which is taken as the match.
            if (Objects.equals(FileUtil.compareFiles(file, targetDir), 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the given entry only if it is a directory, then recurses into child directories only.
     * listFiles returns null for non-directories and on I/O errors, and that branch simply ends.
     */
    private static void findSubDirectory(File file, List<File> subDirs) {
        if (file.isDirectory()) {
            subDirs.add(file);
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File subFile : files) {
                if (subFile.isDirectory()) {
                    findSubDirectory(subFile, subDirs);
                }
            }
        }
    }

    /**
     * Only the first of the selected editor files is returned; null means no editor is selected.
     */
    public static VirtualFile getSelectedVirtualFile(Project project) {
        VirtualFile[] files = FileEditorManager.getInstance(project).getSelectedFiles();
        if (Objects.isNull(files) || files.length == 0) {
            return null;
        }
        return files[0];
    }

    public static String getTempPath(Project project) {
        // requireNonNull throws NullPointerException for a project without a base path. For a base
        // of /work/app the result is /work/app/.idea/ut.
        return Paths.get(Objects.requireNonNull(project.getBasePath()), ".idea", "ut").toString();
    }

    /**
     * Writes content to .idea/ut/ANSWER_ID/NAME, where NAME is only the last segment of
     * utFilePath. For example, "src/test/FooTest.java" becomes ".../ut/ANSWER_ID/FooTest.java".
     * Every failure is logged and never thrown, so callers cannot tell that nothing was saved.
     */
    public static void saveTempUtFile(Project project, String answerId, String utFilePath, String content) {
        String tempPath = getTempPath(project);
        String utTempFileDir = Paths.get(tempPath, answerId).toString();
        try {
            // An answerId such as "../x" normalizes to a path outside the ut folder. An empty
            // answerId resolves to the ut folder itself, which isInsideDir also rejects.
            if (!isInsideDir(Paths.get(tempPath), Paths.get(utTempFileDir))) {
                log.error("Invalid ut temp dir: {}", answerId);
                return;
            }
            File utTempFile = new File(utTempFileDir);
            if (!utTempFile.exists()) {
                utTempFile.mkdirs();
            }
            // getFileName drops every directory part. A utFilePath of ".." keeps the name "..",
            // which resolves back to the ut folder and is rejected by the next check.
            String utTempFilePath = Paths.get(utTempFileDir, Paths.get(utFilePath).getFileName().toString()).toString();
            if (!isInsideDir(Paths.get(utTempFileDir), Paths.get(utTempFilePath))) {
                log.error("Invalid ut temp file: {}", utFilePath);
                return;
            }
            FileUtil.writeToFile(new File(utTempFilePath), content);
        } catch (Exception ex) {
            log.error("Save temp ut file failed: {}", ex.getMessage());
        }
    }

    /**
     * Works like saveTempUtFile, but pairs utFilePath.get(i) with content.get(i). content needs at
     * least as many entries as utFilePath; otherwise the IndexOutOfBoundsException is caught and
     * logged, and files written before that point stay on disk.
     */
    public static void saveBatchTempUtFile(Project project, String answerId, List<String> utFilePath,
        List<String> content) {
        String tempPath = getTempPath(project);
        String utTempFileDir = Paths.get(tempPath, answerId).toString();
        try {
            if (!isInsideDir(Paths.get(tempPath), Paths.get(utTempFileDir))) {
                log.error("Invalid ut temp dir: {}", answerId);
                return;
            }
            File utTempFile = new File(utTempFileDir);
            if (!utTempFile.exists()) {
                utTempFile.mkdirs();
            }
            // The folder check above runs once for the whole batch, and each name is then checked
            // on its own inside the loop.
            for (int i = 0; i < utFilePath.size(); i++) {
                String utTempFilePath = Paths.get(
                    utTempFileDir, Paths.get(utFilePath.get(i)).getFileName().toString()).toString();
                if (!isInsideDir(Paths.get(utTempFileDir), Paths.get(utTempFilePath))) {
                    log.error("Invalid ut temp file: {}", utFilePath.get(i));
                    // A bad name skips only this entry; the rest of the batch is still written.
                    continue;
                }
                    FileUtil.writeToFile(new File(utTempFilePath), content.get(i));
            }
        } catch (Exception ex) {
            log.error("Save batch temp ut file failed: {}", ex.getMessage());
        }
    }

    /**
     * Both paths are made absolute against the working directory and normalized lexically, so ".."
     * segments collapse before the prefix test, while symbolic links are left unresolved.
     * Path.startsWith compares whole name elements, so /t/ab is not inside /t/a. Equality is
     * excluded, so the base itself never counts as inside.
     */
    private static boolean isInsideDir(Path baseDir, Path target) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    /**
     * Find the subdirectory name corresponding to the given file name
     */
    public static String findSubDirByName(String dirPath, String fileName) {
        // Searches one level of subdirectories under dirPath for an entry named exactly fileName,
        // and returns the name of the first subdirectory that holds it. listFiles gives no order,
        // so when several subdirectories hold the name, whichever is listed first wins. The result
        // is null for a missing directory, for no match, or on error.
        try {
            File dir = new File(dirPath);
            if (!dir.exists() || !dir.isDirectory()) {
                return null;
            }
            File[] subDirs = dir.listFiles(File::isDirectory);
            if (subDirs == null) {
                return null;
            }
            for (File subDir : subDirs) {
                File[] files = subDir.listFiles((d, name) -> name.equals(fileName));
                if (files != null && files.length > 0) {
                    // The matched file's parent is subDir itself, so this is the subdirectory
                    // name, for example "a1" for .../ut/a1/FooTest.java.
                    return files[0].getParentFile().getName();
                }
            }
        } catch (Exception ex) {
            log.error("Find ut temp sub dir by name failed: {}", ex.getMessage());
        }
        return null;
    }

    /**
     * Deletes the file and, when it was the last entry, its parent directory too. Nothing happens
     * for a missing file or for a parent that cannot be listed.
     */
    public static void deleteFile(File deleteFile) {
        if (!deleteFile.exists()) {
            return;
        }
        File parentDir = deleteFile.getParentFile();
        if (parentDir == null || !parentDir.exists() || !parentDir.isDirectory()) {
            return;
        }
        File[] allFiles = parentDir.listFiles();
        if (allFiles == null) {
            return;
        }
        try {
            // The listing includes the file itself, so a count above one means it has siblings
            // that must be kept.
            if (allFiles.length > 1) {
                // There are other files in that directory, so just delete the file
                org.apache.commons.io.FileUtils.delete(deleteFile);
                return;
            }
            // If the file is the only entry in the directory, delete the directory as well
            org.apache.commons.io.FileUtils.deleteDirectory(parentDir);
        } catch (IOException e) {
            log.error("Delete ut temp file failed: {}", e.getMessage());
        }
    }

    /**
     * Obtain the list of relative paths for project files
     *
     * @param project      Project object
     * @param fileFilter   File filter criteria
     * @return List of project file paths
     */
    public static List<String> collectRepoFileRelativePath(Project project, Function<VirtualFile, Boolean> fileFilter) {
        // Walks the project base through the VFS and keeps files that are not directories, are not
        // ignored by VCS, have no ".git/" in their canonical path, and pass fileFilter. Each path
        // is relative to the base and uses '/' separators, for example "src/Main.java". Without a
        // resolvable base folder the list is empty.
        List<String> repoFilePath = new ArrayList<>();
        VirtualFile projectBaseFolder = getProjectBaseFolder(project);
        if (projectBaseFolder == null) {
            return repoFilePath;
        }
        VfsUtilCore.visitChildrenRecursively(projectBaseFolder, new VirtualFileVisitor<Object>() {
            @Override
            public boolean visitFile(@NotNull VirtualFile file) {
                // The negation covers the whole OR group. The short circuit means fileFilter runs
                // only on files that passed the three exclusions.
                if (!(file.isDirectory()
                    || ChangeListManager.getInstance(project).isIgnoredFile(file)
                    || file.getCanonicalPath().contains(".git/"))
                    && fileFilter.apply(file)) {
                    repoFilePath.add(VfsUtilCore.getRelativePath(file, projectBaseFolder));
                }
                // The base visitor's result lets the walk descend into every directory, including
                // ignored ones and .git. Their contents are visited and rejected one entry at a
                // time.
                return super.visitFile(file);
            }
        });
        return repoFilePath;
    }

    /**
     * Access project base folder
     *
     * @param project project
     * @return VirtualFile object of project root directory
     */
    public static VirtualFile getProjectBaseFolder(Project project) {
        // refreshAndFindFileByPath refreshes the VFS for this path, so a folder created outside
        // the IDE is still found. The result is null when the project has no base path or the path
        // is not found.
        String projectBasePath = project.getBasePath();
        if (projectBasePath == null) {
            return null;
        }
        return LocalFileSystem.getInstance().refreshAndFindFileByPath(projectBasePath);
    }

    /**
     * Create and save files
     *
     * @param content  Content
     * @param filePath Create file path
     * @return create file object
     */
    @Nullable
    public static File createAndSaveFile(String content, String filePath) {
        // Refuses to overwrite: an existing path gives null. Files.createFile also fails when the
        // parent folder is missing. If writing fails after creation, the new empty file stays on
        // disk and null is returned.
        File file = new File(filePath);
        if (file.exists()) {
            // file exists
            log.error("File[{}] exists.", file.getAbsolutePath());
            return null;
        }
        try {
            Files.createFile(file.toPath());
        } catch (IOException e) {
            log.error("Can't create file[{}].", file.getAbsolutePath());
            return null;
        }
        if (!file.canWrite()) {
            log.error("Can't write to file[{}].", file.getAbsolutePath());
            return null;
        }
        try {
            FileUtil.writeToFile(file, content);
            return file;
        } catch (IOException e) {
            log.error("Can't write to file[{}].", file.getAbsolutePath());
            return null;
        }
    }

    /**
     * 递归获取目录下的所有文件。
     *
     * @param file 目录
     * @return 文件列表
     */
    public static List<VirtualFile> getAllFiles(VirtualFile file) {
        // Returns leaf files only; directories are never in the result, and an empty directory
        // adds nothing. A non-directory argument yields a one-element list holding itself.
        // Children come from the VFS, so files that the VFS has not yet seen are not listed.
        List<VirtualFile> result = new ArrayList<VirtualFile>();

        if (!file.isDirectory()) {
            result.add(file);
            return result;
        }

        VirtualFile[] children = file.getChildren();
        for (VirtualFile child : children) {
            if (child.isDirectory()) {
                result.addAll(getAllFiles(child));
            } else {
                result.add(child);
            }
        }

        return result;
    }

    /**
     * open new File to editor
     *
     * @param project openProject
     * @param newFile newFile
     */
    public static void openFileToEditor(@NotNull Project project, File newFile) {
        // The lookup runs inside the queued task, so a file written just before this call is
        // refreshed into the VFS before the editor opens it with focus.
        ApplicationManager.getApplication().invokeLaterOnWriteThread(
            () -> FileEditorManager.getInstance(project)
                .openFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(newFile), true));
    }

    /**
     * read file to string
     *
     * @param filePath filePath
     * @return content
     */
    public static String readFileToString(String filePath) {
        // The VFS lookup does not refresh, so a file on disk that the VFS has not seen yet reads
        // as "". The bytes are decoded with the charset the VFS assigns to the file. An empty
        // string is also returned on read failure, so an empty file and a missing one look the
        // same.
        VirtualFile fileByIoFile = LocalFileSystem.getInstance().findFileByIoFile(new File(filePath));
        if (fileByIoFile == null) {
            return "";
        }
        try {
            return new String(fileByIoFile.contentsToByteArray(), fileByIoFile.getCharset());
        } catch (IOException e) {
            log.error("contentsToByteArray failed.{}", e.getMessage());
        }
        return "";
    }

    /**
     * getFileList
     *
     * @param path dir
     * @return Optional<File [ ]>
     */
    public static Optional<File[]> getFileList(String path) {
        // Returns an empty Optional for an empty path, a missing path, a non-directory (listFiles
        // gives null) or an empty directory, and logs each case as an error. A present value
        // always holds at least one entry.
        if (StringUtils.isEmpty(path)) {
            log.error("getFileList: path is empty!");
            return Optional.empty();
        }
        File file = new File(path);
        if (!file.exists()) {
            log.error("getFileList: directory not exists!");
            return Optional.empty();
        }
        File[] fileList = file.listFiles();
        if (fileList == null || fileList.length == 0) {
            log.error("getFileList: fileList is null!");
            return Optional.empty();
        } else {
            return Optional.of(fileList);
        }
    }

    /**
     * Calculate the size of a file
     *
     * @param file VirtualFile
     * @return total file length
     */
    public static long getFileSize(VirtualFile file) {
        // Reads the on-disk length through java.io rather than the VFS cache. The result is 0 for
        // null or missing files, and a directory's length depends on the platform.
        long size = 0;
        if (Objects.nonNull(file)) {
            File ioFile = new File(file.getPath());
            if (ioFile.exists()) {
                size = ioFile.length();
            }
        }
        return size;
    }

    /**
     * Check whether a file exists relative to the project base path
     *
     * @param project  project
     * @param filePath filePath
     * @return whether the file exists
     */
    public static boolean isFileExists(Project project, String filePath) {
        // filePath is resolved against the base path; with a null base, java.io.File treats
        // filePath on its own.
        File file = new File(project.getBasePath(), filePath);
        return file.exists();
    }

    /**
     * Traverse the contents of a file
     *
     * @param project  project
     * @param textPath textPath
     * @return File content
     */
    public static String readTextFile(Project project, String textPath) {
        // Reads UTF-8 lines and joins them with "\n", so "a\r\nb\n" becomes "a\nb" and the final
        // line break is dropped. On an I/O error it logs and returns whatever lines were read,
        // possibly "".
        File textFile = new File(project.getBasePath(), textPath);
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(textFile),
            StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            log.error("read textFile failed: {}", e.getMessage());
        }
        return String.join("\n", lines);
    }

    /**
     * saveToFile
     *
     * @param fileData fileData
     * @param fileName fileName
     * @param fileType fileType
     * @param message  notifyMessage
     * @param project  project
     */
    public static void saveToFile(Object fileData, String fileName, String fileType, String message, Project project) {
        // The save dialog must run on the event dispatch thread, so it is queued with invokeLater,
        // and the write then moves to a pooled thread to keep the UI responsive. fileData is
        // written as bytes when it is a byte array and is otherwise cast to String. Cancelling the
        // dialog yields a null wrapper, which is logged, and nothing is written.
        ApplicationManager.getApplication()
            .invokeLater(() -> {
                VirtualFileWrapper virtualFileWrapper = null;
                // The descriptor limits the dialog to the single extension fileType and takes its
                // title from the i18n bundle.
                FileSaverDescriptor descriptor = new FileSaverDescriptor(I18nBundle.message("chat.save.as"), "", new String[]{fileType});
                final FileChooserFactory factory = FileChooserFactory.getInstance();
                final FileSaverDialog dialog = factory.createSaveFileDialog(descriptor, project);
                    virtualFileWrapper = dialog.save(fileName);
                    if (virtualFileWrapper == null) {
                        log.error("virtualFileWrapper is null");
                        return;
                    }
                    VirtualFileWrapper finalVirtualFileWrapper = virtualFileWrapper;
                    ApplicationManager.getApplication()
                        .executeOnPooledThread(
                            () -> {
                                try {
                                    if (fileData instanceof byte[]) {
                                        FileUtil.writeToFile(finalVirtualFileWrapper.getFile(),
                                            (byte[]) fileData);
                                    } else {
                                        FileUtil.writeToFile(finalVirtualFileWrapper.getFile(),
                                            (String) fileData);
                                    }
                                    // The notification appears only after a successful write and
                                    // only when the VFS can resolve the saved file.
                                    VirtualFile virtualFile = finalVirtualFileWrapper.getVirtualFile();
                                    if (virtualFile == null) {
                                        log.error("VirtualFile is null");
                                        return;
                                    }
                                    NotificationUtil.info(project, PluginInfoUtils.getPluginName(), message, null);
                                } catch (IOException e) {
                                    log.error(e.getMessage());
                                }
                            });
                });
    }

    /**
     * getFileContent
     *
     * @param file    file
     * @param project project
     * @return fileContent
     */
    public static String getFileContent(VirtualFile file, Project project) {
        // PSI lookup and text extraction each run in their own read action, since PSI must not be
        // read without the read lock off the event thread. The result is "" for a null file or a
        // file with no PSI.
        if (file == null) {
            return "";
        }
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
        if (psiFile == null) {
            return "";
        }
        return ReadAction.compute(psiFile::getText);
    }

    /**
     * get file by path, if path is relative, start with project root path
     * @param filePath file path
     * @param project project
     * @return text file
     */
    public static VirtualFile getFileByPath(String filePath, Project project) {
        // Relative paths are joined to the project base and normalized; for example, base /p and
        // "src/../a.txt" give /p/a.txt. Absolute paths, and every path when the base is null, pass
        // through unchanged to the shared lookup.
        String basePath = project.getBasePath();
        if (basePath != null) {
            Path file = Paths.get(filePath);
            if (!file.isAbsolute()) {
                filePath = Paths.get(basePath, filePath).normalize().toString();
            }
        }
        return com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(filePath, project);
    }

    /**
     * get absolute path, if fail return original path
     * @param filePath path
     * @param project project
     * @return absolute path
     */
    public static String getAbsolutePath(String filePath, Project project) {
        // Returns the VFS path, which uses '/' separators, when the lookup succeeds, and otherwise
        // returns the input string untouched.
        VirtualFile fileByAbsolutePath = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(filePath,
            project);
        if (fileByAbsolutePath == null) {
            return filePath;
        }
        return fileByAbsolutePath.getPath();
    }

    /**
     * Create a secure file path based on a string path
     *
     * @param first file path
     * @return {@link Path} return null if checked failed.
     */
    public static Path getPath(String first) {
        // do not create empty path
        if (StringUtils.isEmpty(first)) {
            return null;
        }
        // A path that passes checkPath can still make Paths.get throw InvalidPathException for
        // characters the platform forbids.
        if (!checkPath(first)) {
            log.error("Invalid file path:" + first);
            return null;
        }
        return Paths.get(first);
    }

    /**
     * Check if the file path is secure
     *
     * @param path file path
     * @return Is it safe access to file paths
     */
    public static boolean checkPath(String path) {
        // NFKC folds compatibility characters first, so a fullwidth full stop and a fullwidth
        // solidus become "." and "/", and "．．／" is caught. Lowercasing and then replacing the
        // literal six-character text backslash-u002e with "." catches written escapes in either
        // case; for example, that escape typed twice before "/x" becomes "../x" and is rejected. A
        // null path throws NullPointerException.
        Objects.requireNonNull(path);
        String normalizePath = Normalizer.normalize(path, Normalizer.Form.NFKC);
        String tmpPath = normalizePath.toLowerCase(Locale.ENGLISH).replace("\\u002e", ".");
        Matcher matcher = UNSAFE_SAFE_PATH_PATTERN.matcher(tmpPath);
        if (matcher.find()) {
            log.info("Invalid path : {}", path);
            return false;
        }
        return true;
    }

    /**
     * Write content to the target file, creating parent directories if needed
     *
     * @param content content to write
     * @param targetFile path of file
     * @param charset charset of content
     */
    public static void writeToFile(String content, Path targetFile, Charset charset) throws IOException {
        // Returns silently for a null or empty target and for null or empty content, so empty
        // content never creates or truncates a file. Otherwise the parents are created and
        // Files.write uses its default options, creating the file or truncating an existing one.
        if (targetFile == null || org.apache.commons.lang.StringUtils.isEmpty(targetFile.toString())
            || org.apache.commons.lang.StringUtils.isEmpty(content)) {
            log.error("file path or content is empty. paeth");
            return;
        }
        Path parent = targetFile.getParent();
        if (parent != null) {
            // Files.write does not create missing parent folders and would throw
            // NoSuchFileException, so they are made first.
            createDir(parent);
        }
        Files.write(targetFile, content.getBytes(charset));
    }

    /**
     * Create folder
     *
     * @param dir folder path
     */
    public static void createDir(Path dir) throws IOException {
        // An existing path returns without error even when it is a regular file, where the state
        // is only logged. In that case a following write under it fails with an IOException.
        // createDirectories creates every missing ancestor.
        if (dir == null) {
            log.error("createDir failed, because path is null.");
            return;
        }
        if (Files.exists(dir)) {
            // The file path exists, but is not a file folder
            if (!Files.isDirectory(dir)) {
                log.error("createDir failed, because the path has existed and is not a directory.");
            }
            return;
        }
        Files.createDirectories(dir);
    }

    /**
     * Get Psiclass
     *
     * @param psiFile psiFile
     * @return PsiClass
     */
    public static PsiClass getPsiClassByPsiFile(PsiFile psiFile) {
        // Only direct children of the file are searched, so nested classes are never matched. Each
        // PSI access takes its own read action. The result is null when the file has no classes or
        // none is named after the file.
        PsiClass[] psiClassList = ReadAction.compute(() -> PsiTreeUtil.getChildrenOfType(psiFile, PsiClass.class));

        if (ObjectUtils.isEmpty(psiClassList)) {
            return null;
        }

        String name = ReadAction.compute(((PsiFileSystemItem) psiFile)::getName);
        // Strips ".java" so that "Foo.java" is compared as "Foo". Other extensions stay, so
        // "Foo.kt" never equals a class named "Foo".
        name = name.replace(".java", "");
        for (PsiClass psiClass : psiClassList) {
            String psiClassName = ReadAction.compute(((PsiQualifiedNamedElement) psiClass)::getName);
            if (name.equals(psiClassName)) {
                return psiClass;
            }
        }

        return null;
    }

    /**
     * navigateToPsiElement
     *
     * @param element element
     */
    public static void navigateToPsiElement(PsiElement element) {
        // Navigate to the Psi element in the editor
        if (element instanceof NavigationItem) {
            // Elements that cannot navigate are ignored without any message.
            NavigationItem navigationItem = (NavigationItem) element;
            // Perform the navigation in the UI thread to ensure it properly opens the file in the editor
            ApplicationManager.getApplication().invokeLater(() ->
                navigationItem.navigate(true)
            );
        }
    }

    /**
     *find Method By ParamTypes
     *
     * @param methods methods
     * @param paramTypes paramTypes
     * @return PsiMethod
     */
    @Nullable
    public static PsiMethod findMethodByParamTypes(PsiMethod[] methods, String[] paramTypes) {
        // Returns the first method whose parameter count matches and whose parameter types,
        // compared as presentable text, equal the strings in order. Presentable text is the short
        // form, for example "String" or "List<String>", not "java.lang.String". An empty
        // paramTypes matches the first method with no parameters, and null means no match.
        for (PsiMethod method : methods) {
            PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
            if (parameters.length == paramTypes.length) {
                boolean match = true;
                for (int i = 0; i < parameters.length; i++) {
                    int finalI = i;
                    PsiType paramType = ReadAction.compute(() -> parameters[finalI].getType());
                    String actualType = ReadAction.compute(paramType::getPresentableText);
                    if (!actualType.equals(paramTypes[i])) {
                        match = false;
                        break;
                    }
                }
                if(match) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * 获取目录下的所有文件
     *
     * @param dirPath 目录路径
     * @return 文件列表
     */
    public static List<File> getFillsByDir(String dirPath) {
        // A missing path gives an empty, modifiable list. An existing path that is not a directory
        // makes listFiles return null, and requireNonNull throws. A directory gives a fixed-size
        // list backed by the array.
        List<File> result = new ArrayList<>();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return result;
        }
        return Arrays.asList(Objects.requireNonNull(dir.listFiles()));
    }

    /**
     * getAllFilesRelativePathByProject
     *
     * @param project Project
     * @return list of files
     */
    public static List<String> getFilesByRelativePath(@NotNull Project project) {
        // Despite the name, the list holds absolute VFS paths from getFilesByDirectory. It is
        // empty for a blank base path or a base folder the VFS cannot find after refreshing.
        String basePath = project.getBasePath();
        if (org.apache.commons.lang.StringUtils.isBlank(basePath)) {
            return Collections.emptyList();
        }
        VirtualFile baseDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(basePath);
        if (Objects.isNull(baseDir)) {
            return Collections.emptyList();
        }

        return getFilesByDirectory(baseDir, project);
    }

    /**
     * 获取目录下全部文件
     *
     * @param directory 目录
     * @param project Project
     * @return list of files
     */
    @NotNull
    private static List<String> getFilesByDirectory(VirtualFile directory, Project project) {
        // Gathers every entry below the directory, then removes VCS-ignored entries and
        // directories, leaving absolute '/'-separated file paths. Entries under .git are removed
        // only if the change list manager ignores them.
        List<VirtualFile> allFiles = getFilesRecursively(directory);
        return allFiles.stream()
            .filter(Objects::nonNull)
            .filter(it -> !ChangeListManager.getInstance(project).isIgnoredFile(it))
            .filter(it -> !it.isDirectory())
            .map(VirtualFile::getPath)
            .filter(org.apache.commons.lang.StringUtils::isNotBlank)
            .collect(Collectors.toList());
    }

    public static void openWebPageOnEditor(JSONObject value, Project project) {
        // The "url" value is URL-decoded as UTF-8 ("%2F" becomes "/" and "+" becomes a space)
        // before loading. A missing "url" key gives null, and decode throws. The title becomes the
        // temp file name.
        String url = URLDecoder.decode(value.getString("url"), StandardCharsets.UTF_8);
        String title = value.getString("title");
        saveAndOpenDetailPage(project, url, title);
    }

    public static void saveAndOpenDetailPage(Project project, String url, String title) {
        // 在COMMAND模式执行
        WriteCommandAction.runWriteCommandAction(null, (Runnable) () -> {
            VirtualFile detailFile = getOrCreateWebDetailTempFile(project, title);
            if (detailFile == null || !detailFile.exists()) {
                return;
            }
            // 在IDEA的编辑器展示code后面的detailUrl内容
            FileEditorManager.getInstance(project)
                .openTextEditor(new OpenFileDescriptor(project, detailFile), false);
            // 创建新的JCEF浏览器，加载webDetailUrl
            JBCefBrowser browser = JBCefBrowser.createBuilder()
                .setOffScreenRendering(false)
                .setClient(JBCefApp.getInstance().createClient())
                .setUrl(url)
                .createBrowser();
            // The browser has already started loading the URL, so setCookiesToBrowser reloads it
            // once the cookies are in place.
            setCookiesToBrowser(browser, LoginService.getInstance().getCookie(), url);
            // The currently selected text editor hosts the browser; without one, the method
            // returns before any disposal or layout is attached.
            Editor selectedEditor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (selectedEditor == null) {
                return;
            }
            // The browser and its client go with the editor, which the next detail page closes.
            EditorUtil.disposeWithEditor(selectedEditor, browser.getJBCefClient());
            EditorUtil.disposeWithEditor(selectedEditor, browser);
            JComponent editorContentComponent = selectedEditor.getContentComponent();
            JComponent browserComponent = browser.getComponent();
            // Each resize of the container sets the browser's preferred width to the editor's
            // visible width and keeps its current height. The update runs on the event thread.
            editorContentComponent.getParent().addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // 在编辑器容器大小改变时
                    UIUtil.invokeLaterIfNeeded(() -> {
                        // 获取当前编辑器的宽度
                        int editorWidth = selectedEditor.getScrollingModel().getVisibleArea().width;
                        // 同步更新浏览器的宽度
                        browserComponent.setPreferredSize(new Dimension(editorWidth,
                            browserComponent.getPreferredSize().height));
                        browserComponent.updateUI();
                    });
                }
            });
            // 将浏览器添加到编辑器区域
            editorContentComponent.getParent().add(browserComponent);
        });
    }

    /**
     * Empty cookie text returns before any cookie is set and without a reload. Cookies go into the
     * global manager, which all JCEF browsers share, keyed to the given url, and the reload then
     * fetches the page with them.
     */
    public static void setCookiesToBrowser(JBCefBrowser browser, String cookieString, String url) {
        if (StringUtils.isEmpty(cookieString)) {
            return;
        }
        CefCookieManager cookieManager = CefCookieManager.getGlobalManager();
        if (cookieManager == null) {
            return;
        }
        List<CefCookie> cookies = parseCookies(cookieString);
        for (CefCookie cookie : cookies) {
            cookieManager.setCookie(url, cookie);
        }
        CefBrowser cefBrowser = browser.getCefBrowser();
        cefBrowser.reload();
    }

    /**
     * Splits header-style text on ";" and each pair on the first "=" only, so "a=1; b=x=y" gives
     * a=1 and b=x=y. Empty segments and pairs without "=" are dropped. Each cookie gets the fixed
     * domain, path "/", not secure, HTTP-only, the current time for creation, access and expiry,
     * and hasExpires false, which makes it a session cookie.
     */
    private static List<CefCookie> parseCookies(String cookieString) {
        List<CefCookie> cookies = new ArrayList<>();
        if (StringUtils.isBlank(cookieString)) {
            return cookies;
        }
        try {
            String[] cookiePairs = cookieString.split(";");
            for (String cookiePair : cookiePairs) {
                cookiePair = cookiePair.trim();
                if (!cookiePair.isEmpty()) {
                    String[] keyValue = cookiePair.split("=", 2);
                    if (keyValue.length == 2) {
                        String name = keyValue[0].trim();
                        String value = keyValue[1].trim();
                        Date date = new Date();
                        CefCookie cookie = new CefCookie(name, value, ".vendor.example", "/",
                            false, true, date, date, false, date);
                        cookies.add(cookie);
                    }
                }
            }
        } catch (Exception e) {
            log.error("parse Cookies failed: {}", e.getMessage());
        }
        return cookies;
    }

    /**
     * 在临时区创建获取变更Code的临时文件
     *
     * @param project project
     * @param fileName 文件名称
     */
    @Nullable
    public static VirtualFile getOrCreateWebDetailTempFile(@NotNull Project project, String fileName) {
        // Closes every open editor whose file sits directly in the temp folder, so only one detail
        // page is open at a time and the browsers tied to those editors are disposed with them. It
        // then finds or creates fileName there; createChildData needs the caller's write action. A
        // creation failure is logged and leaves null.
        VirtualFile webDetailDir = getOrCreateWebDetailTempFile(project);
        if (webDetailDir == null || !webDetailDir.exists()) {
            return null;
        }
        // 关闭临时目录下已打开的文件
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        VirtualFile[] allOpenedFiles = fileEditorManager.getOpenFiles();
        for (VirtualFile openedFile : allOpenedFiles) {
            if (webDetailDir.equals(openedFile.getParent())) {
                fileEditorManager.closeFile(openedFile);
            }
        }
        // The lookup uses the path string without a VFS refresh; when it misses, the file is
        // created through the folder found above.
        VirtualFile detailFile = LocalFileSystem.getInstance().findFileByPath(
            getTempDir(project) + File.separator + fileName);
        if (detailFile == null || !detailFile.exists()) {
            try {
                detailFile = webDetailDir.createChildData(project, fileName);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        return detailFile;
    }

    /**
     * 在项目目录下创建临时文件夹
     */
    @Nullable
    public static VirtualFile getOrCreateWebDetailTempFile(@NotNull Project project) {
        // An existing temp folder returns at once. Otherwise the code ensures the project folder,
        // then the project-level root folder, then "temp", creating each missing one. Creating
        // them needs a write action, and any exception is logged and returns null.
        VirtualFile tempDir;
        // 获取本地文件系统
        LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
        // 通过路径查找文件夹
        tempDir = localFileSystem.findFileByPath(getTempDir(project));
        if (Objects.nonNull(tempDir)) {
            return tempDir;
        }
        if (StringUtils.isBlank(project.getBasePath())) {
            return null;
        }
        try {
            // 通过路径查找项目目录
            VirtualFile projectDir = localFileSystem.findFileByPath(project.getBasePath());
            if (projectDir == null || !projectDir.exists()) {
                return null;
            }
            VirtualFile codemateDir = localFileSystem.findFileByPath(getCodemateDir(project));
            if (codemateDir == null || !codemateDir.exists()) {
                codemateDir = projectDir.createChildDirectory(project, VersionUtil.getProjectLevelRootName());
            }
            // This check rejects the root folder when, even after the creation step, it does not
            // exist.
            if (!codemateDir.exists()) {
                return null;
            }
            tempDir = localFileSystem.findFileByPath(getTempDir(project));
            if (tempDir == null || !tempDir.exists()) {
                tempDir = codemateDir.createChildDirectory(project, TEMP_DIR_NAME);
            }
            return tempDir;
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Built by string concatenation with the platform separator; a base of /p gives /p followed by
     * the project-level root name.
     */
    private static String getCodemateDir(@NotNull Project project) {
        return project.getBasePath() + File.separator + VersionUtil.getProjectLevelRootName();
    }

    /**
     * Appends "temp" to the root folder path, giving the folder that holds the detail files.
     */
    private static String getTempDir(@NotNull Project project) {
        return getCodemateDir(project) + File.separator + TEMP_DIR_NAME;
    }

    /**
     * 递归遍历获取目录下的所有文件
     *
     * @param directory 路径
     * @return 目录下的所有文件
     */
    private static List<VirtualFile> getFilesRecursively(@NotNull VirtualFile directory) {
        // Pre-order walk: each directory is added and then followed at once by its own contents,
        // so both files and directories appear. Null children are skipped.
        List<VirtualFile> result = new ArrayList<>();
        for (VirtualFile child : directory.getChildren()) {
            if (!Objects.isNull(child)) {
                result.add(child);
                if (child.isDirectory()) {
                    result.addAll(getFilesRecursively(child));
                }
            }
        }
        return result;
    }

    /**
     * 读取文件的内容byUTF8
     *
     * @param file 文件
     * @return 文件内容
     */
    public static String readFileContent(File file) {
        // Joins UTF-8 lines with the platform line separator and adds none at the end, so "a\nb\n"
        // becomes "a", a separator, and "b". Failures are logged with their stack trace and return
        // "".
        try {
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                boolean isFirstLine = true;
                while ((line = reader.readLine()) != null) {
                    if (!isFirstLine) {
                        content.append(System.lineSeparator());
                    }
                    content.append(line);
                    isFirstLine = false;
                }
            }
            return content.toString();
        } catch (IOException e) {
            log.error("read content error", e);
            return "";
        }
    }

    /**
     * 获取深度越小，数量不超过200个子文件和文件夹内容
     *
     * @param paths 文件路径系列
     * @return 文件路径系列
     */
    public static List<String> getOptimizedFileList(List<String> paths) {
        // 按照 / 的个数分组
        Map<Integer, List<String>> depthGroups = paths.stream()
            .collect(Collectors.groupingBy(path -> StringUtils.countMatches(path, '/')));

        // Depth is the number of '/' characters, so "a.txt" is 0 and "src/a.txt" is 1; backslashes
        // are not counted. Groups are taken in ascending depth and keep their input order. Whole
        // groups are added while the total stays within MAX_FILE_SIZE, and the first group that
        // overflows is cut to fill exactly that many.
        List<String> result = new ArrayList<>();
        // 遍历每个深度组，按照深度从小到大排序，最多取 200 个
        depthGroups.keySet().stream()
            .sorted()
            .forEach(depth -> {
                List<String> group = depthGroups.get(depth);
                // With groups of 150 at depth 0, 80 at depth 1 and 10 at depth 2, the result is
                // 150 plus the first 50 at depth 1. The depth-2 group then adds subList(0, 0),
                // which is nothing.
                if (result.size() + group.size() <= MAX_FILE_SIZE) {
                    result.addAll(group);
                } else {
                    result.addAll(group.subList(0, MAX_FILE_SIZE - result.size()));
                }
            });

        return result;
    }

    /**
     * 读取目录下各文件的内容
     *
     * @param directory 目录
     * @return 文件内容
     */
    public static JSONArray getFilesInCurrentDirectory(VirtualFile directory) {
        // Reads direct children only, not recursively, each through the 1 to 500 line window.
        // Directories become entries with a path and empty content. A null or non-directory
        // argument gives an empty array.
        JSONArray resultArray = new JSONArray();
        if (Objects.nonNull(directory) && directory.isDirectory()) {
            for (VirtualFile file : directory.getChildren()) {
                resultArray.add(readFileRange(file));
            }
            return resultArray;
        }
        return resultArray;
    }

    /**
     * 获取指定范围的文件内容
     *
     * @param path     虚拟文件路径
     * @param startLine 起始行号
     * @param endLine   结束行号
     * @return 指定范围的文件内容
     */
    private static ReferenceFolderEntity readFileRange(VirtualFile path, int startLine, int endLine) {
        // Invalid arguments return an entity with no fields set. Directories skip the read. The
        // document read runs in a read action because Document access requires the read lock.
        if (!checkInputArguments(path, startLine, endLine)) {
            return new ReferenceFolderEntity();
        }
        if (path.isDirectory()) {
            ReferenceFolderEntity referenceFolderEntity = new ReferenceFolderEntity();
            referenceFolderEntity.setFilePath(path.getCanonicalPath());
            referenceFolderEntity.setFileContent("");
            return referenceFolderEntity;
        }
        return ReadAction.compute(() -> readFileWithRange(path, startLine, endLine));
    }

    /**
     * Lines are 1-based: the path must be non-null, startLine at least 1, and endLine not before
     * startLine.
     */
    private static Boolean checkInputArguments(VirtualFile path, int startLine, int endLine) {
        if (Objects.isNull(path)) {
            return false;
        }
        return startLine >= 1 && endLine >= startLine;
    }

    private static ReferenceFolderEntity readFileWithRange(VirtualFile path, int startLine, int endLine) {
        ReferenceFolderEntity referenceFolderEntity = new ReferenceFolderEntity();
        //VirtualFile合法性检查
        Document document = FileDocumentManager.getInstance().getDocument(path);
        if (document == null) {
            return referenceFolderEntity;
        }
        // 检查endLine是否超过文件行数，超过就取文件最大行数
        int endFileLine = Math.min(endLine, document.getLineCount());
        // 计算起始和结束的偏移量
        try {
            return parseFileContent(path, startLine, document, endFileLine);
        } catch (Exception e) {
            // 处理异常
            log.error("readFileLines error {}", e.getMessage(), e);
            return referenceFolderEntity;
        }
    }

    private static ReferenceFolderEntity parseFileContent(VirtualFile path, int startLine, Document document, int endFileLine) {
        int startOffset = document.getLineStartOffset(startLine - 1);
        int endOffset = document.getLineEndOffset(endFileLine - 1);
        String content = document.getText(new TextRange(startOffset, endOffset));
        ReferenceFolderEntity referenceFolderEntity = new ReferenceFolderEntity();
        referenceFolderEntity.setFilePath(path.getCanonicalPath());
        referenceFolderEntity.setFileContent(content);
        referenceFolderEntity.setEnd(String.valueOf(endFileLine));
        referenceFolderEntity.setStart(String.valueOf(startLine));
        referenceFolderEntity.setToolLines(String.valueOf(document.getLineCount()));
        return referenceFolderEntity;
    }

    private static ReferenceFolderEntity readFileRange(VirtualFile file) {
        // This fixed window means longer files are cut to their first 500 lines.
        return readFileRange(file, 1, 500);
    }
}
