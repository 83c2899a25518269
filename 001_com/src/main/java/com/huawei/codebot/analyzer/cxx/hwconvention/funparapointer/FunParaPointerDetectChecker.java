/*
 * Reports C++ function parameters declared as raw pointers by walking the translation unit's
 * syntax tree. checkNode recurses down from the root until it reaches a pointer operator. It then
 * climbs to the parameter declaration and strips the parameter name from its source text.
 * Parameters of main, references to pointers and plain void pointers are skipped. The matching
 * lines gather in a sorted set, and check turns each one into a defect carrying the rule's
 * description, which detectDefectsForFileModel returns.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.funparapointer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPointer;

public class FunParaPointerDetectChecker extends CxxGenericDefectFixer {
    /**
     * Matches the parameter's type text after it is lowercased and trimmed, such as "void *" or
     * "void*"; "const void *" fails the start anchor and is still reported.
     */
    private static Pattern pattern = Pattern.compile("^void\\s*\\*$");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        // A TreeSet keeps one entry per line in ascending order, so a line holding several pointer
        // parameters, as in f(int *a, char *b), yields a single defect.
        Set<Integer> invalidLineSet = new TreeSet<>();
        checkNode(fileModel.getAstTranlationUnit(), invalidLineSet);
        for (Integer ele : invalidLineSet) {
            saveDefectInstance(ele, getFixerInfo().getDescription());
        }
    }

    // 函数参数为裸指针时记录所在行（main 函数的参数、引用及 void* 除外）
    private void checkNode(IASTNode parent, Set<Integer> invalidLineSet) {
        if (parent instanceof IASTPointer) {
            IASTPointer node = (IASTPointer) parent;
            IASTNode parent1 = node.getParent();
            // Pointer operators hang off a declarator; anything else is left alone, and in either
            // case the walk does not descend below a pointer node.
            if (!(parent1 instanceof IASTDeclarator)) {
                return;
            }
            IASTNode parent2 = parent1.getParent();
            if (isFuncMain(parent2)) {
                return;
            }
            // Only parameter declarations count; a pointer on a local or global variable
            // declarator has some other parent and is ignored.
            if (parent2 instanceof IASTParameterDeclaration) {
                IASTParameterDeclaration paraNode = (IASTParameterDeclaration) parent2;
                String pointerParaName = paraNode.getDeclarator().getName().getRawSignature();
                String nodeString = paraNode.getRawSignature();
                if (StringUtils.isNotBlank(pointerParaName)) {
                    // The name's offset relative to the parameter gives the length of the type
                    // part: for "int *p" the name starts five characters in, leaving "int *".
                    // Unnamed parameters keep their whole text.
                    int nameStart = paraNode.getDeclarator().getName().getFileLocation().getNodeOffset()
                        - paraNode.getFileLocation().getNodeOffset();
                    nodeString = nodeString.substring(0, nameStart).trim();
                }
                // Text ending in & marks a reference to a pointer, such as "int *&p", which is not
                // reported.
                if (nodeString.endsWith("&")) {
                    return;
                }
                Matcher m = pattern.matcher(nodeString.toLowerCase(Locale.ROOT).trim());
                if (m.find()) {
                    return;
                }
                invalidLineSet.add(node.getFileLocation().getStartingLineNumber());
            }
        } else {
            IASTNode[] nodes = parent.getChildren();
            for (IASTNode node : nodes) {
                checkNode(node, invalidLineSet);
            }
        }
    }

    /**
     * True only when the parameter's enclosing declarator is a function declarator whose name text
     * is exactly "main"; a missing name counts as not main.
     */
    private boolean isFuncMain(IASTNode node) {
        IASTNode parent = node.getParent();
        if (parent instanceof IASTFunctionDeclarator) {
            IASTFunctionDeclarator funcNode = (IASTFunctionDeclarator) parent;
            IASTName funcName = funcNode.getName();
            if (funcName == null) {
                return false;
            }
            if (funcName.getRawSignature().equals("main")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field, so later calls return the same
        // object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_FUN_PARA_POINTER_DETECT;
            info.description = "Use smart pointers instead of a raw pointer to manage resources.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
