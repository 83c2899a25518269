package com.huawei.codemate.utcore.preprocessing;

import com.huawei.codemate.localcore.extension.ExtensionResponse;
import com.huawei.codemate.localcore.extension.ExtensionService;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单元测试生成的上下文分析: 取该语言已登记的 UT 扩展给出的内容 (模板取值、提示词等)
 */
public class UTContextAnalyzerImpl {
    private static final Logger log = LoggerFactory.getLogger(UTContextAnalyzerImpl.class);

    /**
     * 该语言是否装有 UT 扩展
     *
     * @param language 语言, 如 "java"、"cpp"
     * @return 是否已登记
     */
    public static boolean isInstalledExtension(String language) {
        return ExtensionService.getInstance().getExtension(language).isPresent();
    }

    /**
     * 本次 UT 请求的扩展内容
     *
     * @param requestId 请求 id
     * @param selectedCode 选中的代码 (可为空)
     * @param project 项目
     * @param editor 编辑器
     * @param language 语言
     * @return 该语言扩展的内容, 没有扩展时为空
     */
    public Optional<ExtensionResponse> getExtensionContext(String requestId, String selectedCode, Project project,
        Editor editor, String language) {
        Optional<ExtensionResponse> extension = ExtensionService.getInstance().getExtension(language);
        extension.ifPresent(e -> log.info("[UTContextAnalyzer] request {} uses extension {} {}", requestId,
            e.getExtensionId(), e.getExtensionVersion()));
        return extension;
    }
}
