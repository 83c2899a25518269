/*
 * Parses in one-click mode, then replaces the rule set with the given reformat rules.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.framework.exception.CodeBotException;

public final class ArgParserImpl4JavaReformat extends AbstractArgParser4Java {
    public ArgParserImpl4JavaReformat(String[] args, ReformatEnum reformatEnum) throws CodeBotException {
        super(args, true);

        getFixBotArguments().setRuleSet(reformatEnum.getReformatRules());
        // Set after parsing, so any -onlycheck value from the command line is overridden.
        getFixBotArguments().setOnlyCheck(false);
    }
}
