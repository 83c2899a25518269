/*
 * One-click formatting entry. ArgParserImpl4CxxOneClick accepts only the C++ and kernel one-click
 * format rules and the UTF-8 encoding, line-length and indent rule IDs. Entry4CxxOneClick then
 * does the processing. Warnings and errors map to exit codes as in the other C/C++ mains.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.dispatcher.helper.ArgParserImpl4CxxOneClick;
import com.huawei.codebot.dispatcher.helper.Entry4CxxOneClick;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.api.CodeBotResultCode;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotWarning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CxxOneClickFormat {
    private static final Logger logger = LoggerFactory.getLogger(CxxOneClickFormat.class);

    public static void main(String[] args) {
        try {
            // A rule outside the accepted set makes this constructor throw before CXXRuleOptions
            // is touched or any file is processed.
            ArgParserImpl4CxxOneClick parser = new ArgParserImpl4CxxOneClick(args);

            if (logger.isInfoEnabled()) {
                logger.info("args:" + parser.getPrintableArguments(args));
            }

            FixBotArguments fixBotArguments = parser.getFixBotArguments();
            // Registered before the entry is constructed, so the static options already hold this
            // run's arguments when processing starts.
            CXXRuleOptions.setFixBotArguments(fixBotArguments);

            Entry4CxxOneClick entry = new Entry4CxxOneClick(fixBotArguments);
            entry.doProcessing();

            if (logger.isInfoEnabled()) {
                logger.info("finished successfully.");
            }
        }catch (CodeBotWarning ex) {
            // A SUCCESS warning exits with 0, any other warning exits with its own error code, and
            // any other CodeBotException exits with 1.
            if (ex.getErrorCode().equals(CodeBotResultCode.SUCCESS)) {
                if (logger.isInfoEnabled()) {
                    logger.info("Exception when result is success.");
                }
                System.exit(0);
            }
            if (logger.isInfoEnabled()) {
                logger.info("Exception: " + ex.getMessage());
            }
            System.exit(ex.getErrorCode().code());
        }
        catch (CodeBotException ex) {
            String mString = ex.getMessage();
            if (logger.isErrorEnabled()) {
                logger.error(mString);
            }
            System.exit(1);
        }
    }
}
