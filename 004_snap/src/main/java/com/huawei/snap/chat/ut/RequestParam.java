package com.huawei.snap.chat.ut;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What a stream request of a BaseSseManager sends: the request id (trace id), the address, the
 * JSON body, and the title of its progress task.
 */
@Data
@AllArgsConstructor
public class RequestParam {
    private String requestId;

    private String url;

    private String body;

    private String taskTitle;
}
