// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ModalityState: the modality in which a Swing task may run.
package com.intellij.openapi.application;

public class ModalityState {
    public static final ModalityState NON_MODAL = new ModalityState();
}
