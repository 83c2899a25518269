/*
 * Holds one process-wide set of tool paths and settings built from a CodeArtsConf. The first
 * three-argument getInstance call creates the instance, and its init derives executable and
 * directory paths under the configured environment directory. Every such call then runs validate,
 * which checks that directory, the operating system and the rule config files, and rewrites the
 * directory in the conf to its canonical form. After that, the no-argument getInstance returns the
 * same object, many accessors read through to the shared conf, and a few setters write back into
 * it.
 */
package com.huawei.fixbot.server.codearts.common;

import com.huawei.fixbot.common.constant.EnvConstants;
import com.huawei.fixbot.common.exception.FixBotInitializeException;
import com.huawei.fixbot.common.exception.FixBotUninitializedException;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;
import com.huawei.fixbot.server.codearts.conf.CodeArtsConf;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 描述: 本类提供各种环境变量及相关资源目录路径
 */
public final class EnvConsts {
    private static final Logger LOGGER = LogManager.getLogger(EnvConsts.class);

    /**
     * Assigned only under the class lock and declared volatile, so the unlocked first check in
     * getInstance sees a fully constructed object.
     */
    private static volatile EnvConsts instance;

    private final CmdUtil.OS os;

    private final String projectName;

    /**
     * Shared, not copied: validate and the setters below write into this object, so any other
     * holder of the same conf sees those changes.
     */
    private final CodeArtsConf codeArtsConf;
    
    private String clangTidyPath;

    private String clangFormatPath;

    private String clangFormatConfigDir;

    private String secJsDir;

    private String secArkTsDir;

    private String secADir;

    private final String targetClangFormatConfigDir = EnvConstants.CODE_CHECK_TEMP_DIR;

    private String cceToolDir;

    private final String rootPath;

    /**
     * Private so that instances come only from getInstance; init must run after codeArtsConf is
     * assigned because it reads the environment directory from it.
     */
    private EnvConsts(CodeArtsConf codeArtsConf, String projectName, String rootPath) {
        this.codeArtsConf = codeArtsConf;
        this.os = CmdUtil.OS.parse(codeArtsConf.getOs());
        this.projectName = projectName;
        this.rootPath = rootPath;
        init();
    }

    /**
     * Only joins strings without touching the file system; existence checks happen later in
     * validate.
     */
    private void init() {
        String envDir = codeArtsConf.getFixbotEnvDir();
        // The pieces clang and -tidy join into the executable name; for an environment directory
        // of /opt/env and a / separator the result is /opt/env/clangtidy/bin/clang-tidy.
        this.clangTidyPath = envDir + File.separator + "clangtidy" + File.separator + "bin" + File.separator + "clang" + "-tidy";
        this.clangFormatPath = envDir + File.separator + "clangtidy" + File.separator + "bin" + File.separator + "clang" + "-format";
        this.clangFormatConfigDir = envDir + File.separator + "clangtidy" + File.separator + "clangtidyConfig" + File.separator + "template";
        this.secJsDir = envDir + File.separator + "SecFinder-JS";
        this.secArkTsDir = envDir + File.separator + "SecFinder-ArkTS";
        this.secADir = envDir + File.separator + "secA";
        this.cceToolDir = envDir + File.separator + "cce";
    }

