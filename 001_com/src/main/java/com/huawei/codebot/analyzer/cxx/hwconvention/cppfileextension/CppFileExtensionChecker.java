/*
 * Flags any file whose path ends with one of a configurable list of extensions. The list is read
 * from the rule options under the rule id and the key forbidden_cpp_file_extensions, falls back to
 * six defaults and is split on commas. detectDefectsForFileModel refreshes the list before check
 * tests the path, so at most one defect is saved per file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.cppfileextension;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CppFileExtensionChecker extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(CppFileExtensionChecker.class);
    /**
     * Static, so every instance shares whichever list was read last. Entries are not trimmed, so a
     * space after a comma becomes part of the extension.
     */
    private static String[] forbiddenCppFileExtensions = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.CPP_RULE_ID_CPPFILE_EXTENSION.name(),
            "forbidden_cpp_file_extensions", ".hh,.hpp,.hxx,.cc,.cxx,.C")
            .split(",");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        //获取自定义扩展名
        forbiddenCppFileExtensions = CXXRuleOptions.getLocalOrGlobalOption(
                DefectFixerType4C.CPP_RULE_ID_CPPFILE_EXTENSION.name(),
                "forbidden_cpp_file_extensions", ".hh,.hpp,.hxx,.cc,.cxx,.C")
                .split(",");
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * filePath是否以forbiddenCppFileExtensions中的某个扩展名结尾，是则判定为缺陷
     *
     * @param filePath 待检测文件路径
     * @return 是否缺陷
     */
    private boolean isForbiddenFileExtension(String filePath) {
        for (String forbiddenFileExtension : forbiddenCppFileExtensions) {
            // Empty entries, such as one produced by ",,", are skipped because every path ends
            // with the empty string. The match is case-sensitive: ".C" flags "a.C" but not "a.c".
            if (!forbiddenFileExtension.isEmpty() && filePath.endsWith(forbiddenFileExtension)) {
                return true;
            }
        }
        return false;
    }

    private void check(CxxFileModel fileModel) {
        String filePath = fileModel.getFilePath();
        if (isForbiddenFileExtension(filePath)) {
            saveDefectInstance(1, 1, getFixerInfo().getDescription());
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_CPPFILE_EXTENSION;
            info.description =  "Use .cpp as the C++ file name extension and .h as the header file name extension.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
