/*
 * Marker interface with no members, implemented by ApplyPromptInlaysAction.
 */
package com.huawei.snap.code.action;

public interface CodePromptAction {}
