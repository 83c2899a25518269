/*
 * Builds a flat command-line argument list from the annotated fields of an implementing object by
 * reflection. Each non-null field adds its annotation name, if that name is not blank, followed by
 * its toString value, in the order getDeclaredFields returns the fields. A null field marked
 * required aborts the build with FixBotInitializeException.
 */
package com.huawei.fixbot.common.utils.cmd;

import com.huawei.fixbot.common.exception.FixBotInitializeException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public interface CmdArg {

    /**
     * 获取指定对象的成员变量list
     *
     * @return 转换后的成员变量
     */
    default public List<String> toCmdArgs() throws FixBotInitializeException {
        // Only fields declared on the runtime class itself are read, so fields inherited from a
        // superclass never appear in the list.
        Field[] declaredFields = this.getClass().getDeclaredFields();
        List<String> args = new ArrayList<>();
        //遍历对象的所有成员
        for (Field field : declaredFields) {
            field.setAccessible(true);
            //获取注解
            CmdArgAnnotation annotation = field.getAnnotation(CmdArgAnnotation.class);
            try {
                Object value = field.get(this);
                // required args must not be null
                if (value == null && annotation.isRequired()) {
                    throw new FixBotInitializeException(String.format("arg %s should not be null", annotation.name()));
                }
                if (value == null) {
                    continue;
                }
                // 添加name
                String name = annotation.name();
                // A blank name yields a positional argument. For example, name "-o" with value
                // "out" adds ["-o", "out"], while name "" with value "out" adds just ["out"].
                if (name != null && !name.isBlank()) {
                    args.add(name);
                }
                // 添加value
                args.add(value.toString());

            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // Reflection access failures are rethrown as the interface's checked
                // initialization exception, keeping only the message.
                throw new FixBotInitializeException(e.getMessage());
            }
        }

        return args;
    }

}
