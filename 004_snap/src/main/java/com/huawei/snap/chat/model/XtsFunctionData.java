/*
 * Holds data about one function, built through the Lombok builder, since the all-arguments
 * constructor is visible only inside this package.
 */
package com.huawei.snap.chat.model;

import com.intellij.psi.PsiElement;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import java.util.Set;

/**
 * Function 对应Data类
 **/
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@Builder
@ToString
public class XtsFunctionData {
    private String className;

    private String fileUrl;

    private String functionText;

    private Set<String> parametersDefinition;

    /**
     * IntelliJ PSI element kept alongside the extracted text.
     */
    private PsiElement psiElement;
}
