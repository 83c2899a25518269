/*
 * A Node whose type is PROJECT and whose identityName is its name. It holds a path, file counts, a
 * status code, optional repository details and a time string. All of these are set only by
 * constructors, since the class has no setters. Equality and hashing depend on the project name
 * alone.
 */
package com.huawei.codebot.db.model;

/**
 * entity Project node
 */

public class Project extends Node {

    private String projectName;

    /** project path info, it is the whole path*/
    private String projectPath;

    /** total file number under the project path */
    private int totalFileNum;

    /** the detail file num info*/
    private String detailFileNum;

    /** one of the ProjectStatus codes */
    private int status;

    private String repoUrl;

    private String branchName;

    private String revisionNumber;

    private String time = null;

    /**
     * The only constructor that sets repoUrl, branchName and revisionNumber; the others leave them
     * null.
     */
    public Project(String projectName, String projectPath, String repoUrl, String branchName, String revisionNumber,
                   int totalFileNum, String detailFileNum, int status, String time) {
        this.projectName = projectName;
        this.projectPath = projectPath;
        this.repoUrl = repoUrl;
        this.branchName = branchName;
        this.revisionNumber = revisionNumber;
        this.totalFileNum = totalFileNum;
        this.detailFileNum = detailFileNum;
        this.status = status;
        type = NodeType.PROJECT;
        identityName = projectName;
        this.time = time;
    }

    public Project(String projectName, String projectPath, int totalFileNum, String detailFileNum, int status, String time) {
        this.projectName = projectName;
        this.projectPath = projectPath;
        this.totalFileNum = totalFileNum;
        this.detailFileNum = detailFileNum;
        this.status = status;
        type = NodeType.PROJECT;
        identityName = projectName;
        this.time = time;
    }


    /**
     * Leaves time null, as well as the repository fields.
     */
    public Project(String projectName, String projectPath, int totalFileNum, String detailFileNum, int status) {
        this.projectName = projectName;
        this.projectPath = projectPath;
        this.totalFileNum = totalFileNum;
        this.detailFileNum = detailFileNum;
        this.status = status;
        type = NodeType.PROJECT;
        identityName = projectName;
    }

    /**
     * Uses only projectName, matching equals: the result is 31 times 1 plus the name's hash, or 31
     * when the name is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((projectName == null) ? 0 : projectName.hashCode());
        return result;
    }

    /**
     * Two projects are equal when their names are equal or both null, whatever their path,
     * revision or status. The getClass test means a subclass instance never equals a plain
     * Project. A HashSet therefore keeps one Project per name.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        if (getClass() != obj.getClass()) {
			return false;
		}
        if(obj instanceof Project){
            Project other = (Project) obj;
            if (projectName == null) {
                if (other.projectName != null) {
					return false;
				}
            } else if (!projectName.equals(other.projectName)) {
				return false;
			}
        }
        return true;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public int getTotalFileNum() {
        return totalFileNum;
    }

    public String getDetailFileNum() {
        return detailFileNum;
    }

    public int getStatus() {
        return status;
    }

    public String getTime(){
        return time;
    }

    public String getRepoUrl(){
        return repoUrl;
    }

    public String getBranchName(){
        return branchName;
    }

    public String getRevisionNumber(){
        return revisionNumber;
    }
}
