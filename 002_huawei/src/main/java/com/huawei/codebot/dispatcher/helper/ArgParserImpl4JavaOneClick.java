/*
 * Parses in one-click mode and accepts only the two one-click format rules as the rule.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;

public final class ArgParserImpl4JavaOneClick extends AbstractArgParser4Java {
    public ArgParserImpl4JavaOneClick(String[] args) throws CodeBotException {
        super(args, true);

        String rule = getFixBotArguments().getRule();
        // Any other rule, including null, is rejected after the base validation has finished.
        if (!DefectFixerType4Java.JAVA_ONECLICK_FORMAT.toString().equals(rule)
                && !DefectFixerType4Java.NEW_JAVA_ONECLICK_FORMAT.toString().equals(rule)) {
            throw new CodeBotMissArgumentException("wrong type: " + rule);
        }
    }
}
