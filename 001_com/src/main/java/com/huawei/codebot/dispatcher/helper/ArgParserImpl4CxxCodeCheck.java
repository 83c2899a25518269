package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.framework.exception.CodeBotException;

/**
 * 针对代码检查命令行解析
 */
public final class ArgParserImpl4CxxCodeCheck extends AbstractArgParser4Cxx {
    /**
     * Constructor: parse arguments from cmd start command and update them to FixBotArguments.
     *
     * @param args command start line arguments
     * @throws CodeBotException when failed to parse the given cmd start command
     */
    public ArgParserImpl4CxxCodeCheck(String[] args) throws CodeBotException {
        // Parsed as a non-one-click run. No rule check is made here, so any rule passes.
        super(args, false);
    }

}
