// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.FoldingModel: the fold regions of an editor.
package com.intellij.openapi.editor;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.huawei.stubs.ide.EditorImpl;

public class FoldingModel {
    private final List<FoldRegion> regions = new CopyOnWriteArrayList<>();

    public FoldingModel(EditorImpl editor) {
    }

    /** A new region, expanded until {@code setExpanded(false)}; the regions stay sorted by start, outer ones first. */
    public FoldRegion addFoldRegion(int startOffset, int endOffset, String placeholderText) {
        FoldRegion region = new FoldRegion(startOffset, endOffset, placeholderText);
        regions.add(region);
        regions.sort(Comparator.comparingInt(FoldRegion::getStartOffset)
            .thenComparing(Comparator.comparingInt(FoldRegion::getEndOffset).reversed()));
        return region;
    }

    public FoldRegion[] getAllFoldRegions() {
        return regions.toArray(new FoldRegion[0]);
    }

    public FoldRegion getCollapsedRegionAtOffset(int offset) {
        for (FoldRegion region : regions) {
            if (!region.isExpanded() && region.getStartOffset() <= offset && offset < region.getEndOffset()) {
                return region;
            }
        }
        return null;
    }

    public void runBatchFoldingOperation(Runnable operation) {
        operation.run();
    }
}
