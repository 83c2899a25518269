/*
 * Reports a C++ class, struct or union definition that declares the same friend function or friend
 * class more than once. A LocalVisitor walks every declaration of the translation unit. For each
 * simple declaration whose specifier defines a composite type, it records the type name, empties
 * its two lists and scans the type's direct members. Each friend function declarator or friend
 * elaborated type is compared with those already listed for the current type, reported on a match,
 * then appended.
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
import java.util.List;
import java.util.Locale;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTElaboratedTypeSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclaration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeatedFriendDeclarationChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(RepeatedFriendDeclarationChecker.class);
    /**
     * Label used only in the debug messages that bracket each run.
     */
    private static final String FRIEND_DECLARATION = "RepeatedFriendDeclaration";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }
    
    private void check(CxxFileModel fileModel) {
        logger.debug(String.format(Locale.ROOT, "Run %s checker on '%s'", FRIEND_DECLARATION,
                fileModel.getFilePath()));

        // A new visitor is made on each call, so the friend lists and class name never carry over
        // from another run.
        fileModel.getAstTranlationUnit().accept(new LocalVisitor());

        logger.debug(String.format(Locale.ROOT, "Completed %s checker on '%s'", FRIEND_DECLARATION,
                fileModel.getFilePath()));
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_REPEATED_FRIEND_DECLARATION;
            fixerInfo.description = "repeated friend declaration for symbol.";
        }
        return fixerInfo;
    }

    private class LocalVisitor extends ASTVisitor {

        /**
         * Friends collected for the type definition currently being scanned. These lists and
         * mClassName are reset at the start of each definition, so duplicates are only looked for
         * within one type.
         */
        List<CPPASTFunctionDeclarator> mFriendFunctions = new ArrayList<>();
        List<CPPASTElaboratedTypeSpecifier> mFriendClasses = new ArrayList<>();
        String mClassName = "";

        {
            shouldVisitDeclarations = true;
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            // 查找类定义
            if (declaration instanceof IASTSimpleDeclaration) {
                IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration) declaration;
                IASTDeclSpecifier declSpecifier = simpleDeclaration.getDeclSpecifier();
                if (declSpecifier instanceof ICPPASTCompositeTypeSpecifier) {
                    ICPPASTCompositeTypeSpecifier compositeSpecifier = (ICPPASTCompositeTypeSpecifier) declSpecifier;
                    // The reset happens before the members are scanned. A nested type definition
                    // is skipped by checkDeclaration and visited later as its own declaration,
                    // which resets the lists again. So its friends are never compared with the
                    // outer type's friends.
                    mClassName = compositeSpecifier.getName().getRawSignature();
                    mFriendFunctions.clear();
                    mFriendClasses.clear();
                    checkDeclaration(compositeSpecifier);
                }
            }
            return ASTVisitor.PROCESS_CONTINUE;
        }

        // 检查类定义是否有重复声明友元
        private void checkDeclaration(ICPPASTCompositeTypeSpecifier compositeSpecifier) {
            // Only direct member simple declarations are scanned. A friend function defined with a
            // body is a function definition and is not checked.
            for (IASTDeclaration memberDeclaration : compositeSpecifier.getMembers()) {
                // 检查友元声明函数或者类
                if (memberDeclaration instanceof CPPASTSimpleDeclaration) {
                    CPPASTSimpleDeclaration childDeclaration = (CPPASTSimpleDeclaration) memberDeclaration;
                    IASTDeclSpecifier simpleDeclSpecifier = childDeclaration.getDeclSpecifier();
                    // A simple decl specifier marked friend covers forms like `friend void
                    // f(int);`. Every function declarator in that declaration is checked in order.
                    if (simpleDeclSpecifier instanceof CPPASTSimpleDeclSpecifier) {
                        CPPASTSimpleDeclSpecifier declSpecifier = (CPPASTSimpleDeclSpecifier) simpleDeclSpecifier;

                        // 检查是否是友元声明函数
                        if (declSpecifier.isFriend()) {
                            // 获取友元函数
                            ArrayList<CPPASTFunctionDeclarator> funcDeclarators = CxxCodeUtils.getCPPFunctionDeclarators(memberDeclaration);
                            for (CPPASTFunctionDeclarator functionDeclarator : funcDeclarators) {
                                checkRule(functionDeclarator);
                            }
                        }
                    } else if (simpleDeclSpecifier instanceof CPPASTElaboratedTypeSpecifier){
                        // 检查是否是友元声明类
                        CPPASTElaboratedTypeSpecifier elaboratedTypeSpecifier = (CPPASTElaboratedTypeSpecifier) simpleDeclSpecifier;
                        // Only the keyword form, such as `friend class B;`, is an elaborated type
                        // specifier, and it is the only friend-type form checked here.
                        if (elaboratedTypeSpecifier.isFriend()) {
                            checkRule(elaboratedTypeSpecifier);
                        }
                    }

                }
            }
        }

        private void checkRule(CPPASTFunctionDeclarator functionDeclarator) {
            // A declarator not directly under a simple declaration is neither checked nor
            // recorded.
            if (!(functionDeclarator.getParent() instanceof IASTSimpleDeclaration)) {
                return;
            }

            String functionSpecifier = ((IASTSimpleDeclaration) functionDeclarator.getParent()).getDeclSpecifier().getRawSignature();
            logger.debug(String.format(Locale.ROOT, "Checking method '%s %s'...", functionSpecifier, functionDeclarator.getRawSignature()));

            // 检查是否重复声明友元函数
            if (!mFriendFunctions.isEmpty()) {
                String functionName = functionDeclarator.getName().toString();
                // Two friend functions are duplicates only when the name text and the strings
                // CxxCodeUtils.parseSignatureFromAST builds for both are equal. Overloads whose
                // strings differ are not reported.
                String typeSpecifiers = CxxCodeUtils.parseSignatureFromAST(functionDeclarator);
                for (CPPASTFunctionDeclarator method : mFriendFunctions) {
                    String methodTypeSpecifiers = CxxCodeUtils.parseSignatureFromAST(method);
                    if (method.getName().toString().equals(functionName)) {
                        if (typeSpecifiers.equals(methodTypeSpecifiers)) {
                            int lineNumber = functionDeclarator.getFileLocation().getStartingLineNumber();
                            int otherLineNumber = method.getFileLocation().getStartingLineNumber();
                            
                            String message = String.format(Locale.ROOT, " Problem：class '%s' declare friend function '%s' multiple times, another declaration is in line %d",
                                    mClassName, functionDeclarator.getRawSignature(), otherLineNumber);
                            saveDefectInstance(lineNumber, message);
                            // Stops at the first earlier match, so each duplicate gives one
                            // defect. With three identical declarations, the second and third are
                            // both reported against the first.
                            break;
                        }
                    }
                }
            }

            // Appended whether or not it was reported, which keeps the list in member order for
            // later comparisons.
            mFriendFunctions.add(functionDeclarator);
        }

        private void checkRule(CPPASTElaboratedTypeSpecifier elaboratedTypeSpecifier) {
            // Same guard as for functions: a specifier not directly under a simple declaration is
            // neither checked nor recorded.
            if (!(elaboratedTypeSpecifier.getParent() instanceof IASTSimpleDeclaration)) {
                 return;
            }
           
            String elaboratedSpecifier = ((IASTSimpleDeclaration) elaboratedTypeSpecifier.getParent()).getDeclSpecifier().toString();
            logger.debug(String.format(Locale.ROOT, "Checking declaration '%s'...", elaboratedSpecifier));

            // 检查是否重复声明友元类
            String friendClassName = elaboratedTypeSpecifier.getName().toString();
            // Reports each duplicate once, against the first earlier match. A friend class at
            // lines 3, 5 and 7 gets 5 and 7 both reported against line 3.
            for (CPPASTElaboratedTypeSpecifier specifier : mFriendClasses) {
                if (specifier.getName().toString().equals(friendClassName)) {
                    int lineNumber = elaboratedTypeSpecifier.getFileLocation().getStartingLineNumber();
                    int otherLineNumber = specifier.getFileLocation().getStartingLineNumber();

                    String message = String.format(Locale.ROOT, " Problem：class '%s' declare friend function '%s' multiple times, " +
                                    "another declaration is in line %d",
                            mClassName, elaboratedTypeSpecifier.getRawSignature(), otherLineNumber);
                    saveDefectInstance(lineNumber, message);
                    break;
                }
            }

            // Appended even when reported. Only the name text is compared, so `friend class B;`
            // and `friend struct B;` match.
            mFriendClasses.add(elaboratedTypeSpecifier);
        }    
    }
}
