/*
 * Reports array declarators whose size is left out, such as "int a[];", in a parsed C/C++ file.
 * check records comment start and end lines, then walks every declarator in the AST and hands each
 * array declarator to checkVisit. checkVisit skips an array that is initialized, declared static,
 * nested in a parameter, function definition, template id or struct, suppressed by a nearby
 * comment, or placed next to a single non-array declaration. Any array that remains is reported at
 * most once if it has no modifiers or has a modifier without a constant expression. Comment
 * suppression is switched by the SuppressByComment system property, which is read when the class
 * loads and again on each detection.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.arrayseclarationsize;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArrayDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTArrayModifier;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTemplateId;

/**
 * Checks that array declarations explicitly specify their size.
 */
public class ArrayDeclarationSizeChecker extends CxxGenericDefectFixer {

    /**
     * "是否使用注释进行抑制"
     */
    private static boolean suppressByComment = false;
    /**
     * Start and end lines of every comment in the current file; isSuppressed checks a line against
     * both sets. Both are cleared at the start of each check so lines from a previous file are not
     * reused.
     */
    Set<Integer> commentEndLineNumber = new HashSet<>();
    Set<Integer> commentStartLineNumber = new HashSet<>();
    // 静态初始化块 ：是否使用注释进行抑制
    static {
        Properties properties = System.getProperties();
        if (properties.containsKey("SuppressByComment")) {
            String val = properties.getProperty("SuppressByComment");
            if (!StringUtils.isBlank(val)) {
                // Only "true" or "1" enables suppression and any other non-blank value disables
                // it; an absent or blank property leaves the default false.
                suppressByComment = val.equals("true") || val.equals("1");
            }
        }
    }

    /**
     * Set by check so checkVisit can turn a node's location into a column number.
     */
    CxxFileModel cxxFileModel = null;

    private void check(CxxFileModel fileModel) {
        cxxFileModel = fileModel;
        commentEndLineNumber.clear();
        commentStartLineNumber.clear();

        for (IASTComment comment : fileModel.getAstTranlationUnit().getComments()) {
            commentStartLineNumber.add(comment.getFileLocation().getStartingLineNumber());
            commentEndLineNumber.add(comment.getFileLocation().getEndingLineNumber());
        }


        // Initialize the AST visitor
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Visit all declarators
                shouldVisitDeclarators = true;
            }

