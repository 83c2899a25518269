// Stand-in for the IntelliJ Platform's com.intellij.credentialStore.CredentialAttributes: the key of one secret in the
// password safe.
package com.intellij.credentialStore;

/**
 * Identifies a stored secret by its service name.
 */
public final class CredentialAttributes {
    private final String serviceName;

    public CredentialAttributes(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
