/*
 * Checks the length of variable names: names declared outside any function definition or composite
 * type need at least 5 characters, and names declared inside a function definition may have at
 * most 25. detectDefectsForFileModel clears the reported-line set and create visits every
 * declarator. checkVarName keeps declarators whose parent is a simple declaration and uses
 * isLocalVar, which climbs the parent chain, to classify them. The matching check appends the
 * offending name to the rule description; members of composite types are not checked, and each
 * line is reported once.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 变量命名
 *
 * @description 全局命名要精准，本地（局部）命名要简短
 */
public class VarNameStyleVisitor extends CxxGenericDefectFixer {
    private static final int LOCAL_VAR_MAX_LENGTH = 25;
    private static final int GLOBAL_VAR_MIN_LENGTH = 5;
    /**
     * Matches single-line text holding a '(' with a ')' after it; '.' does not cross line breaks,
     * so text spanning several lines never matches.
     */
    private static final String MACRO_FUNC_PATTERN = ".*\\(.*\\).*";
    private static final Logger logger = LoggerFactory.getLogger(VarNameStyleVisitor.class);
    /**
     * Lines already reported in the current file.
     */
    private Set<Integer> errorLines = new HashSet<>();

    /**
     * 定义变量的类型
     */
    private enum Vartype {
        GLOBAL_VAR,
        LOCAL_VAR,
        MEMBER_VAR,
        OTHER_VAR;
    }

    private void create(CxxFileModel fileModel) {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Declarators cover variables, fields, parameters and function names alike;
                // checkVarName filters them.
                this.shouldVisitDeclarators = true;
            }

            @Override
            public int visit(IASTDeclarator declarator) {
                VarNameStyleVisitor.this.checkVarName(declarator);
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
    }

    private void saveViolationItem(Integer line, String extra) {
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = this.getFixerInfo().getDescription() + extra;
            this.saveDefectInstance(line, defectMsg);
        }

    }

    private void chekLocalVarName(IASTDeclarator declarator) {
        String localVarName = declarator.getName().toString();
        // Strictly greater: a 25-character name passes, and a 26-character name is reported with
        // the name appended.
        if (localVarName.length() > LOCAL_VAR_MAX_LENGTH) {
            String extra = "(localVarName:" + localVarName + ")";
            saveViolationItem(declarator.getFileLocation().getStartingLineNumber(), extra);
        }
    }

    private void checkGlobalVarName(IASTDeclarator declarator) {
        String parentCode = declarator.getParent().getRawSignature();
        // 不检测宏定义
        if (parentCode.matches(VarNameStyleVisitor.MACRO_FUNC_PATTERN)) {
            return;
        }

        String globalVarName = declarator.getName().toString();
        // name 节点为空
        if (StringUtils.isEmpty(globalVarName)) {
            return;
        }
        // 'cnt' has 3 characters and is reported; 'count' has 5 and passes.
        if (globalVarName.length() < GLOBAL_VAR_MIN_LENGTH) {
            String extra = "(globalVarName:" + globalVarName + ")";
            saveViolationItem(declarator.getFileLocation().getStartingLineNumber(), extra);
        }
    }

    private Vartype isLocalVar(IASTNode node) {
        // 检测变量是否位于函数定义或结构体定义中，否则按全局变量处理
        while (!(node instanceof IASTTranslationUnit)) {
            if (node instanceof IASTCompositeTypeSpecifier) {
                return Vartype.MEMBER_VAR;
            }

            if (node instanceof IASTFunctionDefinition) {
                return Vartype.LOCAL_VAR;
            }

            node = node.getParent();
        }
        return Vartype.GLOBAL_VAR;
    }

    private void checkVarName(IASTDeclarator declarator) {
        IASTNode parentNode = declarator.getParent();
        // Parameter declarators and function-definition declarators have other parent types and
        // are ignored.
        if (parentNode instanceof IASTSimpleDeclaration) {
            Vartype localVarFlag = isLocalVar(parentNode);
            switch (localVarFlag) {
                case GLOBAL_VAR:
                    checkGlobalVarName(declarator);
                    break;
                case LOCAL_VAR:
                    chekLocalVarName(declarator);
                    break;
                // MEMBER_VAR returns without any name check.
                default:
                    return;
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        errorLines.clear();
        create(fileModel);
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily once per instance; saveViolationItem appends the name details to this
        // description.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_VAR_NAME_STYLE;
            info.description = "kernel规范3:全局命名要精准，本地（局部）命名要简短";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
