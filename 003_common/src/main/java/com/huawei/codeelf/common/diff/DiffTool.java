/*
 * Opens the IDE diff viewer, either for two virtual files or for left and right content held in a
 * BaseDiffContent. Each form has a direct method and an asyncShowDiff wrapper that runs it in a
 * background task. The file form builds its request with DiffRequestFactory and posts only the
 * showing to the EDT through UiUtils.invokeOnEdt. The content form builds a titled
 * SimpleDiffRequest and calls DiffManager on the caller's thread. The async wrappers log only the
 * exception message and do not rethrow.
 */
package com.huawei.codeelf.common.diff;

import com.huawei.codeelf.common.diff.model.BaseDiffContent;
import com.huawei.codeelf.common.util.UiUtils;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.DiffManager;
import com.intellij.diff.DiffRequestFactory;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffTool {
    private static final Logger log = LoggerFactory.getLogger(DiffTool.class);

    /**
     * @param project       project
     * @param sourceFile    The left file
     * @param generatedFile The right file
     */
    public static void asyncShowDiff(@NotNull Project project, @NotNull VirtualFile sourceFile,
                                     @NotNull VirtualFile generatedFile) {
        // The file request is built in this background task. An exception thrown while building it
        // is caught and logged here instead of reaching the caller.
        new Task.Backgroundable(project, "DiffProgress") {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {

                try {
                    DiffTool.showDiff(project, sourceFile, generatedFile);
                } catch (Exception e) {
                    log.error("Diff View: Failed to open diff view. Exception: {}", e.getMessage());
                }
            }
        }.queue();
    }

    /**
     * @param project       project
     * @param sourceFile    The left file
     * @param generatedFile The right file
     */
    public static void showDiff(@NotNull Project project, @NotNull VirtualFile sourceFile,
                                @NotNull VirtualFile generatedFile) {
        DiffManager diffManager = DiffManager.getInstance();
        DiffRequestFactory diffRequestFactory = DiffRequestFactory.getInstance();
        // The request is built on the calling thread; only the showing is handed to the EDT.
        DiffRequest diffRequest = diffRequestFactory.createFromFiles(project, sourceFile, generatedFile);
        UiUtils.invokeOnEdt(() -> {
            diffManager.showDiff(project, diffRequest);
        });
    }

    /**
     * diffContent显示，支持异步
     *
     * @param project     project
     * @param diffContent The diff content
     */
    public static void asyncShowDiff(@NotNull Project project, @NotNull BaseDiffContent diffContent) {
        // This task only schedules work on the EDT, so the content diff is both built and shown
        // there, and the try/catch sits inside the lambda to log errors raised on that thread.
        new Task.Backgroundable(project, "DiffProgress") {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                UiUtils.invokeOnEdt(() -> {
                    try {
                        DiffTool.showDiff(project, diffContent);
                    } catch (Exception e) {
                        log.error("Diff View: Failed to open diff view. Exception: {}", e.getMessage());
                    }
                });
            }
        }.queue();
    }

    /**
     * diffContent显示，不支持异步
     *
     * @param project     project
     * @param diffContent The diff content
     */
    public static void showDiff(@NotNull Project project, @NotNull BaseDiffContent diffContent) {
        // Left and right contents are created separately; the left one becomes the left pane of
        // the viewer.
        DiffContent leftDiffContent = DiffContentFactory.getInstance().create(diffContent.getLeftContent());
        DiffContent rightDiffContent = DiffContentFactory.getInstance().create(diffContent.getRightContent());

        // The viewer gets the overall title plus one title per side, taken from the same
        // BaseDiffContent.
        SimpleDiffRequest simpleDiffRequest = new SimpleDiffRequest(diffContent.getTitle(), leftDiffContent,
                rightDiffContent, diffContent.getLeftTitle(), diffContent.getRightTitle());
        // Nothing here moves work to the EDT; that is why the async variant posts this whole
        // method to the EDT first.
        DiffManager.getInstance().showDiff(project, simpleDiffRequest);
    }
}
