/*
 * Parses command-line arguments for one-click Java formatting, runs an Entry4JavaOneClick with
 * them and maps the outcome to an exit status.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.dispatcher.helper.ArgParserImpl4JavaOneClick;
import com.huawei.codebot.dispatcher.helper.Entry4JavaOneClick;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.api.CodeBotResultCode;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotWarning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaOneClickFormat {

    private static final Logger logger = LoggerFactory.getLogger(JavaOneClickFormat.class);

    /**
     * Normal completion simply returns from main. A SUCCESS warning halts with 0, another warning
     * exits with its own code, and any other CodeBotException halts with 1.
     */
    public static void main(String[] args) {
        try {
            final ArgParserImpl4JavaOneClick parser = new ArgParserImpl4JavaOneClick(args);
            logger.info("args: {}", parser.getPrintableArguments(args));
            final FixBotArguments fixBotArguments = parser.getFixBotArguments();
            Entry4JavaOneClick entry = new Entry4JavaOneClick(fixBotArguments);
            entry.doProcessing();
            logger.info("finished successfully.");
        } catch (CodeBotWarning ex) {
            if (ex.getErrorCode().equals(CodeBotResultCode.SUCCESS)) {
                // String.valueOf logs the text null instead of failing when the warning has no
                // message.
                logger.info(String.valueOf(ex.getMessage()));
                Runtime.getRuntime().halt(0);
            }
            logger.info(ex.getMessage());
            // Unlike the halt calls, System.exit runs shutdown hooks before ending the process
            // with the warning's code.
            System.exit(ex.getErrorCode().code());
        } catch (CodeBotException ex) {
            String message = ex.getMessage();
            logger.error(String.valueOf(message));
            logger.error(message);
            Runtime.getRuntime().halt(1);
        }
    }

}
