/*
 * Finds the language id of an editor request by passing the request's file to the shared language
 * mapping; the request must not be null.
 */
package com.huawei.snap.code.util;

import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.snap.code.completions.EditorRequest;

import org.jetbrains.annotations.NotNull;

/**
 * 编辑器请求工具类
 */
public class EditorRequestUtil {
    /**
     * 获取语言id
     *
     * @param editorRequest 编辑器请求对象
     * @return language id
     */
    public static String getLanguage(@NotNull EditorRequest editorRequest) {
        return LanguageMapUtil.getLanguage(editorRequest.getFile());
    }
}
