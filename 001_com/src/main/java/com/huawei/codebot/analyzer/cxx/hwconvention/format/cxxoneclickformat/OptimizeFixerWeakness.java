/*
 * Runs a fixed set of other C/C++ fixers against one file on behalf of a calling fixer, so their
 * fixes use the framework's shared output. reformatByFixers runs three fixers in order, and
 * optimizeAfterIndentFixer runs FunctionParamAlignVisitor separately, for use after indentation
 * has been fixed. Before each run, the file at filePath is parsed again and set on the called
 * fixer. The calling fixer's arguments are then narrowed to this one file and the stored code
 * range, and checkAndFix runs with direct overwrite enabled. codeRange is null until setCodeRange
 * is called and is passed on as it is.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.commentspace.CommentWhitespaceFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funccallparamfixer.FunctionParamAlignVisitor;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.shieldspacefixer.ShieldSpaceConditionalFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.krstyle.KRStyleChecker;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <b>功能描述：通过统一的入口调用已有的fixer，修复部分开源format不能有效修复的场景。<b><br>
 * 
 */
public class OptimizeFixerWeakness {

    private final static Logger logger = LoggerFactory.getLogger(OptimizeFixerWeakness.class);

    /**
     * The calling fixer; only its argument object is used, and that object's file list and code
     * range are set for every run.
     */
    private GenericDefectFixer fixer;
    private String filePath;
    /**
     * Handed to each called fixer's arguments unchanged; it stays null unless setCodeRange runs
     * first.
     */
    private List<List<Integer>> codeRange;

    public OptimizeFixerWeakness(GenericDefectFixer cxxGenericDefectFixer, String filePath) {
        this.fixer = cxxGenericDefectFixer;
        this.filePath = filePath;
    }

    /**
     * 【功能:通过调用已有的fixer，修复部分开源format不能有效修复的场景，且仍使用本工具统一的输出】
     * 
     * @throws CodeBotRuntimeException
     */
    void reformatByFixers() throws CodeBotRuntimeException {
        // Each call gets a fresh instance, run in this order: KRStyleChecker,
        // ShieldSpaceConditionalFixer, then CommentWhitespaceFixer.
        optimizeByCallingExistedFixer(new KRStyleChecker());
        optimizeByCallingExistedFixer(new ShieldSpaceConditionalFixer());
        optimizeByCallingExistedFixer(new CommentWhitespaceFixer());
    }

    /**
     * 【功能:通过调用已有的单个的fixer来优化format效果】
     * 
     * @param existedFixer 已有的fixer实例
     * @throws CodeBotRuntimeException
     */
    void optimizeByCallingExistedFixer(CxxGenericDefectFixer existedFixer) throws CodeBotRuntimeException {
        // A null fixer is skipped without logging or error.
        if (existedFixer == null) {
            return;
        }
        // The guard avoids calling getFixerInfo and building the message when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info("start to format " + existedFixer.getFixerInfo().description);
        }
        callExistedFixer(existedFixer);
    }

    /**
     * 【功能:调用已有的fixer】
     * 
     * @param existedFixer 已有的fixer实例
     * @throws CodeBotRuntimeException
     */
    private void callExistedFixer(CxxGenericDefectFixer existedFixer) throws CodeBotRuntimeException {
        // 传递defectfixer所需文件内容和相关的参数
        resetFixerInfo(existedFixer);
        // The file model and lines were set on the called fixer just above. Now the caller's
        // argument object is pointed at filePath alone and at the stored code range.
        FixBotArguments args = fixer.getArguments();
        args.setFilesToCheck(Collections.singletonList(filePath));
        args.setCodeRange(this.getCodeRange());
        // 设置相关的参数
        existedFixer.setOverwriteDirectly(true);
        // The called fixer writes its changes directly and is told to expect one file, matching
        // the single-entry file list.
        existedFixer.setArguments(args);
        existedFixer.setToAnalyzeFileNum(1);
        existedFixer.checkAndFix(args, args.getFilesToCheck());
    }

    /**
     * 【功能: 重新设置被调用的fixer的内部参数】
     * 
     * @param fixer 被调用的fixer
     * @throws CodeBotFileException
     */
    private void resetFixerInfo(CxxGenericDefectFixer fixer) throws CodeBotFileException {
        CxxFileModel fileModel;
        try {
            // The file is parsed again for every called fixer. A null model returns without
            // setting anything, and an IOException is rethrown as CodeBotFileException.
            fileModel = CxxCodeUtils.getCxxFileModel(filePath);
            if (fileModel == null) {
                return;
            }
            fixer.setCurrentFileModel(fileModel);
            fixer.setCurrentFileLines(fileModel.getOriginalFileLines());
        } catch (IOException e) {
            throw new CodeBotFileException("resetFixerInfo failed.", e);
        }
    }

    public List<List<Integer>> getCodeRange() {
        return this.codeRange;
    }

    public void setCodeRange(List<List<Integer>> codeRange) {
        this.codeRange = codeRange;
    }

    /**
     * 【 功能描述：调用需要在缩进修复之后才能应用的已有fixer】<br>
     * @throws CodeBotRuntimeException
     */
    public void optimizeAfterIndentFixer() throws CodeBotRuntimeException {
        // Kept apart from reformatByFixers so the caller can run it only after indentation has
        // been fixed.
        optimizeByCallingExistedFixer(new FunctionParamAlignVisitor());
    }

}
