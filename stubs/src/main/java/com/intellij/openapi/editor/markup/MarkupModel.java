// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.MarkupModel: the highlighters of an editor.
package com.intellij.openapi.editor.markup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarkupModel {
    private final List<RangeHighlighter> highlighters = new CopyOnWriteArrayList<>();

    /** Highlights a whole line (the offsets are of that line's start). */
    public RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes attributes) {
        RangeHighlighter highlighter = new RangeHighlighter(line, line, attributes, layer);
        highlighters.add(highlighter);
        return highlighter;
    }

    public void removeHighlighter(RangeHighlighter highlighter) {
        highlighters.remove(highlighter);
    }

    public RangeHighlighter[] getAllHighlighters() {
        return highlighters.toArray(new RangeHighlighter[0]);
    }
}
