/*
 * Reports function prototypes at file or namespace scope whose declaration text begins with
 * static, and does so only in source files. checkFunc walks the syntax tree from the translation
 * unit and stops at each function declarator. It skips declarators that belong to a function
 * definition, and those whose declaration sits anywhere other than directly in the translation
 * unit or a namespace. Each remaining match adds one defect at the declarator's starting line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.globalfuncusenamespace;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamespaceDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalFuncUseNameSpaceOrStaticChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(GlobalFuncUseNameSpaceOrStaticChecker.class);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        String extension = FilenameUtils.getExtension(fileModel.getFilePath());
        // Extensions are compared exactly, so an upper-case header extension such as "H" is still
        // checked.
        if (extension.equals("h") || extension.equals("ph") || extension.equals("inc") || extension.equals("hpp")) {
            // 头文件不检测
            return;
        }
        checkFunc(fileModel.getAstTranlationUnit(), fileModel.getAstTranlationUnit());
    }

    private void checkFunc(IASTNode node, IASTNode root) {
        if (node instanceof IASTFunctionDeclarator) {
            IASTNode parentNode = node.getParent();
            // A definition's declarator is skipped, so only declarations without a body, such as
            // "static void f(int);", reach the scope and keyword tests.
            if (parentNode instanceof IASTFunctionDefinition) {
                return;
            }
            IASTNode grandNode = node.getParent().getParent();
            // A prototype inside a function body has a declaration statement as its grandparent
            // and fails this test, while one placed directly inside any namespace passes.
            if (!grandNode.equals(root) && !(grandNode instanceof ICPPASTNamespaceDefinition)) {
                // 过滤全局节点
                return;
            }
            // 只报告以 static 声明的函数
            if (!(parentNode.getRawSignature().startsWith("static"))) {
                return;
            }
            // add defect instance
            saveDefectInstance(node.getFileLocation().getStartingLineNumber(), getFixerInfo().getDescription());
            return;
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                checkFunc(child, root);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field, so later calls return the same
        // object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_CLOBALFUNC_USE_NAMESPACE_OR_STATIC;
            info.description = "Use namespaces to manage global functions. If global functions are closely tied to a class, you can use static member functions.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
