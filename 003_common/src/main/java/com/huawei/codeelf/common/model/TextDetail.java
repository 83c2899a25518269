package com.huawei.codeelf.common.model;

import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.intellij.openapi.vfs.VirtualFile;

import lombok.Getter;

/**
 * Text the user picked in an editor (or a whole file), with the complete lines around it, where
 * it lies and its language.
 */
@Getter
public class TextDetail {
    /** The selected text. */
    private final String selectedText;

    /** The selected lines in full. */
    private final String completeText;

    private final TextPosition position;

    /** Language id of the file. */
    private final String language;

    public TextDetail(String selectedText, String completeText, TextPosition position, String language) {
        this.selectedText = selectedText;
        this.completeText = completeText;
        this.position = position;
        this.language = language;
    }

    /**
     * A whole file with its text, or a folder (no text).
     *
     * @param file file or folder
     */
    public TextDetail(VirtualFile file) {
        this(file, FileUtil.readFileContent(file));
    }

    private TextDetail(VirtualFile file, String text) {
        this(text, text, new TextPosition(file.getPath()),
                file.isDirectory() ? "" : LanguageMapUtil.getLanguageFromExt(file.getExtension()));
    }
}
