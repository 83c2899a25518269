/*
 * Command-line entry for the one-click-format variant of the Java check. It parses the arguments
 * with the one-click-format parser, logs the printable form of the arguments, and runs
 * Entry4JavaCodeCheckOneClickFormat. The exit status comes from exceptions: a CodeBotWarning
 * carrying SUCCESS halts with 0, any other warning exits with that warning's code, and a
 * CodeBotException halts with 1.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.dispatcher.helper.AbstractArgParser4Java;
import com.huawei.codebot.dispatcher.helper.ArgParserImpl4JavaCodeCheckOneClickFormat;
import com.huawei.codebot.dispatcher.helper.BaseEntry4Java;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCodeCheckOneClickFormat;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.api.CodeBotResultCode;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotWarning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeCheckJavaOneClickFormat {
    private static final Logger logger = LoggerFactory.getLogger(CodeCheckJavaOneClickFormat.class);

    public static void main(String[] args) {
        try {
            // 解析args参数
            AbstractArgParser4Java argParser = new ArgParserImpl4JavaCodeCheckOneClickFormat(args);
            logger.info("args: {}", argParser.getPrintableArguments(args));
            final FixBotArguments fixBotArguments = argParser.getFixBotArguments();

            // 初始化入口，并提供analysisContext上下文对象
            BaseEntry4Java entry = new Entry4JavaCodeCheckOneClickFormat(fixBotArguments);
            entry.doProcessing();

            logger.info("finished successfully.");
        } catch (CodeBotWarning ex) {
            if (ex.getErrorCode().equals(CodeBotResultCode.SUCCESS)) {
                logger.info(String.valueOf(ex.getMessage()));
                // halt stops the JVM at once and skips shutdown hooks, so only warnings that are
                // not SUCCESS reach the System.exit call below.
                Runtime.getRuntime().halt(0);
            }
            logger.info(ex.getMessage());
            System.exit(ex.getErrorCode().code());
        } catch (CodeBotException ex) {
            String mString = ex.getMessage();
            logger.error(String.valueOf(mString));
            logger.error(mString);
            Runtime.getRuntime().halt(1);
        }
    }
}
