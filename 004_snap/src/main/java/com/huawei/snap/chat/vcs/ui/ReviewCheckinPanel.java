/*
 * Shows one checkbox in the commit dialog that mirrors the review-before-checkin flag held by
 * CheckinSetting. The box is loaded from that setting when the panel is built and on each refresh,
 * and saveState writes its current tick back; the project passed to the constructor is not used.
 */
package com.huawei.snap.chat.vcs.ui;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.settings.CheckinSetting;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 提交对话框中的 "提交前代码检视" 选项, 保存在 {@link CheckinSetting}
 */
public class ReviewCheckinPanel implements RefreshableOnComponent {
    private final JPanel panel = new JPanel(new BorderLayout());

    private final JCheckBox reviewCheckBox = new JCheckBox(I18nBundle.message("code.review.action.text"));

    public ReviewCheckinPanel(Project project) {
        // The checkbox sits on the left edge of the panel.
        panel.add(reviewCheckBox, BorderLayout.WEST);
        restoreState();
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public void refresh() {
        restoreState();
    }

    @Override
    public void saveState() {
        CheckinSetting.getInstance().setReviewBeforeCheckin(reviewCheckBox.isSelected());
    }

    @Override
    public void restoreState() {
        reviewCheckBox.setSelected(CheckinSetting.getInstance().isReviewBeforeCheckin());
    }
}
