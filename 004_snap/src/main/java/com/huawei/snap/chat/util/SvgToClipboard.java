/*
 * Turns a list of byte values sent by the page into SVG text, optionally writes a background
 * colour into the root element's style, and puts the result on the IDE clipboard. The text is
 * wrapped in a transferable that offers it both as an image/svg+xml stream and as a plain string,
 * so a paste target can take whichever it reads.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.ide.CopyPasteManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 将网页生成的SVG图片复制到剪贴板
 *
 * The page hands the picture as the bytes of an SVG document; it goes to the clipboard as an SVG image
 * (image/svg+xml) and as text, with the theme's background colour set on the root element.
 */
public final class SvgToClipboard {
    private static final DataFlavor SVG_FLAVOR = new DataFlavor("image/svg+xml;class=java.io.InputStream", "SVG");

    private static final Pattern STYLE_ATTR = Pattern.compile("\\sstyle\\s*=\\s*[\"']");

    private SvgToClipboard() {
    }

    /**
     * Copy the picture.
     *
     * @param svgData bytes of the SVG document, one per entry
     * @param themeColor background colour, may be blank
     */
    public static void copySvgToClipboard(List<Integer> svgData, String themeColor) {
        // Each entry is narrowed with byteValue, so only its low eight bits count: 200 and -56
        // give the same byte.
        byte[] bytes = new byte[svgData.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = svgData.get(i).byteValue();
        }
        String svg = new String(bytes, StandardCharsets.UTF_8);
        int rootStart = svg.indexOf("<svg");
        // Input without an opening svg tag is refused before anything reaches the clipboard.
        if (rootStart < 0) {
            throw new IllegalArgumentException("Not an SVG document");
        }
        if (StringUtils.isNotBlank(themeColor)) {
            int insertAt = rootStart + "<svg".length();
            int rootEnd = svg.indexOf('>', insertAt);
            // The search for an existing style attribute is confined to the root start tag, from
            // just after "<svg" to its first '>', or to the end of the text when no '>' follows.
            Matcher style = STYLE_ATTR.matcher(svg).region(insertAt, rootEnd < 0 ? svg.length() : rootEnd);
            if (style.find()) {
                // The colour goes first inside the existing value: style="fill:red" with #fff
                // becomes style="background-color:#fff;fill:red".
                svg = svg.substring(0, style.end()) + "background-color:" + themeColor + ";" + svg.substring(style.end());
            } else {
                // Without a style attribute in the root tag, one is added right after "<svg".
                svg = svg.substring(0, insertAt) + " style=\"background-color:" + themeColor + "\"" + svg.substring(insertAt);
            }
        }
        CopyPasteManager.getInstance().setContents(new SvgTransferable(svg));
    }

    private static final class SvgTransferable implements Transferable {
        private final String svg;

        SvgTransferable(String svg) {
            this.svg = svg;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {SVG_FLAVOR, DataFlavor.stringFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return SVG_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (SVG_FLAVOR.equals(flavor)) {
                // A new stream is built on each call, so the image flavour can be read more than
                // once.
                return new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8));
            }
            if (DataFlavor.stringFlavor.equals(flavor)) {
                return svg;
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
