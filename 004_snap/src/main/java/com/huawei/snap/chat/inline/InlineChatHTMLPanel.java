/*
 * Embeds a JCEF web page in an IntelliJ editor as the inline chat panel and, while attached,
 * redraws diff decorations on every document edit. The constructor wires page loading, a routing
 * handler, local resources, a dev-tools keyboard handler and a local request handler; the other
 * public methods push messages or JavaScript to the page. addToEditor must run before
 * documentChanged or updatePosition, because both read the editor field that it sets and
 * removeFromEditor clears. On each edit the inline selection is diffed against the service's
 * initial text, chunks already accepted or declined are dropped, and the rest are stored on
 * InlineChatService and drawn as highlighters and inlays whose accept and decline buttons update
 * that service.
 */
package com.huawei.snap.chat.inline;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.chat.inline.diff.inlays.ChunkButtonPresentation;
import com.huawei.snap.chat.inline.diff.inlays.ChunkTextPresentation;
import com.huawei.snap.chat.inline.diff.inlays.DiffPresentationFactory;
import com.huawei.snap.chat.inline.diff.inlays.InlayUtil;
import com.huawei.snap.chat.inline.diff.inlays.PresentationRenderer;
import com.huawei.snap.chat.inline.diff.inlays.PresentationsFactory;
import com.huawei.snap.chat.inline.diff.inlays.SpacerPresentation;
import com.huawei.snap.chat.jcefseries.browser.handler.DevToolsKeyboardHandler;
import com.huawei.snap.chat.jcefseries.browser.local.LocalRequestHandler;
import com.huawei.snap.chat.jcefseries.browser.local.URLConstants;
import com.huawei.snap.chat.util.ActionUtil;
import com.huawei.snap.chat.util.Threads;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.codeInsight.hints.presentation.MouseButton;
import com.intellij.codeInsight.hints.presentation.PresentationFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class InlineChatHTMLPanel extends BaseJcefHtmlPanel implements DocumentListener {
    /**
     * The attached editor: set by addToEditor and reset to null by removeFromEditor, so
     * documentChanged and updatePosition are only meaningful while the panel is attached.
     */
    private Editor editor;

    public InlineChatHTMLPanel(Project project) {
        // Loads the inline home page, with off-screen rendering switched by the registry flag.
        super(project, URLConstants.INLINE_HOME_PAGE, RegistryUtils.isEditorOsrEnabled());
        addLoadHandler(new InlineCefLoadHandlerAdapter(project));
        addRouting("inlineServiceHandler", new InlineRouterHandlerAdapter(project));

        handleResourcesFromDirectory("webview", "snap");

        // The keyboard handler is bound to the IntelliJ wrapper of the same CEF browser that shows
        // the page.
        final DevToolsKeyboardHandler devToolsKeyboardHandler = new DevToolsKeyboardHandler(
                getJBCefBrowser(getCefBrowser()),
                true);
        this.addKeyboardHandler(devToolsKeyboardHandler);


        // Intercepts requests for the same home page URL that was passed to super.
        this.addRequestHandler(new LocalRequestHandler(URLConstants.INLINE_HOME_PAGE));
    }

    /**
     * Sends all three values in one message; for example show=true, total=3, current=1 shows page
     * 1 of 3.
     */
    public void updatePagination(boolean show, int total, int current) {
        postMessage("showPagination", Map.of("show", show, "total", total, "current", current));
    }

    public void setDark(boolean isDark) {
        // The background comes from the scheme of the current UI theme. It is upper-cased with
        // Locale.ROOT so the hex digits do not change under locale-specific case rules. The '#' is
        // added by the format string below.
        final String backgroundHex = ColorUtil.toHex(EditorColorsManager.getInstance().getSchemeForCurrentUITheme().getDefaultBackground()).toUpperCase(Locale.ROOT);
        executeJavaScript(String.format("document.body.style.setProperty(\"--vscode-webview-background\", \"#%s\")", backgroundHex));
        // The body class is whatever InlineChatHtml.getTheme returns for the given flag, replacing
        // any earlier class.
        executeJavaScript(String.format("document.body.className = \"%s\"", InlineChatHtml.getTheme(isDark)));
    }

    public void showResults() {
        postMessage("generateFinish");
    }

    public void addToEditor(Editor editor) {
        final JComponent panelComponent = getComponent();
        final Component[] components = editor.getContentComponent().getComponents();
        // Checks whether the panel is already a child of this editor's content component. This
        // means repeated calls neither add the component twice nor register this document listener
        // twice.
        final List<Component> panels = Arrays.stream(components).filter(component -> component.equals(panelComponent)).collect(Collectors.toList());

        if (panels.isEmpty()) {
            editor.getContentComponent().add(panelComponent);
            editor.getDocument().addDocumentListener(this);
        }

        // Focus is requested and the editor field is overwritten on every call, including when the
        // panel was already attached.
        panelComponent.requestFocusInWindow();

        this.editor = editor;
    }

    public void removeFromEditor(Editor editor) {
        final JComponent panelComponent = getComponent();
        // Removal is unconditional and does not check whether addToEditor ran for this editor.
        editor.getContentComponent().remove(panelComponent);
        editor.getDocument().removeDocumentListener(this);

        this.editor = null;
    }

    public void updatePosition() {
        // The selection is read before the renderer lookup, so a detached panel (null editor)
        // reaches the helper with null.
        final TextRange inlineSelection = InlineChatHtml.getInlineSelection(editor);
        final InlineChatHTMLPanelRenderer panelRenderer = (InlineChatHTMLPanelRenderer) InlayUtil.findInlayRenderer(editor, InlineChatHTMLPanelRenderer.class);

        // With no inline chat inlay in the editor there is nothing to move.
        if (panelRenderer == null) return;

        // Only stores the selection start on the renderer; the renderer positions the panel from
        // its inlay bounds.
        panelRenderer.setOffset(inlineSelection.getStartOffset());
    }

    public void updateBackgroundColor() {
        // Unlike setDark, this reads the global scheme and writes the variable on the root element
        // rather than on the body.
        final Color defaultBackground = EditorColorsManager.getInstance().getGlobalScheme().getDefaultBackground();
        final String script = "document.documentElement.style.setProperty('--devui-form-control-bg', '#%s')";
        executeJavaScript(String.format(script, ColorUtil.toHex(defaultBackground)));
    }

    /**
     * Lower bound in pixels for every computed spacer width, and the width of the temporary
     * measuring inlay.
     */
    public static final int MIN_SPACER = 1;

    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        final TextDetail inlineTextDetail = InlineChatHtml.getSelectedInlineTextDetail(editor);
        final InlineChatService service = InlineChatService.getInstance(getProject());
        // With no inline text detail, an edit closes the inline chat unless the service reports
        // that it is replacing text itself.
        if (inlineTextDetail == null && !service.isReplacing()) {
            ActionUtil.executeInlineChatAction("code.chat.inline.close");
        } else if (service.getLastTextToInsert() != null) {

            final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(getProject());
            // The selection is recomputed with the event, so its offsets reflect the document
            // after this edit.
            final @NotNull TextRange selection = InlineChatHtml.getInlineSelection(editor, event);
            final String insertedAndFormattedText = editor.getDocument().getText().substring(selection.getStartOffset(), selection.getEndOffset());
            // Diff line numbers are relative to the selected fragment. Adding this start line
            // converts them to document lines.
            final int textFragmentStartLine = editor.getDocument().getLineNumber(selection.getStartOffset());
            // When the fragment equals the initial text, nothing is redrawn and existing
            // decorations stay.
            if (!service.getInitialText().getCompleteText().equals(insertedAndFormattedText)) {
                List<DiffInfo> diff = DiffInfo.getDiff(service.getInitialText().getCompleteText(), insertedAndFormattedText);

                if (diff != null) {
                    // Old decorations are cleared before drawing, so chunks from the previous edit
                    // are not shown twice.
                    InlineChatHtml.removeDiff(editor);

                    // only show new diffs that are not part of any last accepted/declined
                    diff = diff.stream()
                            .filter((diffInfo) -> !service.getLastDeclinedDiffs().contains(diffInfo))
                            .collect(Collectors.toList());

                    // Both filters rely on DiffInfo equality through List.contains. A chunk the
                    // user already decided is therefore not redrawn when the document changes
                    // again.
                    diff = diff.stream()
                            .filter((diffInfo) -> !service.getLastAcceptedDiffs().contains(diffInfo))
                            .collect(Collectors.toList());

                    // save current active diffs
                    service.setCurrentDiffs(diff);


                    // Every accept or decline click below clears this flag. As a result, the
                    // initial diffs capture the set that existed before the user's first decision.
                    if (service.isInitialDiff()) {
                        service.setInitialDiffs(diff);
                    }

                    diff.forEach(diffInfo -> {
                        final TextAttributes textAttributes = editor.getColorsScheme().getAttributes(diffInfo.colorKey());
                        // startLine is not final because the highlight loop below advances it.
                        int startLine = diffInfo.getLineFragment().getStartLine2() + textFragmentStartLine;
                        final int endLine = diffInfo.getLineFragment().getEndLine2() + textFragmentStartLine;
                        // Both offsets belong to the chunk's first document line. Buttons are
                        // anchored at its end, and a decline rewrites text from its start.
                        final int lineStartOffset = editor.getDocument().getLineStartOffset(startLine);
                        final int lineEndOffset = editor.getDocument().getLineEndOffset(startLine);

                        final PresentationFactory factory = PresentationsFactory.withEditor(editor);
                        final DiffPresentationFactory diffFactory = new DiffPresentationFactory();
                        final ChunkTextPresentation chunkPresentation = new ChunkTextPresentation(diffInfo, editor, editor.getColorsScheme().getFont(EditorFontType.PLAIN), textAttributes.getForegroundColor(), null);
                        // Button labels are the formatted shortcuts of the accept and decline
                        // actions with all spaces removed.
                        final ChunkButtonPresentation acceptButton = new ChunkButtonPresentation(ShortcutsUtil.getShortCutFormatted("code.chat.inline.changeAccept").replaceAll(" ", ""), editor, JBColor.GREEN);
                        final ChunkButtonPresentation declineButton = new ChunkButtonPresentation(ShortcutsUtil.getShortCutFormatted("code.chat.inline.changeDecline").replaceAll(" ", ""), editor, JBColor.RED);

                        switch (diffInfo.getChangeType()) {
                            // UPDATED falls through to ADDED: both highlight the new lines and put
                            // buttons at the end of the first line.
                            case UPDATED:
                            case ADDED: {
                                boolean firstLine = true;
                                final ArrayList<RangeHighlighter> highlighters = new ArrayList<>();

                                for (; startLine < endLine; startLine++) {
                                    final RangeHighlighter rangeHighlighter =
                                            editor.getMarkupModel().addLineHighlighter(
                                                    startLine,
                                                    /* TODO: utilize HighlighterLayer.CARET_ROW? is order relative to other layers? */InlineChatHtml.DIFF_LAYER,
                                                    textAttributes
                                            );
                                    highlighters.add(rangeHighlighter);

                                    // temporary inlay at the line end, used only to measure the line width
                                    final SpacerPresentation measure = diffFactory.spacer(MIN_SPACER);
                                    final Inlay<PresentationRenderer> measured = editor.getInlayModel().addInlineElement(editor.getDocument().getLineEndOffset(startLine), new InlayProperties(), new PresentationRenderer(measure));
                                    final int lineWidth;
                                    // The measuring inlay's x bound is where the line's text ends.
                                    // It falls back to 0 when the inlay or its bounds are missing.
                                    // The inlay is disposed in both branches, so it never stays in
                                    // the editor.
                                    if (measured != null && measured.getBounds() != null) {
                                        lineWidth = measured.getBounds().x;
                                        measured.dispose();
                                    } else {
                                        lineWidth = 0;
                                        if (measured != null) {
                                            measured.dispose();
                                        }
                                    }

                                    // The width is computed lazily at render time. It is the
                                    // parent width minus the line width, minus 30 px, minus twice
                                    // the accept button width, floored at MIN_SPACER. For example,
                                    // 1000 - 400 - 30 - 2*60 = 450, which pushes the buttons
                                    // toward the right edge.
                                    final SpacerPresentation spacer = diffFactory.spacer(() -> {
                                        final int spacerWidth;
                                        // Reads the field at render time, so a panel detached
                                        // after the inlay was created falls back to the minimum
                                        // width.
                                        if (editor != null) {
                                            spacerWidth = editor.getContentComponent().getParent().getWidth() - lineWidth - (5 * 6) - acceptButton.getWidth() * 2;
                                        } else {
                                            spacerWidth = MIN_SPACER;
                                        }
                                        return Math.max(spacerWidth, MIN_SPACER);
                                    });


                                    // Only the chunk's first line gets buttons; later lines get
                                    // only a highlighter.
                                    if (firstLine) {
                                        InlayPresentation control = factory.seq(
                                                spacer,
                                                diffFactory.spacer(),
                                                factory.onClick(acceptButton, MouseButton.Left, (mouseEvent, point) -> {
                                                    // Accept keeps the new text. It records the chunk as
                                                    // accepted, drops it from the current diffs, and
                                                    // removes the buttons at this line end and every
                                                    // highlighter of this chunk.
                                                    service.setInitialDiff(false);
                                                    service.getLastAcceptedDiffs().add(diffInfo);
                                                    service.getCurrentDiffs().remove(diffInfo);
                                                    InlayUtil.removeInlays(editor, PresentationRenderer.class, lineEndOffset);
                                                    highlighters.forEach(highlighter -> editor.getMarkupModel().removeHighlighter(highlighter));
                                                    updatePosition();
                                                    return null;
                                                }),
                                                diffFactory.spacer(),
                                                factory.onClick(declineButton, MouseButton.Left, (mouseEvent, point) -> {
                                                    service.setInitialDiff(false);
                                                    // The chunk is recorded as declined before the text
                                                    // is rewritten. The rewrite triggers documentChanged
                                                    // again, and the filter above then skips this chunk.
                                                    service.getLastDeclinedDiffs().add(diffInfo);
                                                    InlayUtil.removeInlays(editor, PresentationRenderer.class, lineEndOffset);
                                                    highlighters.forEach(highlighter -> editor.getMarkupModel().removeHighlighter(highlighter));
                                                    Threads.writeCommand(getProject(), () -> {
                                                        // Replaces the new line text, starting at the
                                                        // chunk's first line, with the original text inside
                                                        // a write command. The PSI is committed so it
                                                        // matches the document.
                                                        editor.getDocument().replaceString(lineStartOffset, lineStartOffset + diffInfo.getLine().length(), diffInfo.getLeft());
                                                        documentManager.commitDocument(editor.getDocument());
                                                    });
                                                    updatePosition();
                                                    return null;
                                                }),
                                                diffFactory.spacer()
                                        );
                                        firstLine = false;

                                        final PresentationRenderer renderer = new PresentationRenderer(control);
                                        // The button row is an inline element after the line's
                                        // text, at the offset the click handlers later clear.
                                        editor.getInlayModel().addInlineElement(lineEndOffset, new InlayProperties(), renderer);
                                    }
                                }
                            }
                            break;
                            // A deleted chunk has no line left to highlight. It is shown instead
                            // as a block inlay holding the removed text and the buttons.
                            case DELETED: {
                                InlayPresentation control = factory.seq(
                                        chunkPresentation,
                                        diffFactory.spacer(),
                                        factory.onClick(acceptButton, MouseButton.Left, (mouseEvent, point) -> {
                                            // Accept needs no edit because the text is already
                                            // gone; it only records the decision and removes the
                                            // inlay.
                                            service.setInitialDiff(false);
                                            service.getLastAcceptedDiffs().add(diffInfo);
                                            service.getCurrentDiffs().remove(diffInfo);
                                            InlayUtil.removeInlays(editor, PresentationRenderer.class, lineStartOffset);
                                            updatePosition();
                                            return null;
                                        }),
                                        diffFactory.spacer(),
                                        factory.onClick(declineButton, MouseButton.Left, (mouseEvent, point) -> {
                                            service.setInitialDiff(false);
                                            service.getLastDeclinedDiffs().add(diffInfo);
                                            // Decline reinserts the removed line at the chunk's
                                            // start inside a write command. The inlay is removed
                                            // inside the same command.
                                            Threads.writeCommand(getProject(), () -> {
                                                InlayUtil.removeInlays(editor, PresentationRenderer.class, lineStartOffset);
                                                editor.getDocument().insertString(lineStartOffset, diffInfo.getLine());
                                                documentManager.commitDocument(editor.getDocument());
                                            });
                                            updatePosition();
                                            return null;
                                        }),
                                        diffFactory.spacer()
                                );

                                control = diffFactory.withBackground(control, textAttributes.getBackgroundColor());

                                // showAbove places the removed text above the line where it used
                                // to be.
                                editor.getInlayModel().addBlockElement(lineStartOffset, new InlayProperties().showAbove(true), new PresentationRenderer(control));

                            }
                            break;
                            // Any other change type draws nothing.
                            default:
                                break;

                        }
                    });
                }
            }
        }
    }

    /**
     * Null while the panel is not attached to an editor.
     */
    public Editor getEditor() {
        return editor;
    }
}
