/*
 * Finds declarations whose keyword modifiers are out of the conventional order and rewrites the
 * line with the modifiers sorted. ModifierOrderVisitor supplies the keyword modifiers of each
 * declaration, keyed by the line of the first one. checkModifierOrder turns each list into ranks
 * in MODIFIER_LIST and saves a defect when the ranks are not strictly increasing. The ranks are
 * kept in warnings so that generateFixCode, which runs later on the same instance, can rebuild the
 * modifier prefix of that line.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Modifier;

public class ModifierOrderFixer extends JavaGenericDefectFixer {
    /**
     * A keyword's position in this list is its rank; a declaration is in order when its ranks
     * strictly increase.
     */
    private static final List<String> MODIFIER_LIST = Arrays.asList("public", "protected", "private",
        "abstract", "default", "static", "final", "transient", "volatile", "synchronized", "native", "strictfp");

    /**
     * Maps a line number to the ranks found on it in source order; filled during detection and
     * read by generateFixCode.
     */
    private final Map<Integer, List<Integer>> warnings = new TreeMap<>();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        ModifierOrderVisitor visitor = new ModifierOrderVisitor(compilationUnit);
        compilationUnit.accept(visitor);
        Map<Integer, List<Modifier>> errors = visitor.getErrors();
        checkModifierOrder(errors, compilationUnit);
        return this.getCurrentFileDefectInstances();
    }

    private void checkModifierOrder(Map<Integer, List<Modifier>> errors, CompilationUnit compilationUnit) {
        for (Map.Entry<Integer, List<Modifier>> entry : errors.entrySet()) {
            List<Modifier> modifiers = entry.getValue();
            List<Integer> modifiersIndex = new ArrayList<>();
            // order holds the highest rank seen so far. columnNum becomes the column of the first
            // modifier whose rank does not exceed it, with +1 turning JDT's 0-based column into a
            // 1-based one.
            int order = -1;
            int columnNum = 0;
            for (Modifier modifier : modifiers) {
                String key = modifier.getKeyword().toString();
                if (key.isEmpty()) {
                    continue;
                }
                int index = findModifierOrder(key);
                if (index < 0) {
                    continue;
                }
                if (order < index) {
                    order = index;
                } else if (columnNum == 0) {
                    columnNum = compilationUnit.getColumnNumber(modifier.getStartPosition()) + 1;
                }
                modifiersIndex.add(index);
            }
            // "static public" gives ranks [5, 0], which is reported; "public static final" gives
            // [0, 5, 6], which is not. Unlisted keywords such as sealed are left out.
            if (!modifiersIndex.isEmpty() && isArrayInSortedOrder(modifiersIndex, modifiersIndex.size()) == 0) {
                int lineNum = entry.getKey();
                warnings.put(lineNum, modifiersIndex);
                DefectInstance defectInstance = this.createADummyDefectInstance(lineNum, lineNum, columnNum);
                this.saveDefectInstance(defectInstance);
            }
        }
    }

    /**
     * Recursively compares neighbours from the end back to the start. It returns 1 when every rank
     * exceeds the one before it and 0 at the first pair that does not, so equal ranks count as
     * unsorted. index is the number of elements left to check and must be at least 1, which the
     * non-empty test before the call ensures.
     */
    public int isArrayInSortedOrder(List<Integer> modifiersIndex, int index) {
        if (index == 1) {
            return 1;
        } else if (modifiersIndex.get(index - 1) <= modifiersIndex.get(index - 2)) {
            return 0;
        } else {
            return isArrayInSortedOrder(modifiersIndex, index - 1);
        }
    }

    private static int findModifierOrder(String type) {
        return MODIFIER_LIST.indexOf(type);
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning)
            throws CodeBotRuntimeException {
        List<String> buggyLineContents = this.getCurrentFileLines();
        int lineNumber = defectWarning.getMainBuggyLineNumber();
        String buggyContent = buggyLineContents.get(lineNumber - 1);
        List<Integer> modifiers = warnings.get(lineNumber);
        // Sorting changes the stored list in place.
        modifiers.sort(Comparator.naturalOrder());
        String indent = StringUtil.getIndent(buggyContent);
        String fixedCode = buggyContent;
        StringBuilder fixedModifier = new StringBuilder();
        // Each keyword's first textual occurrence is removed, and the sorted keywords are then
        // rebuilt after the indent: '    static public void f() {' becomes '    public static void
        // f() {'.
        for (Integer index : modifiers) {
            String modifier = MODIFIER_LIST.get(index);
            fixedCode = fixedCode.replaceFirst(modifier, "");
            fixedModifier.append(" ").append(modifier);
        }
        // trim drops the blanks left behind by the removals.
        fixedCode = indent + fixedModifier.toString().trim() + " " + fixedCode.trim();
        JavaCodeUtils.updateLine(defectWarning, lineNumber, fixedCode);
        defectWarning.setFixDesc("Reorder modifiers");
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
        defectWarning.setFixed(true);
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.MODIFIER_ORDER;
            fixerInfo.description = DefectFixerType4Java.MODIFIER_ORDER.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
