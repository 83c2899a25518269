// Stand-in for the plug-in's login servers: the IAM endpoints (password tokens, temporary AK/SK, domains, projects),
// the cloud IDE browser-ticket login, the third-party ticket login, and HCS password and federated (IdP) login.
// Accounts and permanent AK/SK pairs are given at start ("--account domain/user:password",
// "--aksk AK:SK:domain/user", "--third-secret S"); every token, key and ticket state is issued and checked here.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.huaweicloud.sdk.core.auth.AKSKSigner;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Login and IAM endpoints.
 */
public class LoginModule implements ServerModule {
    private static final long DEFAULT_DURATION_SECONDS = 86400;

    private static final long MAX_CLOCK_SKEW_SECONDS = 900;

    private static final List<String> REGIONS = List.of("cn-north-4", "cn-south-1");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    private final Map<String, AccessKey> accessKeys = new ConcurrentHashMap<>();

    private final Map<String, Session> subjectTokens = new ConcurrentHashMap<>();

    /**
     * Browser tickets: null value until the user logs in on the page (ConcurrentHashMap takes no null, so an
     * Optional-like holder is used).
     */
    private final Map<String, Holder> tickets = new ConcurrentHashMap<>();

    private final BlockingQueue<String> pendingTickets = new LinkedBlockingQueue<>();

    /**
     * HCS federated tickets, issued for a domain/user pair.
     */
    private final Map<String, FederatedTicket> federatedTickets = new ConcurrentHashMap<>();

    private volatile String thirdSecret;

    @Override
    public void register(StandInServer server, String[] args) {
        StandInServer.options(args, "--account").forEach(this::addAccount);
        StandInServer.options(args, "--aksk").forEach(spec -> {
            String[] parts = spec.split(":", 3);
            addAccessKey(parts[0], parts[1], parts[2]);
        });
        StandInServer.options(args, "--third-secret").forEach(secret -> thirdSecret = secret);
        server.handle("/v3/auth/tokens", this::passwordToken);
        server.handle("/v3.0/OS-CREDENTIAL/securitytokens", this::securityToken);
        server.handle("/v3/auth/domains", this::domains);
        server.handle("/v3/projects", this::projects);
        server.handle("/login", this::loginPage);
        server.handle("/third/login", this::loginPage);
        server.handle("/cloudide/v1/tickets", this::ticketToken);
        server.handle("/third/v1/token", this::thirdToken);
        server.handle("/hcs/", this::hcs);
        server.handle("/idp/login", this::idpLoginPage);
    }

    /**
     * Adds an account from {@code domain/user:password}.
     */
    public void addAccount(String spec) {
        int slash = spec.indexOf('/');
        int colon = spec.indexOf(':', slash);
        Account account = new Account(spec.substring(0, slash), spec.substring(slash + 1, colon),
            spec.substring(colon + 1));
        accounts.put(account.key(), account);
    }

    /**
     * Adds a permanent AK/SK pair of an account given as {@code domain/user}.
     */
    public void addAccessKey(String ak, String sk, String accountKey) {
        Account account = accounts.get(accountKey);
        if (account == null) {
            throw new IllegalArgumentException("Unknown account " + accountKey);
        }
        accessKeys.put(ak, new AccessKey(ak, sk, null, Instant.MAX, account));
    }

    public void setThirdSecret(String thirdSecret) {
        this.thirdSecret = thirdSecret;
    }

