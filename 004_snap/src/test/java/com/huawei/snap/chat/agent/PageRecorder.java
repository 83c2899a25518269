package com.huawei.snap.chat.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.stubs.ide.Pages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.cef.browser.CefBrowser;

/**
 * Stands where the chat web page is: records every message the plug-in posts to it
 * ({@code window.postMessageForJava(json)}) through its browser's scripts, as they reach the host.
 */
public final class PageRecorder {
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    private PageRecorder() {
    }

    /**
     * Records the scripts given to the browser's page.
     */
    public static PageRecorder attach(CefBrowser browser) {
        PageRecorder recorder = new PageRecorder();
        String prefix = "window.postMessageForJava(";
        Pages.setHost((page, script) -> {
            if (page == browser && script.startsWith(prefix)) {
                recorder.messages.add(JSON.parseObject(script.substring(prefix.length(), script.length() - 2)));
            }
        });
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
