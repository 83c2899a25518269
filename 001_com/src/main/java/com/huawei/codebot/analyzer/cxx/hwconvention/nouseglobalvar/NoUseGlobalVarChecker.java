/*
 * Flags file-scope C++ variable declarations that are globally qualified and not const, constexpr
 * or of storage class 3, with one defect per offending declaration at its starting line.
 * detectDefectsForFileModel calls check, which skips files by extension and otherwise hands the
 * translation unit to checkGlobalVar. Defects build up through saveDefectInstance and come back
 * via getCurrentFileDefectInstances. The defect message comes from getFixerInfo, which builds and
 * caches the shared fixerInfo on first use.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.nouseglobalvar;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.hwconvention.globalfuncusenamespace.GlobalFuncUseNameSpaceOrStaticChecker;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPBinding;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPVariable;
import org.eclipse.cdt.internal.core.dom.parser.cpp.semantics.CPPVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 不要使用全局变量，改为单例
 *
 */
public class NoUseGlobalVarChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(GlobalFuncUseNameSpaceOrStaticChecker.class);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // check adds its findings to the inherited per-file list, so it must run before that list
        // is read back.
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * 不要使用全局变量
     *
     * @param fileModel fileModel
     */
    private void check(CxxFileModel fileModel) {
        String fileFullPath = fileModel.getFilePath();
        String extension = FilenameUtils.getExtension(fileFullPath);
        // Extensions are compared case-sensitively and without the dot, so a file named x.H is
        // still analysed.
        if (isCFileOrHeaderFile(extension)) {
            logger.warn("NoUseGlobalVarChecker rule only deal with c++ file, exclude any c file and any head file. Target file is" + fileFullPath);
            return;
        }
        IASTNode rootNode = fileModel.getAstTranlationUnit();
        checkGlobalVar(rootNode, fileFullPath);
    }


    /**
     * 过滤掉头文件，c文件，文件格式为h，ph, inc, hpp, c
     *
     * @param extension extension
     * @return true if the extension is a C source or header file
     */
    private boolean isCFileOrHeaderFile(String extension) {
        return extension.equals("h") || extension.equals("ph") || extension.equals("inc") || extension.equals("hpp") || extension.equals("c");
    }


    /**
     * 不允许随意使用全局变量
     *
     * @param node         node
     * @param fileFullPath file path
     */
    private void checkGlobalVar(IASTNode node, String fileFullPath) {
        // Only the direct children of the node are inspected, and the caller passes the
        // translation unit, so declarations inside namespaces, classes or function bodies are
        // never reached.
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            if (child instanceof IASTSimpleDeclaration) {
                IASTSimpleDeclaration insdecl = (IASTSimpleDeclaration) child;
                IASTDeclarator[] decarray = insdecl.getDeclarators();
                IASTName startName;
                IBinding result = null;
                // Only the first declarator is bound, so int a, b; is judged by a alone and yields
                // at most one defect. A declaration with no declarators leaves result null and is
                // skipped.
                if (decarray != null && decarray.length > 0) {
                    startName = insdecl.getDeclarators()[0].getName();
                    result = CPPVisitor.createBinding(startName);
                }
                boolean isgobal = false;
                // Function declarations and other non-variable bindings stop here.
                if (result instanceof CPPVariable) {
                    ICPPBinding cppBinding = null;
                    try {
                        cppBinding = (ICPPBinding) result;
                        // If the scope lookup throws, isgobal stays false, so the declaration is
                        // logged but not reported.
                        isgobal = cppBinding.isGloballyQualified();
                    } catch (DOMException e) {
                        logger.error("get var in " + insdecl.getFileLocation().getStartingLineNumber() + " line which name is " + cppBinding.getName() + " scope failed:" + e.getMessage() + " in file " + fileFullPath);
                    }
                    IASTDeclSpecifier iastDeclSpecifier = ((IASTSimpleDeclaration) child).getDeclSpecifier();
                    boolean isConst = iastDeclSpecifier.isConst();
                    boolean isConstexpr = false;
                    // The storage class is compared with the raw value 3; a match excludes the
                    // declaration, as const or constexpr does.
                    boolean isStatic = (iastDeclSpecifier.getStorageClass() == 3);
                    // constexpr exists only on the C++ specifier interface, so for any other
                    // specifier it stays false.
                    if (iastDeclSpecifier instanceof ICPPASTDeclSpecifier) {
                        iastDeclSpecifier = (ICPPASTDeclSpecifier) iastDeclSpecifier;
                        isConstexpr = ((ICPPASTDeclSpecifier) iastDeclSpecifier).isConstexpr();
                    }
                    // Example: int counter = 0; at file scope is reported when its binding is
                    // globally qualified, while const int kMax = 8; is not.
                    if (isgobal && !isConst && !isConstexpr && !isStatic) {
                        saveDefectInstance(child.getFileLocation().getStartingLineNumber(), getFixerInfo().getDescription());
                    }
                }
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field, so later calls return the same
        // object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_CLOBALVAR_NOUSE;
            info.description = "Do not use global variables. Use the singleton pattern instead.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
