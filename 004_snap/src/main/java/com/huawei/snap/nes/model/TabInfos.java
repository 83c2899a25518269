/*
 * Holds one edit suggestion with its display state and the inlay that shows its key hint, and all
 * three can be set.
 */
package com.huawei.snap.nes.model;

import com.intellij.openapi.editor.Inlay;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * 一处编辑建议的展示信息：建议、状态、快捷键提示inlay
 */
@Getter
@Setter
@AllArgsConstructor
public class TabInfos {
    private NextEditData nextEditData;

    private TabState state;

    private Inlay<?> inlay;
}
