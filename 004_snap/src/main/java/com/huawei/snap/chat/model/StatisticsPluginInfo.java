/*
 * User usage and package info sent as a typed message: a free-form value, a Show flag deciding
 * whether the package is displayed, and the package's named features, each with its own on/off
 * switch.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

import java.util.List;

/**
 * 用户用量与套餐信息
 */
@Data
public class StatisticsPluginInfo {
    private String type;

    private Object value;

    private Show show;

    private PackageInfo packageInfo;

    /**
     * 展示控制
     */
    @Data
    public static class Show {
        private boolean packageEnable;
    }

    /**
     * 套餐
     */
    @Data
    public static class PackageInfo {
        private List<Feature> features;
    }

    /**
     * 套餐特性开关
     */
    @Data
    public static class Feature {
        private String name;

        private boolean enable;
    }
}
