/*
 * General C/C++ format fixer: loads the shared one-click config in its constructor and extends the
 * base style string with Allman brace breaking when configured. It reports no SARIF results.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.contrastsecurity.sarif.Result;

import java.util.List;
import java.util.Locale;

public class CxxOneClickFormatFixer extends CxxOneClickBaseFixer {

    /**
     * Config must be assigned before getCustomizedConfig, which reads it to fill the base class's
     * style fields.
     */
    public CxxOneClickFormatFixer() throws CodeBotRuntimeException {
        config = CxxOneClickConfig.get();
        getCustomizedConfig(config);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the fixer info once and caches it in fixerInfo, returning the same object on
        // later calls.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CXX_ONE_CLICK_FORMAT;
            info.description = "通用编程规范C/C++: 一键format";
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
        String braceStyle = config.getJsonValue("StyleOfBrace");
        if (braceStyle.toLowerCase(Locale.ROOT).equals("allman")) {
            styleParams = styleParams + "BreakBeforeBraces: Allman";
        }

        return styleParams;
    }
}
