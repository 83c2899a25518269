/*
 * Pairs generated text with the lsp4j Range it applies to, both replaceable through setters.
 */
package com.huawei.fixbot.snap.postprocess.model;

import org.eclipse.lsp4j.Range;

public class TargetSnippet {
    private String generatedContext;
    private Range range;

    /**
     * Keeps the passed Range object itself without checks, so later edits to that Range show
     * through here.
     */
    public TargetSnippet(String generatedContext, Range range) {
        this.generatedContext = generatedContext;
        this.range = range;
    }

    public String getGeneratedContext() {
        return this.generatedContext;
    }

    public void setGeneratedContext(String generatedContext) {
        this.generatedContext = generatedContext;
    }

    public Range getRange() {
        return this.range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

}
