/*
 * Builds the small toolbar-like panel shown next to an editor selection: a logo followed by
 * clickable text entries, each pairing a localized label with the formatted shortcut of an action
 * id. The constructor reads size limits from the editor and then calls init, which adds the
 * entries and sums their widths into a fixed panel size. Each entry runs its action id through
 * ActionUtil when clicked and swaps background and cursor on hover. The finished panel and its
 * computed width are read by the popup code, which registers this object for disposal along with
 * its popup.
 */
package com.huawei.snap.chat.ui;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.IconUtils;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.chat.action.InlineChatBaseAction;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.util.ActionUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Custom editor UI components
 */
public class EditorPopupUi implements Disposable {

    /**
     * Shared by every label; its size is the editor font size capped at 12.
     */
    private final Font labelFont;

    private static final int ICON_WIDTH = 16;
    private JPanel rootPanel;
    /**
     * Summed pixel width of all entries, set once at the end of init and read by the popup code
     * through getWidth.
     */
    private double width;
    /**
     * Line height capped at 26 pixels, used as the fixed panel height.
     */
    private final int height;
    private final Project myProject;
    private final Editor myEditor;

    public EditorPopupUi(@NotNull Editor editor) {
        this.myEditor = editor;
        this.myProject = editor.getProject();
        this.height = Math.min(editor.getLineHeight(), 26);
        this.labelFont = new Font(null, Font.PLAIN, Math.min(12, editor.getColorsScheme().getEditorFontSize()));
        init();
    }

    /**
     * The width is tallied by hand rather than taken from the layout, so the popup can be placed
     * before it is shown. For example, with entries measuring 80 and 90 pixels the total is 16 +
     * 10 + (80 + 6) + (90 + 6) = 208.
     */
    private void init() {
        rootPanel = new JPanel(new GridBagLayout());
        rootPanel.setRequestFocusEnabled(true);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = JBUI.insets(3);
        double tipWidth = 0;
        JLabel logoLabel = new JLabel(IconUtils.LOGO_12PX);
        logoLabel.setToolTipText(PluginInfoUtils.getPluginName());
        logoLabel.setPreferredSize(new Dimension(ICON_WIDTH, ICON_WIDTH));
        logoLabel.setMinimumSize(new Dimension(ICON_WIDTH, ICON_WIDTH));
        logoLabel.setMaximumSize(new Dimension(ICON_WIDTH, ICON_WIDTH));
        // The 10 extra pixels cover the insets of 3 on each side of the logo plus spacing.
        tipWidth += ICON_WIDTH + 10;
        rootPanel.add(logoLabel, gbc);

        InlineChatService service = InlineChatService.getInstance(myProject);
        // The inline chat entry only appears when the action is available for this editor; its
        // label and action id depend on whether inline chat is already showing.
        if (InlineChatBaseAction.shouldBeAvailable(myEditor)) {
            if (service.isInlineChatShown()) {
                tipWidth += addTextOperation(gbc, "code.chat.inline.addEdit", "chat.inline.add") + 6;
            } else {
                tipWidth += addTextOperation(gbc, "code.chat.inline.edit", "chat.inline.show") + 6;
            }
        }
        tipWidth += addTextOperation(gbc, "CodeMate.Internal.AddToChat", "add.to.chat") + 6;
        // Preferred, minimum and maximum are all pinned to the same size so the layout cannot
        // stretch or shrink the panel.
        rootPanel.setPreferredSize(new Dimension((int) tipWidth, height));
        rootPanel.setMinimumSize(new Dimension((int) tipWidth, height));
        rootPanel.setMaximumSize(new Dimension((int) tipWidth, height));
        width = tipWidth;
    }

    /**
     * Adds one entry to rootPanel and returns its preferred width, so rootPanel must already
     * exist; init guarantees this by creating it first. The shortcut id doubles as the action id
     * that a click runs.
     */
    private double addTextOperation(GridBagConstraints gbc, String shortcutId,
                                    String textId, Object... i18nArgs) {
        JPanel panel = new JPanel(new GridBagLayout());
        EditorColorsManager editorColorsManager = EditorColorsManager.getInstance();
        EditorColorsScheme scheme = editorColorsManager.getGlobalScheme();
        Color background = scheme.getColor(EditorColors.GUTTER_BACKGROUND);
        // Each call sets the same gutter color, and the hover blend below reads it back from
        // rootPanel.
        rootPanel.setBackground(background);
        panel.setBackground(background);
        String optText = I18nBundle.message(textId, i18nArgs);
        JLabel optLabel = new JLabel(optText);
        optLabel.setForeground(scheme.getDefaultForeground());
        optLabel.setFont(labelFont);
        String shortcut = ShortcutsUtil.getShortCutFormatted(shortcutId);
        // A blank shortcut becomes an empty label so the entry still lays out.
        shortcut = StringUtils.isBlank(shortcut) ? "" : shortcut;
        JLabel shortcutLabel = new JLabel(shortcut);
        shortcutLabel.setForeground(scheme.getColor(EditorColors.LINE_NUMBERS_COLOR));
        shortcutLabel.setFont(labelFont);
        panel.add(optLabel, gbc);
        panel.add(shortcutLabel, gbc);
        Color rootBgColor = rootPanel.getBackground();
        Color baseColor = scheme.getDefaultBackground();
        // The hover color blends the editor's default background over the gutter color according
        // to the default background's alpha. With alpha 255 the factor is 1.0 and the hover color
        // equals the default background; with alpha 0 it equals the gutter color.
        double alpha = baseColor.getAlpha() / 255.0;
        Color hoverColor = new Color((int) (baseColor.getRed() * alpha + rootBgColor.getRed() * (1 - alpha)),
            (int) (baseColor.getGreen() * alpha + rootBgColor.getGreen() * (1 - alpha)),
            (int) (baseColor.getBlue() * alpha + rootBgColor.getBlue() * (1 - alpha)));
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                ActionUtil.executeInlineChatAction(shortcutId);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Clearing the background to null makes the panel show its parent's background
                // again.
                panel.setBackground(null);
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                panel.setBackground(hoverColor);
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        });
        rootPanel.add(panel, gbc);
        // Measured right after the labels are added, so the value already includes both labels and
        // their insets.
        return panel.getPreferredSize().getWidth();
    }

    /**
     * Nothing is held that needs releasing; the method exists so the popup's disposal can own this
     * object.
     */
    @Override
    public void dispose() {
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    public double getWidth() {
        return width;
    }
}
