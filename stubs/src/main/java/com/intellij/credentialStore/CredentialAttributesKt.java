// Stand-in for the IntelliJ Platform's com.intellij.credentialStore.CredentialAttributesKt: the service-name helper.
package com.intellij.credentialStore;

/**
 * Credential attribute helpers.
 */
public final class CredentialAttributesKt {
    private CredentialAttributesKt() {
    }

    /**
     * "IntelliJ Platform &lt;subsystem&gt; — &lt;key&gt;", the name the platform files a secret under.
     */
    public static String generateServiceName(String subsystem, String key) {
        return "IntelliJ Platform " + subsystem + " \u2014 " + key;
    }
}
