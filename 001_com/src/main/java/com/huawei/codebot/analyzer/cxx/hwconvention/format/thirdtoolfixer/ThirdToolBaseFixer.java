/*
 * Template for fixers that change a source file by running an external command.
 * detectDefectsForSingleFile calls initParams, picks the path to fix, copies the source to a
 * sibling temp file unless the instance is a CxxOneClickBaseFixer, runs the subclass's doFix, then
 * deleteTmpFiles; a CodeBotRuntimeException from these steps is logged, not rethrown, and
 * deleteTmpFiles still runs. Subclasses run their command list through execCmd, which forwards the
 * tool's output to the console and returns its exit code. Defect output is tagged with the engine
 * name "fixbotengine-cxx".
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.thirdtoolfixer;

import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.CxxOneClickBaseFixer;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.StreamGobbler;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.OutPutUtil;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * base class for fixers that run an external tool on the source file
 *
 */
public abstract class ThirdToolBaseFixer extends GenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(ThirdToolBaseFixer.class);

    @Override
    public List<DefectInstance> detectDefectsForSingleFile(String sourceFilePath, String text) throws CodeBotRuntimeException {
        initParams();
        // Empty until set, so the catch block can pass them to deleteTmpFiles even when the
        // failure comes first; a CxxOneClickBaseFixer gets no temp copy and hands doFix an empty
        // tempFilePath.
        String filePathToFix = "";
        String tempFilePath = "";

        try {
            filePathToFix = getFilePathToFix(sourceFilePath);
            if (!(this instanceof CxxOneClickBaseFixer)) {
                tempFilePath = getTmpFilePath(sourceFilePath);
                FileUtils.copyFile(sourceFilePath, tempFilePath);
            }
            doFix(filePathToFix, tempFilePath);
            if (!(this instanceof CxxOneClickBaseFixer)) {
                deleteTmpFiles(tempFilePath, filePathToFix);
            }
        } catch (CodeBotRuntimeException e) {
            logger.error(e.getMessage());
            //删除临时文件，防止后续代码修复受到干扰
            deleteTmpFiles(tempFilePath, filePathToFix);
        }
        // Defects recorded for the current file are returned whether the tool run succeeded or
        // not.
        return getCurrentFileDefectInstances();
    }

    /**
     * Splits at the last dot of the whole path and inserts "_tmp_" before it, so "/src/a.cpp"
     * becomes "/src/a_tmp_.cpp"; the path must contain a dot, since lastIndexOf gives -1 otherwise
     * and substring throws.
     */
    protected String getTmpFilePath(String sourceFilePath) {
        return sourceFilePath.substring(0, sourceFilePath.lastIndexOf(".")) + "_tmp_"
            + sourceFilePath.substring(sourceFilePath.lastIndexOf("."));
    }

    protected abstract void doFix(String filePathToFix, String tempFilePath)
        throws CodeBotRuntimeException;

    protected abstract void initParams();

    protected abstract void deleteTmpFiles(String tempFilePath, String filePathToFix);

    protected String getFilePathToFix(String sourceFilePath) {
        return sourceFilePath;
    }

    /**
     * 具体执行命令的函数
     * @return 0表示成功
     */
    protected int execCmd(List<String> invocation) throws CodeBotRuntimeException {
        Process proc = null;
        try {
            String[] cmd = new String[invocation.size()];
            cmd = invocation.toArray(cmd);
            // The joined string is only for logging; exec receives the separate arguments, so no
            // shell parses them.
            String cmdString = String.join(" ", cmd);
            if (logger.isInfoEnabled()) {
                logger.info("cmd:" + cmdString);
            }
            proc = Runtime.getRuntime().exec(cmd);
            if (proc == null) {
                throw new CodeBotRuntimeException("Fail to run IndentUsingTab");
            }
            // 获取输出结果并主动打印到控制台
            StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), System.err);
            StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), System.out);
            errorGobbler.start();
            outputGobbler.start();
            // 等待命令结束并取得退出码
            int exitVal = proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();
            // A non-zero exit code is only logged and returned, not thrown, so callers must check
            // it.
            if (exitVal != 0) {
                logger.error("run command failed. " + cmdString);
            }
            return exitVal;
        } catch (IOException | InterruptedException e) {
            logger.error("run checkstyle error");
            throw new CodeBotRuntimeException("run checkstyle error", e);
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    @Override
    public boolean needBuildCodeNet() {
        return false;
    }

    @Override
    protected List<BaseDefectInfo> generateDefectInfosWithEngineName(List<DefectInstance> defectWarnings) {
        return OutPutUtil.generateDefectInfos(defectWarnings, getArguments().isOnlyCheck(),
            "fixbotengine-cxx");
    }

    @Override
    protected void writeDefectsToJsonWithEngineName(String outputDefectFilePath,
                                                    List<DefectInstance> defectWarnings) throws CodeBotFileException {
        OutPutUtil.writeDefectsToJson(outputDefectFilePath, defectWarnings, getArguments().isOnlyCheck(), "fixbotengine-cxx");
    }
}
