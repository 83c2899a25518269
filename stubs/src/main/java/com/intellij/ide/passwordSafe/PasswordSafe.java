// Stand-in for the IntelliJ Platform's com.intellij.ide.passwordSafe.PasswordSafe: the IDE's secret store, saved in
// its configuration folder (as the IDE's own file store does).
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;

import com.huawei.stubs.ide.ConfigFile;

/**
 * Secret store.
 */
public class PasswordSafe {
    private static final PasswordSafe INSTANCE = new PasswordSafe();

    private final ConfigFile passwords = new ConfigFile("c.pwd");

    public static PasswordSafe getInstance() {
        return INSTANCE;
    }

    /**
     * The stored secret, or null.
     */
    public String getPassword(CredentialAttributes attributes) {
        return passwords.get(attributes.getServiceName());
    }

    /**
     * Stores a secret; null removes it.
     */
    public void setPassword(CredentialAttributes attributes, String password) {
        passwords.set(attributes.getServiceName(), password);
    }
}
