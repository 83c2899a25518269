/*
 * Finds runs of two or more whitespace characters between non-blank text on a line and collapses
 * each run to one space. Detection collects the source ranges of all comments and string literals,
 * scans every line with PATTERN, and skips runs that start inside those ranges or that lead only
 * to a trailing comment. Each flagged line stores the start and end index of every kept run as one
 * flat list in its context, and generateFixCode rebuilds the line from that list.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Please use exactly one space to separate the keywords and operators on the line.
 */
public class HorizontalAlignmentFixer extends JavaGenericDefectFixer {
    /**
     * Group 1 is the whitespace run; because non-blank text must come before it, leading
     * indentation never matches.
     */
    private static final Pattern PATTERN = Pattern.compile("\\S+(\\s{2,})\\S+");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        List<Range> commentRanges = JavaCodeUtils.getRange(compilationUnit, compilationUnit.getCommentList());
        List<Range> ranges = new ArrayList<>(commentRanges);
        List<String> lines = this.getCurrentFileLines();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(StringLiteral node) {
                ranges.addAll(JavaCodeUtils.getRange(compilationUnit, Collections.singletonList(node)));
                return super.visit(node);
            }
        });
        for (int lineNum = 1; lineNum <= lines.size(); lineNum++) {
            String line = lines.get(lineNum - 1);
            Matcher matcher = PATTERN.matcher(line);
            int index = 0;
            boolean hasDefect = false;
            List<Integer> indices = new ArrayList<>();
            int columnNum = 0;
            while (matcher.find(index)) {
                // column is the run's 1-based start column; the next find restarts one character
                // into the run, where the following non-blank text can still be matched.
                int column = matcher.start(1) + 1;
                index = column;
                if (JavaCodeUtils.isInRange(ranges, lineNum, column)) {
                    continue;
                }
                // A run followed only by a comment, as in aligned trailing comments, is allowed.
                if (line.substring(column).trim().startsWith("//") || line.substring(column).trim().startsWith("/*")) {
                    continue;
                }
                hasDefect = true;
                // Indices are stored as 0-based start/end pairs, one pair per run, in line order.
                indices.add(matcher.start(1));
                indices.add(matcher.end(1));
                // The defect's column is that of the first reported run on the line.
                if (columnNum == 0) {
                    columnNum = column;
                }
            }
            if (hasDefect) {
                DefectInstance instance = createADummyDefectInstance(lineNum, columnNum, lineNum, columnNum);
                instance.getContext().add("indices", (Object) indices);
                saveDefectInstance(instance);
            }
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // For "int  a  =  1;" the indices are [3,5,6,8,9,11]: i=0 appends "int ", i=1 appends "a
        // ", i=3 appends "= ", and the last index appends "1;", which gives "int a = 1;".
        int lineNum = defectInstance.getMainBuggyLineNumber();
        String line = getCurrentFileLines().get(lineNum - 1);
        List<Integer> indices = (List<Integer>) defectInstance.getContext().get("indices").get(0);
        StringBuilder fixCode = new StringBuilder();
        for (int i = 0; i < indices.size(); i++) {
            if (i == 0) {
                fixCode.append(line.substring(0, indices.get(i)));
            } else if (i == indices.size() - 1) {
                fixCode.append(line.substring(indices.get(i)));
                break;
            } else {
                // Even positions after the first are run starts, already used as the end of the
                // preceding slice.
                if (i % 2 == 0) {
                    continue;
                }
                fixCode.append(line.substring(indices.get(i), indices.get(i + 1)));
            }
            fixCode.append(" ");
        }
        JavaCodeUtils.updateLine(defectInstance, lineNum, fixCode.toString());
        defectInstance.setFixDesc("Remove redundant spaces");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.HORIZONTAL_ALIGNMENT;
            fixerInfo.description = DefectFixerType4Java.HORIZONTAL_ALIGNMENT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
