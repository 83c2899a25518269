package com.huawei.utcore.cxx.utils;

import com.huawei.utcore.common.utils.FileUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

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
        return FileUtils.writeTestFile(utFilePath, text, CppPostProcessUtil::mergeInto);
    }
}
