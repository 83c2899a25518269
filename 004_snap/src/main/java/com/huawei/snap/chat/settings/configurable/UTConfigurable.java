/*
 * Builds the unit-test settings page by wrapping a ConfigSetting form and, in internal builds,
 * adding a searchable language checkbox tree beneath it. Typing in the search field lower-cases
 * the whole text and filters the tree, which is a shared singleton held in a static field.
 * isModified, apply and reset combine the form and the tree. All three rely on createComponent
 * having run first, since only it assigns configSetting.
 */
package com.huawei.snap.chat.settings.configurable;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.UTConfigUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.code.ui.settings.tree.UTLanguageCheckTree;
import com.huawei.utcore.common.ui.setting.ConfigSetting;
import com.huawei.utcore.common.utils.I18nUtil;
import com.intellij.ide.plugins.newui.ListPluginComponent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TitledSeparator;
import com.intellij.util.ui.FormBuilder;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UT setting page
 *
 */
public class UTConfigurable implements Configurable {
    private static final Logger log = LoggerFactory.getLogger(UTConfigurable.class);
    /**
     * Rebuilt on each createComponent call; null until then, which getDisplayName handles.
     */
    private ConfigSetting configSetting;
    private final SearchTextField SEARCH_LANGUAGE_FIELD;
    /**
     * Left-aligned row holding only the search field, added to the form in internal builds.
     */
    private final JPanel SEARCH_PANEL;

    public UTConfigurable() {
        SEARCH_LANGUAGE_FIELD = new SearchTextField(false);
        SEARCH_PANEL = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Fixes the width at 150 while keeping the field's own preferred height.
        SEARCH_LANGUAGE_FIELD.setPreferredSize(
                new Dimension(150, SEARCH_LANGUAGE_FIELD.getPreferredSize().height));
        // Grey placeholder shown while the field is empty.
        SEARCH_LANGUAGE_FIELD.getTextEditor()
                .getEmptyText()
                .appendText(I18nBundle.message("complete.language.search.placeholder"),
                        new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, ListPluginComponent.GRAY_COLOR));
        SEARCH_LANGUAGE_FIELD.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent documentEvent) {
                try {
                    // The full document text is read on every change, so the filter always matches
                    // the current query; for example, typing "Ja" passes "ja".
                    LANGUAGE_CHECK_TREE.showSearchNode(
                            documentEvent.getDocument().getText(0, documentEvent.getDocument().getLength()).toLowerCase(Locale.ROOT));
                } catch (BadLocationException e) {
                    // A bad offset only logs; the tree keeps its previous filter.
                    log.error("Error occurred when search languages: {}", e.getMessage());
                }
            }
        });
        SEARCH_LANGUAGE_FIELD.getTextEditor().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) { // 禁用回车
                    e.consume(); // 消耗事件，阻止继续传播
                }
            }
        });
        SEARCH_PANEL.add(SEARCH_LANGUAGE_FIELD);
    }

    /**
     * Static, so it is initialized when the class loads, before the constructor's listener can
     * fire.
     */
    private static final UTLanguageCheckTree LANGUAGE_CHECK_TREE = UTLanguageCheckTree.getInstance();

    private void initConfigSetting() {
        HashMap<String, String> defaultValues = UTConfigUtil.getDefaultSettingValue();
        // Only internal builds get the language section; otherwise the form gets no extra builder
        // callback.
        if (VersionUtil.isInternal()) {
            Consumer<FormBuilder> consumer = (formBuilder) -> formBuilder.addComponent(
                                    new TitledSeparator(I18nBundle.message("enabled.ut.language.title")), 5)
                            .addComponent(SEARCH_PANEL)
                            .addComponent(LANGUAGE_CHECK_TREE.getScrollPane())
                            .addComponentFillVertically(new JPanel(), 0);
            configSetting = new ConfigSetting(UTConfigUtil.getVisibleConfig(), consumer, defaultValues);
        } else {
            configSetting = new ConfigSetting(UTConfigUtil.getVisibleConfig(), null, defaultValues);
        }
        // Passes an empty query so no search text from a previous opening stays applied to the
        // tree.
        LANGUAGE_CHECK_TREE.showSearchNode("");
        configSetting.apply();
    }

    @Override
    public @NlsContexts.ConfigurableName String getDisplayName() {
        // Before createComponent assigns configSetting, the name comes from the same message key.
        if (configSetting == null) {
            return I18nUtil.message("ut.setting.display.name");
        }
        return configSetting.getDisplayName();
    }

    @Override
    public @Nullable JComponent createComponent() {
        initConfigSetting();
        return configSetting.getRootPanel();
    }

    @Override
    public boolean isModified() {
        // A change in either the form or the language tree marks the page modified.
        return configSetting.isModified() || LANGUAGE_CHECK_TREE.isModified();
    }

    @Override
    public void apply() {
        configSetting.apply();
        // Form first, then tree; both are saved on every apply, whichever one changed.
        LANGUAGE_CHECK_TREE.apply();
    }

    @Override
    public void reset() {
        configSetting.reset();
        LANGUAGE_CHECK_TREE.reset();
    }
}
