/*
 * Reports fix progress for one repository by storing a shared FixProcessInfo through
 * DispatcherDBUtil. Once started, a timer thread derives progress from the fixer's analyzed and
 * to-analyze file counts every five seconds; updateFixProcessInfo can also be called directly with
 * error and end flags, and stop keeps later ticks from overwriting that state.
 */
package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.dispatcher.dao.DispatcherDBUtil;
import com.huawei.codebot.dispatcher.model.FixProcessInfo;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process for Fix Defects
 *
 */
public class FixProcessInfoUpdater extends TimerTask {
    private static final Logger logger = LoggerFactory.getLogger(FixProcessInfoUpdater.class);
    private Timer timer = new Timer();
    private String repoId;
    private GenericDefectFixer fixer;

    private FixProcessInfo fixProcessInfo;

    private boolean stopped = false;

    public FixProcessInfoUpdater(String repoId, GenericDefectFixer fixer) {
        this.repoId = repoId;
        this.fixer = fixer;
        this.fixProcessInfo = new FixProcessInfo(repoId, 0.0, false, "", false);
    }

    /**
     * A TimerTask can be scheduled only once, so start works once per instance, and the timer
     * cannot be reused after stop.
     */
    public void start() {
        // start updating fix process info immediately, then every five seconds
        this.timer.schedule(this, 0, 5000);
    }

    public synchronized void stop() {
        this.stopped = true;
        this.timer.cancel();
    }

    @Override
    public void run() {
        // update process
        double fixProcess = 0;
        // Progress is analyzed over total, e.g. 3 of 12 files gives 0.25; it stays 0 with nothing
        // to analyze and is held at 0.99 when all files are done, so a tick never reports 1.0.
        if (fixer.getToAnalyzeFileNum() > 0) {
            if (fixer.getAnalyzedFileNum() == fixer.getToAnalyzeFileNum()) {
                fixProcess = 0.99;
            } else {
                fixProcess = fixer.getAnalyzedFileNum() / (double) fixer.getToAnalyzeFileNum();
            }
        }
        // Sharing the lock with stop means a tick that began before stop cannot store progress
        // afterwards.
        synchronized (this) {
            if (!stopped) {
                updateFixProcessInfo(fixProcess, false, "", false);
            }
        }
    }

    public synchronized void updateFixProcessInfo(double fixProcess, boolean fixError, String fixErrorInfo, boolean fixEnd) {
        try {
            if (logger.isInfoEnabled()) {
                logger.info("fix process: " + fixProcess);
            }
            getFixProcessInfo().setRepoId(repoId);
            getFixProcessInfo().setFixProcess(fixProcess);
            getFixProcessInfo().setFixEnd(fixEnd);
            getFixProcessInfo().setFixError(fixError);
            getFixProcessInfo().setFixErrorInfo(fixErrorInfo);
            DispatcherDBUtil.putFixProcessInfo(fixProcessInfo);
        } catch (CodeBotRuntimeException e) {
            logger.error("updateFixProcessInfo failed.", e);
        }
    }

    public FixProcessInfo getFixProcessInfo() {
        return fixProcessInfo;
    }
}
