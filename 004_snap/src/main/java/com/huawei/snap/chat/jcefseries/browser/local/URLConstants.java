package com.huawei.snap.chat.jcefseries.browser.local;

/**
 * 本地网页地址
 *
 * The pages are served from the plug-in's own resources: a request to {@link #LOCAL_HOST} is answered by
 * {@link LocalRequestHandler} from the classpath folder {@link #RESOURCE_DIR}, so "http://snap/chat/index.html"
 * reads "webview/chat/index.html".
 */
public final class URLConstants {
    /**
     * Host name the local pages are loaded under; no request to it leaves the IDE.
     */
    public static final String LOCAL_HOST = "http://snap";

    /**
     * Classpath folder holding the pages.
     */
    public static final String RESOURCE_DIR = "webview";

    /**
     * The chat tool window page.
     */
    public static final String HOME_PAGE = LOCAL_HOST + "/chat/index.html";

    /**
     * The inline chat page shown inside the editor.
     */
    public static final String INLINE_HOME_PAGE = LOCAL_HOST + "/inline/index.html";

    private URLConstants() {
    }
}
