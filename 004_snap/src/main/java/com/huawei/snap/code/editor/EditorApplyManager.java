/*
 * Application-wide flags that record whether a completion is being accepted by Tab or by the
 * toolbar accept button. isApplying reports either flag, so EditorDocumentListener can tell the
 * plug-in's own insertions apart from user typing. The fields are volatile, so a flag set on one
 * thread is seen on others.
 */
package com.huawei.snap.code.editor;

import com.intellij.openapi.application.ApplicationManager;

/**
 * 记录补全是怎样被采纳的（Tab键或工具条的采纳按钮），供采纳过程中的文档变化判断来源
 */
public class EditorApplyManager {
    private volatile boolean useTab;

    private volatile boolean useMenuAcceptButton;

    public static EditorApplyManager getInstance() {
        return ApplicationManager.getApplication().getService(EditorApplyManager.class);
    }

    public boolean isUseTab() {
        return useTab;
    }

    public void setUseTab(boolean useTab) {
        this.useTab = useTab;
    }

    public boolean isUseMenuAcceptButton() {
        return useMenuAcceptButton;
    }

    public void setUseMenuAcceptButton(boolean useMenuAcceptButton) {
        this.useMenuAcceptButton = useMenuAcceptButton;
    }

    /**
     * 正在采纳补全
     */
    public boolean isApplying() {
        return useTab || useMenuAcceptButton;
    }
}
