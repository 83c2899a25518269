package com.huawei.codeelf.common.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A step of an answer shown in the chat (e.g. "indexing the codebase"), with its sub-steps.
 */
@Data
@NoArgsConstructor
public class Stage {
    private String value;

    private List<Stage> stages = new ArrayList<>();

    public Stage(String value) {
        this.value = value;
    }
}
