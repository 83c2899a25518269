// Stand-in for the IntelliJ Platform's com.intellij.diff.requests.DiffRequest: what a diff window shows.
package com.intellij.diff.requests;

public abstract class DiffRequest {
    public abstract String getTitle();
}
