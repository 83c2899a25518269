/*
 * Parses arguments in non-one-click mode and rejects both one-click format rules, which belong to
 * the one-click parser.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;

public final class ArgParserImpl4Java extends AbstractArgParser4Java {
    public ArgParserImpl4Java(String[] args) throws CodeBotException {
        super(args, false);

        // Checked after the base constructor, so all parsing and file validation has already run.
        String rule = getFixBotArguments().getRule();
        if (DefectFixerType4Java.JAVA_ONECLICK_FORMAT.toString().equals(rule)
                || DefectFixerType4Java.NEW_JAVA_ONECLICK_FORMAT.toString().equals(rule)) {
            throw new CodeBotMissArgumentException("wrong type: " + rule);
        }
    }
}
