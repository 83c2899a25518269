/*
 * Finds C/C++ enums in which two or more enumerators end up with the same integer value, and
 * reports one defect per such enum. A visitor hands every declaration specifier to checkEnum,
 * which ignores non-enum ones and computes each enumerator's value following C rules for implicit
 * values. It then passes the index-to-value map to dealkeyValue, which groups indexes by value and
 * builds the message. Any enumerator whose explicit value is not a plain digit string, or does not
 * fit in an int, makes the whole enum skipped.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.enumuniquevalues;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier.IASTEnumerator;

/**
 * enum
 */
public class EnumUniqueValuesChecker extends CxxGenericDefectFixer {

    private void check(CxxFileModel fileModel) {

        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {

            {
                shouldVisitDeclSpecifiers = true;
            }

            @Override
            public int visit(IASTDeclSpecifier declSpec) {
                checkEnum(declSpec);
                return PROCESS_CONTINUE;
            }
        });

    }

    /**
     * Returns early, reporting nothing, for empty enums and for any enumerator whose value text
     * fails the checks. StringUtils.isNumeric accepts only digits, so values such as -1, 0x10 or A
     * + 1 all cause the enum to be skipped.
     */
    private void checkEnum(IASTDeclSpecifier declSpec) {

        if (!(declSpec instanceof IASTEnumerationSpecifier)) {
            return;
        }
        IASTEnumerationSpecifier enumerationSpecifier = (IASTEnumerationSpecifier) declSpec;
        IASTEnumerator[] enumerators = enumerationSpecifier.getEnumerators();
        if (enumerators.length == 0) {
            return;
        }
        Map<Integer, Integer> valueByIndex = new HashMap<>();
        // A first enumerator without an initializer takes the value 0, matching C.
        if (enumerators[0].getValue() == null) {
            valueByIndex.put(0, 0);
        } else {
            String valueText = enumerators[0].getValue().toString();
            // value isn't  number, skip
            if (!StringUtils.isNumeric(valueText)) {
                return ;
            }
            try {
                valueByIndex.put(0, Integer.parseInt(valueText));
            } catch (NumberFormatException e) {
                // value out of int range, skip
                return ;
            }
        }
        // an enumerator without explicit value takes the previous value + 1
        for (int i = 1; i < enumerators.length; i++) {
            if (enumerators[i].getValue() == null) {
                // Example: enum { A, B = 0, C } gives A=0, B=0, C=1, so A and B collide.
                valueByIndex.put(i, valueByIndex.get(i - 1) + 1);
            } else {
                String valueText = enumerators[i].getValue().toString();
                //  value isn't  number, skip
                if (!StringUtils.isNumeric(valueText)) {
                    return ;
                }
                try {
                    valueByIndex.put(i, Integer.parseInt(valueText));
                } catch (NumberFormatException e) {
                    // value out of int range, skip
                    return ;
                }
            }
        }
        Set<Integer> distinctValues = new HashSet<>();
        distinctValues.addAll(valueByIndex.values());
        // report enumerators that share a value
        dealkeyValue(valueByIndex, distinctValues, enumerators, declSpec);

    }

    private void dealkeyValue(Map<Integer, Integer> valueByIndex, Set<Integer> distinctValues, IASTEnumerator[] enumerators, IASTDeclSpecifier declSpec) {

        // The map has one entry per enumerator, so fewer distinct values than entries means at
        // least one value is shared; equal sizes mean nothing to report.
        if (valueByIndex.size() == distinctValues.size()) {
            return;
        }

        // Inverts the map into value to list of indexes; only lists with two or more entries are
        // reported.
        Map<Integer, List<Integer>> valuesToIndexes = new HashMap<>();
        for (Entry<Integer, Integer> entry : valueByIndex.entrySet()) {
            Integer index = entry.getKey();
            Integer value = entry.getValue();
            if (!valuesToIndexes.containsKey(value)) {
                List<Integer> indexLs = new ArrayList<>();
                indexLs.add(index);
                valuesToIndexes.put(value, indexLs);
            } else {
                valuesToIndexes.get(value).add(index);
            }
        }

        StringBuilder errorInfo = new StringBuilder();
        for (Entry<Integer, List<Integer>> entry : valuesToIndexes.entrySet()) {
            Integer value = entry.getKey();
            List<Integer> indexLs = entry.getValue();
            int size = indexLs.size();
            if (size <= 1) {
                continue;
            }
            for (int i = 0; i < size; i++) {
                errorInfo.append(enumerators[indexLs.get(i)].getName().toString());
                if (i < size - 1) {
                    errorInfo.append(",");
                }
            }
            // For the example above, the text appended is "A,B values are : 0 ;"; groups appear in
            // HashMap iteration order.
            errorInfo.append(" values are : " + value + " ;");
        }

        String defectMsg = this.getFixerInfo().getDescription() + errorInfo.toString();
        // One defect per enum, however many groups collide, at the line where the enum specifier
        // starts.
        saveDefectInstance(declSpec.getFileLocation().getStartingLineNumber(), defectMsg);

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_ENUM_UNIQUE_VALUE;
            info.description = "Enum constants are mapped to unique values.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
