/*
 * Collects shared helpers for the toolkit's cloud calls. These cover masking long identifiers and
 * keys before logging, JSON conversion through one shared Jackson mapper, synchronous API calls
 * that turn responses into Optional beans, credential construction from the current token or
 * stored AK/SK, and token expiry checks. callApi and getKeystoneCreateUserTokenByPasswordResponse
 * parse bodies with covertToBean, whose error path logs the body only after passing it through
 * anonymize. Expiry checks share one ISO offset formatter with getCurrentTimeStr, so timestamps
 * produced here parse back in checkShouldLogOut.
 */
package com.huawei.toolkit.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.notification.LoginNotification;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.LoginService;
import com.huaweicloud.sdk.core.auth.AbstractCredentials;
import com.huaweicloud.sdk.core.auth.BasicCredentials;
import com.huaweicloud.sdk.core.auth.GlobalCredentials;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.Credential;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneListProjectsResponse;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool class
 */
public class CommonUtil {
    private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * Shared by every conversion here; unknown JSON properties are ignored, so responses with
     * extra fields still map onto the model classes.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final int REMAIN_LEN = 4;

    private static final int MIN_LEN = 20;

    private static final int SK_LEN = 40;

    private static final String REPLACE_CHAR = "****";

    private static final String REPLACE_STRING = "Contains sensitive data, not output.";

    private static final Set<String> SENSITIVE_KEYS = Set.of("password");

    /**
     * In these masking patterns, IDs are runs of 20 or more lowercase letters, digits or hyphens,
     * AKs are exactly 20 uppercase letters or digits, and SKs are exactly 40 letters or digits.
     * PATTERN_ALL matches any run of 20 or more letters, digits or hyphens.
     */
    private static final Pattern PATTERN_ID = Pattern.compile("[a-z0-9-]{20,}");

    private static final Pattern PATTERN_AK = Pattern.compile("[A-Z0-9]{20}");

    private static final Pattern PATTERN_SK = Pattern.compile("[a-zA-Z0-9]{40}");

    private static final Pattern PATTERN_ALL = Pattern.compile("[a-zA-Z0-9-]{20,}");

    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    /**
     * Seconds; a token with less than this much time left is treated as due for logout.
     */
    private static final int MIN_LEFT_TIME = 3600;

    /**
     * Log desensitization
     *
     * @param str   the string to be anonymized
     * @return String
     */
    public static String anonymize(String str) {
        // Text shorter than 20 characters cannot contain a PATTERN_ALL match, so it is returned
        // without scanning.
        if (StringUtils.isBlank(str) || str.length() < MIN_LEN) {
            return str;
        }
        String result = anonymizeString(PATTERN_ALL, str);
        // The keyword check runs on the masked result, case-insensitively, and any hit replaces
        // the whole text with REPLACE_STRING instead of masking it.
        for (String key : SENSITIVE_KEYS) {
            if (result.toLowerCase(Locale.ROOT).contains(key)) {
                return REPLACE_STRING;
            }
        }
        return result;
    }

    /**
     * Anonymized ID
     *
     * @param id   id object
     * @return String
     */
    public static String anonymizeId(String id) {
        if (StringUtils.isBlank(id) || id.length() < MIN_LEN) {
            return id;
        }
        return anonymizeString(PATTERN_ID, id);
    }

    /**
     * Anonymize the AK output in the log
     *
     * @param ak   ak object
     * @return String
     */
    public static String anonymizeAk(String ak) {
        if (StringUtils.isBlank(ak) || ak.length() < MIN_LEN) {
            return ak;
        }
        return anonymizeString(PATTERN_AK, ak);
    }

    /**
     * Anonymize the SK output in the log
     *
     * @param sk   sk object
     * @return String
     */
    public static String anonymizeSk(String sk) {
        // Uses 40 as the cut-off because PATTERN_SK only matches exactly 40 characters.
        if (StringUtils.isBlank(sk) || sk.length() < SK_LEN) {
            return sk;
        }
        return anonymizeString(PATTERN_SK, sk);
    }

