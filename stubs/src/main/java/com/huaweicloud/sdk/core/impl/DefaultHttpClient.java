// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.impl.DefaultHttpClient: sends an HttpRequest with the
// JDK HTTP client (proxy from HttpConfig) and reads the whole answer into an HttpResponse.
package com.huaweicloud.sdk.core.impl;

import com.huaweicloud.sdk.core.exception.ConnectionException;
import com.huaweicloud.sdk.core.exception.HostUnreachableException;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.FormDataFilePart;
import com.huaweicloud.sdk.core.http.FormDataPart;
import com.huaweicloud.sdk.core.http.HttpConfig;
import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Synchronous and asynchronous HTTP calls.
 */
public class DefaultHttpClient {
    /**
     * Headers the JDK client sets itself and refuses from callers.
     */
    private static final Set<String> RESTRICTED = Set.of("host", "content-length", "connection", "expect", "upgrade");

    private final HttpClient client;

    private final HttpConfig config;

    public DefaultHttpClient(HttpConfig httpConfig) {
        this.config = httpConfig == null ? HttpConfig.getDefaultHttpConfig() : httpConfig;
        // The connect timeout is fixed at 30 seconds rather than taken from HttpConfig as the
        // SDK's client does, and HttpConfig's SSL flag has no effect here.
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NEVER);
        if (config.getProxyHost() != null && !config.getProxyHost().isEmpty()) {
            builder.proxy(ProxySelector.of(new InetSocketAddress(config.getProxyHost(), config.getProxyPort())));
            if (config.getProxyUsername() != null && !config.getProxyUsername().isEmpty()) {
                String password = config.getProxyPassword() == null ? "" : config.getProxyPassword();
                builder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(config.getProxyUsername(), password.toCharArray());
                    }
                });
            }
        }
        this.client = builder.build();
    }

    /**
     * Sends the request and waits for the answer.
     *
     * @throws SdkException on a transport failure
     */
    public HttpResponse syncInvokeHttp(HttpRequest request) {
        try {
            return asyncInvokeHttp(request).join();
        } catch (CompletionException e) {
            throw e.getCause() instanceof SdkException ? (SdkException) e.getCause() : new SdkException(e);
        }
    }

    /**
     * Sends the request; the future fails with an SdkException on a transport failure.
     */
    public CompletableFuture<HttpResponse> asyncInvokeHttp(HttpRequest request) {
        java.net.http.HttpRequest jdkRequest;
        try {
            jdkRequest = toJdkRequest(request);
        } catch (IOException | IllegalArgumentException e) {
            return CompletableFuture.failedFuture(new SdkException(e));
        }
        return client.sendAsync(jdkRequest, java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .handle((response, error) -> {
                if (error != null) {
                    throw new CompletionException(toSdkException(request, error));
                }
                return new HttpResponse(response.statusCode(), response.headers().map(), response.body());
            });
    }

    private java.net.http.HttpRequest toJdkRequest(HttpRequest request) throws IOException {
        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(request.getUrl()))
            .timeout(Duration.ofSeconds(config.getTimeoutSeconds()));
        request.getHeaders().forEach((key, value) -> {
            if (!RESTRICTED.contains(key.toLowerCase()) && value != null) {
                builder.setHeader(key, value);
            }
        });
        java.net.http.HttpRequest.BodyPublisher publisher;
        if (!request.getFormDataParts().isEmpty()) {
            String boundary = "----stand-in-" + UUID.randomUUID();
            publisher = java.net.http.HttpRequest.BodyPublishers.ofByteArray(multipart(request.getFormDataParts(),
                boundary));
            builder.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        } else if (request.getBodyAsString() != null) {
            publisher = java.net.http.HttpRequest.BodyPublishers.ofString(request.getBodyAsString());
        } else if (request.getBody() != null) {
            InputStream body = request.getBody();
            publisher = java.net.http.HttpRequest.BodyPublishers.ofInputStream(() -> body);
        } else {
            publisher = java.net.http.HttpRequest.BodyPublishers.noBody();
        }
        if (request.getFormDataParts().isEmpty()) {
            String contentType = request.getContentType() != null ? request.getContentType()
                : request.getHeader("Content-Type");
            builder.setHeader("Content-Type", contentType != null ? contentType : "application/json");
        }
        return builder.method(request.getMethod().name(), publisher).build();
    }

    private static byte[] multipart(Map<String, FormDataPart<?>> parts, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, FormDataPart<?>> entry : parts.entrySet()) {
            out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            FormDataPart<?> part = entry.getValue();
            if (part instanceof FormDataFilePart) {
                FormDataFilePart file = (FormDataFilePart) part;
                out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                    + file.getFilename() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
                try (InputStream in = file.getValue()) {
                    in.transferTo(out);
                }
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + part.getValue())
                    .getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static SdkException toSdkException(HttpRequest request, Throwable error) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        String message = "Failed to call " + request.getEndpoint() + ": " + cause;
        if (cause instanceof ConnectException || cause instanceof UnknownHostException) {
            return new HostUnreachableException(message, cause);
        }
        if (cause instanceof IOException) {
            return new ConnectionException(message, cause);
        }
        return new SdkException(message, cause);
    }
}
