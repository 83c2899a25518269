/*
 * Command-line entry for the Java check, which AbstractUnitTest.runAnalysis also calls directly
 * for each test case. It parses the arguments, runs Entry4JavaCodeCheck, and maps the outcome to
 * an exit status: halt(0) for a SUCCESS warning, the warning's own code through System.exit for
 * any other warning, and halt(1) on a CodeBotException. When processing completes normally, main
 * simply returns without ending the process.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.dispatcher.helper.ArgParserImpl4JavaCodeCheck;
import com.huawei.codebot.dispatcher.helper.Entry4JavaCodeCheck;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.api.CodeBotResultCode;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotWarning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeCheckMain4Java {
    private static final Logger logger = LoggerFactory.getLogger(CodeCheckMain4Java.class);

    public static void main(String[] args) {
        try {
            // 解析args参数
            ArgParserImpl4JavaCodeCheck argParser = new ArgParserImpl4JavaCodeCheck(args);
            logger.info("args: {}", argParser.getPrintableArguments(args));
            final FixBotArguments fixBotArguments = argParser.getFixBotArguments();

            // 初始化入口，并提供analysisContext上下文对象
            Entry4JavaCodeCheck entry = new Entry4JavaCodeCheck(fixBotArguments);
            entry.doProcessing();

            logger.info("finished successfully.");
        } catch (CodeBotWarning ex) {
            if (ex.getErrorCode().equals(CodeBotResultCode.SUCCESS)) {
                logger.info(ex.getMessage());
                Runtime.getRuntime().halt(0);
            }
            logger.info(ex.getMessage());
            System.exit(ex.getErrorCode().code());
        } catch (CodeBotException ex) {
            logger.error(ex.getMessage());
            Runtime.getRuntime().halt(1);
        }
    }
}
