package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * An account shared by a product development unit.
 */
@Data
public class CommonPduAccount {
    @JSONField(name = "pdu")
    private String pdu;

    @JSONField(name = "account")
    private String account;
}
