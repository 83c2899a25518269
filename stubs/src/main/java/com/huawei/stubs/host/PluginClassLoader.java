// Host example for the IntelliJ Platform stand-in: the plug-in's own class loader, as the IDE gives each plug-in.
package com.huawei.stubs.host;

import com.intellij.ide.plugins.cl.PluginAwareClassLoader;
import com.intellij.openapi.extensions.PluginDescriptor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the plug-in's classes and libraries itself (child first) from the given class path; the IDE's classes
 * (the stand-in) and the JDK come from the parent, so plug-in and host share them.
 */
public class PluginClassLoader extends URLClassLoader implements PluginAwareClassLoader {
    private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
        "com.intellij.", "git4idea.", "org.jetbrains.plugins.terminal.", "com.jetbrains.", "org.cef.", "com.huawei.stubs.",
        "org.jetbrains.annotations."};

    private volatile PluginDescriptor descriptor;

    public PluginClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** A loader over the entries of a class path string (path-separator separated). */
    public static PluginClassLoader fromClassPath(String classPath, ClassLoader parent) {
        List<URL> urls = new ArrayList<>();
        for (String entry : classPath.split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                try {
                    urls.add(new File(entry).toURI().toURL());
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException("bad class path entry " + entry, e);
                }
            }
        }
        return new PluginClassLoader(urls.toArray(new URL[0]), parent);
    }

    void setPluginDescriptor(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public PluginDescriptor getPluginDescriptor() {
        return descriptor;
    }

    private static boolean isShared(String name) {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (isShared(name)) {
                    c = getParent().loadClass(name);
                } else {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException e) {
                        c = getParent().loadClass(name);
                    }
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
