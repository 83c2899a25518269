/*
 * Reports mutable global variables declared in header files with the .h, .ph or .inc suffix. check
 * picks the file by its suffix and runs checkGlobalVar over the translation unit's top-level
 * declarations. It runs it again over the body of an extern "C" block when that block is the
 * unit's only child. For each simple declaration, checkGlobalVar resolves a binding for the first
 * declarator. A variable is reported when its binding is globally qualified and its specifier is
 * not const, constexpr or static, and the defect text adds the variable name to the rule
 * description.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.globalvariablesasinterfaces;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTLinkageSpecification;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPBinding;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPVariable;
import org.eclipse.cdt.internal.core.dom.parser.cpp.semantics.CPPVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalVariablesAsInterfacesChecker extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(GlobalVariablesAsInterfacesChecker.class);

    private static final String EXTRA_MESSAGE = "Header file contains global variable declarations : ";

    private void check(CxxFileModel fileModel) {
        String fileFullPath = fileModel.getFilePath();
        // The suffix keeps its dot, so the path "a/b.h" gives ".h"; a path with no dot at all is
        // skipped, and .hpp files are not checked.
        int dotIndex = fileFullPath.lastIndexOf(".");
        if (dotIndex < 0) {
            return;
        }
        String extension = fileFullPath.substring(dotIndex);
        if (extension.equals(".h") || extension.equals(".ph") || extension.equals(".inc")) {
            checkGlobalVar(fileModel.getAstTranlationUnit(), fileFullPath);
            // 处理有extern"C"的情况
            checkGlobalVarInExternC(fileModel.getAstTranlationUnit(), fileFullPath);
        }
    }

    private void checkGlobalVarInExternC(IASTNode node, String fileFullPath) {
        IASTNode[] children = node.getChildren();
        // Only a header whose whole content is one linkage block, as in extern "C" { ... }, is
        // scanned inside it; a block that sits alongside other declarations is not entered.
        if (children.length != 1) {
            return;
        }
        if (!(children[0] instanceof ICPPASTLinkageSpecification)) {
            return;
        }
        IASTNode linkageSpec = children[0];
        checkGlobalVar(linkageSpec, fileFullPath);
    }

    private void checkGlobalVar(IASTNode node, String fileFullPath) {
        IASTNode[] children = node.getChildren();
        // Only direct children are examined, so declarations nested in a namespace are not
        // visited.
        for (IASTNode child : children) {
            if (!(child instanceof IASTSimpleDeclaration)) {
                continue;
            }
            IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration) child;
            IBinding binding = null;
            IASTDeclarator[] declarators = simpleDeclaration.getDeclarators();
            if (declarators != null && declarators.length > 0) {
                // Only the first declarator decides, so "int a, b;" is judged and reported once,
                // under the name a.
                binding = CPPVisitor.createBinding(simpleDeclaration.getDeclarators()[0].getName());
            } else {
                continue;
            }
            // 判断是不是变量，判断是不是用static修饰的
            if (binding instanceof CPPVariable) {
                boolean ifGlobalVar = false;
                ICPPBinding cppBinding = null;
                // If the scope lookup throws, the failure is logged and ifGlobalVar stays false,
                // so the declaration is not reported.
                try {
                    cppBinding = (ICPPBinding) binding;
                    ifGlobalVar = cppBinding.isGloballyQualified();
                } catch (DOMException e) {
                    logger.error("get var in " + simpleDeclaration.getFileLocation().getStartingLineNumber()
                            + " line which name is " + cppBinding.getName() + " scope failed:" + e.getMessage()
                            + " in file " + fileFullPath);
                }
                IASTDeclSpecifier declSpecifier = ((IASTSimpleDeclaration) child).getDeclSpecifier();
                boolean isConst = declSpecifier.isConst();
                boolean isConstexpr = false;
                // Only the static storage class is exempt, so "extern int g_count;" is reported,
                // while "static int s;" and "const int k = 1;" are not.
                boolean isStatic = declSpecifier.getStorageClass() == IASTDeclSpecifier.sc_static;
                // constexpr exists only on the C++ specifier, so a plain C specifier leaves
                // isConstexpr false.
                if (declSpecifier instanceof ICPPASTDeclSpecifier) {
                    ICPPASTDeclSpecifier cppDeclSpecifier = (ICPPASTDeclSpecifier) declSpecifier;
                    isConstexpr = cppDeclSpecifier.isConstexpr();
                }

                if (ifGlobalVar && !isConst && !isConstexpr && !isStatic) {
                    String defectMsg =
                            getFixerInfo().getDescription() + EXTRA_MESSAGE + cppBinding.getName();
                    saveDefectInstance(child.getFileLocation().getStartingLineNumber(), defectMsg);
                }
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field, so later calls return the same
        // object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_GLOBAL_VAR_AS_INTERFACE;
            info.description = "Do not use global variables as interfaces between modules.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
