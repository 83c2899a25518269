/*
 * Drives the HCS edition's logins end to end inside ToolkitSandbox. Each body runs in its own
 * class loader against a test server started with plugin.type=HCS and hcs.type=site. A body writes
 * the HCS config file with prepare, then starts the login either from the start-up notification or
 * directly through HcsThirdService. It completes any identity-provider step by posting a form,
 * then blocks on the login-info stream through await. A signed request through the HCS client
 * manager confirms that the credential works. The password and federated flows finish by logging
 * out and waiting for a logged-out info.
 */
package com.huawei.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.stubs.host.Host;
import com.huawei.stubs.server.StandInServer;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.impl.BaseToolkitPlatformApi;
import com.huawei.toolkit.impl.HcsBaseToolkitPlatformApi;
import com.huawei.toolkit.listener.LoginInit;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.intellij.notification.Notification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * The HCS edition's logins (plugin.type=HCS, hcs.type=site), with the HCS settings read from the HCS config file the
 * settings page names, observed on the plug-in's login stream.
 */
class HcsLoginFlowTest {
    @Test
    void hcsPasswordLoginThenLogout() throws Throwable {
        // The body is passed as a class, not an instance. ToolkitSandbox.run can then load it
        // afresh in the sandbox loader, so its singletons and login state are separate from the
        // other tests.
        ToolkitSandbox.run(HcsPasswordLogin.class);
    }

    @Test
    void hcsFederatedLogin() throws Throwable {
        ToolkitSandbox.run(HcsFederatedLogin.class);
    }

    /**
     * Checks that two quick login calls produce a single federated flow and a single progress
     * notification.
     */
    @Test
    void federatedLoginClickedTwiceRunsOneFlow() throws Throwable {
        ToolkitSandbox.run(HcsFederatedLoginClickedTwice.class);
    }

    /**
     * Writes hcs-config.json into the sandbox config folder, with the demo tenant and user as both
     * the direct account and the identity-provider account. The password test passes false for
     * useThirdFirst and both federated tests pass true. Loading must succeed before any flow
     * starts.
     */
    static void prepare(Path configDir, boolean useThirdFirst) {
        Path file = configDir.resolve("hcs-config.json");
        try {
            Files.writeString(file, "{\"domain\":\"site-a\",\"useThirdFirst\":" + useThirdFirst + ",\"tenant\":\""
                + ToolkitSandbox.DOMAIN + "\",\"userName\":\"" + ToolkitSandbox.USER + "\",\"password\":\""
                + ToolkitSandbox.PASSWORD + "\",\"idpTenantName\":\"" + ToolkitSandbox.DOMAIN + "\",\"idpUserName\":\""
                + ToolkitSandbox.USER + "\"}");
        } catch (IOException e) {
            // Rethrown unchecked because the body runs as a Consumer, which cannot throw checked
            // exceptions. The exception propagates out of ToolkitSandbox.run and fails the test.
            throw new IllegalStateException(e);
        }
        // The agreement is stored after loading so that no privacy dialog blocks the flows that do
        // not reset it.
        assertTrue(HcsHelper.loadHcsConfig(file.toString()));
        // The user agreed to the privacy statement in an earlier session.
        ToolkitLoginState.getInstance().setAgreePrivacyStatement(true);
    }

    /**
     * Blocks until the login stream emits an info whose login flag equals the argument, and fails
     * with a timeout after 30 seconds. A fresh BaseToolkitPlatformApi is built here only to reach
     * the login manager.
     */
    static LoginInfo await(boolean login) {
        return new BaseToolkitPlatformApi("").getLoginManager().getLoginInfos()
            .filter(info -> info.isLogin() == login).timeout(30, TimeUnit.SECONDS).blockingFirst();
    }

    /**
     * Starts the IDE's login as at start-up and clicks the Login button of the notification it shows, through the host
     * (printing into the output).
     */
    static Host clickLoginNotification(ByteArrayOutputStream output) {
        // The stream autoflushes and writes UTF-8, so the poll below sees each line the host
        // prints as soon as it is written.
        Host host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
        new LoginInit().runActivity(ToolkitSandbox.project());
        // LoginInit works in the background, so this polls for up to 20 seconds until a printed
        // notification contains ": Log in to use ".
        assertTrue(ToolkitSandbox.eventually(() -> output.toString().contains(": Log in to use ")), output.toString());
        // The regex turns the whole output into a host command that names the matching
        // notification's number. For example, "notification 3: Log in to use X" becomes
        // "notification 3 Login". With (?s) the leading greedy .* crosses lines, so the last
        // matching notification wins.
        host.execute(output.toString().replaceAll("(?s).*notification (\\d+): [^\n]*Log in to use .*", "notification $1 Login"));
        return host;
    }

