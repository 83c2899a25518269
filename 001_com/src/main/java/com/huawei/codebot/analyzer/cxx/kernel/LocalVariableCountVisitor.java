/*
 * Flags C function definitions whose bodies declare more local variables than a configured limit.
 * detectDefectsForFileModel calls create, which clears the per-file line set, reloads the limit
 * from the rule options and walks every declaration in the translation unit. check keeps only
 * function definitions and asks getLocalVarCount to count the declarators in the top-level
 * declaration statements of the body. saveViolationItem then records at most one defect per
 * starting line, appending the count to the rule description.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 函数局部变量定义数不超过7个
 */
public class LocalVariableCountVisitor extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(LocalVariableCountVisitor.class);
    /**
     * Static, so one value is shared by every instance; create overwrites it from the rule options
     * before each file is walked and passes the current value into that lookup.
     */
    private static int LocalVarMaxCount = 10;
    /**
     * Starting lines already reported for the current file; cleared in create, so duplicates are
     * suppressed only within one file.
     */
    private Set<Integer> errorLines = new HashSet<>();

    private void create(CxxFileModel fileModel) {
        errorLines.clear();
        LocalVarMaxCount =
                CXXRuleOptions.getLocalOptionAsInteger(DefectFixerType4C.C_RULE_ID_LOCAL_VARIABLE_COUNT_LIMIT.name(),
                        "LocalVarMaxCount", LocalVarMaxCount);
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Enables the declaration callback; without it visit(IASTDeclaration) is never
                // invoked.
                this.shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                // 局部变量定义根节点需要是函数定义，否则就是全局变量的定义
                LocalVariableCountVisitor.this.check(declaration);
                // Continuing lets the walk reach nested declarations too; check ignores anything
                // that is not a function definition.
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
    }

    private void saveViolationItem(Integer line, String extra) {
        // A second violation starting on an already reported line produces no second defect.
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = this.getFixerInfo().getDescription() + extra;
            this.saveDefectInstance(line, defectMsg);
        }

    }

    private int getLocalVarCount(IASTNode node) {
        int localVarCount = 0;
        // With matches() the whole text must fit: '[\s\S]*' may cross line breaks but the trailing
        // '.*' may not, so this matches only when a '(' appears on the last line, e.g. 'int
        // f(int);' matches and 'int a;' does not.
        String funcDecPattern = "[\\s\\S]*\\(.*";
        // A definition without a body, or a body without children, counts as zero locals.
        if (node == null || node.getChildren() == null) {
            return localVarCount;
        }
        IASTNode[] children = node.getChildren();

        // 统计局部变量的定义，与struct、union类型定义进行区分
        for (IASTNode child : children) {
            // Only direct children of the body are inspected, so declarations inside nested
            // blocks, loops or if statements are not counted.
            if (child instanceof IASTDeclarationStatement) {
                // 排除struct、union类型定义的影响,同时不将函数声明算入数量
                String code = child.getRawSignature();
                // A statement counts if it has a '=' or no '(' on its last line: 'int a, b;'
                // counts, 'int f(int);' is skipped, 'int x = g(1);' counts because of the '=', and
                // a bare 'struct s { int a; };' passes but adds no declarators.
                if (code.contains("=") || !code.matches(funcDecPattern)) {
                    // 统计变量定义的数量
                    IASTDeclaration declaration = ((IASTDeclarationStatement) child).getDeclaration();
                    if (declaration instanceof IASTSimpleDeclaration) {
                        // Each declarator counts once, so 'int a, b, c;' adds 3.
                        localVarCount += ((IASTSimpleDeclaration) declaration).getDeclarators().length;
                    }
                }
            }
        }
        return localVarCount;
    }

    private void check(IASTDeclaration declaration) {
        if (declaration instanceof IASTFunctionDefinition) {
            IASTStatement funcBody = ((IASTFunctionDefinition) declaration).getBody();
            // 统计局部变量的定义
            int localVarCount = this.getLocalVarCount(funcBody);
            // Strictly greater, so a body with exactly the limit passes; the defect goes on the
            // line where the function definition starts.
            if (localVarCount > LocalVarMaxCount) {
                int errorline = declaration.getFileLocation().getStartingLineNumber();
                String extra = "(Number of local variables:" + localVarCount + ")";
                saveViolationItem(errorline, extra);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        create(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily once per instance; its description is the prefix to which saveViolationItem
        // appends details.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_LOCAL_VARIABLE_COUNT_LIMIT;
            info.description = "kernel规范46:函数局部变量数量不超过7个";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
