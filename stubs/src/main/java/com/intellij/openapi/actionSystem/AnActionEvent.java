// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.AnActionEvent: the context of one run of an action.
package com.intellij.openapi.actionSystem;

import java.awt.event.InputEvent;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final InputEvent inputEvent;
    private final DataContext dataContext;
    private final String place;
    private final Presentation presentation;

    /**
     * Ignores actionManager and modifiers; IntelliJ's event keeps both for getActionManager and
     * getModifiers.
     */
    public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
        ActionManager actionManager, int modifiers) {
        this.inputEvent = inputEvent;
        this.dataContext = dataContext;
        this.place = place;
        this.presentation = presentation;
    }

    public <T> T getData(DataKey<T> key) {
        return key.getData(dataContext);
    }

    public <T> T getRequiredData(DataKey<T> key) {
        T data = getData(key);
        if (data == null) {
            throw new IllegalStateException("required data missing: " + key);
        }
        return data;
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public InputEvent getInputEvent() {
        return inputEvent;
    }

    public String getPlace() {
        return place;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }
}