    /** A request of the plug-in through the HCS edition's client manager, as ToolKitPlatformListener sets it up. */
    static void assertSignedRequestAccepted(StandInServer server) {
        // Builds a GET to the server's /usage path with the global credential. A 200 shows that
        // the server accepted the credential the login produced.
        assertEquals(200, new HcsBaseToolkitPlatformApi("").getApiClientManager()
            .getClientWithCredential(server.getBaseUrl() + "/usage", CredentialType.GLOBAL).withMethod(HttpMethod.GET)
            .syncInvokeHttp().getStatusCode());
    }

    public static class HcsPasswordLogin implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            // The two extra config lines are appended to config.properties and switch the sandbox
            // to the HCS edition's site mode.
            StandInServer server = ToolkitSandbox.startServer(configDir, "plugin.type=HCS", "hcs.type=site");
            prepare(configDir, false);
            // Cleared after prepare stored it, so this flow must pass through the privacy dialog
            // before logging in.
            ToolkitLoginState.getInstance().setAgreePrivacyStatement(false);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Host host = clickLoginNotification(output);
            // the privacy statement asks first
            assertTrue(output.toString().contains("Privacy Statement"), output.toString());
            // The host's dialog command answers the yes/no prompt with the agree button, which
            // lets the login continue.
            host.execute("dialog Agree");
            LoginInfo info = await(true);
            assertEquals(ToolkitSandbox.USER, info.getUserName());
            assertFalse(info.getDomainId().isEmpty());
            // A password login must leave the HCS credential with a security token set.
            assertNotNull(HcsService.getInstance().getCredential().getSecuritytoken());
            assertSignedRequestAccepted(server);

            // Logout goes through a fresh platform API instance. Afterwards the stream must report
            // logged out and HcsService must hold no auth token.
            new BaseToolkitPlatformApi("").getLoginManager().logout();
            assertFalse(await(false).isLogin());
            assertNull(HcsService.getInstance().getAuthToken());
        }
    }

    public static class HcsFederatedLogin implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            StandInServer server = ToolkitSandbox.startServer(configDir, "plugin.type=HCS", "hcs.type=site");
            prepare(configDir, true);
            clickLoginNotification(new ByteArrayOutputStream());
            // Waits up to 20 seconds for the logging-in flag to become true. The form post below
            // then arrives while the federated flow is in progress.
            HcsThirdService.getInstance().getIsLoggingInfo().filter(AtomicBoolean::get).timeout(20, TimeUnit.SECONDS)
                .blockingFirst();
            // The browser step: the user logs in on the identity provider's page.
            assertEquals(200, ToolkitSandbox.postForm(server, "/idp/login", "provider_id=idp-" + ToolkitSandbox.DOMAIN
                + "&user_name=" + ToolkitSandbox.USER + "&password="
                + URLEncoder.encode(ToolkitSandbox.PASSWORD, StandardCharsets.UTF_8)));
            assertEquals(ToolkitSandbox.USER, await(true).getUserName());
            // After a federated login, the third-party token kept by HcsHelper and the service's
            // auth token must be the same value.
            assertEquals(HcsHelper.getThirdToken(), HcsThirdService.getInstance().getAuthToken());
            assertSignedRequestAccepted(server);

            new BaseToolkitPlatformApi("").getLoginManager().logout();
            assertFalse(await(false).isLogin());
        }
    }

    public static class HcsFederatedLoginClickedTwice implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            StandInServer server = ToolkitSandbox.startServer(configDir, "plugin.type=HCS", "hcs.type=site");
            // Only the config is prepared here; no notification is clicked, and login is called
            // directly.
            prepare(configDir, true);
            // Login clicked again before the first click's flow has its ticket
            HcsThirdService.getInstance().login();
            HcsThirdService.getInstance().login();
            HcsThirdService.getInstance().getIsLoggingInfo().filter(AtomicBoolean::get).timeout(20, TimeUnit.SECONDS)
                .blockingFirst();
            assertEquals(200, ToolkitSandbox.postForm(server, "/idp/login", "provider_id=idp-" + ToolkitSandbox.DOMAIN
                + "&user_name=" + ToolkitSandbox.USER + "&password="
                + URLEncoder.encode(ToolkitSandbox.PASSWORD, StandardCharsets.UTF_8)));
            // The single identity-provider sign-in must complete the login even though login was
            // called twice.
            assertEquals(ToolkitSandbox.USER, await(true).getUserName());
            // one flow: one "Login in progress" notice, gone once logged in
            List<Notification> notices = Notification.getShown().stream()
                .filter(shown -> shown.getContent().startsWith("Login in progress")).toList();
            // Exactly one "Login in progress" notice shows that the second call started no flow of
            // its own. The notice must be expired once the login has finished.
            assertEquals(1, notices.size());
            assertTrue(notices.get(0).isExpired());
        }
    }
}
