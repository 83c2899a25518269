package com.huawei.fixbot.clangtidy.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A clang-tidy message given as JSON, e.g. {"main": {"info": "..."}}; only the main text is read.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClangTidyJsonMessage {
    private Message main;

    /**
     * The main part of the message.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message {
        private String info;
    }
}
