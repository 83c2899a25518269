// Stand-in for the Huawei Cloud SDK's com.huaweicloud.sdk.core.http.FormDataFilePart: a file field of a multipart body.
package com.huaweicloud.sdk.core.http;

import java.io.InputStream;

/**
 * A multipart file field: content stream plus file name.
 */
public class FormDataFilePart extends FormDataPart<InputStream> {
    private final String filename;

    public FormDataFilePart(InputStream inputStream, String filename) {
        super(inputStream);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
