/*
 * Top-level bean for a config file, whose checkmode selects either the single local group or the
 * list of remote groups.
 */
package com.huawei.fixbot.codecheck.config.rule;

import lombok.Data;

import java.util.List;

/**
 * config file root bean
 */
@Data
public class RootConfig {
    /**
     * These constants hold the same literals ConfigUtil compares checkmode against.
     */
    public static final String CHECKMODE_LOCAL = "local";
    public static final String CHECKMODE_REMOTE = "remote";

    private String pingTime;
    /**
     * 检查模式，local 或 remote
     */
    private String checkmode;
    /**
     * 远端配置
     */
    private List<ConfigGroup> remote;
    /**
     * 本地配置
     */
    private ConfigGroup local;
    private boolean isOnline;


}
