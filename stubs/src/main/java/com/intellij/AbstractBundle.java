// Stand-in for the IntelliJ Platform's com.intellij.AbstractBundle: a resource bundle of messages.
package com.intellij;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Messages from a resource bundle found by path through the subclass's class loader. */
public abstract class AbstractBundle {
    private final String pathToBundle;
    private volatile ResourceBundle bundle;

    protected AbstractBundle(String pathToBundle) {
        this.pathToBundle = pathToBundle;
    }

    protected ResourceBundle getResourceBundle() {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(pathToBundle, DynamicBundle.getLocale(), getClass().getClassLoader());
        }
        return bundle;
    }

    public boolean containsKey(String key) {
        return getResourceBundle().containsKey(key);
    }

    public String getMessage(String key, Object... params) {
        String value;
        try {
            value = getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
        return params == null || params.length == 0 ? value : java.text.MessageFormat.format(value, params);
    }
}
