package com.huawei.codeelf.common.action;

import com.intellij.openapi.actionSystem.DefaultActionGroup;

/**
 * 注册系统控件重写类
 */
public abstract class MyDefaultActionGroup extends DefaultActionGroup {

}
