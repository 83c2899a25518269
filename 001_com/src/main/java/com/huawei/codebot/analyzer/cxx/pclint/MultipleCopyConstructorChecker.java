/*
 * Reports a class that declares more than one copy constructor or more than one move constructor.
 * A fresh visitor walks the file's AST and, at each class body, collects the single-parameter
 * constructors whose parameter is a reference to the class itself. Copy and move constructors go
 * into separate lists. Each one found after the first of its kind is saved as a defect whose
 * message gives the line of the earlier declaration. Defects accumulate in the base class, and the
 * detect method returns them.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamedTypeSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTReferenceOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleCopyConstructorChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(MultipleCopyConstructorChecker.class);

    private static final String CONSTRUCTOR_FOR_CLASS = "MultipleCopyConstructorForClass";
    private static final Integer CHECK_RULE_ID = 0;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // The visitor saves defects as it walks, so the inherited list is only read after the
        // traversal has finished.
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        String filePath = fileModel.getFilePath();
        logger.debug(String.format(Locale.ROOT, "Run %s checker on '%s'", CONSTRUCTOR_FOR_CLASS, filePath));
        // A new visitor is built for each file, so the constructor lists never carry over from one
        // file to the next.
        fileModel.getAstTranlationUnit().accept(new LocalVisitor());
        logger.debug(String.format(Locale.ROOT, "Completed %s checker on '%s'", CONSTRUCTOR_FOR_CLASS, filePath));
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The info is built on first use and cached in the inherited field; later calls return the
        // same object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_MULTIPLE_COPY_CONSTRUCTOR;
            info.description ="Multiple copy constructors for class 'Symbol'.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Holds per-class state: the name of the class being scanned and the constructors already seen
     * in that class body.
     */
    private class LocalVisitor extends ASTVisitor {
        private String mClassName = "";
        private List<CPPASTFunctionDeclarator> copyConstructors;
        private List<CPPASTFunctionDeclarator> moveConstructors;

        LocalVisitor(){
            // Only declarations are needed, because a class body shows up as a simple declaration
            // whose specifier is a composite type.
            this.shouldVisitDeclarations = true;
            copyConstructors = new ArrayList<CPPASTFunctionDeclarator>();
            moveConstructors = new ArrayList<CPPASTFunctionDeclarator>();
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            if (!(declaration instanceof IASTSimpleDeclaration)) {
                return PROCESS_CONTINUE;
            }
            IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration)declaration;
            IASTDeclSpecifier declSpecifier = simpleDeclaration.getDeclSpecifier();
            if (!(declSpecifier instanceof ICPPASTCompositeTypeSpecifier)) {
                return PROCESS_CONTINUE;
            }
            ICPPASTCompositeTypeSpecifier compositeSpecifier = (ICPPASTCompositeTypeSpecifier)declSpecifier;
            mClassName = compositeSpecifier.getName().getRawSignature();
            // Clearing here keeps the counts per class. The whole member loop of a class runs
            // inside one visit call, before any nested class is visited.
            copyConstructors.clear();
            moveConstructors.clear();
            IASTDeclaration[] members = compositeSpecifier.getMembers();
            for (IASTDeclaration memberDeclaration: members) {
                ArrayList<CPPASTFunctionDeclarator> funcDeclarators = CxxCodeUtils.getCPPFunctionDeclarators(memberDeclaration);
                for (CPPASTFunctionDeclarator functionDeclarator : funcDeclarators) {
                    IASTName funcName = functionDeclarator.getName();
                    IASTParameterDeclaration[] parameters = functionDeclarator.getParameters();
                    // A candidate must be named exactly like the class and take exactly one
                    // parameter, so A(const A&, int) is skipped.
                    if (!funcName.getRawSignature().equals(mClassName) || parameters.length != 1) {
                        continue;
                    }
                    IASTDeclSpecifier paramSpecifier = parameters[0].getDeclSpecifier();
                    // The parameter's type is compared by name text: const A& and A&& both name A
                    // and go on to checkRule, while int& does not.
                    if (paramSpecifier instanceof ICPPASTNamedTypeSpecifier) {
                        ICPPASTNamedTypeSpecifier namedParameter = (ICPPASTNamedTypeSpecifier) paramSpecifier;
                        String firstParameterSpecifier = namedParameter.getName().toString();
                        if (firstParameterSpecifier.equals(mClassName)) {
                            checkRule(functionDeclarator, parameters[0].getDeclarator());
                        }
                    }
                }
            }
            return PROCESS_CONTINUE;
        }

        private void checkRule(CPPASTFunctionDeclarator functionDeclarator, IASTDeclarator parameterDeclarator) {
            logger.debug(String.format(Locale.ROOT, "Checking method %s...", functionDeclarator.getRawSignature()));
            // The parameter declarator's children include its pointer and reference operators. A
            // by-value A(A a) has none, so it is not recorded.
            List<IASTNode> parameterChildren = Arrays.asList(parameterDeclarator.getChildren());
            if (hasReferenceOperator(parameterChildren)) {
                // potential violation : more than one copy/move constructor in class
                IASTNode referenceOperator = getReferenceOperator(parameterChildren);
                List<CPPASTFunctionDeclarator> methods;
                String type;
                // A && reference marks a move constructor and a plain & marks a copy constructor.
                // Keeping them in separate lists means one copy plus one move is not reported.
                if(isRValueReferenceNode(referenceOperator)){
                    methods = moveConstructors;
                    type = "move";
                } else {
                    methods = copyConstructors;
                    type = "copy";
                }
                // Example: class A { A(const A&); A(A&); } gives no defect for the first and a
                // copy defect for the second, naming the first one's line.
                if(!methods.isEmpty()) {
                    for (CPPASTFunctionDeclarator method : methods) {
                        int lineNumber = functionDeclarator.getFileLocation().getStartingLineNumber();
                        int otherLineNumber = method.getFileLocation().getStartingLineNumber();

                        String message = String.format(Locale.ROOT,
                                " Problem：class '%s' declare %s constructor multiple times, another declaration is in line %d",
                                mClassName, type,otherLineNumber);
                        saveDefectInstance(lineNumber, message);
                        // Only the first earlier declaration is named, so a third copy constructor
                        // is reported once, against the first.
                        break;
                    }
                }
                // Added after the check, so the first declaration of each kind is never reported
                // itself.
                methods.add(functionDeclarator);
            }
        }

        /**
         * This is only called after hasReferenceOperator returned true; on a list with no
         * reference operator, get() would throw NoSuchElementException.
         */
        private IASTNode getReferenceOperator(List<IASTNode> declChildren) {
            Optional<IASTNode> refNodeOptional = declChildren.stream().filter(child -> child instanceof CPPASTReferenceOperator).findFirst();
            return refNodeOptional.get();
        }

        private boolean hasReferenceOperator(List<IASTNode> declChildren) {
            return declChildren.stream().anyMatch(child -> child instanceof CPPASTReferenceOperator);
        }

        private boolean isRValueReferenceNode(IASTNode node) {
            // isRValueReference is true for && and false for &.
            return node instanceof CPPASTReferenceOperator && ((CPPASTReferenceOperator)node).isRValueReference();
        }
    }
}
