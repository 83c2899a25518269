/*
 * Holds the result of one shield-space check on a line: the column span to replace, the
 * replacement text, the defect message, and a skip flag. The length difference between the
 * replacement and the replaced span is computed once, in the main constructor. The two skip
 * constructors delegate to it with column -1 and an empty snippet, then overwrite skipFix.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.shieldspacefixer;

public class DefectContextForShieldFix {
    public static final String FIX_FLAG = "fix_flag";
    private int startColIndex;
    private int endColIndex;
    private String fixedSnippet;
    private String defectMsg;
    private int diff;
    private boolean skipFix;

    /**
     * diff lenght between after fixed snippet and raw code snippet
     *
     * @param startColIndex startColIndex
     * @param endColIndex   endColIndex
     * @param fixedSnippet  fixedSnippet
     * @param defectMsg     defectMsg
     */

    public DefectContextForShieldFix(int startColIndex, int endColIndex,
                           String fixedSnippet, String defectMsg) {
        this.startColIndex = startColIndex;
        this.endColIndex = endColIndex;
        this.fixedSnippet = fixedSnippet;
        this.defectMsg = defectMsg;
        // Positive when the fix lengthens the line. For example, span 4..7 (3 chars) replaced by
        // "a = b" (5 chars) gives diff 2, and an equal-length replacement gives 0.
        this.diff = fixedSnippet.length() - (endColIndex - startColIndex);
        this.skipFix = false;
    }

    public DefectContextForShieldFix(boolean skipFix, String defectMsg) {
        // With both columns -1 and an empty snippet, diff is 0 - (-1 - -1) = 0.
        this(-1, -1,
                "", defectMsg);
        this.skipFix = skipFix;
    }

    public DefectContextForShieldFix(boolean skipFix, int startColIndex, String defectMsg) {
        this(startColIndex, -1,
            "", defectMsg);
        this.skipFix = skipFix;        
    }
    
    public String getDefectMsg() {
        return defectMsg;
    }

    public String getFixedSnippet() {
        return fixedSnippet;
    }

    /**
     * The column setters do not recompute diff, so diff still reflects the span given at
     * construction.
     */
    public void setStartColIndex(int colIndex) {
        startColIndex = colIndex;
    }

    public void setEndColIndex(int colIndex) {
        endColIndex = colIndex;
    }

    public int getEndColIndex() {
        return endColIndex;
    }

    public int getStartColIndex() {
        return startColIndex;
    }

    public int getDiff() {
        return diff;
    }

    public boolean isSkipFix() {
        return skipFix;
    }
}
