/*
 * Turns each inlay message of a request into a default editor inlay, keeping the message order and
 * each message's type, index and text.
 */
package com.huawei.snap.code.completions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 编辑器嵌入工具类
 */
public class EditorInlayUtil {
    @NotNull
    public static List<SpiritEditorInlay> createEditorInlays(@NotNull EditorRequest request,
                                                             @NotNull List<InlayMessage> inlayMessages) {
        // When the request was proactively triggered, every created inlay gets the mid-line check
        // flag set. The fourth constructor argument is 0 for every inlay.
        boolean checkMidLine = request.getProactivelyTrigger();
        return inlaysOf(inlayMessages, checkMidLine);
    }

    private static ArrayList<SpiritEditorInlay> inlaysOf(@NotNull List<InlayMessage> messages, boolean checkMidLine) {
        ArrayList<SpiritEditorInlay> spiritEditorInlays = new ArrayList<>();
        for (InlayMessage inlayMessage : messages) {
            spiritEditorInlays.add(
                    new DefaultSpiritEditorInlay(inlayMessage.getType(), inlayMessage.getIndex(), inlayMessage.getText(),
                            0, checkMidLine));
        }
        return spiritEditorInlays;
    }

}
