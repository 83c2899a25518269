package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;

/**
 * 针对一键格式化命令解析
 */
public final class ArgParserImpl4CxxOneClick extends AbstractArgParser4Cxx {
    /**
     * Constructor: parse arguments from cmd start command and update them to FixBotArguments.
     *
     * @param args command start line arguments
     * @throws CodeBotException when failed to parse the given cmd start command
     */
    public ArgParserImpl4CxxOneClick(String[] args) throws CodeBotException {
        // Parsed in one-click mode.
        super(args, true);
        // Only five rules are allowed: the two one-click format rules, UTF-8 encoding, line length
        // and indent. Any other rule, including a null one, throws CodeBotMissArgumentException.
        if(!DefectFixerType4C.CXX_ONE_CLICK_FORMAT.toString().equals(getFixBotArguments().getRule()) &&
                !DefectFixerType4C.KERNEL_ONE_CLICK_FORMAT.toString().equals(getFixBotArguments().getRule()) &&
                !DefectFixerType4C.C_RULE_ID_USE_UTF8_ENCODE.toString().equals(getFixBotArguments().getRule()) &&
                !DefectFixerType4C.C_RULE_ID_LINE_LENGTH.toString().equals(getFixBotArguments().getRule()) &&
                !DefectFixerType4C.C_RULE_ID_INDENT_CHECK.toString().equals(getFixBotArguments().getRule())){
            throw new CodeBotMissArgumentException("wrong type: " + getFixBotArguments().getRule());
        }
    }
}
