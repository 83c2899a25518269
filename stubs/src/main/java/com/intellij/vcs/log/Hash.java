// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.Hash: a commit hash.
package com.intellij.vcs.log;

public interface Hash {
    String asString();
}
