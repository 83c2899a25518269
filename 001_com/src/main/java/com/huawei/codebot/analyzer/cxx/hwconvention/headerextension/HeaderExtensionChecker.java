package com.huawei.codebot.analyzer.cxx.hwconvention.headerextension;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class HeaderExtensionChecker extends CxxGenericDefectFixer {
    /**
     * Static and shared by all instances; each detection call replaces the whole list rather than
     * changing its entries.
     */
    private static List<String> headerFilesufixList = null;
    private static final String EXTRA_MESSAGE = "The extensions is : ";

    static {
        // Falls back to "ph,inc,hpp" when no local or global option is set; entries are not
        // trimmed, so a space after a comma becomes part of the suffix.
        String headerFilesufix = CXXRuleOptions
                .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_HEADER_EXTENSION.name(), "headerFilesufix",
                "ph,inc,hpp");
        headerFilesufixList = Arrays.asList(headerFilesufix.split(","));
    }

    private void check(CxxFileModel fileModel) {
        String filePath = fileModel.getFilePath();
        // getExtension returns the text after the last dot, e.g. "src/a.inc" gives "inc"; the
        // contains test is exact and case-sensitive, so "INC" does not match "inc".
        String fileSufix = FilenameUtils.getExtension(filePath);
        if (headerFilesufixList.contains(fileSufix)) {
            String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE + fileSufix;
            // A finding about the whole file, so it is anchored at the first line and column.
            saveDefectInstance(1, 1, defectMsg);
        }

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        String headerFilesufix = CXXRuleOptions
                .getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_HEADER_EXTENSION.name(), "headerFilesufix",
                "ph,inc,hpp");
        headerFilesufixList = Arrays.asList(headerFilesufix.split(","));
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_HEADER_EXTENSION;
            info.description = "Use .h as the extension of the header file, rather than other unconventional extensions,"
                    + " for example, .inc.";
            this.fixerInfo = info;
        }
        return fixerInfo;
    }


}
