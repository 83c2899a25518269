package com.huawei.snap.chat.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.cef.browser.CefBrowser;

/**
 * Stands where the chat web page is: records every message the plug-in posts to it
 * ({@code window.postMessageForJava(json)}) through a browser of the project's chat manager.
 */
public final class PageRecorder {
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    private PageRecorder() {
    }

    /**
     * Attaches a recording browser to the project's chat manager.
     */
    public static PageRecorder attach(Project project) {
        PageRecorder recorder = new PageRecorder();
        CefBrowser browser = (CefBrowser) Proxy.newProxyInstance(CefBrowser.class.getClassLoader(),
            new Class<?>[] {CefBrowser.class}, (proxy, method, args) -> {
                if ("executeJavaScript".equals(method.getName())) {
                    String script = (String) args[0];
                    String prefix = "window.postMessageForJava(";
                    if (script.startsWith(prefix)) {
                        recorder.messages.add(JSON.parseObject(script.substring(prefix.length(), script.length() - 2)));
                    }
                    return null;
                }
                Class<?> type = method.getReturnType();
                if (type == java.awt.Component.class) {
                    return new javax.swing.JPanel();
                }
                return type == boolean.class ? false : type.isPrimitive() && type != void.class ? 0 : null;
            });
        ChatMessageManager.getInstance(project).setCefBrowser(browser);
        return recorder;
    }

    /**
     * Messages of one type, in the order posted.
     */
    public List<JSONObject> ofType(String type) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject message : messages) {
            if (type.equals(message.getString("type"))) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * Waits until a posted message matches.
     */
    public JSONObject await(Predicate<JSONObject> condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (JSONObject message : messages) {
                if (condition.test(message)) {
                    return message;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no such page message within " + timeoutMillis + " ms; got " + messages);
    }

    public void clear() {
        messages.clear();
    }
}
