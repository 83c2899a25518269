package com.huawei.code.spirit.language;

import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.intellij.openapi.application.ApplicationManager;

/**
 * Cpp support of code completion: the trigger point of a Cpp file (canTrigger, as the default
 * support computes it).
 */
public class CppLanguageSupport extends DefaultLanguageSupport {
    /**
     * Application service.
     */
    public static CppLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(CppLanguageSupport.class);
    }
}
