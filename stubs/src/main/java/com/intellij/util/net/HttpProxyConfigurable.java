// Stand-in for the IntelliJ Platform's com.intellij.util.net.HttpProxyConfigurable: the proxy settings page.
package com.intellij.util.net;

public class HttpProxyConfigurable {
}