    private static String anonymizeString(Pattern pattern, String text) {
        Matcher matcher;
        StringBuffer sb;
        String match;
        String masked;
        try {
            matcher = pattern.matcher(text);
            sb = new StringBuffer();
            // Each match keeps its first and last four characters around REPLACE_CHAR; for
            // example, ABCDEFGHIJKLMNOPQRST becomes ABCD****QRST. Matches are at least 20 long, so
            // both substrings are in range. With PATTERN_AK, a 40-character uppercase run yields
            // two consecutive 20-character matches, each masked on its own.
            while (matcher.find()) {
                match = matcher.group();
                masked = match.substring(0, REMAIN_LEN) + REPLACE_CHAR
                        + match.substring(match.length() - REMAIN_LEN);
                // The masked text holds only letters, digits, hyphens and asterisks, so
                // appendReplacement sees no $ or backslash group references.
                matcher.appendReplacement(sb, masked);
            }
            matcher.appendTail(sb);
            return sb.toString();
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Common JsonString to entity class
     *
     * @param json      the json text
     * @param clazz     the model class
     * @param <T>       T
     * @return Optional
     */
    public static <T> Optional<T> covertToBean(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json) || ObjectUtils.isEmpty(clazz)) {
            return Optional.empty();
        }
        try {
            // ofNullable covers JSON that reads as null, such as the literal null, giving an empty
            // Optional instead of a null value.
            return Optional.ofNullable(OBJECT_MAPPER.readValue(json, clazz));
        } catch (JsonProcessingException e) {
            log.error("[EXCEPTION] Response body: {}, Execute readValue switch error, ", anonymize(json), e);
            return Optional.empty();
        }
    }

    /**
     * Tool class
     *
     * @param obj   the object
     * @return String
     */
    public static String writeValueAsString(Object obj) {
        String result = "";
        // ObjectUtils.isEmpty also counts empty strings, collections, maps and arrays, so an empty
        // list gives an empty string rather than []. Strings pass through unchanged rather than
        // JSON-quoted, and a serialization error leaves the result as an empty string.
        if (ObjectUtils.isEmpty(obj)) {
            return result;
        }
        if (obj instanceof String) {
            result = (String) obj;
        } else {
            try {
                result = OBJECT_MAPPER.writeValueAsString(obj);
            } catch (JsonProcessingException e) {
                log.error("[EXCEPTION] Execute writeValueAsString error");
            }
        }
        return result;
    }

