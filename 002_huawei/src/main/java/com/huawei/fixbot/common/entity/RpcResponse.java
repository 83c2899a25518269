package com.huawei.fixbot.common.entity;

import com.huawei.fixbot.common.utils.gson.GsonUtil;

/**
 * Reply of a custom language-server request: the api that answered, its status and a message.
 */
public class RpcResponse {
    private String api;
    private Status status;
    private String data;

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return GsonUtil.getGson().toJson(this);
    }

    /**
     * outcome of the request
     */
    public enum Status {
        SUCCESS,
        FAILED
    }
}
