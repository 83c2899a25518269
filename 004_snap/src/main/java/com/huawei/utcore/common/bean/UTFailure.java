package com.huawei.utcore.common.bean;

import com.intellij.psi.PsiClass;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/**
 * A class whose tests could not be generated, with the cause.
 */
@Getter
@Setter
public class UTFailure extends UTResult {
    private Exception exception;

    public UTFailure(PsiClass psiClass, File testFile, Exception exception) {
        super(psiClass, testFile);
        this.exception = exception;
    }
}
