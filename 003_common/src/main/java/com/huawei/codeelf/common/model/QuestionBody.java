package com.huawei.codeelf.common.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Body of a code answer request (code completion / generation), sent as JSON to the answer
 * service.
 */
@Data
public class QuestionBody {
    /** Request id the answer stream is matched with. */
    private String requestId;

    /** Task of the request, e.g. completion or generation. */
    private String taskType;

    /** Language id of the edited file. */
    private String language;

    /** Path of the edited file, relative to its project root. */
    private String filePath;

    /** Text before the cursor. */
    private String prefix;

    /** Text after the cursor. */
    private String suffix;

    /** Question text, for generation from a comment or a prompt. */
    private String question;

    /** Model the answer is asked from. */
    private String model;

    /** Further task parameters (context snippets, switches). */
    private Map<String, Object> taskParameters = new HashMap<>();
}
