package com.huawei.utcore.common.bean;

import com.intellij.psi.PsiClass;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of generating the tests of one class: the class and the test file they belong in.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UTResult {
    private PsiClass psiClass;

    private File testFile;
}
