package com.huawei.snap.chat.aspect;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that runs only for a logged-in user: LoginAspect skips it otherwise and, when
 * notification is true, shows the login tip.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireLogin {
    /**
     * Whether a logged-out user is shown the login tip.
     */
    boolean notification() default true;
}
