/*
 * Marks fields for CmdArg.toCmdArgs at runtime: name is the flag emitted before the value (empty
 * means a bare value), and isRequired makes a null field fail the conversion.
 */
package com.huawei.fixbot.common.utils.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface CmdArgAnnotation {

    /**
     * 成员变量name
     *
     * @return
     */
    String name() default "";

    /**
     * 是否必须
     *
     * @return
     */
    boolean isRequired() default false;

}
