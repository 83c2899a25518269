package com.huawei.utcore.common.bean;

import com.intellij.psi.PsiMethod;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One compile or run error of a test file: the message, its 1-based line, and the test method it
 * falls in (null for a compile error outside any method).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UTErrorMsg {
    private String errorMsg;

    private Integer lineNum;

    private PsiMethod errorMethod;
}
