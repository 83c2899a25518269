/*
 * Reports a C or C++ source file that lacks its matching header. headerCheck first filters by
 * extension, then calls getFunctions to walk the AST and collect the name of each function
 * definition it reaches; a file that defines main is exempt. Otherwise each include directive is
 * compared with the file's base name plus ".h", and when none matches, one defect is saved at the
 * translation unit's starting line. detectDefectsForFileModel runs the check and returns the
 * defects gathered for the current file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.correspondingheader;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * Flags a .c or .cpp file that defines no function named main and includes no header whose name,
 * after any directory, is its own base name plus ".h".
 */
public class CorrespondingHeaderChecker extends CxxGenericDefectFixer {

    private void headerCheck(CxxFileModel fileModel) {
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        // The extension test is case-sensitive, so "foo.C" or "foo.CPP" is never checked.
        String fileSuffix = FilenameUtils.getExtension(fileModel.getFilePath());
        List<String> functionList = new ArrayList<>();
        if (!fileSuffix.equals("c") && !fileSuffix.equals("cpp")) {
            return;
        }
        getFunctions(translationUnit, functionList);
        // Names come from getRawSignature, so only a definition spelled exactly "main" exempts the
        // file; a qualified name such as "Foo::main" does not.
        if (functionList.contains("main")) {
            return;
        }
        File fileObj = new File(fileModel.getFilePath());
        String fileName = fileObj.getName();
        // Keeps only the text before the first dot, so "foo.test.cpp" needs "foo.h", not
        // "foo.test.h".
        fileName = fileName.split("\\.")[0];
        IASTPreprocessorIncludeStatement[] headerNodes = translationUnit.getIncludeDirectives();
        boolean flag = false;
        String neededHeaderName = fileName + ".h";
        if (headerNodes.length != 0) {
            for (IASTPreprocessorIncludeStatement node : headerNodes) {
                // The included name may carry a directory part, which the comparison below allows
                // for.
                String fname = node.getName().toString();
                // The name after any directory must match, so an include written with a directory,
                // such as "inc/foo.h", also satisfies "foo.h".
                if (fname.equals(neededHeaderName) || fname.endsWith("/" + neededHeaderName)
                        || fname.endsWith("\\" + neededHeaderName)) {
                    // There is no break, so the loop keeps scanning, but a single match is enough
                    // to suppress the defect.
                    flag = true;
                }
            }
        }
        if (!flag) {
            String defectMsg = getFixerInfo().getDescription();
            // Only one defect is saved per file, at the translation unit's starting line rather
            // than at any include.
            saveDefectInstance(translationUnit.getFileLocation().getStartingLineNumber(), defectMsg);
        }
    }

    /**
     * Depth-first walk that stops at a function definition, so definitions nested inside one are
     * not collected. Definitions inside classes or namespaces are still reached through the
     * ordinary child walk.
     */
    private void getFunctions(IASTNode node, List<String> functionList) {
        if (node instanceof IASTFunctionDefinition) {
            IASTDeclarator declaratorNode = ((IASTFunctionDefinition) node).getDeclarator();
            IASTName nameNode = declaratorNode.getName();
            functionList.add(nameNode.getRawSignature());
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                getFunctions(child, functionList);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        headerCheck(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited fixerInfo field; its description
        // also serves as the defect message.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_CORRESPONDING_HEADER;
            info.description = "Each .cpp file should have a .h file with the same name. It should be used to declare the classes and interfaces that need to be exposed externally.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
