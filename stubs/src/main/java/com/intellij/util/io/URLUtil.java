// Stand-in for the IntelliJ Platform's com.intellij.util.io.URLUtil: URL helpers.
package com.intellij.util.io;

import java.nio.charset.StandardCharsets;

public final class URLUtil {
    private URLUtil() {
    }

    public static String encodeURIComponent(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
            .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }
}
