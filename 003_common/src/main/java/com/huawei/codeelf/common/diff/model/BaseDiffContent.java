package com.huawei.codeelf.common.diff.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Two texts shown side by side in a diff window, with the window and side titles.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseDiffContent {
    private String title;

    private String leftTitle;

    private String leftContent;

    private String rightTitle;

    private String rightContent;
}
