// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.Messages: message dialogs (printed by the host, which answers them).
package com.intellij.openapi.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import javax.swing.Icon;

import com.intellij.openapi.project.Project;

public class Messages {
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int OK = 0;
    public static final int CANCEL = 2;

    /**
     * The icon is ignored here, while the platform shows it in the dialog.
     */
    public static int showYesNoDialog(String message, String title, String yesText, String noText, Icon icon) {
        java.util.logging.Logger.getLogger("Messages").info(title + ": " + message);
        int[] answer = {NO};
        Runnable show = () -> answer[0] = new com.huawei.stubs.ide.Dialogs(title, message, yesText, noText).await() == 0 ? YES : NO;
        com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait(show);
        return answer[0];
    }
}
