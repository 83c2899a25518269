package com.huawei.codebot.dispatcher.helper;

import com.huawei.codebot.dispatcher.entry.argparser.AbstractArgParser;
import com.huawei.codebot.dispatcher.entry.argparser.FixBotOptions;
import com.huawei.codebot.framework.FixBotArguments;
import com.huawei.codebot.framework.exception.CodeBotException;
import com.huawei.codebot.framework.utils.AnalyzerConst;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 针对C/C++的cmd命令解析
 */
public abstract class AbstractArgParser4Cxx extends AbstractArgParser {
    /**
     * Constructor: parse arguments from cmd start command and update them to FixBotArguments.
     *
     * @param args command start line arguments
     * @throws CodeBotException when failed to parse the given cmd start command
     */
    protected AbstractArgParser4Cxx(String[] args, boolean isOneClick) throws CodeBotException {
        super(args, isOneClick);
        // Path setup runs after the base constructor has parsed the arguments, so it reads the
        // parsed options.
        initializeIgnoredPaths();
        initializeScanPaths();
        initializeWarningFilterPaths();
    }

    @Override
    protected Map<FixBotOptions, BiConsumer<FixBotArguments, Object>> getOption2SetterMap() {
        Map<FixBotOptions, BiConsumer<FixBotArguments, Object>> res = super.getOption2SetterMap();
        // In only-check mode, CLANG_BUILD_PATH gets no setter, so a build path given then is not
        // stored.
        if (!getFixBotArguments().isOnlyCheck()) {
            res.put(FixBotOptions.CLANG_BUILD_PATH, FixBotArguments::setBuildPath);
        }
        return res;
    }

    @Override
    public String[] getFocusedFileExtensions() {
        // Limits scanning to C/C++ file extensions.
        return AnalyzerConst.FOCUSED_FILE_EXTENSIONS_CXX;
    }
}
