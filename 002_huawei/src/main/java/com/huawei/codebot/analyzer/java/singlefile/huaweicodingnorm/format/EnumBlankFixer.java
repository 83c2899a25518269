/*
 * Finds more than one blank line between consecutive enum constants and removes all but the first
 * of them. Every enum declaration, nested ones included, is scanned constant by constant while
 * tracking where the previous constant ended. Each defect stores its lines to delete as one list
 * under "linesToBeRemoved", which generateFixCode unpacks.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;

/**
 * 枚举定义空行检查
 */
public class EnumBlankFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass cu) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = cu.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(EnumDeclaration node) {
                checkEnumDeclarations(compilationUnit, node);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Since prevEndLine starts at -1, the first constant has nothing to compare against. The
     * constant list is returned raw, hence the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private void checkEnumDeclarations(CompilationUnit compilationUnit, EnumDeclaration node) {
        //判断枚举列表中是否有多个空行
        int prevEndLine = -1;//前一个枚举常量的结束行，初始化为-1
        for (Object obj : node.enumConstants()) {
            EnumConstantDeclaration enumConstantDeclaration = (EnumConstantDeclaration) obj;
            int thisStartLine = compilationUnit.getLineNumber(enumConstantDeclaration.getStartPosition());//当前的枚举声明开始行
            if (prevEndLine > 1) {
                // 统计与前一个枚举常量之间的空行
                List<Integer> blankLineNums = new ArrayList<>();
                for (int i = prevEndLine; i < thisStartLine; i++) {
                    String src = getCurrentFileLines().get(i);
                    if (src.trim().equals("")) {
                        blankLineNums.add(i + 1);
                    }
                }
                //空行大于1行，删除多余空行
                if (blankLineNums.size() > 1) {
                    DefectInstance defectInstance = createADummyDefectInstance(thisStartLine, prevEndLine + 1);
                    blankLineNums.remove(0);//移除第一个空行
                    List<Integer> linesToBeRemoved = new ArrayList<>(blankLineNums);
                    // Cast to Object so the whole list becomes one context element;
                    // generateFixCode expects this nesting.
                    defectInstance.getContext().add("linesToBeRemoved", (Object) linesToBeRemoved);
                    saveDefectInstance(defectInstance);
                }
            }
            // Using start + length - 1, the last character, gives the line the constant actually
            // ends on.
            int thisEndLine = compilationUnit.getLineNumber(enumConstantDeclaration.getStartPosition()
                + enumConstantDeclaration.getLength() - 1);
            prevEndLine = thisEndLine;//当前枚举声明结束行成为下一次的前一枚举声明结束行
        }
    }

    @Override
    public void generateFixCode(DefectInstance warn) {
        // Each element is a list of one-based line numbers, and each number is deleted on its own.
        List<?> linesToBeRemoved = warn.getContext().get("linesToBeRemoved");
        if (CollectionUtils.isEmpty(linesToBeRemoved)) {
            return;
        }
        for (Object lineNumbers : linesToBeRemoved) {
            List<?> lineNoList = (List<?>) lineNumbers;
            for (Object object : lineNoList) {
                Integer lineNo = (Integer) object;
                JavaCodeUtils.deleteLines(warn, lineNo, lineNo);
                warn.setFixDesc("Remove redundant empty lines");
                warn.setFixed(true);
                warn.setStatus(FixStatus.AUTOFIX.toString());
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and then reused from the inherited field.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.ENUM_BLANK;
            fixerInfo.description = DefectFixerType4Java.ENUM_BLANK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
