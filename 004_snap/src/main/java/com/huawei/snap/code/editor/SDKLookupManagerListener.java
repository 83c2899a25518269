/*
 * Watches which completion lookup is active. A change from no lookup to a new one sets
 * SDKCompletionManager's check flag when code generation is not enabled, and every other change
 * clears it. Each new lookup also gets an anonymous listener for item selection. It checks that
 * the editor has a project and a file with a virtual file, that code prompts are not disabled for
 * the file's extension, and that the model level is not the disable value. It then builds and
 * activates a time-stamped object for that editor.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.code.ui.settings.tree.CodeLanguageCheckTree;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManagerListener;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup Manager Listener
 */
public class SDKLookupManagerListener implements LookupManagerListener {

    private static final Logger log = LoggerFactory.getLogger(SDKLookupManagerListener.class);

    @Override
    public void activeLookupChanged(@Nullable Lookup oldLookup, @Nullable Lookup newLookup) {
        // Only the change from null to non-null counts as a lookup opening; switching straight
        // between two lookups, or closing one, clears the flag.
        if (null == oldLookup && null != newLookup &&
                !Boolean.parseBoolean(PropertiesComponent.getInstance()
                        .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch"))) {
            SDKCompletionManager.getInstance().setCheck(true);
        } else {
            SDKCompletionManager.getInstance().setCheck(false);
        }

        if (newLookup == null) {
            return;
        }
        // The listener is tied to this lookup, and it reads the editor and the document when an
        // item is chosen, not when the listener is added.
        newLookup.addLookupListener(new LookupListener() {
            @Override
            public void itemSelected(@NotNull LookupEvent event) {
                log.info("item selected generate code");
                Document document = newLookup.getEditor().getDocument();
                Project project = newLookup.getEditor().getProject();
                if (project == null) {
                    return;
                }
                PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
                // Without a virtual file there is no extension for the language check, so the
                // handler stops.
                if (file == null || file.getVirtualFile() == null) {
                    return;
                }

                // The handler ends if the global code prompt setting equals the disable value, or
                // if the file extension is not enabled under the language check tree's stored key.
                if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                        .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt")) ||
                        !SettingsUtil.checkLanguageEnable(file.getVirtualFile().getExtension(),
                                CodeLanguageCheckTree.getInstance().getStoreKey())) {
                    return;
                }

                String modelLevelAuto = PropertiesComponent.getInstance().getValue(SettingsPanel.MODELLEVELATUO);
                // A missing or empty stored model level falls back to the bundle's default value
                // before the comparison.
                if (StringUtils.isEmpty(modelLevelAuto)) {
                    modelLevelAuto = CommonBundle.message("settings.modellevel.value");
                }
                if (modelLevelAuto.equals(CommonSwitchEnum.disable.value)) {
                    return;
                }
                // Receives the current time in epoch milliseconds, the lookup's editor and the
                // START_STOP constant, and then active() is called; nothing here keeps a reference
                // to the object.
                TikTokCountNew tikTokCountNew =
                        new TikTokCountNew(new Date().getTime(), newLookup.getEditor(), TikTokCountNew.START_STOP);
                tikTokCountNew.active();
            }
        });
    }
}
