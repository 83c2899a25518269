/*
 * Serves the page's own host from classpath files and leaves all other requests to the network.
 * For each request, CEF asks getResourceRequestHandler. It compares the lowercased host of the
 * request with the page's host: on a match it returns an adapter that builds a
 * LocalResourceHandler for resourcePath of the URL, and otherwise it returns null. Each
 * LocalResourceHandler is driven in order: processRequest opens the stream, getResponseHeaders
 * sets the status and type, and readResponse is called repeatedly until it returns false. cancel
 * may end this early. The open stream is the only state shared across these calls.
 */
package com.huawei.snap.chat.jcefseries.browser.local;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefCallback;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地网页资源请求处理类
 *
 * Answers the browser's requests to the host of the page it was made for from the plug-in's resources
 * (folder {@link URLConstants#RESOURCE_DIR}); requests to any other host go to the network as usual.
 */
public class LocalRequestHandler extends CefRequestHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(LocalRequestHandler.class);

    /**
     * Keyed by lowercased file extension; any extension not listed is served as text/plain.
     */
    private static final Map<String, String> MIME_TYPES = Map.of(
        "html", "text/html",
        "js", "text/javascript",
        "css", "text/css",
        "json", "application/json",
        "svg", "image/svg+xml",
        "png", "image/png",
        "woff2", "font/woff2");

    /**
     * Null when the page URL has no host or fails to parse; then nothing matches and every request
     * goes to the network.
     */
    private final String host;

    /**
     * 本地网页资源请求处理类
     *
     * @param pageUrl the page served, e.g. {@link URLConstants#HOME_PAGE}; requests to its host are answered locally
     */
    public LocalRequestHandler(String pageUrl) {
        this.host = hostOf(pageUrl);
    }

    @Override
    public CefResourceRequestHandler getResourceRequestHandler(CefBrowser browser, CefFrame frame, CefRequest request,
        boolean isNavigation, boolean isDownload, String requestInitiator, BoolRef disableDefaultHandling) {
        // Only the host is compared, so a different scheme or port on the same host is also served
        // locally.
        if (host == null || !host.equals(hostOf(request.getURL()))) {
            return null;
        }
        return new CefResourceRequestHandlerAdapter() {
            @Override
            public CefResourceHandler getResourceHandler(CefBrowser cefBrowser, CefFrame cefFrame,
                CefRequest cefRequest) {
                return new LocalResourceHandler(resourcePath(cefRequest.getURL()));
            }
        };
    }

    /**
     * Maps "http://snap/chat/index.html?x=1" to "webview/chat/index.html".
     *
     * @param url requested url
     * @return classpath resource path
     */
    static String resourcePath(String url) {
        String path;
        try {
            path = new URI(url).getPath();
        } catch (URISyntaxException e) {
            path = null;
        }
        if (path == null || path.isEmpty() || "/".equals(path)) {
            path = "/index.html";
        }
        return URLConstants.RESOURCE_DIR + path;
    }

    /**
     * new URI(null) throws NullPointerException, which is caught so a null URL gives null;
     * lowercasing lets "SNAP" match "snap".
     */
    private static String hostOf(String url) {
        try {
            String hostName = new URI(url).getHost();
            return hostName == null ? null : hostName.toLowerCase(Locale.ROOT);
        } catch (URISyntaxException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Streams one classpath resource to the browser; a missing resource is answered with 404.
     */
    private static class LocalResourceHandler extends CefResourceHandlerAdapter {
        private final String path;

        /**
         * Null before processRequest, when the resource is missing, and after close; the later
         * steps read null as "answer 404" or "no more data".
         */
        private InputStream inputStream;

        LocalResourceHandler(String path) {
            this.path = path;
        }

        @Override
        public boolean processRequest(CefRequest request, CefCallback callback) {
            // Class loader paths take no leading slash, which the folder prefix from resourcePath
            // guarantees.
            inputStream = LocalRequestHandler.class.getClassLoader().getResourceAsStream(path);
            if (inputStream == null) {
                log.warn("Local resource not found: {}", path);
            }
            // Continue is called even when nothing was found, so the header step still runs and
            // answers 404 instead of the request being cancelled.
            callback.Continue();
            return true;
        }

        @Override
        public void getResponseHeaders(CefResponse response, IntRef responseLength, StringRef redirectUrl) {
            if (inputStream == null) {
                response.setStatus(404);
                response.setStatusText("Not Found");
                responseLength.set(0);
                return;
            }
            // For "webview/chat/index.html" this gives "html". With no dot, lastIndexOf returns -1
            // and the whole path is used, which falls back to text/plain.
            String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            response.setMimeType(MIME_TYPES.getOrDefault(extension, "text/plain"));
            response.setStatus(200);
            // -1 means the length is unknown, so CEF keeps calling readResponse until it returns
            // false.
            responseLength.set(-1);
        }

        @Override
        public boolean readResponse(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefCallback callback) {
            if (inputStream == null) {
                return false;
            }
            try {
                // A read of 0 or -1 ends the response and closes the stream at once.
                int read = inputStream.read(dataOut, 0, bytesToRead);
                if (read <= 0) {
                    close();
                    return false;
                }
                bytesRead.set(read);
                return true;
            } catch (IOException e) {
                log.warn("Read local resource {} failed: {}", path, e.getMessage());
                close();
                return false;
            }
        }

        @Override
        public void cancel() {
            close();
        }

        /**
         * Clearing the field makes repeat calls harmless, such as cancel after the stream has
         * already ended.
         */
        private void close() {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.debug("Close local resource failed: {}", e.getMessage());
                }
                inputStream = null;
            }
        }
    }
}
