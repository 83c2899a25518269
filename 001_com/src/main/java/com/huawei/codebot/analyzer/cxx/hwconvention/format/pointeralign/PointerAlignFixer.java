/*
 * Fixes pointer placement in C/C++ declarations by building a command line that runs
 * codestyle-format.jar with the POINTERALIGN rule on one file. The constructor reads the
 * PointerAlign option from the shared PointerAlignConfig once and stores it as "left" or "right",
 * and makeCommandStr passes that value after -icl. getFixerInfo builds the fixer's type and
 * description on first call and caches them.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.pointeralign;

import com.huawei.codebot.analyzer.cxx.CxxGenericThirdToolFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.utils.PathUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理指针相关的排版格式问题。
 */
@Deprecated
public class PointerAlignFixer extends CxxGenericThirdToolFixer {
    private static final Logger logger = LoggerFactory.getLogger(PointerAlignFixer.class);
    String pointerAlign;

    /**
     * Only "left", ignoring case and surrounding spaces, keeps left alignment; any other value,
     * e.g. "middle", becomes "right". Fails with CodeBotRuntimeException if the config cannot be
     * read.
     */
    public PointerAlignFixer() throws CodeBotRuntimeException {
        String customizedValue = PointerAlignConfig.get().getJsonValue("PointerAlign");

        // 初始化 pointerAlign 字段
        if (customizedValue.trim().toLowerCase(Locale.ROOT).equals("left")) {
            pointerAlign = "left";
        } else {
            pointerAlign = "right";
        }
    }

    /**
     * 返回 {@link DefectFixerType4C#POINTER_ALIGN} 类型的修复器信息。
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.POINTER_ALIGN;
            info.description = "Kernel风格：指针类型定义时“*”跟随变量或函数名";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * 拼接调用codestyle-format工具对指定文件进行指针对齐格式化的命令行。
     */
    @Override
    protected String makeCommandStr(String buggyFilePath) {
        String ruleName = "POINTERALIGN";

        // codestyle-format.jar 位于fixbot用户根目录下
        Path jarPath = Paths.get(PathUtil.getUserFixBotBaseDirectory(getArguments().getFixbotDir()),
                "codestyle-format.jar");

        // Example: pointerAlign "left" and file a.c give " java -jar <jar path> format  -t
        // POINTERALIGN -icl left -f a.c", where the leading and doubled spaces come from the
        // appended fragments.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(" java -jar ");
        stringBuffer.append(jarPath.toString());
        stringBuffer.append(" format ");
        stringBuffer.append(" -t ");
        stringBuffer.append(ruleName);
        stringBuffer.append(" -icl ");
        stringBuffer.append(this.pointerAlign);
        stringBuffer.append(" -f ");
        stringBuffer.append(buggyFilePath);

        return stringBuffer.toString();
    }
}
