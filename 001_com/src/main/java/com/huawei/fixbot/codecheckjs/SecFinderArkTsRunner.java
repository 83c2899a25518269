/*
 * Configures the shared JS-like runner for ArkTS: the constructor records the OS, replaces the
 * engine prefix with SecFinder_ArkTS, and points scriptPath at the ArkTS batch or shell script in
 * the engine directory.
 */
package com.huawei.fixbot.codecheckjs;

import com.huawei.fixbot.common.utils.cmd.CmdUtil;

import java.io.File;

public class SecFinderArkTsRunner extends SecFinderJslikeRunner {

    public SecFinderArkTsRunner(String enginePath, CmdUtil.OS os) {
        this.os = os;
        enginePrefix = "SecFinder_ArkTS";
        scriptPath = enginePath + File.separator + (os == CmdUtil.OS.WIN32 ? "Run_SecFinder_ArkTS.bat" : "Run_SecFinder_ArkTS.sh");
    }
}
