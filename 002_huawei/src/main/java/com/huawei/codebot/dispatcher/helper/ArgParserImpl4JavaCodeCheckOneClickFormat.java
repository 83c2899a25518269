/*
 * Parses in one-click mode, then moves the format-check rules found in the requested rule set into
 * a separate format rule list and empties the rule set.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.java.utils.Constant;
import com.huawei.codebot.framework.exception.CodeBotException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ArgParserImpl4JavaCodeCheckOneClickFormat extends AbstractArgParser4Java {
    public ArgParserImpl4JavaCodeCheckOneClickFormat(String[] args) throws CodeBotException {
        super(args, true);

        List<String> formatRuleList = new ArrayList<>();
        // Output follows the order of Constant.FORMAT_CHECK_RULES; names are matched ignoring case
        // and the constant's spelling is kept.
        for (String rule : Constant.FORMAT_CHECK_RULES) {
            for (String releasedRule : getFixBotArguments().getRuleSet()) {
                if (releasedRule.equalsIgnoreCase(rule)) {
                    formatRuleList.add(rule);
                }
            }
        }
        getFixBotArguments().setFormatRuleList(formatRuleList);
        // Emptied so only the format list drives this run, even though RULE_SET was required on
        // the command line.
        getFixBotArguments().setRuleSet(new HashSet<>());
    }
}
