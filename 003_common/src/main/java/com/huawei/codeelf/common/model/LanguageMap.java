package com.huawei.codeelf.common.model;

import lombok.Data;

/**
 * One entry of config/language-standard-config.json: a file extension, the language id sent to
 * the server and the language name used in telemetry.
 */
@Data
public class LanguageMap {
    private String extension;

    private String language;

    private String telemetry;
}
