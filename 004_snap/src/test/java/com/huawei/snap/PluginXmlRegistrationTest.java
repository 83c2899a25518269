package com.huawei.snap;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads META-INF/plugin.xml and creates every registered service, listener, action and extension class,
 * so a registration naming a missing or wrong class fails.
 */
class PluginXmlRegistrationTest {
    /**
     * Registered classes left out of the build until their issue brings them in (004_snap/pom.xml excludes).
     */
    private static final Set<String> EXCLUDED = Set.of();

    private static final List<String> CLASS_ATTRIBUTES = List.of(
        "serviceImplementation", "implementation", "implementationClass", "factoryClass", "instance", "class");

    @Test
    void everyRegisteredClassLoadsAndIsCreated() throws Exception {
        Document xml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            assertNotNull(in, "plugin.xml on the classpath");
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        List<String> failures = new ArrayList<>();
        int checked = 0;
        NodeList elements = xml.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            for (String attribute : CLASS_ATTRIBUTES) {
                if (!element.hasAttribute(attribute) || "group".equals(element.getTagName())) {
                    continue;
                }
                checked++;
                check(element.getAttribute(attribute), element.getAttribute("serviceInterface"), failures);
            }
            if ("className".equals(element.getTagName())) {
                checked++;
                check(element.getTextContent().trim(), "", failures);
            }
            if (element.hasAttribute("interface")) {
                checked++;
                check(element.getAttribute("interface"), null, failures);
            }
        }
        assertTrue(checked > 60, "registrations read: " + checked);
        assertTrue(failures.isEmpty(), String.join("\n", failures));
    }

    private static Constructor<?> findProjectConstructor(Class<?> type) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 1 && "com.intellij.openapi.project.Project".equals(parameters[0].getName())) {
                return constructor;
            }
        }
        return null;
    }

    private static void check(String className, String serviceInterface, List<String> failures) {
        if (EXCLUDED.contains(className)) {
            return;
        }
        try {
            Class<?> type = Class.forName(className, false, PluginXmlRegistrationTest.class.getClassLoader());
            if (serviceInterface != null && !serviceInterface.isEmpty()
                && !Class.forName(serviceInterface).isAssignableFrom(type)) {
                failures.add(className + " does not implement " + serviceInterface);
                return;
            }
            if (serviceInterface == null || type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                return; // an extension point interface: loading it is the check
            }
            Constructor<?> projectConstructor = findProjectConstructor(type);
            if (projectConstructor != null) {
                return; // a project-level class: the host creates it with the project
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            failures.add(className + ": " + e);
        }
    }
}
