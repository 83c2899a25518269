/*
 * Exercises the HC edition's logins inside ToolkitSandbox against a test server. The flows covered
 * are browser-ticket logins of the HUAWEI and THIRD types, a retry after the browser login gives
 * up, and AK/SK login with logout and across a restart. They also include IAM password login with
 * a right and a wrong password, and start-up login from a stored token that is either renewed or
 * refused. Each body triggers its flow through LoginService or LoginInit and completes any browser
 * step by posting the server's login form. It then blocks on the login-info stream before checking
 * LoginService, ToolkitLoginState and the stored secrets.
 */
package com.huawei.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.stubs.ide.ApplicationImpl;
import com.huawei.stubs.server.LoginModule;
import com.huawei.stubs.server.StandInServer;
import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.helper.IamLoginHelper;
import com.huawei.toolkit.helper.TokenHelper;
import com.huawei.toolkit.impl.BaseToolkitPlatformApi;
import com.huawei.toolkit.listener.LoginInit;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.intellij.openapi.application.ApplicationManager;

import io.reactivex.rxjava3.core.Observable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * The HC edition's login flows, each from its start against the stand-in server, observed on the login stream the
 * plug-in subscribes to (BaseToolkitPlatformApi's login manager, as ToolKitPlatformListener uses it).
 */
class LoginFlowTest {
    @Test
    void browserTicketLogin() throws Throwable {
        // The body class is loaded by ToolkitSandbox in a new class loader, so this login starts
        // with no in-memory state from other tests.
        ToolkitSandbox.run(BrowserTicketLogin.class);
    }

    @Test
    void thirdPartyTicketLogin() throws Throwable {
        ToolkitSandbox.run(ThirdPartyTicketLogin.class);
    }

    @Test
    void browserLoginStartsAgainAfterItTimedOut() throws Throwable {
        // Runs for over two minutes, because it waits for the browser login to give up before
        // starting again.
        ToolkitSandbox.run(BrowserLoginAfterTimeout.class);
    }

    @Test
    void akSkLoginThenLogout() throws Throwable {
        ToolkitSandbox.run(AkSkLoginThenLogout.class);
    }

    @Test
    void akSkLoginSurvivesARestart() throws Throwable {
        // Both runs share one IDE config folder. States and secrets saved by the first sandbox are
        // read back by the second, which starts from a fresh class loader and so has no in-memory
        // login.
        Path ideConfig = Files.createTempDirectory("ide-config");
        ToolkitSandbox.run(AkSkLoginThenQuit.class, ideConfig);
        ToolkitSandbox.run(AutoLoginAfterRestart.class, ideConfig);
    }

    @Test
    void iamPasswordLogin() throws Throwable {
        ToolkitSandbox.run(IamPasswordLogin.class);
    }

    @Test
    void iamWrongPasswordIsRefused() throws Throwable {
        ToolkitSandbox.run(IamWrongPassword.class);
    }

    @Test
    void autoLoginRenewsTheStoredToken() throws Throwable {
        ToolkitSandbox.run(AutoLoginWithStoredToken.class);
    }

    @Test
    void expiringTokenThatCannotBeRenewedLogsOut() throws Throwable {
        ToolkitSandbox.run(ExpiringTokenLogsOut.class);
    }

    /**
     * Each call builds a new BaseToolkitPlatformApi just to reach its login manager and the stream
     * of login infos.
     */
    static Observable<LoginInfo> loginStream() {
        ToolkitLoginManager manager = new BaseToolkitPlatformApi("").getLoginManager();
        return manager.getLoginInfos();
    }

    /**
     * Blocks until an info with the wanted login flag arrives. The 30-second timeout turns a stuck
     * flow into a failure instead of a hang.
     */
    static LoginInfo await(boolean login) {
        return loginStream().filter(info -> info.isLogin() == login).timeout(30, TimeUnit.SECONDS).blockingFirst();
    }

    static void assertLoggedInAsDemoUser(LoginInfo info) {
        assertLoggedIn(info, ToolkitSandbox.USER);
    }

    /**
     * A complete login must report the given user name, a non-empty domain id and exactly two
     * projects.
     */
    static void assertLoggedIn(LoginInfo info, String userName) {
        assertTrue(info.isLogin());
        assertEquals(userName, info.getUserName());
        assertFalse(info.getDomainId().isEmpty());
        assertEquals(2, info.getProjects().size());
    }

    public static class BrowserTicketLogin implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            StandInServer server = ToolkitSandbox.startServer(configDir);
            // This only starts the browser flow. The test then acts as the user by signing in on
            // the page for the ticket the server holds.
            LoginService.getInstance().login(LoginType.HUAWEI);
            signInOnTheLoginPage(server);
            assertLoggedInAsDemoUser(await(true));
            assertEquals(LoginType.HUAWEI, ToolkitLoginState.getInstance().getLoginType());
            // The token persisted through TokenHelper must parse as TokenInfo and carry the same
            // access key as the token in memory. This shows the login saved the token it uses.
            TokenInfo stored = CommonUtil.covertToBean(TokenHelper.getToken(), TokenInfo.class).orElseThrow();
            assertEquals(LoginService.getInstance().getTokenInfo().getAccess(), stored.getAccess());
        }
    }

    public static class ThirdPartyTicketLogin implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            StandInServer server = ToolkitSandbox.startServer(configDir);
            // Same steps as the browser flow with LoginType.THIRD. The recorded login type must
            // follow the requested one.
            LoginService.getInstance().login(LoginType.THIRD);
            signInOnTheLoginPage(server);
            assertLoggedInAsDemoUser(await(true));
            assertEquals(LoginType.THIRD, ToolkitLoginState.getInstance().getLoginType());
        }
    }

    public static class BrowserLoginAfterTimeout implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            StandInServer server = ToolkitSandbox.startServer(configDir);
            LoginService.getInstance().login(LoginType.HUAWEI);
            // Waiting for the ticket makes sure the flow is pending before the test leaves it
            // unanswered.
            awaitTicket(server);
            // the user leaves the browser page: the login gives up after two minutes
            assertFalse(loginStream().timeout(150, TimeUnit.SECONDS).blockingFirst().isLogin());
            // The second login starts only once the logging-in flag has dropped, so it begins from
            // an idle service rather than overlapping the abandoned flow.
            assertTrue(ToolkitSandbox.eventually(() -> !LoginService.getInstance().getIsLoggingIn().get()));
            LoginService.getInstance().login(LoginType.HUAWEI);
            signInOnTheLoginPage(server);
            assertLoggedInAsDemoUser(await(true));
        }
    }

    /** The user signs in on the login page that the browser opened for the waiting ticket. */
    static void signInOnTheLoginPage(StandInServer server) {
        // The ticket is the one the toolkit asked the server's login module to resolve. Posting it
        // with the demo domain and user completes the browser step, and the server must answer
        // 200. The password is URL-encoded because it contains '#'.
        String ticket = awaitTicket(server);
        assertEquals(200, ToolkitSandbox.postForm(server, "/login", "ticket=" + ticket + "&domain="
            + ToolkitSandbox.DOMAIN + "&user=" + ToolkitSandbox.USER + "&password="
            + URLEncoder.encode(ToolkitSandbox.PASSWORD, StandardCharsets.UTF_8)));
    }

    /** As the web page's AK/SK login does (ToolkitServiceImpl.loginWithoutToolkit). */
    static void loginWithAkSk() {
        // Saves the keys first and then passes the stored values to LoginService, in the same
        // order as the web page's AK/SK login, before starting a HUAWEI_AKSK login.
        AkSkHelper.saveAkSk(ToolkitSandbox.AK, ToolkitSandbox.SK);
        LoginService.getInstance().setAkSk(AkSkHelper.getStateAk(), AkSkHelper.getStateSk());
        LoginService.getInstance().login(LoginType.HUAWEI_AKSK);
    }

    public static class AkSkLoginThenLogout implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            ToolkitSandbox.startServer(configDir);
            loginWithAkSk();
            // Without a token, the account (domain) names the logged-in user.
            assertLoggedIn(await(true), ToolkitSandbox.DOMAIN);
            // The login type is polled rather than read at once, since the flow finishes on a
            // background thread.
            assertTrue(ToolkitSandbox.eventually(
                () -> ToolkitLoginState.getInstance().getLoginType() == LoginType.HUAWEI_AKSK));

            // Logout must report logged out and also clear the stored login type and the saved
            // access key id.
            new BaseToolkitPlatformApi("").getLoginManager().logout();
            assertFalse(await(false).isLogin());
            assertNull(ToolkitLoginState.getInstance().getLoginType());
            assertTrue(AkSkHelper.getAccessKeyId().isEmpty());
        }
    }

    public static class AkSkLoginThenQuit implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            ToolkitSandbox.startServer(configDir);
            // Logs in exactly as in the logout test, but keeps the login so it can be saved for
            // the next run.
            loginWithAkSk();
            assertTrue(await(true).isLogin());
            assertTrue(ToolkitSandbox.eventually(
                () -> ToolkitLoginState.getInstance().getLoginType() == LoginType.HUAWEI_AKSK));
            // the IDE saves its states on exit
            ((ApplicationImpl) ApplicationManager.getApplication()).saveStates();
        }
    }

    public static class AutoLoginAfterRestart implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            ToolkitSandbox.startServer(configDir);
            // Only the start-up activity runs here, with no explicit login. The saved AK/SK alone
            // must produce a login named after the domain.
            new LoginInit().runActivity(ToolkitSandbox.project());
            assertLoggedIn(await(true), ToolkitSandbox.DOMAIN);
        }
    }

    public static class IamPasswordLogin implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            ToolkitSandbox.startServer(configDir);
            // The account saved here matches the one startServer registered on the server as
            // DOMAIN/USER:PASSWORD.
            IamLoginHelper.saveIamConfigInfo(ToolkitSandbox.DOMAIN, ToolkitSandbox.USER, ToolkitSandbox.PASSWORD);
            LoginService.getInstance().loginWithIam(false);
            LoginInfo info = await(true);
            assertEquals(ToolkitSandbox.USER, info.getUserName());
            // An IAM login must give a non-empty user id. Once the type is recorded, the token
            // info must hold a credential.
            assertFalse(info.getId().isEmpty());
            assertTrue(ToolkitSandbox.eventually(
                () -> ToolkitLoginState.getInstance().getLoginType() == LoginType.HUAWEI_IAM));
            assertNotNull(LoginService.getInstance().getTokenInfo().getCredential());
        }
    }

    public static class IamWrongPassword implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            ToolkitSandbox.startServer(configDir);
            // Same domain and user with a password the server does not accept.
            IamLoginHelper.saveIamConfigInfo(ToolkitSandbox.DOMAIN, ToolkitSandbox.USER, "wrong-password");
            LoginService.getInstance().loginWithIam(false);
            // A refused login must emit a logged-out info and show the login-failure notification
            // within 20 seconds, and no token info may be kept.
            assertFalse(await(false).isLogin());
            assertTrue(ToolkitSandbox.awaitNotification(SwingText.HC_LOGIN_FAIL));
            assertNull(LoginService.getInstance().getTokenInfo());
        }
    }

    public static class AutoLoginWithStoredToken implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            StandInServer server = ToolkitSandbox.startServer(configDir);
            // The IDE was closed while logged in: the token and the login type are still stored.
            String previousToken = ToolkitSandbox.previousSessionToken(server);
            TokenHelper.saveToken(previousToken);
            ToolkitLoginState.getInstance().setLoginType(LoginType.HUAWEI);

            // Start-up must find the stored token and login type and log in. The resulting token
            // has a credential and a different access key from the stored one, which shows it was
            // renewed rather than reused.
            new LoginInit().runActivity(ToolkitSandbox.project());
            assertLoggedInAsDemoUser(await(true));
            TokenInfo renewed = LoginService.getInstance().getTokenInfo();
            assertNotNull(renewed.getCredential());
            assertNotEquals(CommonUtil.covertToBean(previousToken, TokenInfo.class).orElseThrow().getAccess(),
                renewed.getAccess());
        }
    }

    public static class ExpiringTokenLogsOut implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            ToolkitSandbox.startServer(configDir);
            // A stored token that expires in 30 minutes and that the server no longer renews.
            TokenInfo token = new TokenInfo();
            token.setAccess("AKREVOKED00000000000");
            token.setSecret("revoked-secret");
            token.setSecurityToken("revoked-security-token");
            token.setUserName(ToolkitSandbox.USER);
            // OffsetDateTime.toString gives ISO-8601 text with an offset, for example now plus 30
            // minutes.
            token.setExpiresAt(OffsetDateTime.now().plus(Duration.ofMinutes(30)).toString());
            TokenHelper.saveToken(CommonUtil.writeValueAsString(token));
            ToolkitLoginState.getInstance().setLoginType(LoginType.HUAWEI);

            // Start-up must show the expiry notification, clear the stored login type and drop the
            // token info. The first info then read from the stream must be logged out.
            new LoginInit().runActivity(ToolkitSandbox.project());
            assertTrue(ToolkitSandbox.awaitNotification(SwingText.HC_LOGIN_EXPIRE));
            assertTrue(ToolkitSandbox.eventually(() -> ToolkitLoginState.getInstance().getLoginType() == null));
            assertNull(LoginService.getInstance().getTokenInfo());
            assertFalse(loginStream().blockingFirst().isLogin());
        }
    }

    static String awaitTicket(StandInServer server) {
        try {
            // Waits up to 20 seconds for the toolkit to request the token for a pending ticket. A
            // null result means it never did and fails with the message given.
            String ticket = server.module(LoginModule.class).awaitPendingTicket(Duration.ofSeconds(20));
            assertNotNull(ticket, "the toolkit never asked for its ticket's token");
            return ticket;
        } catch (InterruptedException e) {
            // Rethrown unchecked because the bodies run as a Consumer and cannot throw checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }
}
