/*
 * Builds a configuration from a JSON object by handing each declared field, together with that
 * object, to RpcConfigurable's initFieldValue.
 */
package com.huawei.fixbot.snap.postprocess.conf;

import com.google.gson.JsonObject;
import com.huawei.fixbot.common.config.RpcConfigurable;
import com.huawei.fixbot.common.exception.FixBotInitializeException;

import java.lang.reflect.Field;

import lombok.Data;

@Data
public class SnapPostConf implements RpcConfigurable {

    public SnapPostConf(JsonObject jsonObject) throws FixBotInitializeException {
        //遍历所有字段，初始化
        Class clazz = this.getClass();
        // getClass returns the runtime class, so a subclass initializes its own declared fields
        // rather than fields declared here.
        for (Field field : clazz.getDeclaredFields()) {
            initFieldValue(field, jsonObject);
        }
    }
}
