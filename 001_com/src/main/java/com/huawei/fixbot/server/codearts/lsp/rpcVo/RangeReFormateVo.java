package com.huawei.fixbot.server.codearts.lsp.rpcVo;

import lombok.Data;

/**
 * Parameter of "textDocument/rangeReformatWithStat": the file and the lines to format, 1-based and
 * inclusive as clang-format takes them.
 */
@Data
public class RangeReFormateVo {
    private String uri;
    private int startLine;
    private int endLine;
}
