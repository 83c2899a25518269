// Stand-in for the IntelliJ Platform's com.intellij.diff.requests.SimpleDiffRequest: a diff of two sides.
package com.intellij.diff.requests;

import java.util.Arrays;
import java.util.List;

import com.intellij.diff.contents.DiffContent;

public class SimpleDiffRequest extends DiffRequest {
    private final String title;
    private final List<DiffContent> contents;
    private final List<String> titles;

    public SimpleDiffRequest(String title, DiffContent content1, DiffContent content2, String title1, String title2) {
        this.title = title;
        this.contents = Arrays.asList(content1, content2);
        this.titles = Arrays.asList(title1, title2);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public List<DiffContent> getContents() {
        return contents;
    }

    public List<String> getContentTitles() {
        return titles;
    }
}
