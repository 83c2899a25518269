/*
 * Base class for Java cross-file fixers; its subclasses report that they need the code net built.
 */
package com.huawei.codebot.analyzer.java.crossfile;

import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;

public abstract class JavaCrossFileDefectFixer extends JavaGenericDefectFixer
{
    @Override
    public boolean needBuildCodeNet()
    {
        return true;
    }
}
