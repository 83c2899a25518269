/*
 * Reports each line that mentions shared_ptr after comments are stripped, pointing toward
 * unique_ptr, but skips a line whose first shared_ptr starts inside a quoted span. Quoted spans
 * come from pairing quote characters in the order they appear on the line. Reports carry only a
 * line number, with no column.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.sharedptr;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * CPP: 推荐使用unique_ptr代替shared_ptr，字符串中的shared_ptr不告警
 */
public class NoUseSharedPtrChecker extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        visitExpression(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
    }

    private void visitExpression(String fileCode, IASTTranslationUnit rootNode) {
        String[] codes = CxxCodeUtils.removeComment(fileCode, rootNode, "");
        for (int nu = 0; nu < codes.length; nu++) {
            // A matching line gives one report however many times shared_ptr occurs on it; index
            // nu maps to line nu + 1.
            if (codes[nu].contains("shared_ptr") && !isString(codes[nu])) {
                saveDefectInstance(nu + 1, getFixerInfo().getDescription());
            }
        }
    }

    // whether the first "shared_ptr" of the line lies between a pair of quotes
    private boolean isString(String line) {
        int sharedPtrPos = line.indexOf("shared_ptr");
        List<Integer> usingList = new ArrayList<Integer>();
        List<Integer> allUsingList = new ArrayList<Integer>();
        // Spans are looked for only when the line holds at least two double quotes or at least two
        // single quotes, i.e. the first and last position of that character differ.
        if ((line.contains("\"") && line.lastIndexOf("\"") != line.indexOf("\""))
                || (line.contains("'") && line.lastIndexOf("'") != line.indexOf("'"))) {
            // Double and single quote positions go into one list, in ascending order.
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) == '"' || line.charAt(i) == '\'' || line.charAt(i) == '"') {
                    usingList.add(i);
                }
            }
            // Positions pair up first with second, third with fourth and so on; an odd last quote
            // stays unpaired. For auto s = "shared_ptr"; the quotes at 9 and 20 enclose index 10,
            // where shared_ptr starts, so the line counts as a string.
            for (int num = 0; num < usingList.size() / 2; num++) {
                fillingNum(usingList.get(2 * num), usingList.get(2 * num + 1), allUsingList);
            }
            // Only the start index of the first shared_ptr is tested; later occurrences on the
            // line play no part.
            if (allUsingList.contains(sharedPtrPos)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Adds every index from begin through end inclusive, e.g. 9 and 20 add twelve values; nothing
     * is added when begin exceeds end.
     */
    private static void fillingNum(int begin, int end, List<Integer> lineNum) {
        if (begin <= end) {
            for (int i = 0; i <= end - begin; i++) {
                lineNum.add(begin + i);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first request and kept in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_NO_USE_SHAREDPTR;
            info.description = "Use unique_ptr instead of shared_ptr.";
            this.fixerInfo = info;
        }
        return fixerInfo;
    }
}
