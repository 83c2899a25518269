/*
 * Base for the per-language line marker providers: a subclass filters the elements, then calls
 * createGutterMenu, which places a right-aligned icon whose click opens a popup of chat actions.
 * Which items show is read from stored settings each time the popup opens. The same settings
 * decide, through notShowGutterSettings, whether any icon is drawn at all. A click on an item is
 * refused with a notification while a chat reply is still in progress; otherwise the label and
 * element go to GutterMenuActionManager.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.statusbar.IconProvider;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.agent.dtagent.compile.workflow.DTAgentWorkflow;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.GutterName;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.Function;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GutterMenuProvider extends LineMarkerProviderDescriptor {
    /**
     * Menu labels are localized text resolved once, when the class loads. showPopupMenu and
     * setGutterItemsVisible identify items by comparing against these strings.
     */
    private static final String CODE_EXPLAIN = I18nBundle.message("explain.code.action.text");

    private static final String CODE_COMMENT = I18nBundle.message("add.comment.action.text");

    private static final String CODE_DEBUG = I18nBundle.message("debug.code.action.text");

    private static final String UT_GENERATE = I18nBundle.message("generate.ut.action.text");

    private static final String DT_GENERATE = I18nBundle.message("generate.dt.action.text");

    private static final String CODE_OPTIMIZE = I18nBundle.message("optimize.code.action.text");

    /**
     * True when the running IDE matches one of the nine listed product codes.
     */
    public static boolean isSupported() {
        return PluginInfoUtils.isIdeSupported(new String[]{"IC", "IU", "PY", "PC", "GO", "PS", "RM", "CL", "WS"});
    }

    protected LineMarkerInfo<PsiElement> createGutterMenu(@NotNull final PsiElement element) {
        // The tooltip and the accessible name are both empty strings, so the icon carries no hover
        // text.
        Function<PsiElement, String> tooltipProvider = (psiElement) -> "";
        // The highlight range comes from getCleanTextRange, which widens the element's range over
        // adjacent comments.
        LineMarkerInfo<PsiElement> lineMarkerInfo = new GutterLineMarkerInfo(element, getCleanTextRange(element),
                getIcon(), tooltipProvider, new GutterIconNavigationHandler<PsiElement>() {
            @Override
            public void navigate(MouseEvent e, PsiElement element) {
                // The popup opens at the click's mouse position, inside the component that
                // received the click.
                showPopupMenu(e, element);
            }
        }, GutterIconRenderer.Alignment.RIGHT, () -> "");
        return lineMarkerInfo;
    }

    public Icon getIcon() {
        // Any theme value other than "dark" gets the light icon.
        if (UiUtils.getEditorThemeColor().equals("dark")) {
            return IconProvider.getLoginIconDark();
        } else {
            return IconProvider.getLoginIconLight();
        }
    }

    private void showPopupMenu(MouseEvent e, PsiElement psiElement) {
        JPopupMenu popupMenu = new JPopupMenu();
        // The label list is rebuilt on each click. When the DT agent config for this element is
        // cached, the DT item takes the UT item's place in the fifth slot.
        String[] gutterItems = new String[]{CODE_EXPLAIN, CODE_COMMENT, CODE_DEBUG, CODE_OPTIMIZE, UT_GENERATE};
        if (DTAgentWorkflow.checkDTAgentConfigCache(psiElement)) {
            gutterItems = new String[]{CODE_EXPLAIN, CODE_COMMENT, CODE_DEBUG, CODE_OPTIMIZE, DT_GENERATE};
        }
        for (final String menuItem : gutterItems) {
            JMenuItem item = new JMenuItem(menuItem);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // While an earlier chat request is not done, the click only posts an info
                    // notification and runs no action. The message names inline chat when that is
                    // what is still generating.
                    if (!ChatMessageManager.getInstance(psiElement.getProject()).isDone()) {
                        String msg;
                        if (InlineChatService.getInstance(psiElement.getProject()).isInlineChatGenerating()) {
                            msg = ChatActionAvailableEnum.WAIT_INLINE_CHAT_END.getDescription();
                        } else {
                            msg = ChatActionAvailableEnum.WAIT_CHAT_DONE.getDescription();
                        }
                        NotificationUtil.info(psiElement.getProject(), PluginInfoUtils.getPluginName(), msg, null);
                        return;
                    }
                    // The new manager is not kept; building it with the chosen label and element
                    // is the only step taken.
                    new GutterMenuActionManager(menuItem, psiElement);
                }
            });
            // Hides items that are switched off in settings; they stay in the menu as invisible
            // entries.
            setGutterItemsVisible(psiElement, menuItem, item);
            popupMenu.add(item);
        }
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    private void setGutterItemsVisible(PsiElement psiElement, String option, JMenuItem item) {
        // Labels match by equals, so only the five listed labels can be hidden. DT_GENERATE has no
        // branch here and stays visible.
        if (option.equals(CODE_EXPLAIN) && !isCodeExplainVisible()) {
            item.setVisible(false);
        } else if (option.equals(CODE_COMMENT) && !isGenerateCommentVisible()) {
            item.setVisible(false);
        } else if (option.equals(CODE_DEBUG) && !isCodeDebugVisible()) {
            item.setVisible(false);
        } else if (option.equals(UT_GENERATE) && !isUtGenerateVisible(psiElement)) {
            item.setVisible(false);
        } else if (option.equals(CODE_OPTIMIZE) && !isCodeOptimizeVisible()) {
            item.setVisible(false);
        }
    }

    private static boolean isCodeExplainVisible() {
        String isChecked = PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain");
        return isVisible(isChecked);
    }

    private static boolean isGenerateCommentVisible() {
        String isChecked = PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment");
        return isVisible(isChecked);
    }

    private static boolean isCodeDebugVisible() {
        // Debug is hidden whenever DebugCodeAction reports no support, whatever the stored setting
        // says.
        if (DebugCodeAction.isSupport()) {
            String isChecked = PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug");
            return isVisible(isChecked);
        }
        return false;
    }

    private static boolean isUtGenerateVisible(PsiElement psiElement) {
        VirtualFile virtualFile = psiElement.getContainingFile().getVirtualFile();
        // Elements without a backing virtual file never show UT generation.
        if (virtualFile == null) {
            return false;
        }
        // The UT setting is consulted only when the file's extension is enabled for the UT bot.
        if (virtualFile != null && ChatAvaliableUtil.isUTBotEnable(virtualFile.getExtension())) {
            String utIsChecked = PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration");
            return isVisible(utIsChecked);
        }
        return false;
    }

    private static boolean isCodeOptimizeVisible() {
        String isChecked = PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize");
        return isVisible(isChecked);
    }

    public static boolean notShowGutterSettings(PsiElement psiElement) {
        // True only when all five checks fail, so the icon is drawn if at least one item would be
        // visible. The DT item is not part of this test.
        return !isCodeExplainVisible()
                && !isGenerateCommentVisible()
                && !isCodeDebugVisible()
                && !isUtGenerateVisible(psiElement)
                && !isCodeOptimizeVisible();
    }

    private static boolean isVisible(String isChecked) {
        // an unset option falls back to enabled when gutter is on by default
        if (ObjectUtils.isEmpty(isChecked) && VersionUtil.defaultEnableGutter()) {
            isChecked = CommonSwitchEnum.enable.value;
        }
        // parseBoolean returns true only for "true" in any letter case. Null, an empty value when
        // the default is off, or any other text gives false.
        return Boolean.parseBoolean(isChecked);
    }

    public static boolean isDiffView(PsiElement element) {
        // Elements whose file is an in-memory LightVirtualFile get no icon.
        return element.getContainingFile().getVirtualFile() instanceof LightVirtualFile;
    }

    private static TextRange getCleanTextRange(@NotNull PsiElement element) {
        // The start uses the text offset, which can lie after the element's own start; the end
        // uses the full range.
        int startOffset = element.getTextOffset();
        int endOffset = element.getTextRange().getEndOffset();
        // Walks back through directly adjacent comment siblings, and any non-comment sibling, such
        // as whitespace, stops the walk. Example: text offset 40, with a comment sibling at 10..40
        // just before the element, gives start 10.
        for (PsiElement previousSibling = element.getPrevSibling();
             previousSibling instanceof PsiComment;
             previousSibling = previousSibling.getPrevSibling()) {
            startOffset = previousSibling.getTextRange().getStartOffset();
        }
        // Extends the end the same way over trailing comment siblings, so the end becomes the last
        // such comment's end offset.
        for (PsiElement nextSibling = element.getNextSibling();
             nextSibling instanceof PsiComment;
             nextSibling = nextSibling.getNextSibling()) {
            endOffset = nextSibling.getTextRange().getEndOffset();
        }
        return new TextRange(startOffset, endOffset);
    }

    @Override
    @GutterName
    @Nullable("null means disabled")
    public String getName() {
        return null;
    }

    /**
     * Thin subclass that passes every argument unchanged to LineMarkerInfo's constructor.
     */
    static final class GutterLineMarkerInfo extends LineMarkerInfo<PsiElement> {
        public GutterLineMarkerInfo(@NotNull PsiElement element,
                                    @NotNull TextRange rangeToHighlight,
                                    Icon icon,
                                    @Nullable Function<? super PsiElement, String> tooltipProvider,
                                    @Nullable GutterIconNavigationHandler<PsiElement> navHandler,
                                    @NotNull GutterIconRenderer.Alignment alignment,
                                    @NotNull Supplier<@NotNull @Nls String> accessibleNameProvider) {
            super(element, rangeToHighlight, icon, tooltipProvider, navHandler, alignment, accessibleNameProvider);
        }
    }
}
