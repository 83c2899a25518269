/*
 * Holds one proposed fix for a horizontal-space defect: the column span to replace, the
 * replacement text, the defect message and a skip flag, all set in the constructors and only read
 * afterwards.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.horizonspacefixer;

public class DefectContextForFix {
    public static final String FIX_FLAG = "fix_flag";
    private String fixedSnippet;
    private String defectMsg;
    private int startColIndex;
    private int endColIndex;
    // 修复后片段与原片段的长度差
    private int diff;
    private boolean skipFix;

    public DefectContextForFix(int startColIndex, int endColIndex, String fixedSnippet, String defectMsg){
        this.startColIndex = startColIndex;
        this.endColIndex = endColIndex;
        this.fixedSnippet = fixedSnippet;
        this.defectMsg = defectMsg;
        // For columns 4 to 7 and snippet "a + b", diff is 5 - 3 = 2.
        this.diff = fixedSnippet.length() - (this.endColIndex - this.startColIndex);
        this.skipFix = false;
    }

    public DefectContextForFix(boolean skip, String defectMsg){
        // Here diff is 0, because an empty snippet replaces an empty span.
        this(-1, -1, "", defectMsg);
        this.skipFix = skip;
    }

    public String getDefectMsg() {
        return defectMsg;
    }

    public String getFixedSnippet() {
        return fixedSnippet;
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
