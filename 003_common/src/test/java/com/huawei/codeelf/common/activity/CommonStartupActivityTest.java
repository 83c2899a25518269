/*
 * Checks the common part's start-up work by running scenario classes inside the plug-in's class
 * loader through PluginTestHost and asserting on the maps they return. Each JUnit method only
 * reads the map, and the nested Callable classes do the work: Startup runs CommonStartupActivity
 * three times over temporary folders, RegionProbe runs the region check, and HcsUpdateCheck asks
 * for the latest plug-in version as an HCS build. The scenarios share process-wide state (system
 * properties, PropertiesComponent, CodeElfPersistentState and shown notifications), so each one
 * sets what it later reads. The trust-manager test runs in the test's own class loader.
 */
package com.huawei.codeelf.common.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.codeelf.common.PluginTestHost;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.SettingsKey;
import com.huawei.codeelf.common.ssl.TrustAllManager;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The start-up housekeeping of the common part on a project folder.
 */
class CommonStartupActivityTest {
    @Test
    void startupWritesGitignoreMigratesSettingsAndStartsLogging() throws Exception {
        Map<String, Object> result = PluginTestHost.run(Startup.class);
        // Startup stores the older values first, NEWLINE "on" and log level "debug", so "true" and
        // "DEBUG" show that start-up rewrote them.
        assertEquals("*", result.get("gitignore"));
        assertEquals("true", result.get("newline"));
        assertEquals("DEBUG", result.get("logLevel"));
        assertEquals(false, result.get("firstInstallationV3"));
        // Startup points user.home at a temporary folder, so only log files written during this
        // run are found under mylogs.
        assertTrue((Boolean) result.get("logFileWritten"), "plug-in log file under ~/mylogs");
        // a .gitignore the user deleted after it was written once is not written again
        assertFalse((Boolean) result.get("gitignoreRewritten"));
        // a project without the plug-in folder gets none
        assertFalse((Boolean) result.get("folderCreatedInPlainProject"));
        // the update check finds the newer version the plug-in repository offers
        assertTrue((Boolean) result.get("newVersionNotified"));
    }

    @Test
    void regionProbeWithoutReachableHostWarnsAndKeepsNoRegion() throws Exception {
        Map<String, Object> result = PluginTestHost.run(RegionProbe.class);
        // RegionProbe turns a null region into "none", so this means the probe stored no region.
        assertEquals("none", result.get("region"));
        assertEquals(true, result.get("warned"));
    }

    @Test
    void hcsUpdateCheckLeavesTheProcessCertificateChecksAlone() throws Exception {
        Map<String, Object> result = PluginTestHost.run(HcsUpdateCheck.class);
        // "9.9.9" is the version PluginTestHost.server() starts the server with for
        // "com.huawei.snap".
        assertEquals("9.9.9", result.get("version"));
        assertEquals(true, result.get("checksKept"));
    }

