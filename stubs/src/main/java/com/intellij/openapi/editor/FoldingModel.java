// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.FoldingModel: the fold regions of an editor.
package com.intellij.openapi.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.huawei.stubs.ide.EditorImpl;

public class FoldingModel {
    private final List<FoldRegion> regions = new CopyOnWriteArrayList<>();

    public FoldingModel(EditorImpl editor) {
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
