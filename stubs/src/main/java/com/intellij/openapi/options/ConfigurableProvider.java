// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ConfigurableProvider: supplies the settings page of
// an applicationConfigurable/projectConfigurable registered with a "provider" attribute.
package com.intellij.openapi.options;

/** Creates a settings page on demand; a provider that cannot create one adds no page. */
public abstract class ConfigurableProvider {
    public abstract Configurable createConfigurable();

    public boolean canCreateConfigurable() {
        return true;
    }
}
