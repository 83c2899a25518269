package com.huawei.snap.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.codeelf.common.login.ToolkitPlatformApiServer;
import com.huawei.snap.chat.ChatTestHost;
import com.huawei.snap.code.toolwindow.ToolWindowLoginUtils;
import com.huawei.toolkit.api.ToolkitApiClientManager;
import com.huawei.toolkit.api.ToolkitIdeManager;
import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.ToolkitPlatformApi;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Observable;

import org.junit.jupiter.api.Test;

/**
 * Code-completion start-up and project close: in the host the app listeners hear the frame open and close, the
 * code-completion start-up takes over the IDE's next-word action, a rule file created in the project's expertises
 * folder (through the VFS, or through java.io and then a refresh) is entered in its metadata, a closed project's login
 * subscription ends, and the project closes through the project listener, the edited files saved.
 */
class CodeLifecycleTest {
    @Test
    void startUpFileEventAndCloseRunInTheHost() throws Exception {
        ChatTestHost test = CompletionTestHost.start();
        try {
            assertTrue(test.output().contains(
                "startup activity com.huawei.snap.code.activity.PromptStartupActivity: done"), test.output());
            assertTrue(test.output().contains("startup activities: none failed"), test.output());
            assertEquals("com.huawei.snap.code.action.InsertWordEditorAction", test.runInPlugin(NextWordHandler.class));
            String metadata = test.runInPlugin(CreateRule.class);
            assertTrue(metadata.contains("\"filePath\":\"/.codemate/complex_code_task/expertises/review.mdc\""), metadata);
            assertTrue(metadata.contains("\"name\":\"review\""), metadata);
            // a rule written through java.io is entered once the VFS is refreshed
            assertTrue(metadata.contains("\"name\":\"style\""), metadata);
            // the tool window's login subscription of a project ends when that project closes
            assertEquals(0, (Integer) test.runInPlugin(LoginListenerOfClosedProject.class));
            Files.writeString(test.projectDir().resolve("Note.txt"), "a\n");
            test.execute("type Note.txt 1:2 b");
            int before = test.output().length();
            assertFalse(test.host().execute("quit"));
            String closing = test.output().substring(before);
            assertTrue(closing.contains("bye") && !closing.contains("error"), closing);
            // the edited file is saved on exit
            assertEquals("ab\n", Files.readString(test.projectDir().resolve("Note.txt")));
        } finally {
            test.close();
        }
    }

    /** Runs inside the plug-in's loader: the handler of the IDE's next-word action. */
    public static class NextWordHandler implements Callable<String> {
        @Override
        public String call() {
            return ((EditorAction) ActionManager.getInstance().getAction("EditorNextWord")).getHandler().getClass()
                .getName();
        }
    }

    /**
     * Runs inside the plug-in's loader: a second project subscribes to the login as its tool window does, then closes;
     * answers how many of its subscriptions are left.
     */
    public static class LoginListenerOfClosedProject implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            ToolkitPlatformApi previous = ToolkitPlatformApiServer.getInstance().getToolkitPlatformApi();
            AtomicInteger subscriptions = new AtomicInteger();
            ToolkitLoginManager counted = new ToolkitLoginManager() {
                @Override
                public Observable<LoginInfo> getLoginInfos() {
                    return previous.getLoginManager().getLoginInfos()
                        .doOnSubscribe(subscription -> subscriptions.incrementAndGet())
                        .doOnDispose(subscriptions::decrementAndGet);
                }

                @Override
                public void logout() {
                    previous.getLoginManager().logout();
                }
            };
            ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(new ToolkitPlatformApi() {
                @Override
                public ToolkitLoginManager getLoginManager() {
                    return counted;
                }

                @Override
                public ToolkitApiClientManager getApiClientManager() {
                    return previous.getApiClientManager();
                }

                @Override
                public ToolkitIdeManager getIdeManager() {
                    return previous.getIdeManager();
                }

                @Override
                public ToolkitLoginManager getHcsLoginManager() {
                    return counted;
                }
            });
            try {
                Project project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("closed"));
                ToolWindowLoginUtils.loginListener(project);
                ProjectManager.getInstance().closeProject(project);
            } finally {
                ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(previous);
            }
            return subscriptions.get();
        }
    }

    /** Runs inside the plug-in's loader: creates a rule file in the expertises folder through the VFS. */
    public static class CreateRule implements Callable<String> {
        @Override
        public String call() throws Exception {
            Path folder = Path.of(CompletionTestHost.project().getBasePath(), ".codemate", "complex_code_task",
                "expertises");
            Files.createDirectories(folder);
            Path metadata = Files.writeString(folder.resolve("metadata.properties"), "projectExpert=[]");
            VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByPath(folder.toString());
            javax.swing.SwingUtilities.invokeAndWait(() -> WriteCommandAction.runWriteCommandAction(
                CompletionTestHost.project(), () -> {
                    try {
                        dir.createChildData(this, "review.mdc");
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                }));
            Files.writeString(folder.resolve("style.mdc"), "Use tabs.");
            LocalFileSystem.getInstance().refresh(false);
            return Files.readString(metadata);
        }
    }
}
