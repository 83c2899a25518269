// Stand-in for the IntelliJ Platform's com.intellij.ide.ui.LafManagerListener: told when the IDE's look and feel changes.
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

public interface LafManagerListener {
    Topic<LafManagerListener> TOPIC = new Topic<>("LookAndFeel", LafManagerListener.class);

    void lookAndFeelChanged(LafManager source);
}
