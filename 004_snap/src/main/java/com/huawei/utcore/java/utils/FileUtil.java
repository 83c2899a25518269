package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Files of the Java unit-test path. Sources lie under "src/main/java" and their tests under
 * "src/test/java" of the same module, the test of "Foo" being "FooTest" in the same package.
 */
public final class FileUtil {
    private static final String MAIN_SOURCES = "/src/main/java/";

    private static final String TEST_SOURCES = "/src/test/java/";

    private FileUtil() {
    }

    /**
     * The test file of a class (it may not exist yet); empty for a class outside "src/main/java"
     * or without a file.
     */
    public static Optional<File> getTestFile(PsiClass psiClass) {
        if (psiClass == null || psiClass.getContainingFile() == null
                || psiClass.getContainingFile().getVirtualFile() == null) {
            return Optional.empty();
        }
        String path = psiClass.getContainingFile().getVirtualFile().getPath().replace('\\', '/');
        int index = path.lastIndexOf(MAIN_SOURCES);
        if (index < 0) {
            return Optional.empty();
        }
        String dir = path.substring(index + MAIN_SOURCES.length());
        dir = dir.contains("/") ? dir.substring(0, dir.lastIndexOf('/') + 1) : "";
        return Optional.of(new File(path.substring(0, index) + TEST_SOURCES + dir + psiClass.getName() + "Test.java"));
    }

    /**
     * Whether the file lies in test sources ("src/test/") or is named like a test class.
     */
    public static boolean isTestFile(PsiFile psiFile) {
        if (psiFile == null) {
            return false;
        }
        String path = psiFile.getVirtualFile() == null ? psiFile.getName()
                : psiFile.getVirtualFile().getPath().replace('\\', '/');
        return path.contains("/src/test/") || psiFile.getName().matches(".*Tests?\\.java");
    }

    /**
     * Every Java file in the folder and its sub-folders.
     */
    public static List<PsiFile> getAllPsiFiles(PsiDirectory psiDirectory) {
        if (psiDirectory == null || psiDirectory.getVirtualFile() == null) {
            return new ArrayList<>();
        }
        return getAllPsiFile(List.of(psiDirectory.getVirtualFile()), psiDirectory.getProject());
    }

    /**
     * Every Java file in the given files and folders (folders searched through).
     */
    public static List<PsiFile> getAllPsiFile(List<VirtualFile> virtualFiles, Project project) {
        List<PsiFile> result = new ArrayList<>();
        PsiManager psiManager = PsiManager.getInstance(project);
        List<VirtualFile> pending = new ArrayList<>(virtualFiles);
        while (!pending.isEmpty()) {
            VirtualFile file = pending.remove(0);
            if (file.isDirectory()) {
                pending.addAll(List.of(file.getChildren()));
            } else if ("java".equals(file.getExtension())) {
                PsiFile psiFile = psiManager.findFile(file);
                if (psiFile != null && !result.contains(psiFile)) {
                    result.add(psiFile);
                }
            }
        }
        return result;
    }

    /**
     * The test source folder ("src/test/java") of the module the file belongs to, when it exists.
     */
    public static List<VirtualFile> getTestSourcesVf(PsiFile psiFile) {
        List<VirtualFile> result = new ArrayList<>();
        if (psiFile == null || psiFile.getVirtualFile() == null) {
            return result;
        }
        String path = psiFile.getVirtualFile().getPath().replace('\\', '/');
        int index = path.lastIndexOf("/src/");
        if (index < 0) {
            return result;
        }
        VirtualFile testSources = LocalFileSystem.getInstance().findFileByPath(path.substring(0, index) + "/src/test/java");
        if (testSources != null) {
            result.add(testSources);
        }
        return result;
    }

    /**
     * A PSI file over the given Java text (a scratch file in the temporary folder, named after its
     * first class).
     */
    public static PsiFile getPsiFile(String text, Project project) {
        JavaCodeParts parts = JavaCodeParts.parse(text);
        String name = parts.className.isEmpty() ? "Scratch" : parts.className;
        try {
            File dir = Files.createTempDirectory("ut-scratch").toFile();
            dir.deleteOnExit();
            File file = new File(dir, name + ".java");
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
            file.deleteOnExit();
            return FileUtils.getPsiFile(file, project);
        } catch (IOException e) {
            LogUtil.error("scratch file for test code failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Writes generated test code to the test file. A test class already there keeps its members;
     * the new imports and the members it does not have yet (by method name, other members by
     * text) are added. Returns the path written, or empty when writing failed.
     */
    public static Optional<String> create(String text, String utFilePath, Project project) {
        return FileUtils.writeTestFile(utFilePath, text, PostProcessUtil::mergeTestCode);
    }
}
