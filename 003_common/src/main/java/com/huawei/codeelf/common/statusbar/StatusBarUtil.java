package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.intellij.openapi.project.Project;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Items of the status bar popup menu shared by the editions.
 */
public class StatusBarUtil {
    private StatusBarUtil() {
    }

    /**
     * Log-out item while logged in (completion on or off), else a log-in item that opens the chat window's login page.
     *
     * @param project project of the status bar
     * @param popupMenu menu to add to
     * @param status login state
     */
    public static void addLoginActions(Project project, JPopupMenu popupMenu, PluginStatus status) {
        if (PluginStatus.LOGIN.equals(status) || PluginStatus.DISABLE.equals(status)) {
            JMenuItem logout = new JMenuItem(I18nBundle.message("logout.with.account"), IconProvider.getSignInIcon());
            logout.addActionListener(e -> LoginService.getInstance().logout());
            popupMenu.add(logout);
        } else {
            JMenuItem login = new JMenuItem(I18nBundle.message("login.title"), IconProvider.getSignInIcon());
            login.addActionListener(e -> LoginService.getInstance().showLoginDialog(project));
            popupMenu.add(login);
        }
    }

    /**
     * Feedback item: opens the chat window, whose page holds the feedback form.
     *
     * @param popupMenu menu to add to
     */
    public static void addFeedBackItem(JPopupMenu popupMenu) {
        JMenuItem feedback = new JMenuItem(I18nBundle.message("feedback.menu.text"), IconProvider.getFeedbackIcon());
        feedback.addActionListener(e -> {
            Project project = com.huawei.codeelf.common.util.ProjectUtils.getCurrentProject();
            if (project != null) {
                LoginService.getInstance().showLoginDialog(project);
            }
        });
        popupMenu.add(feedback);
    }

    /**
     * Adds the documentation item.
     *
     * @param popupMenu menu to add to
     * @param viewDoc documentation item
     */
    public static void addHiCodeDoc(JPopupMenu popupMenu, JMenuItem viewDoc) {
        popupMenu.add(viewDoc);
    }
}
