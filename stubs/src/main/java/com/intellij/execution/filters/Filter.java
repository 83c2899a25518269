// Stand-in for the IntelliJ Platform's com.intellij.execution.filters.Filter: finds links in console output.
package com.intellij.execution.filters;

public interface Filter {
    /** A link found in a console line. */
    class ResultItem {
        private final int highlightStartOffset;
        private final int highlightEndOffset;
        private final Object hyperlinkInfo;

        public ResultItem(int highlightStartOffset, int highlightEndOffset, Object hyperlinkInfo) {
            this.highlightStartOffset = highlightStartOffset;
            this.highlightEndOffset = highlightEndOffset;
            this.hyperlinkInfo = hyperlinkInfo;
        }

        public int getHighlightStartOffset() {
            return highlightStartOffset;
        }

        public int getHighlightEndOffset() {
            return highlightEndOffset;
        }

        public Object getHyperlinkInfo() {
            return hyperlinkInfo;
        }
    }
}
