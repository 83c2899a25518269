// Stand-in for JCEF's org.cef.misc.StringRef: a String a handler sets for its caller.
package org.cef.misc;

public class StringRef {
    private String value;

    public void set(String value) {
        this.value = value;
    }
}
