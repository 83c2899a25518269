/*
 * Reserves a fixed-size blank strip in the editor as a prompt inlay and paints no visible content
 * into it. The constructor picks a horizontal gap from the global editor font size, and
 * calcWidthInPixels turns that gap into the inlay width. paint works on a translated copy of the
 * caller's graphics and draws an empty string. Mouse events are only logged at debug level, and
 * getInlay returns whatever setInlay last stored.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.code.completions.PromptCompletionType;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ShowEmptyInlayRenderer
 *
 */
public class ShowEmptyInlayRenderer implements PromptInlayRenderer, InputHandler {
    private static final Logger log = LoggerFactory.getLogger(ShowEmptyInlayRenderer.class);
    /**
     * Used both as the width of each of the three slots in calcWidthInPixels and as the whole
     * inlay height.
     */
    private static final int ICON_WIDTH = 24;
    // 导航区域到左侧边界距离
    private static final int HEAD_GAP = 30;
    /**
     * Fixed once in the constructor, so a later change of editor font size does not resize an
     * existing renderer.
     */
    private final int iconGap;
    private Inlay<PromptInlayRenderer> inlay;

    /**
     * Font size 20 or more gives size*10 (22 gives 220); 15 to 19 gives size*8 (16 gives 128);
     * below 15 gives a flat 100.
     */
    public ShowEmptyInlayRenderer() {
        int editorFontSize = EditorColorsManager.getInstance().getGlobalScheme().getEditorFontSize();
        if (editorFontSize >= 20) {
            iconGap = editorFontSize * 10;
        } else if (editorFontSize >= 15) {
            iconGap = editorFontSize * 8;
        } else {
            iconGap = 100;
        }
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // Three slots of icon plus gap, plus the head gap, minus 25; with a gap of 100 this is 30
        // + 124*3 - 25 = 377 px.
        return HEAD_GAP + (ICON_WIDTH + iconGap) * 3 - 25;
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        return ICON_WIDTH;
    }

    @Override
    public void paint(@NotNull Inlay inlay,
            @NotNull Graphics2D graph,
            @NotNull Rectangle2D region,
            @NotNull TextAttributes textAttributes) {
        // 给Graphics进行Antialias属性的设置
        Graphics2D g2 = (Graphics2D) graph.create();
        UISettings.setupAntialiasing(g2);

        // 将g的坐标系移到grey文字的位置
        g2.translate(region.getX() + HEAD_GAP, region.getY());

        Color revisionInfoColor = new Color(60, 63, 65);
        g2.setColor(revisionInfoColor);
        float delta = 4.0f;
        float size = delta;
        g2.setStroke(new BasicStroke(size));
        g2.setColor(new Color(255, 255, 255));
        g2.drawString("", 0.0F, 14.5F);
        // Disposing the copy made by create keeps the antialiasing, translation, colour and stroke
        // changes off the caller's graphics.
        g2.dispose();
    }

    /**
     * Until this is called, getInlay returns null.
     */
    public void setInlay(Inlay<PromptInlayRenderer> inlay) {
        this.inlay = inlay;
    }

    @NotNull
    @Override
    public List<String> getContentLines() {
        return null;
    }

    @Override
    public Inlay<PromptInlayRenderer> getInlay() {
        return inlay;
    }

    @NotNull
    @Override
    public PromptCompletionType getType() {
        return null;
    }

    @Override
    public void mouseClicked(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
        // Clicks trigger no action; the handlers below likewise only log.
        log.debug("ShowEmptyInlayRenderer mouseClicked");
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
        log.debug("ShowEmptyInlayRenderer mouseMoved");
    }

    @Override
    public void mouseExited() {
        log.debug("ShowEmptyInlayRenderer mouseExited");
    }

    /**
     * loadIcon
     * @param iconName iconName
     * @return BufferedImage
     * @throws IOException IOException
     */
    @SneakyThrows
    private static BufferedImage loadIcon(String iconName) {
        BufferedImage image;
        try {
            // A resource missing from the class loader makes requireNonNull throw
            // NullPointerException; an IOException from ImageIO is rethrown, and @SneakyThrows
            // lets it escape without being declared.
            URL iconUrl = ShowEmptyInlayRenderer.class.getClassLoader().getResource(iconName);
            image = ImageIO.read(Objects.requireNonNull(iconUrl));
            return image;
        } catch (IOException e) {
            throw e;
        }
    }
}
