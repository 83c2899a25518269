// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.VcsUser: a commit author.
package com.intellij.vcs.log;

public interface VcsUser {
    String getName();

    String getEmail();
}
