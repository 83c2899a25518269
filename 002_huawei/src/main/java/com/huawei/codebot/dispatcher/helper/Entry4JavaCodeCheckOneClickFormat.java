package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format.JavaOneClickFormatFixer;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import java.util.List;

/**
 * new one-click format
 *
 */
public class Entry4JavaCodeCheckOneClickFormat extends BaseEntry4Java {

    /**
     * constructor
     * 
     * @param fixBotArguments fixBotArguments
     * @throws CodeBotRuntimeException CodeBotRuntimeException
     */
    public Entry4JavaCodeCheckOneClickFormat(FixBotArguments fixBotArguments) throws CodeBotRuntimeException {
        super(fixBotArguments);
    }

    /**
     * Marks this entry as the new one-click format flow; everything else is inherited from the
     * base entry.
     */
    @Override
    protected boolean isNewOneClick() {
        return true;
    }

    /**
     * One fixer runs all the format rules the parser kept from the rule set.
     */
    @Override
    protected GenericDefectFixer dispatchFormatFixer(List<String> formatRuleList) {
        return new JavaOneClickFormatFixer(formatRuleList);
    }
}
