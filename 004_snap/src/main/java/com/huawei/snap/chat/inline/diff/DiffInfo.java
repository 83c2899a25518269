package com.huawei.snap.chat.inline.diff;

import com.intellij.diff.comparison.ComparisonManager;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.progress.EmptyProgressIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One changed block between the text the inline chat started from (left) and the text now in the
 * editor (right). Line numbers are relative to the two texts, not to the document.
 */
public class DiffInfo {
    private static final Logger log = LoggerFactory.getLogger(DiffInfo.class);

    private static final TextAttributesKey ADDED_KEY = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED");

    private static final TextAttributesKey DELETED_KEY = TextAttributesKey.createTextAttributesKey("DIFF_DELETED");

    private static final TextAttributesKey UPDATED_KEY = TextAttributesKey.createTextAttributesKey("DIFF_MODIFIED");

    /**
     * Kind of a changed block: lines only on the right, only on the left, or replaced.
     */
    public enum ChangeType {
        ADDED,
        DELETED,
        UPDATED
    }

    private final LineFragment lineFragment;

    private final ChangeType changeType;

    /**
     * The left-hand lines of the block, with their line breaks ("" for an added block).
     */
    private final String left;

    /**
     * The right-hand lines of the block for an added or updated block; the removed left-hand lines
     * for a deleted block, which is the text a decline puts back.
     */
    private final String line;

    public DiffInfo(LineFragment lineFragment, String leftText, String rightText) {
        this.lineFragment = lineFragment;
        this.left = leftText.substring(lineFragment.getStartOffset1(), lineFragment.getEndOffset1());
        String right = rightText.substring(lineFragment.getStartOffset2(), lineFragment.getEndOffset2());
        if (lineFragment.getStartLine1() == lineFragment.getEndLine1()) {
            this.changeType = ChangeType.ADDED;
            this.line = right;
        } else if (lineFragment.getStartLine2() == lineFragment.getEndLine2()) {
            this.changeType = ChangeType.DELETED;
            this.line = left;
        } else {
            this.changeType = ChangeType.UPDATED;
            this.line = right;
        }
    }

    /**
     * Line diff of two texts, or null when the comparison fails.
     *
     * @param leftText the initial text
     * @param rightText the current text
     * @return changed blocks in text order
     */
    @Nullable
    public static List<DiffInfo> getDiff(String leftText, String rightText) {
        try {
            List<LineFragment> fragments = ComparisonManager.getInstance()
                .compareLines(leftText, rightText, ComparisonPolicy.DEFAULT, new EmptyProgressIndicator());
            List<DiffInfo> diffs = new ArrayList<>();
            for (LineFragment fragment : fragments) {
                diffs.add(new DiffInfo(fragment, leftText, rightText));
            }
            return diffs;
        } catch (RuntimeException e) {
            log.warn("Inline chat diff failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Colour key of the block in the editor scheme.
     *
     * @return key by change type
     */
    public TextAttributesKey colorKey() {
        switch (changeType) {
            case ADDED:
                return ADDED_KEY;
            case DELETED:
                return DELETED_KEY;
            default:
                return UPDATED_KEY;
        }
    }

    /**
     * The block's lines as shown to the user: the right-hand lines, or the removed ones for a deleted
     * block. The empty piece after a final line break is not a line.
     *
     * @return lines without line breaks
     */
    public List<String> getLines() {
        List<String> lines = new ArrayList<>(List.of(line.split("\n", -1)));
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    public LineFragment getLineFragment() {
        return lineFragment;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getLeft() {
        return left;
    }

    public String getLine() {
        return line;
    }

    /**
     * Two blocks are the same change when they replace the same left-hand lines with the same text.
     * The right-hand position is left out: it moves when an earlier block is declined.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DiffInfo)) {
            return false;
        }
        DiffInfo other = (DiffInfo) o;
        return changeType == other.changeType
            && lineFragment.getStartLine1() == other.lineFragment.getStartLine1()
            && lineFragment.getEndLine1() == other.lineFragment.getEndLine1()
            && left.equals(other.left) && line.equals(other.line);
    }

    @Override
    public int hashCode() {
        return Objects.hash(changeType, lineFragment.getStartLine1(), lineFragment.getEndLine1(), left, line);
    }

    @Override
    public String toString() {
        return changeType + " " + lineFragment;
    }
}