    /**
     * Waits for a browser ticket that a client polled before any user logged in with it: what the browser shows in
     * its address bar.
     *
     * @return the ticket, or null on timeout
     */
    public String awaitPendingTicket(Duration timeout) throws InterruptedException {
        return pendingTickets.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    // ---------- IAM ----------

    private void passwordToken(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "Method not allowed.");
            return;
        }
        JsonNode identity = StandInServer.JSON.readTree(StandInServer.readBody(exchange)).path("auth")
            .path("identity");
        // Only the first entry of "methods" is read and the request's auth.scope is never looked
        // at, so in this stub every token is issued for the account alone, unlike IAM, which
        // scopes the token to the requested project or domain.
        String method = identity.path("methods").path(0).asText();
        Account account;
        if ("password".equals(method)) {
            JsonNode user = identity.path("password").path("user");
            account = accounts.get(user.path("domain").path("name").asText() + "/" + user.path("name").asText());
            if (account == null || !account.password.equals(user.path("password").asText())) {
                error(exchange, 401, "The username or password is wrong.");
                return;
            }
        } else if ("securitytoken".equals(method) || "token".equals(method)) {
            Session session = validSession(identity.path("token").path("id").asText());
            if (session == null) {
                error(exchange, 401, "The token is invalid or expired.");
                return;
            }
            account = session.account;
        } else {
            error(exchange, 400, "Unsupported identity method " + method + ".");
            return;
        }
        sendSubjectToken(exchange, 201, account);
    }

    private void sendSubjectToken(HttpExchange exchange, int status, Account account) throws IOException {
        String token = "MII" + randomHex(48);
        Instant expiresAt = Instant.now().plusSeconds(DEFAULT_DURATION_SECONDS);
        subjectTokens.put(token, new Session(account, expiresAt));
        exchange.getResponseHeaders().set("X-Subject-Token", token);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.userId);
        user.put("name", account.user);
        user.put("domain", Map.of("id", account.domainId, "name", account.domain));
        // The token body holds only expires_at, issued_at and user, a fixed shape in this stub,
        // unlike IAM, whose token body also lists methods and, for a scoped token, the project,
        // roles and service catalog.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("expires_at", format(expiresAt));
        body.put("issued_at", format(Instant.now()));
        body.put("user", user);
        StandInServer.sendJson(exchange, status, Map.of("token", body));
    }

    private void securityToken(HttpExchange exchange) throws IOException {
        String requestBody = StandInServer.readBody(exchange);
        JsonNode token = StandInServer.JSON.readTree(requestBody.isEmpty() ? "{}" : requestBody).path("auth")
            .path("identity").path("token");
        Account account;
        String tokenId = token.path("id").asText(exchange.getRequestHeaders().getFirst("X-Auth-Token"));
        if (tokenId != null && !tokenId.isEmpty()) {
            Session session = validSession(tokenId);
            account = session == null ? null : session.account;
        } else {
            account = authenticate(exchange, requestBody);
        }
        if (account == null) {
            error(exchange, 401, "Incorrect IAM authentication information.");
            return;
        }
        long duration = token.path("duration_seconds").asLong(900);
        duration = Math.max(900, Math.min(DEFAULT_DURATION_SECONDS, duration));
        AccessKey key = issueTemporaryKey(account, duration);
        StandInServer.sendJson(exchange, 201, Map.of("credential", credentialJson(key)));
    }

    private void domains(HttpExchange exchange) throws IOException {
        // Only an AK/SK-signed request is accepted here; a request that carries just an IAM token
        // in X-Auth-Token gets 401 in this stub, unlike IAM, which answers this query for the
        // caller's token.
        Account account = authenticate(exchange, StandInServer.readBody(exchange));
        if (account == null) {
            error(exchange, 401, "Incorrect IAM authentication information.");
            return;
        }
        Map<String, Object> domain = new LinkedHashMap<>();
        domain.put("id", account.domainId);
        domain.put("name", account.domain);
        domain.put("enabled", true);
        domain.put("description", "");
        StandInServer.sendJson(exchange, 200, Map.of("domains", List.of(domain)));
    }

    private void projects(HttpExchange exchange) throws IOException {
        // As in domains, only an AK/SK signature is accepted, so a token in X-Auth-Token alone is
        // refused with 401 in this stub, unlike IAM, which lists projects for a valid token.
        Account account = authenticate(exchange, StandInServer.readBody(exchange));
        if (account == null) {
            error(exchange, 401, "Incorrect IAM authentication information.");
            return;
        }
        List<Map<String, Object>> projects = new ArrayList<>();
        for (String region : REGIONS) {
            // Every account gets the same fixed projects, one per entry of REGIONS, each with an
            // ID computed from the domain ID and region name, so the same account and region
            // always give the same ID; IAM instead lists the projects the account really has, with
            // IDs IAM assigns.
            projects.add(Map.of("id", id(account.domainId + "/" + region), "name", region, "domain_id",
                account.domainId, "enabled", true));
        }
        String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v3/projects";
        StandInServer.sendJson(exchange, 200, Map.of("projects", projects, "links", Map.of("self", self)));
    }

    // ---------- browser ticket login ----------

    private void loginPage(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
            sendPage(exchange, 200, "<form method='post' action='/login'>"
                + "<input type='hidden' name='ticket' value='" + escape(query.getOrDefault("ticket", "")) + "'>"
                + "Account <input name='domain'> User <input name='user'> Password <input type='password' "
                + "name='password'> <button>Log in</button></form>");
            return;
        }
        Map<String, String> form = StandInServer.parseForm(StandInServer.readBody(exchange));
        Account account = accounts.get(form.getOrDefault("domain", "") + "/" + form.getOrDefault("user", ""));
        String ticket = form.getOrDefault("ticket", "");
        if (account == null || !account.password.equals(form.get("password")) || ticket.isEmpty()) {
            sendPage(exchange, 401, "The username or password is wrong.");
            return;
        }
        tickets.put(ticket, new Holder(account));
        sendPage(exchange, 200, "Logged in. You may close this page and return to the IDE.");
    }

    /**
     * GET /cloudide/v1/tickets/{ticket}/token answers a bare token; POST /cloudide/v1/tickets/token with
     * {"ticket_id"} answers it wrapped in "result".
     */
    private void ticketToken(HttpExchange exchange) throws IOException {
        String ticket;
        boolean wrapped = "POST".equals(exchange.getRequestMethod());
        if (wrapped) {
            ticket = StandInServer.JSON.readTree(StandInServer.readBody(exchange)).path("ticket_id").asText();
        } else {
            String[] segments = exchange.getRequestURI().getPath().split("/");
            ticket = segments.length >= 6 ? segments[4] : "";
        }
        Object token = redeemTicket(ticket);
        if (token == null) {
            error(exchange, 404, "The ticket has not been logged in yet.");
            return;
        }
        StandInServer.sendJson(exchange, 200, wrapped ? Map.of("result", token) : token);
    }

    private void thirdToken(HttpExchange exchange) throws IOException {
        String secret = exchange.getRequestHeaders().getFirst("MK-T-Secret");
        if (secret == null || secret.isBlank() || (thirdSecret != null && !thirdSecret.equals(secret))) {
            error(exchange, 403, "Invalid client secret.");
            return;
        }
        String requestBody = StandInServer.readBody(exchange);
        JsonNode body = StandInServer.JSON.readTree(requestBody);
        Object token;
        if (exchange.getRequestURI().getPath().endsWith("/refresh")) {
            AccessKey key = accessKeys.get(body.path("thirdSysAccessKey").asText());
            boolean valid = key != null && key.isValid() && key.sk.equals(body.path("thirdSysSecretKey").asText())
                && key.securityToken.equals(body.path("thirdSysToken").asText());
            token = valid ? tokenJson(issueTemporaryKey(key.account, DEFAULT_DURATION_SECONDS)) : null;
        } else {
            token = redeemTicket(body.path("ticketId").asText());
        }
        if (token == null) {
            error(exchange, 401, "The ticket or token is invalid.");
            return;
        }
        StandInServer.sendJson(exchange, 200, Map.of("status", "success", "data", token));
    }

    private Object redeemTicket(String ticket) {
        Holder holder = tickets.get(ticket);
        if (holder == null) {
            if (!ticket.isEmpty() && tickets.putIfAbsent(ticket, new Holder(null)) == null) {
                pendingTickets.add(ticket);
            }
            return null;
        }
        if (holder.account == null) {
            return null;
        }
        tickets.remove(ticket);
        return tokenJson(issueTemporaryKey(holder.account, DEFAULT_DURATION_SECONDS));
    }

    // ---------- HCS: /hcs/{site}/v3/..., /hcs/{site}/v3-ext/idp/{ticket|login|token} ----------

    private void hcs(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rest = path.substring(path.indexOf('/', "/hcs/".length()));
        if (rest.startsWith("/v3/auth/tokens")) {
            passwordToken(exchange);
        } else if (rest.startsWith("/v3.0/OS-CREDENTIAL/securitytokens")) {
            securityToken(exchange);
        } else if (rest.startsWith("/v3-ext/idp/ticket")) {
            Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
            String accountKey = query.getOrDefault("domain_name", "") + "/" + query.getOrDefault("user_name", "");
            if (!accounts.containsKey(accountKey)) {
                error(exchange, 404, "The user does not exist.");
                return;
            }
            String ticket = randomHex(16);
            federatedTickets.put(ticket, new FederatedTicket(accountKey));
            StandInServer.sendJson(exchange, 200,
                Map.of("ticket", ticket, "provider_id", "idp-" + query.get("domain_name")));
        } else if (rest.startsWith("/v3-ext/idp/login")) {
            Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
            String providerId = query.getOrDefault("provider_id", "");
            if (!providerId.startsWith("idp-")) {
                error(exchange, 404, "Unknown identity provider.");
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("hw-idp-redirect", "http://" + host + "/idp/login?provider_id="
                + encode(providerId) + "&user_name=" + encode(query.getOrDefault("user_name", "")));
            StandInServer.send(exchange, 310, "");
        } else if (rest.startsWith("/v3-ext/idp/token")) {
            String ticket = StandInServer.JSON.readTree(StandInServer.readBody(exchange)).path("ticket").asText();
            FederatedTicket federated = federatedTickets.get(ticket);
            if (federated == null || !federated.loggedIn) {
                error(exchange, 404, "The ticket has not been logged in yet.");
                return;
            }
            federatedTickets.remove(ticket);
            sendSubjectToken(exchange, 200, accounts.get(federated.accountKey));
        } else {
            error(exchange, 404, "Not found.");
        }
    }

    private void idpLoginPage(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            Map<String, String> query = StandInServer.parseForm(exchange.getRequestURI().getRawQuery());
            sendPage(exchange, 200, "<form method='post' action='/idp/login'>"
                + "<input type='hidden' name='provider_id' value='" + escape(query.getOrDefault("provider_id", ""))
                + "'>User <input name='user_name' value='" + escape(query.getOrDefault("user_name", "")) + "'>"
                + " Password <input type='password' name='password'> <button>Log in</button></form>");
            return;
        }
        Map<String, String> form = StandInServer.parseForm(StandInServer.readBody(exchange));
        String providerId = form.getOrDefault("provider_id", "");
        String accountKey = providerId.replaceFirst("^idp-", "") + "/" + form.getOrDefault("user_name", "");
        Account account = accounts.get(accountKey);
        if (!providerId.startsWith("idp-") || account == null || !account.password.equals(form.get("password"))) {
            sendPage(exchange, 401, "The username or password is wrong.");
            return;
        }
        federatedTickets.values().stream().filter(ticket -> ticket.accountKey.equals(accountKey))
            .forEach(ticket -> ticket.loggedIn = true);
        sendPage(exchange, 200, "Logged in. You may close this page and return to the IDE.");
    }

    /**
     * Whether a user (or account, as an AK/SK login names its user) of that name is known here: for services that know
     * the caller by a user header.
     */
    boolean hasUser(String user) {
        return user != null && accounts.values().stream()
            .anyMatch(account -> account.user.equals(user) || account.domain.equals(user));
    }

    // ---------- request signature ----------

    /**
     * The signature check of the server's signed services (see {@link StandInServer#refuseUnsigned}).
     *
     * @return whether the request carries a valid AK/SK signature of a key this module issued or was given, or (as the
     *     API gateway's token authentication) a valid IAM token in X-Auth-Token
     */
    boolean isSigned(HttpExchange exchange, byte[] body) {
        return authenticate(exchange, new String(body, StandardCharsets.UTF_8)) != null
            || validSession(exchange.getRequestHeaders().getFirst("X-Auth-Token")) != null;
    }

    /**
     * The account of an AK/SK-signed request, or null when the signature, key, token or date does not hold.
     */
    private Account authenticate(HttpExchange exchange, String body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith(AKSKSigner.ALGORITHM + " ")) {
            return null;
        }
        Map<String, String> fields = new TreeMap<>();
        for (String part : authorization.substring(AKSKSigner.ALGORITHM.length() + 1).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                fields.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        AccessKey key = accessKeys.get(fields.getOrDefault("Access", ""));
        if (key == null || !key.isValid()) {
            return null;
        }
        String token = exchange.getRequestHeaders().getFirst("X-Security-Token");
        if (key.securityToken != null && !key.securityToken.equals(token)) {
            return null;
        }
        String date = exchange.getRequestHeaders().getFirst(AKSKSigner.HEADER_DATE);
        if (date == null || Math.abs(Duration.between(ZonedDateTime.parse(date,
            AKSKSigner.DATE_FORMAT.withZone(ZoneOffset.UTC)).toInstant(), Instant.now()).getSeconds())
            > MAX_CLOCK_SKEW_SECONDS) {
            return null;
        }
        Map<String, String> signedHeaders = new TreeMap<>();
        for (String name : fields.getOrDefault("SignedHeaders", "").split(";")) {
            String value = exchange.getRequestHeaders().getFirst(name);
            signedHeaders.put(name.toLowerCase(Locale.ROOT), value == null ? "" : value.trim());
        }
        String payloadHash = exchange.getRequestHeaders().getFirst(AKSKSigner.HEADER_CONTENT_SHA256);
        if (payloadHash == null) {
            payloadHash = AKSKSigner.sha256Hex(body);
        }
        URI uri = exchange.getRequestURI();
        String expected = AKSKSigner.computeSignature(key.sk, exchange.getRequestMethod(), uri.getPath(),
            AKSKSigner.queryOf(uri), signedHeaders, payloadHash, date);
        return expected.equals(fields.get("Signature")) ? key.account : null;
    }

    // ---------- helpers ----------

    private Session validSession(String token) {
        Session session = token == null ? null : subjectTokens.get(token);
        return session != null && session.expiresAt.isAfter(Instant.now()) ? session : null;
    }

    private AccessKey issueTemporaryKey(Account account, long durationSeconds) {
        AccessKey key = new AccessKey(randomHex(10).toUpperCase(Locale.ROOT), randomHex(20), randomHex(64),
            Instant.now().plusSeconds(durationSeconds), account);
        accessKeys.put(key.ak, key);
        return key;
    }

    private static Map<String, Object> credentialJson(AccessKey key) {
        Map<String, Object> credential = new LinkedHashMap<>();
        credential.put("access", key.ak);
        credential.put("secret", key.sk);
        credential.put("securitytoken", key.securityToken);
        credential.put("expires_at", format(key.expiresAt));
        return credential;
    }

    private static Map<String, Object> tokenJson(AccessKey key) {
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("session_id", UUID.randomUUID().toString());
        token.put("domain_id", key.account.domainId);
        token.put("user_name", key.account.user);
        token.put("user_id", key.account.userId);
        token.put("access", key.ak);
        token.put("secret", key.sk);
        token.put("security_token", key.securityToken);
        token.put("expires_at", format(key.expiresAt));
        return token;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        StandInServer.sendJson(exchange, status, Map.of("error_msg", message,
            "error", Map.of("code", status, "message", message)));
    }

    private static void sendPage(HttpExchange exchange, int status, String html) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        StandInServer.send(exchange, status, "<html><body>" + html + "</body></html>");
    }

    private static String format(Instant instant) {
        return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private static String id(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static String encode(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
    }

    private static final class Account {
        private final String domain;

        private final String user;

        private final String password;

        private final String domainId;

        private final String userId;

        private Account(String domain, String user, String password) {
            this.domain = domain;
            this.user = user;
            this.password = password;
            this.domainId = id("domain:" + domain);
            this.userId = id("user:" + domain + "/" + user);
        }

        private String key() {
            return domain + "/" + user;
        }
    }

    private static final class AccessKey {
        private final String ak;

        private final String sk;

        private final String securityToken;

        private final Instant expiresAt;

        private final Account account;

        private AccessKey(String ak, String sk, String securityToken, Instant expiresAt, Account account) {
            this.ak = ak;
            this.sk = sk;
            this.securityToken = securityToken;
            this.expiresAt = expiresAt;
            this.account = account;
        }

        private boolean isValid() {
            return expiresAt.isAfter(Instant.now());
        }
    }

    private static final class Session {
        private final Account account;

        private final Instant expiresAt;

        private Session(Account account, Instant expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Holder {
        private final Account account;

        private Holder(Account account) {
            this.account = account;
        }
    }

    private static final class FederatedTicket {
        private final String accountKey;

        private volatile boolean loggedIn;

        private FederatedTicket(String accountKey) {
            this.accountKey = accountKey;
        }
    }
}
