// Stand-in for JCEF's org.cef.misc.IntRef: an int a handler sets for its caller.
package org.cef.misc;

public class IntRef {
    private int value;

    public void set(int value) {
        this.value = value;
    }
}
