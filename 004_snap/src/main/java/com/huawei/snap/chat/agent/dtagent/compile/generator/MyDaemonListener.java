/*
 * Waits for the IDE's code analysis (daemon) to finish, then runs one workflow step chosen by a
 * status string on the UI thread. createMyDaemonListener subscribes a listener on the project
 * message bus and, once indexing ends, restarts analysis of the given file so that a finished
 * event follows. An atomic flag lets only the first finished event through, and the listener then
 * disposes its own connection, so each registration drives at most one step. Steps pass data to
 * each other through the project's WorkFlowContext and persistent state.
 */
package com.huawei.snap.chat.agent.dtagent.compile.generator;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Consumers;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.agent.util.DTLogUtils;
import com.huawei.utcore.java.agent.util.SendMessageUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.huawei.utcore.java.utils.BuildUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.messages.MessageBusConnection;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * The generated all-args constructor takes project, message, connection and status in that order.
 * The initialized final flag is left out of it.
 */
@Data
@Slf4j
@AllArgsConstructor
public class MyDaemonListener implements DaemonCodeAnalyzer.DaemonListener {
    private Project project;

    private JSONObject messageObj;

    /**
     * Owned by this listener and disposed after its one step runs, which stops further events from
     * reaching it.
     */
    private MessageBusConnection connection;

    /**
     * Selects the step to run. An unmatched value runs nothing but still disposes the connection.
     */
    private String status;

    private final AtomicBoolean fired = new AtomicBoolean(false);

    @Override
    public void daemonFinished() {
        // compareAndSet lets exactly one call proceed even if finished events arrive on several
        // threads. Any later analysis pass in the project, not only the restarted file, would
        // return here.
        if (!fired.compareAndSet(false, true)) {
            return;
        }
        // The step is queued on the UI thread, so daemonFinished returns immediately, and PSI text
        // and the diff view can be touched there.
        ApplicationManager.getApplication().invokeLater(() -> {
            log.info("enter daemonFinished {}", status);
            try {
                WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);

                if ("GET_COMPILE_MESSAGE_AFTER_ACCEPT".equals(status)) {
                    // Re-reads the test file of the source method's class and stores its text as
                    // the generated content, which later serves as the left side of the diff. If
                    // the file does not exist, the stored content is left unchanged before
                    // compiling.
                    FileUtil.getTestFile(workFlowContext.getSourceMethod().getContainingClass())
                            .filter(File::exists).ifPresent(file -> {
                                PsiFile testFile = FileUtils.getPsiFile(file, project);
                                workFlowContext.setGenTestFile(testFile.getText());
                            });
                    Workflow.compileGeneratorV2(messageObj, project);
                } else if ("LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT".equals(status)) {
                    Workflow.fixAndCompileByUserExtend(project);
                } else if ("MODEL_FIX_GET_COMPILE_MESSAGE".equals(status)) {
                    Workflow.modelFix(messageObj, project);
                } else if ("MODEL_FIX_ENHANCED".equals(status)) {
                    Workflow.nextModelFix(project);
                } else if ("NEXT_MODEL_FIX_ENHANCED".equals(status)) {
                    // Refreshes the stored test file, then checks it for compile errors. Errors
                    // lead to another model fix in enhanced mode. A clean compile ends the task,
                    // shows the diff and sends the completion message.
                    FileUtil.getTestFile(workFlowContext.getSourceMethod().getContainingClass())
                            .filter(File::exists).ifPresent(file -> {
                                PsiFile testFile = FileUtils.getPsiFile(file, project);
                                workFlowContext.setTestFile(testFile);
                            });
                    // If the file was not found on disk, this is whatever test file the context
                    // held before.
                    PsiFile testFile = workFlowContext.getTestFile();
                    String errorMsg = BuildUtil.getErrorMsg(testFile);
                    if (StringUtils.isNotBlank(errorMsg)) {
                        workFlowContext.setErrorMsg(errorMsg);
                        workFlowContext.setEnhancedFixMode(true);
                        // 编译不通过，继续修复
                        Workflow.nextModelFix(project);
                    } else {
                        // Enhanced mode is set on both branches, so the flag reflects that an
                        // enhanced fix took place whether or not errors remain.
                        workFlowContext.setEnhancedFixMode(true);
                        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
                        instance.setTaskEndProcess(DTEndStatus.ENHANCED_MODEL_FIXED.getName());
                        // 更新diff窗口
                        String rightContent = workFlowContext.getTestFile().getText();
                        String leftContent = workFlowContext.getGenTestFile();
                        String filePath = workFlowContext.getTestFile().getVirtualFile().getPath();
                        Consumers.SHOW_DIFF.accept(project, leftContent, filePath, rightContent);
                        SendMessageUtil.sendCompleteMessage(project, filePath);
                    }
                } else if ("ACCEPT_DOTTING".equals(status)) {
                    Workflow.doAcceptSave(messageObj, project);
                } else if ("FINAL_DOTTING".equals(status)) {
                    Workflow.responseDoneFunction(project);
                } else if ("FINAL_ROLLBACK".equals(status)) {
                    Workflow.finalRollback(messageObj, project);
                }
            } catch (Exception e) {
                // Exceptions are only logged, so a failing step ends the chain of steps without
                // any message to the user.
                log.error("daemonFinished: ", e);
            } finally {
                // Disposing in finally releases the connection, even when the step throws.
                connection.dispose();
            }
        });
    }

    /**
     * The listener is subscribed before analysis is restarted, so the finished event cannot be
     * missed. The restart waits for indexing to end via runWhenSmart, then runs on the UI thread.
     * If the file has no PSI, no restart is requested and the listener waits for some other
     * analysis pass. Exceptions are logged, and the exit time log is still printed.
     */
    public static void createMyDaemonListener(Project project, VirtualFile virtualFile, JSONObject message, String status) {
        log.info("enter createMyDaemonListener: {}", status);
        DTLogUtils.printTimeLog("enter " + status);
        try {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            MessageBusConnection connection = project.getMessageBus().connect();
            MyDaemonListener myDaemonListener = new MyDaemonListener(project, message, connection, status);
            connection.subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, myDaemonListener);
            log.info("createMyDaemonListener:: enter createMyDaemonListener");
            DumbService.getInstance(project).runWhenSmart(() -> {
                log.info("createMyDaemonListener:: enter smartInvokeLater");
                // The PSI lookup happened before waiting, so the file may be absent here; a null
                // file skips the restart.
                if (psiFile != null) {
                    ApplicationManager.getApplication()
                            .invokeLater(() -> DaemonCodeAnalyzer.getInstance(project).restart(psiFile));
                }
                log.info("createMyDaemonListener:: exit smartInvokeLater");
            });
            log.info("createMyDaemonListener:: exit createMyDaemonListener");
        } catch (Exception e) {
            log.error("createMyDaemonListener: ", e);
        }
        DTLogUtils.printTimeLog("exit " + status);
        log.info("exit createMyDaemonListener");
    }
}
