package com.huawei.snap.code.util;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.psi.PsiFile;

/**
 * 采纳补全后自动导入
 */
public final class AutoAddImportsUtil {
    private AutoAddImportsUtil() {
    }

    /**
     * Restarts the IDE's analysis of the file, so its on-the-fly import pass runs over the code
     * being inserted.
     *
     * @param file 插入代码的文件
     */
    public static void enableImportsOnTheFly(PsiFile file) {
        if (file == null || !file.isValid()) {
            return;
        }
        DaemonCodeAnalyzer.getInstance(file.getProject()).restart(file);
    }
}
