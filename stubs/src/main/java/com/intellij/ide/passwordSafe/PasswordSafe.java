// Stand-in for the IntelliJ Platform's com.intellij.ide.passwordSafe.PasswordSafe: the IDE's secret store, kept in
// memory for the life of the process.
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Secret store.
 */
public class PasswordSafe {
    private static final PasswordSafe INSTANCE = new PasswordSafe();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();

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
        if (password == null) {
            passwords.remove(attributes.getServiceName());
        } else {
            passwords.put(attributes.getServiceName(), password);
        }
    }
}
