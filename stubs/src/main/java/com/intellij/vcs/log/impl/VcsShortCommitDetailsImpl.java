// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.impl.VcsShortCommitDetailsImpl: a commit's id, parents, time and author.
package com.intellij.vcs.log.impl;

import java.util.List;

import com.intellij.vcs.log.Hash;
import com.intellij.vcs.log.VcsUser;

public class VcsShortCommitDetailsImpl {
    private final Hash id;
    private final List<Hash> parents;
    private final long commitTime;
    private final VcsUser author;
    private final String fullMessage;

    public VcsShortCommitDetailsImpl(Hash id, List<Hash> parents, long commitTime, VcsUser author, String fullMessage) {
        this.id = id;
        this.parents = parents;
        this.commitTime = commitTime;
        this.author = author;
        this.fullMessage = fullMessage;
    }

    public Hash getId() {
        return id;
    }

    public List<Hash> getParents() {
        return parents;
    }

    public long getCommitTime() {
        return commitTime;
    }

    public VcsUser getAuthor() {
        return author;
    }

    public String getFullMessage() {
        return fullMessage;
    }
}
