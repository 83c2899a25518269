// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.auth.AKSKSigner: a plain HMAC-SHA256 request signature
// over method, path, sorted query, the signed headers and the body hash. The local stand-in server checks it with
// the same canonical form (see computeSignature).
package com.huaweicloud.sdk.core.auth;

import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AK/SK request signer.
 */
public final class AKSKSigner {
    public static final String ALGORITHM = "SDK-HMAC-SHA256";

    public static final String HEADER_DATE = "X-Sdk-Date";

    public static final String HEADER_CONTENT_SHA256 = "X-Sdk-Content-Sha256";

    public static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    /**
     * Headers the HTTP clients set themselves; they are never signed.
     */
    private static final Set<String> UNSIGNED_HEADERS = Set.of("authorization", "content-length", "connection",
        "expect", "upgrade", "user-agent", "accept-encoding", "transfer-encoding");

    private AKSKSigner() {
    }

    /**
     * Signs the request with the credential's AK/SK.
     *
     * @return the headers to add: X-Sdk-Date and Authorization
     */
    public static Map<String, String> sign(HttpRequest request, AbstractCredentials credentials) {
        String date = request.getHeader(HEADER_DATE);
        if (date == null) {
            date = ZonedDateTime.now(ZoneOffset.UTC).format(DATE_FORMAT);
        }
        URI uri = URI.create(request.getUrl());
        Map<String, String> signed = new TreeMap<>();
        request.getHeaders().forEach((key, value) -> {
            String name = key.toLowerCase(Locale.ROOT);
            if (!UNSIGNED_HEADERS.contains(name) && !"host".equals(name)) {
                signed.put(name, value == null ? "" : value.trim());
            }
        });
        signed.put("host", uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
        signed.put(HEADER_DATE.toLowerCase(Locale.ROOT), date);
        String payloadHash = request.getHeader(HEADER_CONTENT_SHA256);
        if (payloadHash == null) {
            String body = request.getBodyAsString();
            payloadHash = sha256Hex(body == null ? "" : body);
        }
        String signature = computeSignature(credentials.getSk(), request.getMethod().name(), uri.getPath(),
            queryOf(uri), signed, payloadHash, date);
        Map<String, String> result = new HashMap<>();
        result.put(HEADER_DATE, date);
        result.put("Authorization", ALGORITHM + " Access=" + credentials.getAk() + ", SignedHeaders="
            + String.join(";", signed.keySet()) + ", Signature=" + signature);
        return result;
    }

    /**
     * The signature of one request in canonical form.
     *
     * @param sk secret key
     * @param method HTTP method
     * @param path decoded URL path
     * @param query decoded query parameters
     * @param signedHeaders lower-case header names to trimmed values (host and x-sdk-date included)
     * @param payloadHash hex SHA-256 of the body, or UNSIGNED-PAYLOAD
     * @param date the X-Sdk-Date value
     * @return hex HMAC-SHA256 signature
     */
    public static String computeSignature(String sk, String method, String path, Map<String, List<String>> query,
        Map<String, String> signedHeaders, String payloadHash, String date) {
        TreeMap<String, String> headers = new TreeMap<>(signedHeaders);
        StringBuilder canonical = new StringBuilder();
        canonical.append(method).append('\n').append(path == null || path.isEmpty() ? "/" : path).append('\n');
        List<String> queryParts = new ArrayList<>();
        new TreeMap<>(query).forEach((key, values) -> values.stream().sorted()
            .forEach(value -> queryParts.add(key + "=" + value)));
        canonical.append(String.join("&", queryParts)).append('\n');
        headers.forEach((key, value) -> canonical.append(key).append(':').append(value).append('\n'));
        canonical.append(String.join(";", headers.keySet())).append('\n').append(payloadHash);
        String stringToSign = ALGORITHM + "\n" + date + "\n" + sha256Hex(canonical.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((sk == null ? "" : sk).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new SdkException(e);
        }
    }

    public static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new SdkException(e);
        }
    }

    /**
     * The decoded query parameters of a URI, in the form {@link #computeSignature} takes.
     */
    public static Map<String, List<String>> queryOf(URI uri) {
        Map<String, List<String>> query = new TreeMap<>();
        String rawQuery = uri.getQuery();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return query;
    }
}
