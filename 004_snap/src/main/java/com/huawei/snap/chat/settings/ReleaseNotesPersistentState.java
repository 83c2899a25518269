/*
 * Application-level persisted state for release notes, saved in ReleaseNotesPersistentState.xml.
 * It holds a previous-show string, cached ReleaseNoteDetail entries by string key, and per-key
 * show details kept as sorted maps of string to integer. getState returns this object and
 * loadState copies saved values onto it. Getters return the live maps, so changes made through
 * them are saved with this state.
 */
package com.huawei.snap.chat.settings;

import com.huawei.codeelf.common.model.ReleaseNoteDetail;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "com.huawei.snap.chat.settings.ReleaseNotesPersistentState",
        storages = @Storage("ReleaseNotesPersistentState.xml")
)
public class ReleaseNotesPersistentState implements PersistentStateComponent<ReleaseNotesPersistentState> {
    /**
     * No initializer, so it is null until set or loaded.
     */
    private String previousShowData;
    private Map<String, ReleaseNoteDetail> releaseNoteCacheMap = new HashMap<>();
    /**
     * Inner maps are TreeMaps, so each one iterates in ascending key order.
     */
    private Map<String, TreeMap<String, Integer>> releaseNoteShowDetails = new HashMap<>();

    public static ReleaseNotesPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(ReleaseNotesPersistentState.class);
    }

    public @Nullable ReleaseNotesPersistentState getState() {
        return this;
    }

    public void loadState(@NotNull ReleaseNotesPersistentState state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    public String getPreviousShowData() {
        return this.previousShowData;
    }

    public void setPreviousShowData(String previousShowData) {
        this.previousShowData = previousShowData;
    }

    public Map<String, ReleaseNoteDetail> getReleaseNoteCacheMap() {
        return this.releaseNoteCacheMap;
    }

    public void setReleaseNoteCacheMap(Map<String, ReleaseNoteDetail> releaseNoteCacheMap) {
        // Replaces the whole map instead of merging; passing null leaves the getter returning
        // null.
        this.releaseNoteCacheMap = releaseNoteCacheMap;
    }

    public Map<String, TreeMap<String, Integer>> getReleaseNoteShowDetails() {
        return this.releaseNoteShowDetails;
    }

    public void setReleaseNoteShowDetails(Map<String, TreeMap<String, Integer>> releaseNoteShowDetails) {
        this.releaseNoteShowDetails = releaseNoteShowDetails;
    }
}
