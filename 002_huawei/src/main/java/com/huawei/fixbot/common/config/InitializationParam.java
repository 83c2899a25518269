/*
 * Field annotation kept at runtime; it gives the JSON key and whether the key must be present when
 * RpcConfigurable.initFieldValue reads it.
 */
package com.huawei.fixbot.common.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * use in initFieldValue to init fields <br>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InitializationParam {
    String name() default "";

    boolean isRequired() default false;
}
