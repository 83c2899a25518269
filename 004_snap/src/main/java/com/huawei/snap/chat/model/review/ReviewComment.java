/*
 * Holds one review remark that fastjson fills from JSON, with the review_comment key mapped onto
 * reviewComment, and renders it as a markdown file link followed by a Chinese sentence giving
 * line, severity, categories and the remark text.
 */
package com.huawei.snap.chat.model.review;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ReviewComment {
    private String requestID;
    /**
     * Lombok builds equals and hashCode from line and filePath only, so two remarks on the same
     * line of the same file are equal even when their text or severity differ.
     */
    @EqualsAndHashCode.Include
    private int line;
    private String severity;
    private String categories;
    @JSONField(name = "review_comment")
    private String reviewComment;
    @EqualsAndHashCode.Include
    private String filePath;
    private boolean crossCheck = false;

    @Override
    public String toString(){
        return "【["+filePath+"](file:/"+filePath+"/"+line +")】"+"【"+line+"】行，级别"+"【"+severity+"】，分类【"+categories+"】，检视意见为：" +reviewComment+"\n" ;

    }
}
