// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.http.FormDataPart: one plain field of a multipart body.
package com.huaweicloud.sdk.core.http;

/**
 * A multipart form field.
 *
 * @param <T> value type
 */
public class FormDataPart<T> {
    private final T value;

    public FormDataPart(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
