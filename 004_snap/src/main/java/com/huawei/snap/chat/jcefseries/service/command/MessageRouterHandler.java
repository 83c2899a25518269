package com.huawei.snap.chat.jcefseries.service.command;

import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端网页js映射java 处理类
 */
public class MessageRouterHandler extends CefMessageRouterHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(MessageRouterHandler.class);

    private final Project project;

    /**
     * 客户端网页js映射java 类
     * @param project 当前project
     */
    public MessageRouterHandler(Project project) {
        this.project = project;
    }

    /**
     * js触发onQuery函数后调用
     * @param cefBrowser cefBrowser
     * @param cefFrame cefFrame
     * @param queryId 唯一Id
     * @param request 参数
     * @param isPersistent 是否为持久查询
     * @param cefQueryCallback cefQueryCallback
     * @return 是否成功
     */
    @Override
    public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long queryId,
                           String request, boolean isPersistent, CefQueryCallback cefQueryCallback) {
        // The finally block always sends an empty success reply, even when handling throws, so the
        // query counts as handled; without it the page's success function is never called.
        try {
            // 这个地方不需要释放，每次从注册的地方获取
            ChatMessageManager.getInstance(project).setCefBrowser(cefBrowser);
            // The browser is stored before handling, so the manager holds the browser of the
            // current query while it handles the request.
            ChatMessageManager.getInstance(project).handleMessage(request);
            return true;
        } catch (RuntimeException re) {
            // Only RuntimeException is caught, and only its message is logged.
            log.warn(re.getMessage());
            return true;
        } finally {
            // 这个地方必传，否则不会触发js上的success函数
            cefQueryCallback.success("");
        }
    }
}
