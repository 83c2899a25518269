package com.huawei.snap.code.util;

import com.intellij.openapi.editor.Editor;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public final class SpiritStringUtil {
    private SpiritStringUtil() {
    }

    /**
     * 编辑器中一个tab所占的空格数
     *
     * @param editor 编辑器
     * @return tab宽度
     */
    public static int getIndentNum(Editor editor) {
        return editor.getSettings().getTabSize(editor.getProject());
    }

    /**
     * 把tab替换为给定数量的空格
     *
     * @param text 文本
     * @param indentNum 一个tab的空格数
     * @return 替换后的文本
     */
    public static String replaceTab(String text, int indentNum) {
        if (text == null) {
            return null;
        }
        return text.replace("\t", StringUtils.repeat(' ', Math.max(indentNum, 0)));
    }
}
