package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;

public final class ArgParserImpl4Cxx extends AbstractArgParser4Cxx {
    /**
     * Constructor: parse arguments from cmd start command and update them to FixBotArguments.
     *
     * @param args command start line arguments
     * @throws CodeBotException when failed to parse the given cmd start command
     */
    public ArgParserImpl4Cxx(String[] args) throws CodeBotException {
        // Parsed as a non-one-click run.
        super(args, false);

        // The two one-click format rules are refused here. They are accepted by
        // ArgParserImpl4CxxOneClick.
        if(DefectFixerType4C.CXX_ONE_CLICK_FORMAT.toString().equals(getFixBotArguments().getRule()) ||
                DefectFixerType4C.KERNEL_ONE_CLICK_FORMAT.toString().equals(getFixBotArguments().getRule())){
            throw new CodeBotMissArgumentException("wrong type: " + getFixBotArguments().getRule());
        }
    }
}
