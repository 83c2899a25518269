// Stand-in for the IntelliJ Platform's com.intellij.util.text.VersionComparatorUtil: compares version strings part by part.
package com.intellij.util.text;

public final class VersionComparatorUtil {
    private VersionComparatorUtil() {
    }

    public static int compare(String v1, String v2) {
        String[] a = v1 == null ? new String[0] : v1.split("[.\\-_ ]");
        String[] b = v2 == null ? new String[0] : v2.split("[.\\-_ ]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                c = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            } else {
                // Plain string order; the platform ranks words such as alpha, beta and rc
                // specially.
                c = x.compareTo(y);
            }
            if (c != 0) {
                return Integer.signum(c);
            }
        }
        return 0;
    }
}
