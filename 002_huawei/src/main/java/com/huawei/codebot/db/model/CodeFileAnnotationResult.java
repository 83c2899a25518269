/*
 * Bundles four collections: two maps from Integer to String, a list of strings, and a map from
 * String to Commit, which clearFileAnnotations empties together.
 */
package com.huawei.codebot.db.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeFileAnnotationResult {
    private Map<Integer, String> authLines = new HashMap<>();
    private List<String> authList = new ArrayList<>();
    private Map<Integer, String> codeCommitRevisionIDLines = new HashMap<>();
    private Map<String, Commit> codeCommitObjects = new HashMap<>();

    /**
     * Stores the caller's collections by reference, so changes on either side are shared; any
     * argument may be null.
     */
    public CodeFileAnnotationResult(Map<Integer, String> authLines, List<String> authList,
                                     Map<Integer, String> codeCommitRevisionIDLines,
                                     Map<String, Commit> codeCommitObjects) {
        this.authLines = authLines;
        this.authList = authList;
        this.codeCommitRevisionIDLines = codeCommitRevisionIDLines;
        this.codeCommitObjects = codeCommitObjects;
    }

    public CodeFileAnnotationResult(){
    }

    /**
     * Empties each collection in place instead of replacing it, and skips null ones. After the
     * four-argument constructor, this also empties the caller's collections.
     */
    public void clearFileAnnotations(){

        if(authLines != null) {
            authLines.clear();
        }

        if(authList !=null){
            authList.clear();
        }

        if(codeCommitRevisionIDLines !=null){
            codeCommitRevisionIDLines.clear();
        }
        if(codeCommitObjects !=null){
            codeCommitObjects.clear();
        }
    }

}
