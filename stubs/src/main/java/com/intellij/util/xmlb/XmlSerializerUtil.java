// Stand-in for the IntelliJ Platform's com.intellij.util.xmlb.XmlSerializerUtil: copies a bean's fields.
package com.intellij.util.xmlb;

public final class XmlSerializerUtil {
    private XmlSerializerUtil() {
    }

    /** Copies the public and private instance fields of from into to (both of the same class or a subclass). */
    public static <T> void copyBean(T from, T to) {
        for (Class<?> type = from.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            if (!type.isInstance(to)) {
                continue;
            }
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isFinal(modifiers)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a field that can't be copied keeps its value
                }
            }
        }
    }
}
