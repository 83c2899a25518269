/*
 * Editor selection sent to the page: text, language, file name and paths, plus start and end line
 * and character.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 发往页面的编辑器选中代码
 */
@Data
public class SelectedTextMessage {
    private String type;

    private String value;

    private String language;

    private String fileName;

    private String filePath;

    private String absolutePath;

    private int startLine;

    private int endLine;

    private int startCharacter;

    private int endCharacter;
}
