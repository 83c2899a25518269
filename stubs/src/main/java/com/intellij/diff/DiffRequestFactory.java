// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffRequestFactory: makes diff requests.
package com.intellij.diff;

import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class DiffRequestFactory {
    private static final DiffRequestFactory INSTANCE = new DiffRequestFactory();

    public static DiffRequestFactory getInstance() {
        return INSTANCE;
    }

    public DiffRequest createFromFiles(Project project, VirtualFile file1, VirtualFile file2) {
        return new SimpleDiffRequest(file1.getName() + " vs " + file2.getName(),
            new DocumentContent(FileDocumentManager.getInstance().getDocument(file1)),
            new DocumentContent(FileDocumentManager.getInstance().getDocument(file2)), file1.getPath(), file2.getPath());
    }
}