    /**
     * Synchronously get the HTTP result
     * 1. Return Optional.empty when response is null
     * 2. When the response code is not within the range of 200-400 for an IAM request other than
     *    project listing, an AK/SK reset message will pop up
     *
     * @param clientApi The client API to call
     * @param clazz     The entity class
     * @param isIamApi  Is it called when sending iam requests
     * @param <T>       the class type
     * @return the converted response body, or Optional.empty on failure
     */
    public static <T> Optional<T> callApi(ClientApi clientApi, Class<T> clazz, boolean isIamApi) {
        try {
            HttpResponse response = clientApi.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return Optional.empty();
            }
            int statusCode = response.getStatusCode();
            // Any 2xx or 3xx status counts as success and the body is converted; for example, a
            // 204 with a blank body reaches covertToBean and yields an empty Optional.
            if (statusCode >= 200 && statusCode < 400) {
                return CommonUtil.covertToBean(response.getBodyAsString(), clazz);
            }

            boolean isKeystoneListProjectsResponseClass = clazz.equals(KeystoneListProjectsResponse.class);
            // Failed IAM calls prompt the user to reset AK/SK, except project listing
            // (KeystoneListProjectsResponse), which just returns an empty result.
            if (isIamApi && !isKeystoneListProjectsResponseClass) {
                LoginNotification.showResetAkSkMessage("Incorrect AK/SK. ");
            }
            return Optional.empty();
        } catch (SdkException e) {
            return Optional.empty();
        }
    }

    /**
     * Initialize the object used for authentication
     *
     * @param credentialType  Credential type, global or basic type
     * @return GlobalCredentials or BasicCredentials
     */
    @NotNull
    public static AbstractCredentials initCredential(CredentialType credentialType) {
        // Only GLOBAL picks GlobalCredentials; any other value, including null, gives
        // BasicCredentials.
        AbstractCredentials credentials = CredentialType.GLOBAL.equals(credentialType) ? new GlobalCredentials()
                : new BasicCredentials();
        TokenInfo tokenInfo = LoginService.getInstance().getTokenInfo();
        // A present TokenInfo wins and supplies temporary keys plus the security token; only
        // without it are the stored AK/SK from AkSkHelper used.
        if (ObjectUtils.isNotEmpty(tokenInfo)) {
            return credentials.withSecurityToken(tokenInfo.getSecurityToken())
                    .withAk(tokenInfo.getAccess())
                    .withSk(tokenInfo.getSecret());
        }
        return credentials.withAk(AkSkHelper.getAccessKeyId())
                .withSk(AkSkHelper.getSecretAccessKey());
    }

    /**
     * Initialize the object used for authentication
     *
     * @param credentialType Credential type, global or basic type
     * @return GlobalCredentials or BasicCredentials
     */
    public static AbstractCredentials initHcsCredential(CredentialType credentialType) {
        Credential hcsCredential = HcsService.getInstance().getCredential();
        if (ObjectUtils.isEmpty(hcsCredential)) {
            // Returns null, not an empty credential, when no HCS credential exists, so callers
            // must check before use.
            return null;
        }
        AbstractCredentials credentials = CredentialType.GLOBAL.equals(credentialType)
                ? new GlobalCredentials() : new BasicCredentials();
        return credentials.withSecurityToken(hcsCredential.getSecuritytoken())
                .withAk(hcsCredential.getAccess())
                .withSk(hcsCredential.getSecret());
    }

    /**
     * Whether to log out
     */
    public static boolean checkShouldLogOut(TokenInfo oldToken) {
        return checkShouldLogOut(oldToken.getExpiresAt());
    }

    /**
     * Whether to log out
     */
    public static boolean checkShouldLogOut(Credential oldCredential) {
        return checkShouldLogOut(oldCredential.getExpiresAt());
    }

    /**
     * Whether to log out
     */
    public static boolean checkShouldLogOut(KeystoneCreateUserTokenByPasswordResponse oldToken) {
        return checkShouldLogOut(oldToken.getToken().getExpiresAt());
    }

    private static boolean checkShouldLogOut(String timeStr) {
        // Parses an ISO offset timestamp; a null or malformed string throws instead of returning a
        // value.
        OffsetDateTime expiresTime = OffsetDateTime.parse(timeStr, TIME_FORMATTER);
        Duration duration = Duration.between(Instant.now(), expiresTime.toInstant());
        // A negative duration, meaning the token has already expired, also gives true. For
        // example, an expiry 59 minutes ahead gives 3540 seconds, which is below 3600, so logout
        // is due.
        return duration.getSeconds() < MIN_LEFT_TIME;
    }

    public static String getCurrentTimeStr() {
        return OffsetDateTime.now().format(TIME_FORMATTER);
    }

    public static KeystoneCreateUserTokenByPasswordResponse getKeystoneCreateUserTokenByPasswordResponse(
            HttpResponse response) {
        KeystoneCreateUserTokenByPasswordResponse tokenResponse = covertToBean(response.getBodyAsString(),
                KeystoneCreateUserTokenByPasswordResponse.class).orElse(null);
        // Returns null when the body cannot be parsed, so callers must check before reading the
        // token.
        if (ObjectUtils.isEmpty(tokenResponse)) {
            log.info("Fail to convert user token information for HCS from {}.", "/v3/auth/tokens");
            return null;
        } else {
            log.info("Get user token information for HCS from {} succeed.", "/v3/auth/tokens");
        }
        // The token value travels in the X-Subject-Token response header rather than the body, so
        // it is copied onto the parsed bean before returning.
        tokenResponse.setXSubjectToken(response.getHeader("X-Subject-Token"));
        return tokenResponse;
    }
}
