/*
 * A Node whose type every constructor sets to NodeType.COMMIT. It carries a revision string, a
 * message, author fields, a date string, three Person links and a list of parent commits. Equality
 * and hashing are left to Node.
 */
package com.huawei.codebot.db.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 		entity Commit node
 */

public class Commit extends Node {
    /** commit's id (revision) */
    private String commitID;

    /** the commit log message */
    private String logMessage;

    /** the account identifier of the author, not a display name */
    private String authorID;

    /** the author display name of the user */
    private String authorDisplayName = null;

    /** the date of the commit */
    private String date;


    private Person author;

    private Person committer;

    private Person patchSetUploader;

    /**
     * Starts empty and non-null, so addParentCommit works without a prior setParentCommits call.
     */
    private List<Commit> parentCommits = new ArrayList<>();


    public List<Commit> getParentCommits() {
        return parentCommits;
    }

    public void setParentCommits(List<Commit> parentCommits) {
        this.parentCommits = parentCommits;
    }

    public Person getCommitter() {
        return committer;
    }

    public void setCommitter(Person committer) {
        this.committer = committer;
    }

    public Person getPatchSetUploader() {
        return patchSetUploader;
    }

    public void setPatchSetUploader(Person patchSetUploader) {
        this.patchSetUploader = patchSetUploader;
    }

    /**
     * Appends to the current list, which after setParentCommits is the caller's own list; if null
     * was set there, this throws NullPointerException.
     */
    public void addParentCommit(Commit parentCommit){
        parentCommits.add(parentCommit);
    }

    public String getCommitID() {
        return commitID;
    }

    public void setCommitID(String commitID) {
        this.commitID = commitID;
    }

    public Person getAuthor() {
        return author;
    }

    public void setAuthor(Person author) {
        this.author = author;
    }

    /**
     * Sets only the revision and the type; identityName keeps whatever Node gives it, unlike in
     * the five-argument constructor.
     */
    public Commit(String revision) {
        this.commitID = revision;
        type = NodeType.COMMIT;
    }

    public Commit(String revision, String message) {
        this.commitID = revision;
        logMessage = message;
        type = NodeType.COMMIT;
    }

    /**
     * Arguments run message first and revision last, the reverse of the other constructors. The
     * author string fills authorID, not the author Person field, and identityName is set to the
     * revision.
     */
    public Commit(String message, String author, String authorDisplayName, String date, String revision) {
        this.commitID = revision;
        this.logMessage = message;
        this.authorID = author;
        this.authorDisplayName = authorDisplayName;
        this.date = date;
        type = NodeType.COMMIT;
        // identity name is the same with rev
        identityName = revision;
    }


    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getAuthorID() {
        return authorID;
    }

    public void setAuthorID(String authorID) {
        this.authorID = authorID;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public void setAuthorDisplayName(String authorDisplayName) {
        this.authorDisplayName = authorDisplayName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Delegates to Node, so two commits compare by Node's rules rather than by commitID.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Delegates to Node as well, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {

        return super.hashCode();
    }


}
