package com.huawei.utcore.java.agent.bean;

import com.huawei.utcore.java.agent.util.PathUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lombok.Getter;

/**
 * The test file of a source file, looked up when built: its path, its file in the IDE (created
 * empty when missing) and its text.
 */
@Getter
public class FileParam {
    private final String testFilePath;

    private final VirtualFile testVirtualFile;

    private final String testFileContent;

    public FileParam(Project project, String filePath) throws IOException {
        this.testFilePath = PathUtil.replacePath(filePath);
        File file = new File(testFilePath);
        if (!file.exists()) {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.writeString(file.toPath(), "", StandardCharsets.UTF_8);
        }
        this.testVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
        this.testFileContent = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }
}
