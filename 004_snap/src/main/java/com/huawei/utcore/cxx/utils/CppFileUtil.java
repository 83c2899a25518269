package com.huawei.utcore.cxx.utils;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

/**
 * Where the tests of a C/C++ source go, and writing them there. The test of "src/a/foo.cpp" is
 * "test/a/foo_test.cpp" (the first "src" folder of the path becomes "test"); a source outside any
 * "src" folder gets "test/foo_test.cpp" beside it.
 */
public final class CppFileUtil {
    private static final String TEST_SUFFIX = "_test.cpp";

    private CppFileUtil() {
    }

    /**
     * The test file path for the source file, or empty when the file is not on disk.
     */
    public static Optional<String> getTestFilePath(PsiFile psiFile) {
        if (psiFile == null || psiFile.getVirtualFile() == null) {
            return Optional.empty();
        }
        VirtualFile virtualFile = psiFile.getVirtualFile();
        String path = virtualFile.getPath().replace('\\', '/');
        String name = virtualFile.getNameWithoutExtension() + TEST_SUFFIX;
        String dir = path.substring(0, path.lastIndexOf('/'));
        int srcIndex = (dir + "/").indexOf("/src/");
        String testDir = srcIndex >= 0
                ? dir.substring(0, srcIndex) + "/test" + dir.substring(Math.min(dir.length(), srcIndex + 4))
                : dir + "/test";
        return Optional.of(testDir + "/" + name);
    }

    /**
     * Writes the generated test code to the test file. A file already there keeps its text and
     * gets the new includes and the test cases it does not have yet. Returns the path written, or
     * empty when writing failed.
     */
    public static Optional<String> create(String text, String utFilePath, Project project) {
        File file = new File(utFilePath);
        String content = text;
        if (file.exists()) {
            try {
                String old = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                content = CppPostProcessUtil.mergeInto(old, text);
            } catch (IOException e) {
                LogUtil.error("read {} failed: {}", utFilePath, e.getMessage());
                return Optional.empty();
            }
        }
        if (!FileUtils.writeFile(file, content)) {
            return Optional.empty();
        }
        FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(file, true));
        return Optional.of(file.getPath());
    }
}
