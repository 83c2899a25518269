/*
 * Reports function declarations and definitions whose return type or leading qualifiers sit on an
 * earlier line than the function name, and can join those lines into one.
 * detectDefectsForFileModel must run first: it stores the file model and reads the EDKII flag.
 * checkNode then recurses to each definition, simple declaration or problem declaration whose
 * second child is a standard function declarator. Constructors, destructors and all-uppercase
 * names are skipped, as is every such node when the EDKII flag is set. Each defect's context keeps
 * the declaration's start line and the name's end line, from which generateFixCode rebuilds that
 * range.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funcdeclparamfixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTPointer;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTQualifiedName;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTReferenceOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionReturnTypeQualifierNameOneLineChecker extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(FunctionReturnTypeQualifierNameOneLineChecker.class);
    
    /**
     * initArguments refreshes this from the arguments for each file; when it is true, checkNode
     * reports nothing.
     */
    private boolean checkWithEDKII;

    /**
     * Set per file in detectDefectsForFileModel; checkNode uses it to get defect columns.
     */
    private CxxFileModel cxxFileModel = null;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        this.cxxFileModel = fileModel;
        initArguments();
        IASTNode node = fileModel.getAstTranlationUnit();
        checkNode(node);
        return getCurrentFileDefectInstances();
    }

    private void checkNode(IASTNode parent) {
        if (parent instanceof IASTFunctionDefinition || parent instanceof IASTSimpleDeclaration
                || parent instanceof IASTProblemDeclaration) {
            IASTNode[] childs = parent.getChildren();
            if (childs != null && childs.length >= 2) {
                if (!(childs[1] instanceof IASTStandardFunctionDeclarator)) {
                    return;
                }
 
                // Child 0 is the declaration specifier, and its span and text are the default
                // return-type position.
                int returnTypeBeginLine = childs[0].getFileLocation().getStartingLineNumber();
                int returnTypeEndLine = childs[0].getFileLocation().getEndingLineNumber();
                String returnTypeName = childs[0].getRawSignature();
                // For a named type, as in "static\nFoo f();", the type name's own line is used, so
                // leading keywords on earlier lines count as qualifiers and not as the return
                // type.
                if (childs[0] instanceof IASTNamedTypeSpecifier) {
                    IASTNamedTypeSpecifier typeSpecifier = (IASTNamedTypeSpecifier) childs[0];
                    returnTypeBeginLine = typeSpecifier.getName().getFileLocation().getStartingLineNumber();
                    returnTypeEndLine = typeSpecifier.getName().getFileLocation().getEndingLineNumber();
                    returnTypeName = typeSpecifier.getName().getRawSignature();
                }

                IASTFunctionDeclarator functionDeclarator = (IASTFunctionDeclarator) childs[1];

                // it may be pointer or reference operator, we will consider this situation
                int functionNameEndLine = 0;
                IASTNode fistChileOfFuncDeclarator = functionDeclarator.getChildren()[0];
                // A pointer or reference operator belongs to the return type, so the type's end
                // moves to that operator's line and the name is taken from child 1.
                if (fistChileOfFuncDeclarator instanceof CPPASTPointer
                        || fistChileOfFuncDeclarator instanceof CPPASTReferenceOperator) {
                    returnTypeEndLine = fistChileOfFuncDeclarator.getFileLocation().getEndingLineNumber();
                    functionNameEndLine = functionDeclarator.getChildren()[1].getFileLocation().getEndingLineNumber();
                } else {
                    functionNameEndLine = functionDeclarator.getChildren()[0].getFileLocation().getEndingLineNumber();
                }

                // ignore constructor and destructor functions
                if (fistChileOfFuncDeclarator instanceof CPPASTQualifiedName) {
                    IASTNode[] nodes = fistChileOfFuncDeclarator.getChildren();
                    if (nodes.length > 1) {
                        boolean isConstructorFunc = true;
                        String className = nodes[0].getRawSignature();
                        for (int i = 1; i < nodes.length; i++) {
                            String funcName = nodes[i].getRawSignature();
                            funcName = funcName.replaceAll("^~", "");
                            if (!className.equals(funcName)) {
                                isConstructorFunc = false;
                            }
                        }
                        if (isConstructorFunc) {
                            return;
                        }
                    }
                }

                if (checkWithEDKII) {
                    return;
                }
                int funcDeclStartLine = parent.getFileLocation().getStartingLineNumber();
                // Only a declaration that starts on an earlier line than its name ends is
                // considered.
                if (funcDeclStartLine != functionNameEndLine) {
                    // if the function name is all uppercase, ignore it
                    IASTStandardFunctionDeclarator functionDeclaratorTemp = (IASTStandardFunctionDeclarator) childs[1];
                    String funcName;
                    // The name is the first child's raw text when that child is itself a
                    // declarator, and the declarator's name otherwise.
                    if (functionDeclaratorTemp.getChildren()[0] instanceof IASTDeclarator) {
                        funcName = functionDeclaratorTemp.getChildren()[0].getRawSignature();
                    } else {
                        funcName = functionDeclaratorTemp.getName().toString();
                    }
                    
                    // A name with no lowercase letters, such as "MY_FUNC", equals its uppercase
                    // form and is skipped.
                    if (funcName.equals(funcName.toUpperCase(Locale.ROOT))) {
                        return;
                    }
                    
                    Context context = new Context();
                    context.add("funcDeclStartLine", funcDeclStartLine);
                    context.add("functionNameEndLine", functionNameEndLine);
                    if (returnTypeBeginLine != functionNameEndLine) {
                        String defectMsg = String.format(Locale.ROOT,
                                "The return-type-of-the-function [%s] should be on the same line "
                                    + "as the function-name [%s].",
                                returnTypeName, funcName);
                        saveDefectInstance(returnTypeEndLine, cxxFileModel.getColumnNumber(childs[0].getFileLocation()),
                                defectMsg, context);

                    } 
                    else {
						String defectMsg = String.format(Locale.ROOT,
								"The qualifier-the-function should be on the same line as the function-name [%s].",
								funcName);
						saveDefectInstance(funcDeclStartLine, cxxFileModel.getColumnNumber(parent.getFileLocation()),
								defectMsg, context);
                    }
                }
            }
        } else {
            Stream.of(parent.getChildren()).forEach(this::checkNode);
        }
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        int funcDeclStartLine = (int) defectWarning.getContext().get("funcDeclStartLine").get(0);
        int functionNameEndLine = (int) defectWarning.getContext().get("functionNameEndLine").get(0);

        // don't fix when a line ends with a comment or is a preprocessor directive
        for (int index = funcDeclStartLine - 1; index < functionNameEndLine - 1; index++) {
            String originalCode = getCurrentFileLines().get(index);
            boolean endwithComment = originalCode.matches(".*//.*") || originalCode.matches(".*\\*/\\s*$");
            if (endwithComment || CxxCodeUtils.isPreCompile(originalCode)) {
                return;
            }
        }

        // do reformat of function def or declaration
        String fixCode = "";
        String[] suffixesOfLine = { "::", " *", " &", "." };
        // Joins the lines from the declaration start through the name line (0-based indexes start
        // - 1 to nameEnd - 1), trimming trailing blanks from the text built so far before each
        // step.
        for (int index = funcDeclStartLine - 1; index < functionNameEndLine; index++) {
            String originalCode = getCurrentFileLines().get(index);
            fixCode = fixCode.replaceAll("\\s*$", "");
            String codeToJoin;
            if (index == funcDeclStartLine - 1) {
                codeToJoin = originalCode;
            } else {
                String temFixCode = fixCode;
                // The copy is needed because a lambda may only capture an effectively final
                // variable. A line that follows "::", " *", " &" or "." is attached with no space
                // and any other with one, so "static int\n    Foo::\n    Bar(int a)" becomes
                // "static int Foo::" and then "static int Foo::Bar(int a)".
                if (Arrays.stream(suffixesOfLine).anyMatch(entry -> temFixCode.endsWith(entry))) {
                    codeToJoin = originalCode.replaceAll("^\\s*", "");
                } else {
                    codeToJoin = originalCode.replaceAll("^\\s*", " ");
                }
            }
            fixCode += codeToJoin;
        }
        defectWarning.setFixDesc("Reformat");
        // Hands the joined text, the start line and the name's end line to
        // CxxCodeUtils.updateRangeLine for this defect.
        CxxCodeUtils.updateRangeLine(defectWarning, funcDeclStartLine, functionNameEndLine, fixCode);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FUNCTION__RETURNTYPE_QUALIFIER_NAME_ONELINE;
            info.description = "The function name of the function declaration or definition "
                    + "must be on the same line as the return type and qualifier.";
            fixerInfo = info;
        }

        return fixerInfo;
    }
    
    /**
     * Reads the EDKII switch from the base class's arguments; detectDefectsForFileModel calls it
     * for each file before checking.
     */
    private void initArguments() {
        checkWithEDKII = getArguments().isCheckWithEDKII();
    }
}
