package com.huawei.code.spirit.language;

import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.intellij.openapi.application.ApplicationManager;

/**
 * Java support of code completion: the trigger point of a Java file (canTrigger, as the default
 * support computes it).
 */
public class JavaLanguageSupport extends DefaultLanguageSupport {
    /**
     * Application service.
     */
    public static JavaLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(JavaLanguageSupport.class);
    }
}
