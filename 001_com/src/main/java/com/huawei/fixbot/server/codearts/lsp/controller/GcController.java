/*
 * Empty interface with no members or supertypes, so implementing it adds no behaviour.
 */
package com.huawei.fixbot.server.codearts.lsp.controller;

public interface GcController {
}
