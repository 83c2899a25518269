package com.huawei.code.spirit.language;

import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.intellij.openapi.application.ApplicationManager;

/**
 * Go support of code completion: the trigger point of a Go file (canTrigger, as the default
 * support computes it).
 */
public class GoLanguageSupport extends DefaultLanguageSupport {
    /**
     * Application service.
     */
    public static GoLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(GoLanguageSupport.class);
    }
}
