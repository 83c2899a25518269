package com.huawei.fixbot.server.codearts.lsp.controller;

import com.huawei.fixbot.common.entity.RpcResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Requests of the SecA engine. The compile database it analyses with is the one the server keeps
 * for the project, so the server supplies the update; the request name is declared there.
 */
public interface SecAController {
    /**
     * 更新编译数据库
     *
     * @param args 数据库路径
     * @return 执行结果
     */
    CompletableFuture<RpcResponse> updateCompileCommandFile(String[] args);
}
