/*
 * Names the key phase whose duration is timed, and it has one constant.
 */
package com.huawei.snap.dotting.model;

/**
 * 关键阶段耗时
 */
public enum KeyPhaseTimeType {
    KIA_CHECK_TIME
}
