package com.huawei.codebot.db.model;

/**
 *  entity Person node
 */

public class Person extends Node {

    /** indicates the numbers of lines in code files authored by this person*/
    private int authoredLineNumber = 0;

    /** indicates the final ranking score of this person */
    private double rankingScore = 0.0;

    /** the person's account id in the system */
    private String systemAccountID;

    /** the url of the system */
    private String systemURL;

    /** the system type */
    private String systemType;

    /** email address of the person */
    private String email;

    /** official staff id */
    private String staffID;

    /** the staff's department */
    private String department;

    /**
     * Stays zero until set; nothing in this class computes it.
     */
    public int getAuthoredLineNumber() {
        return authoredLineNumber;
    }

    public void setAuthoredLineNumber(int authoredLineNumber) {
        this.authoredLineNumber = authoredLineNumber;
    }

    public double getRankingScore() {
        return rankingScore;
    }

    public void setRankingScore(double rankingScore) {
        this.rankingScore = rankingScore;
    }

    /**
     * Sets only the node type. identityName and the other fields are left for setters or Node.
     */
    public Person(){
        type = NodeType.PERSON;
    }

    /**
     * Both identityName and staffID take systemAccountID, while the systemAccountID field itself
     * stays null until setSystemAccountID is called.
     */
    public Person(String email, String displayName, String systemAccountID, String department) {
        this.email = email;
        this.displayName = displayName;
        this.identityName = systemAccountID;
        this.staffID = systemAccountID;
        type = NodeType.PERSON;
        this.department = department;
    }

    public String getSystemAccountID() {
        return systemAccountID;
    }

    public void setSystemAccountID(String systemAccountID) {
        this.systemAccountID = systemAccountID;
    }

    public String getSystemURL() {
        return systemURL;
    }

    public void setSystemURL(String systemURL) {
        this.systemURL = systemURL;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStaffID() {
        return staffID;
    }

    public void setStaffID(String staffID) {
        this.staffID = staffID;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    /**
     * equals and hashCode both delegate to Node, so the two stay consistent with each other.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
