/*
 * General C/C++ command-line entry. It times the whole run, parses with ArgParserImpl4Cxx,
 * registers the arguments with CXXRuleOptions and runs Entry4CxxCLI. ArgParserImpl4Cxx rejects the
 * two one-click format rules, which only ArgParserImpl4CxxOneClick accepts.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.dispatcher.helper.ArgParserImpl4Cxx;
import com.huawei.codebot.dispatcher.helper.Entry4CxxCLI;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.api.CodeBotResultCode;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotWarning;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainEntry4Cxx {
    private static final Logger logger = LoggerFactory.getLogger(MainEntry4Cxx.class);

    public static void main(String[] args) {
        // Every error path ends in System.exit, so the elapsed time is logged only after a run
        // that completes without an exception.
        Instant time1 = Instant.now();
        try {
            ArgParserImpl4Cxx parser = new ArgParserImpl4Cxx(args);

            if (logger.isInfoEnabled()) {
                logger.info("args:" + parser.getPrintableArguments(args));
            }

            FixBotArguments fixBotArguments = parser.getFixBotArguments();
            CXXRuleOptions.setFixBotArguments(fixBotArguments);

            Entry4CxxCLI entry = new Entry4CxxCLI(fixBotArguments);
            entry.doProcessing();

            if (logger.isInfoEnabled()) {
                logger.info("finished successfully.");
            }
        }catch (CodeBotWarning ex) {
            // For SUCCESS the message is logged only when info logging is enabled, and the process
            // then exits with 0. Other warnings log the message and exit with the warning's own
            // error code.
            if (ex.getErrorCode().equals(CodeBotResultCode.SUCCESS)) {
                if (logger.isInfoEnabled()) {
                    logger.info("Exception when result is success.");
                    logger.info(ex.getMessage());
                }
                System.exit(0);
            }
            logger.info(ex.getMessage());
            System.exit(ex.getErrorCode().code());
        }
        catch (CodeBotException ex) {
            // Any non-warning CodeBotException exits with status 1, skipping the timing log.
            String mString = ex.getMessage();
            if (logger.isErrorEnabled()) {
                logger.error(mString);
            }
            System.exit(1);
        }
        // Reached only on normal completion; the total is reported in milliseconds.
        Instant time2 = Instant.now();
        logger.info("Total time consuming: " + Duration.between(time1, time2).toMillis());
    }
}
