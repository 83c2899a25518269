/*
 * Reports C++ lines that mention shared_ptr and also contain the keyword new, pointing toward
 * std::make_shared instead. Comments are stripped first, then each remaining line is tested on its
 * own, so a shared_ptr and a new on separate lines are not reported.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.sharedptr;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * CPP: 推荐使用make_shared创建shared_ptr对象，而不是使用new
 */
public class NoUseNewSharedPtrChecker extends CxxGenericDefectFixer {

    /**
     * Set at the start of each detectDefectsForFileModel call, before scanning, because
     * visitExpression reads it to find the report column.
     */
    private CxxFileModel cxxFileModel;

    /**
     * At least one non-word character must come before new and whitespace after it, so "= new Foo"
     * matches but "newValue" or a new at the very start of the line text does not.
     */
    private Pattern rNewPat = Pattern.compile("\\W+new\\s+");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        this.cxxFileModel = fileModel;
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        visitExpression(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
    }

    private void visitExpression(String fileCode, IASTTranslationUnit rootNode) {
        String[] codes = CxxCodeUtils.removeComment(fileCode, rootNode, "");
        for (int nu = 0; nu < codes.length; nu++) {
            Matcher newMacher = rNewPat.matcher(codes[nu]);
            if (codes[nu].contains("shared_ptr") && newMacher.find()) {
                int column = cxxFileModel.getRColumnOfKeyWord(nu + 1, "shared_ptr");
                saveDefectInstance(nu + 1, column, getFixerInfo().getDescription());
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first request and kept in the inherited fixerInfo field, so later calls return
        // the same object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_NO_USE_NEW_SHARED_PTR;
            info.description = "Create shared_ptr by using std::make_shared instead of new.";
            this.fixerInfo = info;
        }
        return fixerInfo;
    }

}
