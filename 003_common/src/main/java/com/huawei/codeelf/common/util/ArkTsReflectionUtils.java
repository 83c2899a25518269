/*
 * Calls a test-case counting method on a class that is looked up by name at runtime, so this
 * module does not need that class at compile time. convertAndCountTestCases chains three helpers
 * through Optional. getClassByPath loads and caches the class, getNamedMethod finds the method on
 * it or on a superclass, and invokeStaticMethod calls it without a receiver. A missing class or
 * method, a failed call or a result of the wrong type all yield a count of 0.
 */
package com.huawei.codeelf.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkTsReflectionUtils {

    private static final Logger log = LoggerFactory.getLogger(ArkTsReflectionUtils.class);

    /**
     * Caches only classes that loaded successfully, keyed by their full name; a failed lookup is
     * not stored and is tried again on the next call.
     */
    private static final Map<String, Class<?>> classMap = new HashMap<>();

    /**
     * 转换用例字符串并统计用例数量
     *
     * @param testCaseString 原始用例字符串
     * @param language       编程语言
     * @return 用例数量
     */
    public static long convertAndCountTestCases(String testCaseString, String language) {
        // Returns 0 when the class or method is missing, when the call throws, or when the result
        // is not a Long. Reflection boxes a primitive long return value into a Long, so such a
        // method passes the filter.
        return getClassByPath("com.huawei.utcore.arkts.utils.ArkTsAnalyzeUtil")
                .map(cls -> getNamedMethod(cls, "convertAndCountTestCases", String.class, String.class))
                .map(method -> invokeStaticMethod(method, testCaseString, language))
                .filter(result -> result instanceof Long)
                .map(result -> (Long)result)
                .orElse(0L);
    }

    /**
     * 调用静态方法
     * 
     * @param method 方法对象
     * @param args 参数
     * @return 返回值
     */
    private static Object invokeStaticMethod(Method method,Object ... args) {
        if(method != null) {
            try {
                // The null receiver makes this a static call; the varargs array supplies the two
                // String arguments in order.
                return method.invoke(null, args);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                log.warn("call method {} fail",method.getName());
            }
        }
        return null;
    }


    private static Method getNamedMethod(Class<?> clazz, String methodName, Class<?> ... args) {
        Method method = null;
        try {
            // getDeclaredMethod finds methods of any visibility, but only those declared on this
            // exact class, so a miss moves the search up to the superclass.
            method = clazz.getDeclaredMethod(methodName, args);
        } catch (NoSuchMethodException e) {
            Class<?> superclass = clazz.getSuperclass();
            if(superclass != null) {
                method = getNamedMethod(superclass,methodName,args);
            }else {
                // Reached only once the chain has run out above the top class, so for an ordinary
                // class the logged name is java.lang.Object and not the class the search began
                // with.
                log.warn("{}can not find method {}",clazz.getName(),methodName);
            }
        }
        return method;
    }

    /**
     * 根据路径获取Class对象
     *
     * @param classPath 类路径
     * @return Class对象
     */
    private static Optional<Class<?>> getClassByPath(String classPath) {
        if(StringUtils.isNotEmpty(classPath)) {
            if(classMap.containsKey(classPath)) {
                return Optional.of(classMap.get(classPath));
            }
            try {
                // Class.forName also runs static initializers, so an initializer that throws lands
                // in the catch and is logged as a class that could not be found.
                Class<?> cls = Class.forName(classPath);
                classMap.put(classPath, cls);
                 return Optional.of(cls);
            } catch (ClassNotFoundException | SecurityException | ExceptionInInitializerError e) {
                log.warn("can not find class {}",classPath);
            }
        }
        return Optional.empty();
    }
}
