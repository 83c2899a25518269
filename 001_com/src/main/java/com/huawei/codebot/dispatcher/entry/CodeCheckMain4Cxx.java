/*
 * Command-line entry for the C/C++ code check. It parses and logs the arguments, registers them
 * with CXXRuleOptions and runs Entry4CxxCodeCheck, mapping failures to process exit codes.
 */
package com.huawei.codebot.dispatcher.entry;

import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.dispatcher.helper.ArgParserImpl4CxxCodeCheck;
import com.huawei.codebot.dispatcher.helper.Entry4CxxCodeCheck;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.api.CodeBotResultCode;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotWarning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeCheckMain4Cxx {
    private static final Logger logger = LoggerFactory.getLogger(CodeCheckMain4Cxx.class);

    public static void main(String[] args) {

        try {
            ArgParserImpl4CxxCodeCheck parser = new ArgParserImpl4CxxCodeCheck(args);

            if (logger.isInfoEnabled()) {
                logger.info("args:" + parser.getPrintableArguments(args));
            }

            FixBotArguments fixBotArguments = parser.getFixBotArguments();
            // 代码检查使用  此处初始化 fixBotArguments
            CXXRuleOptions.setFixBotArguments(fixBotArguments);

            Entry4CxxCodeCheck entry = new Entry4CxxCodeCheck(fixBotArguments);
            entry.doProcessing();

            if (logger.isInfoEnabled()) {
                logger.info("finished successfully.");
            }
        }catch (CodeBotWarning ex) {
            if (ex.getErrorCode().equals(CodeBotResultCode.SUCCESS)) {
                if (logger.isInfoEnabled()) {
                    logger.info("Exception when result is success.");
                }
                // System.exit does not return, so the lines below this block run only for warnings
                // whose code is not SUCCESS.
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
