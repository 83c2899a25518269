/*
 * Parses arguments in non-one-click mode with no changes to the base behaviour.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.framework.exception.CodeBotException;

public final class ArgParserImpl4JavaCodeCheck extends AbstractArgParser4Java {
    public ArgParserImpl4JavaCodeCheck(String[] args) throws CodeBotException {
        super(args, false);
    }
}
