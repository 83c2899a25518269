// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupManager: the active completion popup of a project.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One manager per project holds at most one active lookup; each change of it is published on
 * {@link LookupManagerListener#TOPIC} of the project's message bus.
 */
public class LookupManager {
    private static final Map<Project, LookupManager> MANAGERS = new ConcurrentHashMap<>();

    private final Project project;

    private volatile LookupImpl activeLookup;

    private LookupManager(Project project) {
        this.project = project;
    }

    public static LookupManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, LookupManager::new);
    }

    public static LookupEx getActiveLookup(Editor editor) {
        if (editor == null || editor.getProject() == null) {
            return null;
        }
        LookupImpl lookup = getInstance(editor.getProject()).activeLookup;
        return lookup != null && lookup.getEditor() == editor ? lookup : null;
    }

    /** Closes the active lookup (not explicitly) and makes a new one for the editor the active one. */
    public LookupImpl createLookup(Editor editor) {
        hideActiveLookup();
        LookupImpl lookup = new LookupImpl(editor);
        activeLookup = lookup;
        project.getMessageBus().syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(null, lookup);
        return lookup;
    }

    public void hideActiveLookup() {
        LookupImpl lookup = activeLookup;
        if (lookup != null) {
            lookup.hideLookup(false);
        }
    }

    /** Called by a lookup once it is chosen from or cancelled. */
    public void lookupClosed(LookupImpl lookup) {
        if (activeLookup == lookup) {
            activeLookup = null;
            project.getMessageBus().syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(lookup, null);
        }
    }
}