    /**
     * The arguments matter only on the call that creates the instance; later calls return the
     * existing instance unchanged but still run validate, which may throw if the state has changed
     * since.
     */
    public static EnvConsts getInstance(CodeArtsConf codeArtsConf, String projectName, String rootPath) throws FixBotInitializeException {

        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (EnvConsts.class) {
                if (instance == null) {
                    instance = new EnvConsts(codeArtsConf, projectName, rootPath);
                }
            }
        }
        validate();
        return instance;
    }

    /**
     * Checks run in order and stop at the first failure with a FixBotInitializeException: the
     * directory is set, exists, is a directory and has a resolvable canonical path; the operating
     * system is not OTHER; and every listed config file exists and is not a directory.
     */
    private static void validate() throws FixBotInitializeException {

        String envDir = instance.codeArtsConf.getFixbotEnvDir();
        if (envDir == null) {
            throw new FixBotInitializeException("envDir is null");
        }
        File file = new File(envDir);
        if (!file.exists()) {
            throw new FixBotInitializeException(String.format("envDir {%s} is not exists", envDir));
        }
        if (!file.isDirectory()) {
            throw new FixBotInitializeException(String.format("envDir {%s} is not a dir", envDir));
        }
        String canonicalPath = envDir;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new FixBotInitializeException(String.format("The path {%s} format is incorrect with error message {%s}", envDir, e.getMessage()));
        }
        // Replaces the configured directory with its canonical form, so later reads of the
        // environment directory through the shared conf see the resolved path.
        instance.codeArtsConf.setFixbotEnvDir(canonicalPath);

        if (instance.getOs() == CmdUtil.OS.OTHER) {
            throw new FixBotInitializeException(String.format("os {%s} be out of compliance", instance.getOs()));
        }

        // JsonPath Config
        List<String> configJson = instance.codeArtsConf.getConfigJsonPaths();
        // A null list fails, but an empty list passes because the loop below has nothing to check.
        if (configJson == null) {
            throw new FixBotInitializeException("rules config file should not be null");
        }
        for (String jsonFileName : configJson) {
            File configFile = new File(jsonFileName);
            if (!configFile.exists() || configFile.isDirectory()) {
                throw new FixBotInitializeException(String.format("config file path {%s} is not a file", jsonFileName));
            }
        }
    }

    /**
     * Never creates the instance; it throws until the three-argument getInstance has created one.
     */
    public static synchronized EnvConsts getInstance() throws FixBotUninitializedException {
        if (instance == null) {
            throw new FixBotUninitializedException("class EnvConsts has not been initialized");
        }
        return instance;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getClangTidyPath() {
        return clangTidyPath;
    }

    public String getClangFormatPath() {
        return clangFormatPath;
    }

    public String getClangFormatConfigDir() {
        return clangFormatConfigDir;
    }

    public CmdUtil.OS getOs() {
        return os;
    }

    public boolean isCcConfigJsonEnable() {
        return this.codeArtsConf.isCcConfigJsonEnable();
    }

    public List<String> getConfigJsonPath() {
        return codeArtsConf.getConfigJsonPaths();
    }

    public String getConfigRepository() {
        return this.codeArtsConf.getConfigRepository();
    }

    public String getConfigBranch() {
        return this.codeArtsConf.getConfigBranch();
    }

    public List<String> getConfigTaskId() {
        return this.codeArtsConf.getConfigTaskIds();
    }

    public String getCcConfigJson() {
        return codeArtsConf.getCcConfigJson();
    }

    public List<String> getGlobs() {
        return this.codeArtsConf.getGlobs();
    }

    public String getFormatConfigURI() {
        return this.codeArtsConf.getFormatConfigUri();
    }

    /**
     * Writes through to the shared conf, so isCcConfigJsonEnable here or on any holder of that
     * conf reflects the change, then logs the new state.
     */
    public void setCcConfigJsonEnable(boolean isEnableCcConfigFile) {
        this.codeArtsConf.setCcConfigJsonEnable(isEnableCcConfigFile);
        LOGGER.info("Compile database enabling status:{}", isEnableCcConfigFile);
    }

    /**
     * Differs from getClangFormatConfigDir, which points at the template directory under the
     * environment directory.
     */
    public String getTargetClangFormatConfigDir() {
        return this.targetClangFormatConfigDir;
    }

    public boolean isEnableHeartBeat() {
        return this.codeArtsConf.isEnableHeartBeat();
    }

    public boolean isOptimizeMemory() {
        return this.codeArtsConf.isOptimizeMemory();
    }

    public void setOptimizeMemory(boolean isOptimizeMemory) {
        this.codeArtsConf.setOptimizeMemory(isOptimizeMemory);
    }

    public boolean isOptimizeCpu() {
        return this.codeArtsConf.isOptimizeCpu();
    }

    public void setOptimizeCpu(boolean isOptimizeCpu) {
        this.codeArtsConf.setOptimizeCpu(isOptimizeCpu);
    }

    public boolean isEnableCheck() {
        return this.codeArtsConf.isEnableCheck();
    }

    public void setEnableCheck(boolean isEnableCheck) {
        this.codeArtsConf.setEnableCheck(isEnableCheck);
    }

    public String getSecJsDir() {
        return this.secJsDir;
    }

    public String getSecArkTsDir() {
        return this.secArkTsDir;
    }

    public String getSecADir() {
        return this.secADir;
    }

    public String getCceToolDir() {
        return this.cceToolDir;
    }

    public String getRootPath() {
        return rootPath;
    }
}
