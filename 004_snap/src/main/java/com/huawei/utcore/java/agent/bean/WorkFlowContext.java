package com.huawei.utcore.java.agent.bean;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import lombok.Data;

/**
 * The running DT-agent workflow of a project: the method under test, the test file, the stage and
 * the compile-fix rounds.
 */
@Data
public class WorkFlowContext {
    /**
     * Compile-fix rounds the model gets before the task ends with the remaining errors.
     */
    public static final int MAX_FIX_ROUNDS = 3;

    private String sessionId = "";

    private PsiMethod sourceMethod;

    private PsiFile testFile;

    /**
     * The test file text the model generated (before any fix).
     */
    private String genTestFile = "";

    private String errorMsg = "";

    private Stage stage;

    private String fixStage = "dt_fix";

    private WorkFlowVersion workFlowVersion = WorkFlowVersion.V2;

    private boolean enhancedFixMode;

    private boolean mutationOver;

    private boolean incrementalOver;

    private int fixRound;

    public static WorkFlowContext getInstance(Project project) {
        return project.getService(WorkFlowContext.class);
    }

    /**
     * Starts a new workflow for the method.
     */
    public void start(String sessionId, PsiMethod sourceMethod) {
        this.sessionId = sessionId;
        this.sourceMethod = sourceMethod;
        this.testFile = null;
        this.genTestFile = "";
        this.errorMsg = "";
        this.stage = Stage.GENERATE;
        this.fixStage = "dt_fix";
        this.enhancedFixMode = false;
        this.mutationOver = false;
        this.incrementalOver = false;
        this.fixRound = 0;
    }
}
