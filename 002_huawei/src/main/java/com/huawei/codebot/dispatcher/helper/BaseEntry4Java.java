/*
 * Java engine entry that runs on parsed FixBotArguments: it maps rule names to released fixers and
 * builds cross-file analysis only when a cross-file rule is requested. For a code check caller in
 * one-click mode it wraps the base processing with opening and closing of the JSON output writer.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.analyzer.java.ReleasedFixerSet4Java;
import com.huawei.codebot.analyzer.java.crossfile.global.ClassMemberAnalyzer;
import com.huawei.codebot.analyzer.java.crossfile.global.JavaAnalyzerHub;
import com.huawei.codebot.analyzer.java.utils.Constant;
import com.huawei.codebot.dispatcher.entry.EngineBaseEntry;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.utils.OutPutUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseEntry4Java extends EngineBaseEntry {

    private static final Logger logger = LoggerFactory.getLogger(BaseEntry4Java.class);

    BaseEntry4Java(FixBotArguments arguments) throws CodeBotRuntimeException {
        super(arguments);
    }

    @Override
    protected boolean isOneClickFixer(GenericDefectFixer fixer) {
        // Returns false for every fixer.
        return false;
    }

    /**
     * The one-click flows write a code check caller's report through the fixer, so the JSON writer
     * is opened around them here; the other flows open it themselves.
     */
    @Override
    public void doProcessing() throws CodeBotException {
        // The writer is only opened when the caller is code check and either one-click flag is
        // set; all other cases go straight to the base flow.
        if (!fixBotArguments.isCalledByCodecheck() || !(fixBotArguments.isOneClick() || isNewOneClick())) {
            super.doProcessing();
            return;
        }
        try {
            OutPutUtil.initWriter(fixBotArguments.getOutputPath(), false);
        } catch (IOException e) {
            throw new CodeBotRuntimeException("Fail to init writer to write defects to json.", e);
        }
        try {
            // The finally block closes the writer even when processing throws; a failure while
            // closing replaces any exception from processing.
            super.doProcessing();
        } finally {
            try {
                OutPutUtil.closeWriter(false);
            } catch (IOException e) {
                throw new CodeBotRuntimeException("Fail to close writer.", e);
            }
        }
    }

    @Override
    protected void buildCodeNetIfNeeded() {
        // 只有启用了跨文件规则时才做全局分析
        if (Constant.CROSS_FILE_CHECK_RULES.stream()
                .anyMatch(rule -> fixBotArguments.getRuleSet().contains(rule))) {
            try {
                // The observer is registered before analyze so it receives the analysis of every
                // file to check; each call adds a new observer to the shared hub.
                JavaAnalyzerHub analyzerHub = JavaAnalyzerHub.getInstance();
                analyzerHub.addObserver(new ClassMemberAnalyzer());
                analyzerHub.analyze(fixBotArguments.getFilesToCheck());
            } catch (Exception ex) {
                // Analysis failures are logged and swallowed, so fixing continues without the
                // cross-file data.
                logger.error("analyzeAllTargetFiles failed.", ex);
            }
        }
    }

    @Override
    protected GenericDefectFixer dispatch(String ruleName) throws CodeBotRuntimeException {
        // Rule-to-fixer mapping lives entirely in ReleasedFixerSet4Java.
        return ReleasedFixerSet4Java.createGenericDefectFixer(ruleName);
    }
}
