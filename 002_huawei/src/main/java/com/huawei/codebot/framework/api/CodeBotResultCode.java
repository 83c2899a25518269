package com.huawei.codebot.framework.api;

/**
 * Result codes a CodeBot run ends with. The command-line mains exit with {@link #code()}.
 */
public enum CodeBotResultCode {
    /**
     * the run ended as asked, e.g. after printing the version
     */
    SUCCESS(0);

    private final int code;

    CodeBotResultCode(int code) {
        this.code = code;
    }

    /**
     * the process exit status of this result
     *
     * @return exit status
     */
    public int code() {
        return code;
    }
}
