package com.huawei.code.spirit.language;

import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.intellij.openapi.application.ApplicationManager;

/**
 * Python support of code completion: the trigger point of a Python file (canTrigger, as the default
 * support computes it).
 */
public class PythonLanguageSupport extends DefaultLanguageSupport {
    /**
     * Application service.
     */
    public static PythonLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(PythonLanguageSupport.class);
    }
}
