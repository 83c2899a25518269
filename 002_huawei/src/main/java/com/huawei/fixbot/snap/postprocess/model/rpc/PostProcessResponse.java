/*
 * Mutable reply of the post-process call: only the api name is fixed by the constructor, while
 * status, msg and data start null and are filled in through the setters by whoever builds the
 * reply.
 */
package com.huawei.fixbot.snap.postprocess.model.rpc;

import com.huawei.fixbot.common.entity.RpcResponse;
import com.huawei.fixbot.snap.postprocess.model.PostProcessResult;

/**
 * Reply of "postprocess/fix": the api name, its status, a message on failure and the result on
 * success.
 */
public class PostProcessResponse {
    private final String api;
    private RpcResponse.Status status;
    private String msg;
    private PostProcessResult data;

    /**
     * Status is left null here, so a reply read before setStatus runs carries no status at all.
     */
    public PostProcessResponse(String api) {
        this.api = api;
    }

    public String getApi() {
        return this.api;
    }

    public RpcResponse.Status getStatus() {
        return this.status;
    }

    public void setStatus(RpcResponse.Status status) {
        this.status = status;
    }

    public String getMsg() {
        return this.msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public PostProcessResult getData() {
        return this.data;
    }

    public void setData(PostProcessResult data) {
        this.data = data;
    }
}
