/*
 * Checks that SseClient closes its HTTP client after its one request fails, for both the
 * asynchronous stream call and the blocking request call. Each body runs in ToolkitSandbox. It
 * targets a loopback port that was free a moment earlier, so the connection is refused locally
 * instead of waiting on a remote host.
 */
package com.huawei.toolkit;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.toolkit.sse.SseClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Requests of the SSE client to a server that is down: each client is closed once its one request has failed.
 */
class SseClientTest {
    @Test
    void failedStreamClosesItsClient() throws Throwable {
        ToolkitSandbox.run(FailedStream.class);
    }

    @Test
    void failedCodebaseRequestClosesItsClient() throws Throwable {
        ToolkitSandbox.run(FailedCodebaseRequest.class);
    }

    /** An address where no server listens any more. */
    static String downServerUrl() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/chat";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class FailedStream implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            SseClient client = new SseClient("POST", downServerUrl());
            // The error callback completes this future, so the test can wait for the failure with
            // a time limit.
            CompletableFuture<Throwable> error = new CompletableFuture<>();
            // The data callback does nothing because no data can arrive; only the error path is
            // under test.
            client.withBodyAsString("{}").execute(buffer -> { }, error::complete, "chat");
            try {
                // Fails if no error is reported within 20 seconds.
                assertNotNull(error.get(20, TimeUnit.SECONDS));
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                throw new IllegalStateException(e);
            }
            // Polled for up to 20 seconds, because the stream runs asynchronously and the client
            // may close after the error callback has fired.
            assertTrue(ToolkitSandbox.eventually(() -> client.getHttpClient().isClosed()));
        }
    }

    public static class FailedCodebaseRequest implements Consumer<Path> {
        @Override
        public void accept(Path configDir) {
            SseClient client = new SseClient("POST", downServerUrl());
            // The blocking call returns null when the request fails. Its client must already be
            // closed when it returns, so no polling is needed.
            assertNull(client.withBodyAsString("{}").executeRequest());
            assertTrue(client.getHttpClient().isClosed());
        }
    }
}