    @Test
    void trustManagerRefusesASelfSignedServerCertificate() throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBQDCB6KADAgECAgkA3M3NeeMu7RIwCgYIKoZIzj0EAwIwFDESMBAGA1UEAxMJ"
            + "bG9jYWxob3N0MCAXDTI2MTIxODA1NTczNVoYDzIxMjYxMTI0MDU1NzM1WjAUMRIw"
            + "EAYDVQQDEwlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARu4aDr"
            + "fp9d/AhjIL5Jpjzq0cMssb8Yn5WYt7xcrXHKl8jw1lZfFH5oP7dV/6Rg+7uienSj"
            + "lpDTJ0JAAG/UMzLXoyEwHzAdBgNVHQ4EFgQUwW6n/Hp0u+4qnqwEBs3tTnKCv1ow"
            + "CgYIKoZIzj0EAwIDRwAwRAIgAdH64+ZR88eO3iEqsME7oRL0ZrQsSe3M2hEYmQM6"
            + "nSUCIF1BcfPX0z6BS0IxVHc8NyTCfeYeg+BAh71kQDg2ZMhc\n-----END CERTIFICATE-----\n";
        // The PEM text parses into one X.509 certificate, and a chain made of only that
        // certificate must make checkServerTrusted throw CertificateException.
        X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        assertThrows(CertificateException.class,
            () -> new TrustAllManager().checkServerTrusted(new X509Certificate[] {selfSigned}, "ECDHE_ECDSA"));
    }

    /** Runs inside the plug-in's class loader: an update check of a private-cloud (HCS) build. */
    public static class HcsUpdateCheck implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() {
            // Both defaults are captured before the check so that the result can compare them by
            // reference afterwards. A check that installed its own process-wide verifier or
            // factory would make checksKept false.
            javax.net.ssl.HostnameVerifier verifier = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
            javax.net.ssl.SSLSocketFactory factory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
            // The system property overrides the release type from version.properties in
            // VersionUtil.getReleaseType. The finally block clears it so that later scenarios in
            // the same JVM do not run as HCS.
            System.setProperty("codeelf.release.type", "hcs");
            Map<String, Object> result = new HashMap<>();
            try {
                // An empty Optional becomes "none", which fails the version assertion.
                result.put("version", com.huawei.codeelf.common.service.PluginManagerService
                    .getLatestPlugin("com.huawei.snap").map(node -> node.getVersion()).orElse("none"));
            } finally {
                System.clearProperty("codeelf.release.type");
            }
            result.put("checksKept", verifier == javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier()
                && factory == javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory());
            return result;
        }
    }

    /** Runs inside the plug-in's class loader: the probe internal builds start at start-up. */
    public static class RegionProbe implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Project project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("region"));
            // The region is cleared so the result shows only what this probe stores, not a value
            // left by an earlier scenario.
            CodeElfPersistentState.getInstance().region = null;
            // the probe hosts of env_common.properties (127.0.0.1) have nothing listening on port 443
            com.huawei.codeelf.common.statusbar.CheckRegionStatus.checkRegion(project);
            // The text comes from the same bundle the plug-in uses, so the comparison matches the
            // shown notification exactly.
            String warning = com.huawei.codeelf.common.i18n.I18nBundle.message("network.unavailable");
            Map<String, Object> result = new HashMap<>();
            // String.valueOf(null) gives "null", which is reported as "none".
            result.put("region", String.valueOf(CodeElfPersistentState.getInstance().region).replace("null", "none"));
            result.put("warned", com.intellij.notification.Notification.getShown().stream()
                .anyMatch(notification -> warning.equals(notification.getContent())));
            return result;
        }
    }

    /** Runs inside the plug-in's class loader. */
    public static class Startup implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Path home = Files.createTempDirectory("home");
            // This redirects the home folder, so the mylogs walk below sees only this run's files.
            System.setProperty("user.home", home.toString());
            Path folder = Files.createTempDirectory("project");
            // The plug-in folder exists before start-up, and the activity writes its .gitignore
            // inside it.
            Path pluginDir = Files.createDirectories(folder.resolve(VersionUtil.getProjectLevelRootName()));
            // settings as an older plug-in version stored them
            PropertiesComponent.getInstance().setValue(SettingsKey.NEWLINE, "on");
            CodeElfPersistentState.getInstance().logLevel = "debug";

            Project project = ProjectManager.getInstance().loadAndOpenProject(folder);
            new CommonStartupActivity().runActivity(project);

            Map<String, Object> result = new HashMap<>();
            Path gitignore = pluginDir.resolve(".gitignore");
            result.put("gitignore", Files.readString(gitignore, StandardCharsets.UTF_8));
            result.put("newline", PropertiesComponent.getInstance().getValue(SettingsKey.NEWLINE));
            result.put("logLevel", CodeElfPersistentState.getInstance().logLevel);
            result.put("firstInstallationV3", CodeElfPersistentState.getInstance().isFirstInstallationV3);
            // One log line after start-up makes sure a log file has content, because the check
            // below requires a length above 0.
            org.slf4j.LoggerFactory.getLogger(Startup.class).info("start-up done");
            try (Stream<Path> files = Files.walk(home.resolve("mylogs"))) {
                result.put("logFileWritten", files.anyMatch(file -> file.toString().endsWith(".log")
                    && file.toFile().length() > 0));
            }

            // After the file is deleted, the second run must not write it again, so the activity
            // has to remember that it wrote the file once.
            Files.delete(gitignore);
            new CommonStartupActivity().runActivity(project);
            result.put("gitignoreRewritten", Files.exists(gitignore));

            // This folder has no plug-in folder, and the activity must not create one.
            Path plain = Files.createTempDirectory("plain");
            new CommonStartupActivity().runActivity(ProjectManager.getInstance().loadAndOpenProject(plain));
            result.put("folderCreatedInPlainProject", Files.exists(plain.resolve(VersionUtil.getProjectLevelRootName())));
            // The loop allows for the update notification arriving after runActivity returns,
            // polling every 100 ms for up to 10 seconds.
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end && com.intellij.notification.Notification.getShown().stream()
                .noneMatch(shown -> shown.getContent().startsWith("Version 9.9.9 of"))) {
                Thread.sleep(100);
            }
            // This is true only when the loop found the "Version 9.9.9 of" notification before the
            // deadline.
            result.put("newVersionNotified", System.currentTimeMillis() < end);
            return result;
        }
    }
}
