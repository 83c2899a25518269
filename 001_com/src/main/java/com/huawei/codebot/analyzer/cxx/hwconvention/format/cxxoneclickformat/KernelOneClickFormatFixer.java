/*
 * Kernel-style format fixer: reuses the base pipeline with the kernel config and appends a fixed
 * 80-column, tab-indented layout to the style string. It reports no SARIF results.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.contrastsecurity.sarif.Result;

import java.util.List;

public class KernelOneClickFormatFixer extends CxxOneClickBaseFixer {

    /**
     * Binds the kernel config first, because getCustomizedConfig and later getStyleParams calls
     * read it.
     */
    public KernelOneClickFormatFixer() throws CodeBotRuntimeException {
        config = KernelOneClickConfig.get();
        getCustomizedConfig(config);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Creates the fixer info lazily and returns the cached object on every later call.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.KERNEL_ONE_CLICK_FORMAT;
            info.description = "C语言Kernel通用编程规范: 一键format";
            fixerInfo = info;
            return fixerInfo;
        }
        return fixerInfo;
    }

    @Override
    protected void writeSarifResultsToJsonWithEngineName(List<Result> list) {

    }

    @Override
    protected String getStyleParams() {
        String styleParams = super.getStyleParams();
        // The config value must be an integer string. An empty or missing value makes
        // Integer.valueOf throw NumberFormatException, which runExecutableFile wraps as a
        // CodeBotRuntimeException.
        int indentWidth = Integer.valueOf(config.getJsonValue("NumberOfTabForIndentation"));
        // The tab count is multiplied by 4, so a value of "2" gives "IndentWidth : 8". The
        // appended entries follow the base string's trailing comma.
        styleParams = styleParams + "ColumnLimit : 80, IndentWidth : " +
                indentWidth * 4 + ", UseTab : Always,IndentCaseLabels : false";

        return styleParams;
    }
}
