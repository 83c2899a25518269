/*
 * Four integer status codes and a method that turns a code into its name.
 */
package com.huawei.codebot.db.model;

public class ProjectStatus {
    public static final int FINISHED = 1;
    public static final int READY = 0;
    public static final int ERROR = -1;
    public static final int RUNNING = 2;

    /**
     * Any other code, such as 3, yields "UNKNOWN" instead of an error.
     */
    public static String getStatusString(int statusCode) {
        String ret = "UNKNOWN";
        if (statusCode == FINISHED) {
            ret = "FINISHED";
        } else if(statusCode == READY) {
            ret = "READY";
        } else if(statusCode == RUNNING) {
            ret = "RUNNING";
        } else if(statusCode == ERROR) {
            ret = "ERROR";
        }

        return ret;
    }
}
