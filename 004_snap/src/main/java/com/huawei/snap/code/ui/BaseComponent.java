package com.huawei.snap.code.ui;

import java.awt.Component;

/**
 * 组件接口
 *
 */
public interface BaseComponent {


    /**
     * 获取组件宽度
     */
    int getPreferredWidth();

    /**
     * 获取组件高度
     */
    int getPreferredHeight();

    /**
     * 获取组件
     */
    Component getComponent();
}