            @Override
            public int visit(IASTDeclarator declarator) {
                if (declarator instanceof IASTArrayDeclarator) {
                    IASTArrayDeclarator arrayDeclarator = (IASTArrayDeclarator) declarator;
                    checkVisit(arrayDeclarator);
                }
                // Continue is returned for every declarator, so arrays nested inside other
                // declarators are also visited.
                return PROCESS_CONTINUE;
            }

        });
    }

    private void checkVisit(IASTArrayDeclarator arrayDeclarator) {

        IASTArrayModifier[] arrayModifiers = arrayDeclarator.getArrayModifiers();

        IASTInitializer initializer = arrayDeclarator.getInitializer();

        if (initializer != null) {
            // initialized arrays are ignored
            return;
        }

        if(isStaticArray(arrayDeclarator)){
            return;
        }

        // True when the declarator or any ancestor is a parameter, function definition, template
        // id or struct, so arrays in function bodies and parameter lists are never reported.
        boolean flag = getTopParentNodeOfBlock(arrayDeclarator);

        if (flag){
            return;
        }

        if (isSuppressed(arrayDeclarator.getFileLocation().getStartingLineNumber())) {
            return;
        }

        if (hasSizeDecl(arrayDeclarator)) {
            return;
        }

        String defectMsg;
        int startingLine = arrayDeclarator.getFileLocation().getStartingLineNumber();
        int startingColumn = cxxFileModel.getColumnNumber(arrayDeclarator.getFileLocation());

        // A declarator with no modifiers is reported directly; otherwise one defect is saved at
        // the first modifier without a constant expression, so "int m[3][]" is reported once.
        if (arrayModifiers.length == 0) {
            defectMsg = getFixerInfo().getDescription();
            saveDefectInstance(startingLine, startingColumn, defectMsg);
        } else {
            for (IASTArrayModifier modifier : arrayModifiers) {
                // the size is not specified
                if (modifier.getConstantExpression() == null) {
                    defectMsg = getFixerInfo().getDescription();
                    saveDefectInstance(startingLine, startingColumn, defectMsg);
                    return;
                }
            }
        }

    }

    /**
     * Treats the array as sized by a neighbor: it looks at the declaration's siblings directly
     * before and after it and returns true if either one is a simple declaration of exactly one
     * non-array declarator. For example, in "int n; extern int a[];" the array is skipped because
     * "int n;" precedes it. A declaration with no parent node returns false.
     */
    private boolean hasSizeDecl(IASTArrayDeclarator arrayDeclarator) {
        IASTNode declNode = arrayDeclarator.getParent();
        IASTNode parentNode = declNode.getParent();
        if (parentNode == null) {
            return false;
        }
        IASTNode[] brotherNodes = parentNode.getChildren();
        int index = Arrays.asList(brotherNodes).indexOf(declNode);
        if (index > 0 && isNonArrayDecl(brotherNodes[index - 1])) {
            return true;
        }
        if (index < brotherNodes.length - 1 && isNonArrayDecl(brotherNodes[index + 1])) {
            return true;
        }
        return false;
    }

    private boolean isNonArrayDecl(IASTNode node) {
        if (node instanceof IASTSimpleDeclaration) {
            IASTSimpleDeclaration decl = (IASTSimpleDeclaration) node;
            IASTDeclarator[] declarators = decl.getDeclarators();
            // A declaration listing several names, such as "int n, m;", does not count.
            return declarators.length == 1 && !(declarators[0] instanceof IASTArrayDeclarator);
        }
        return false;
    }

    /**
     * 是否被抑制方法
     * @param numLine   行号
     * @return boolean
     */
    private boolean isSuppressed(int numLine) {
        // 注释是否抑制
        if (!suppressByComment) {
            return false;
        }
        /*
         * 查看当前行是否有注释"注释抑制"
         */
        if (numLine >= 0 && commentStartLineNumber.contains(numLine) && commentEndLineNumber.contains(numLine)) {
            // A match only needs some comment to start on that line and some comment to end on it;
            // the comment text is not inspected, so "int a[]; // any text" is suppressed.
            return true;
        }


        /*
         * 查看上一行是否有"注释抑制"
         */
        if (numLine >= 1 && commentStartLineNumber.contains(numLine - 1) && commentEndLineNumber.contains(numLine - 1)) {
            return true;
        }

        return false;
    }

    /**
     * 是否为静态数组
     */
    private boolean isStaticArray(IASTArrayDeclarator arrayDeclarator) {

        IASTNode parentNode = arrayDeclarator.getParent();

        if (parentNode instanceof IASTSimpleDeclaration) {
            IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration) parentNode;
            // Only the storage class of the enclosing simple declaration is checked, so "static
            // int a[];" returns true.
            if (simpleDeclaration.getDeclSpecifier().getStorageClass() == IASTDeclSpecifier.sc_static )
                return true;
        }
        return false;
    }

    /**
     * Whether the node lies within a parameter declaration, function definition, template id or struct.
     */
    private boolean getTopParentNodeOfBlock(IASTNode node) {

        if( node == null){
            // Reaching the root without a match returns false.
            return false;
        }

        if(node instanceof IASTParameterDeclaration){
            return true;
        }if(node instanceof IASTFunctionDefinition){
            return true;
        }
        if(node instanceof ICPPASTTemplateId){
            return true;
        }else if (node instanceof IASTCompositeTypeSpecifier){
            // The walk stops at the first composite type: a struct yields true, while a union or
            // class ends the search with false even if a struct or function encloses it further
            // up.
            IASTCompositeTypeSpecifier compositeTypeSpecifier  = (IASTCompositeTypeSpecifier) node;

            if(compositeTypeSpecifier.getKey() == IASTCompositeTypeSpecifier.k_struct){
                return true;
            }
            return false;
        }else {
            return getTopParentNodeOfBlock(node.getParent());
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // The property is read again for each file, so a value set after the class loads takes
        // effect; an absent or blank value keeps the previous setting, which is static and shared
        // by all instances.
        Properties properties = System.getProperties();
        if (properties.containsKey("SuppressByComment")) {
            String val = properties.getProperty("SuppressByComment");
            if (!StringUtils.isBlank(val)) {
                suppressByComment = val.equals("true") || val.equals("1");
            }
        }

        check(fileModel);
        return getCurrentFileDefectInstances();
    }


    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached; its description is the message of every defect this checker
        // saves.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ARRAY_DECLARATION_SIZE_CHECKER;
            info.description = "An array declaration must explicitly specify its size.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
