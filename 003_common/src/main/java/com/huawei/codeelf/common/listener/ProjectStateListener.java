package com.huawei.codeelf.common.listener;

import com.huawei.codeelf.common.util.VersionUtil;

/**
 * Project-level places of the plug-in.
 */
public final class ProjectStateListener {
    /** Folder for temporary files of a project, relative to the project folder. */
    public static final String TEMP_PATH = "/" + VersionUtil.getProjectLevelRootName() + "/temp";

    private ProjectStateListener() {
    }
}
