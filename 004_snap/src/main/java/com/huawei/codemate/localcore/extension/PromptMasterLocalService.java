/*
 * Holds one global on/off flag, off until setEnable(true); volatile makes each write visible to
 * later reads on any thread.
 */
package com.huawei.codemate.localcore.extension;

/**
 * 本地提示词大师 (Prompt Master) 的开关, 仅内部版本在启动时打开
 */
public final class PromptMasterLocalService {
    private static volatile boolean enable = false;

    private PromptMasterLocalService() {
    }

    public static boolean isEnable() {
        return enable;
    }

    public static void setEnable(boolean enable) {
        PromptMasterLocalService.enable = enable;
    }
}
