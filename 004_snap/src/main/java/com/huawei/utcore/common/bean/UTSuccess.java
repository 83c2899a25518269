package com.huawei.utcore.common.bean;

import com.intellij.psi.PsiClass;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/**
 * A class whose tests were generated; testCode is the whole test file written.
 */
@Getter
@Setter
public class UTSuccess extends UTResult {
    private String testCode;

    public UTSuccess(PsiClass psiClass, File testFile, String testCode) {
        super(psiClass, testFile);
        this.testCode = testCode;
    }
}
