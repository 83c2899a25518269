/*
 * Parses command-line arguments for JDT-based Java reformatting, builds an Entry4JavaReformat with
 * the JDT variant, runs it and maps the outcome to an exit status.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.dispatcher.helper.ArgParserImpl4JavaReformat;
import com.huawei.codebot.dispatcher.helper.Entry4JavaReformat;
import com.huawei.codebot.dispatcher.helper.ReformatEnum;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.api.CodeBotResultCode;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotWarning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于支持使用JDT重格式化代码的入口类
 */
public class JDTReformatMain4Java {

    private static final Logger logger = LoggerFactory.getLogger(JDTReformatMain4Java.class);

    /**
     * Normal completion simply returns from main. A CodeBotWarning carrying SUCCESS halts with 0,
     * any other warning halts with its own code, and any other CodeBotException halts with 1.
     */
    public static void main(String[] args) {
        try {
            final ArgParserImpl4JavaReformat parser = new ArgParserImpl4JavaReformat(args, ReformatEnum.JDT);
            logger.info("args: {}", parser.getPrintableArguments(args));
            final FixBotArguments fixBotArguments = parser.getFixBotArguments();
            Entry4JavaReformat entry = new Entry4JavaReformat(fixBotArguments, ReformatEnum.JDT);
            entry.doProcessing();
            logger.info("finished successfully.");
        } catch (CodeBotWarning ex) {
            if (ex.getErrorCode().equals(CodeBotResultCode.SUCCESS)) {
                logger.info(ex.getMessage());
                // halt stops the JVM at once without running shutdown hooks, so the lines after it
                // run only for warnings other than SUCCESS.
                Runtime.getRuntime().halt(0);
            }
            logger.info(ex.getMessage());
            Runtime.getRuntime().halt(ex.getErrorCode().code());
        } catch (CodeBotException ex) {
            logger.error(ex.getMessage());
            Runtime.getRuntime().halt(1);
        }
    }
}
