// Stand-in for JCEF's org.cef.misc.BoolRef: a boolean a handler sets for its caller.
package org.cef.misc;

public class BoolRef {
    private boolean value;

    public void set(boolean value) {
        this.value = value;
    }
}
