/*
 * Flags C++ assignment operator definitions whose body does not begin with a self-assignment
 * guard. detectDefectsForFileModel runs a LocalVisitor over the translation unit. The visitor
 * picks out definitions named operator=, and checkRule inspects the first statement of each one.
 * Every missing guard is saved through the inherited saveDefectInstance, and the list is then read
 * back via getCurrentFileDefectInstances. isaBoolean holds the textual test for the guard's
 * comparison, and getFixerInfo lazily builds and caches the rule's type and description.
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
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTParameterDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfAssignmentChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(SelfAssignmentChecker.class);
    private static final String ASSIGNMENT_OPERATOR_SELF_ASSIGNMENT = "AssignmentOperatorSelfAssignment";


    /**
     * Runs the scan first, so the defects it saves are in place when the current file's list is
     * read.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        logger.debug(String.format(Locale.ROOT,
                "Run %s checker on '%s'", ASSIGNMENT_OPERATOR_SELF_ASSIGNMENT, fileModel.getFilePath()));
        fileModel.getAstTranlationUnit().accept(new LocalVisitor());
        logger.debug(String.format(Locale.ROOT,
                "Completed %s checker on '%s'", ASSIGNMENT_OPERATOR_SELF_ASSIGNMENT, fileModel.getFilePath()));
    }

    /**
     * Builds the rule info on the first call and returns the cached fixerInfo on every later call.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_SELF_ASSIGNMENT;
            info.description = "assignment operator should check for self-assignment.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Visits only declarations, because only function definitions matter here. Returning
     * PROCESS_CONTINUE keeps the walk going, so definitions nested in classes or namespaces are
     * still reached.
     */
    private class LocalVisitor extends ASTVisitor {

        LocalVisitor() {
            this.shouldVisitDeclarations = true;
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            if (declaration instanceof ICPPASTFunctionDefinition) {
                ICPPASTFunctionDefinition functionDefinition = (ICPPASTFunctionDefinition) declaration;
                IASTFunctionDeclarator functionDeclarator = functionDefinition.getDeclarator();
                IASTName funcName = functionDeclarator.getName();
                String rawFuncName = funcName.getRawSignature();
                // Whitespace is stripped so that spellings such as "operator =" or "Foo ::
                // operator=" still compare equal. "operator==" stays distinct, since it neither
                // equals "operator=" nor ends with "::operator=".
                rawFuncName = rawFuncName.replaceAll("\\s*", "");
                if (rawFuncName.equals("operator=") || rawFuncName.endsWith("::operator=")) {
                    checkRule(functionDefinition);
                }
            }
            return PROCESS_CONTINUE;
        }

        /**
         * Only the first statement of the body is examined. If it is an if whose condition holds
         * an == or != comparing this with the address of the parameter, the guard counts as
         * present. Operators with more than one parameter, or whose body is not a compound
         * statement, are skipped without a report.
         */
        private void checkRule(ICPPASTFunctionDefinition functionDefinition) {
            if (!(functionDefinition.getDeclarator() instanceof CPPASTFunctionDeclarator)) {
                return;
            }
            CPPASTFunctionDeclarator functionDeclarator = (CPPASTFunctionDeclarator) functionDefinition.getDeclarator();
            logger.debug(String.format(Locale.ROOT,
                    "Checking method '%s %s'...", functionDefinition.getDeclSpecifier().getRawSignature(),
                    functionDeclarator.getRawSignature()));
            ICPPASTParameterDeclaration[] parameters = functionDeclarator.getParameters();
            if (parameters.length > 1) {
                return;
            }

            // This is the name the guard must take the address of; for "Foo& operator=(const Foo&
            // rhs)", arg is "rhs".
            String arg = parameters[0].getDeclarator().getName().toString();
            if (!(functionDefinition.getBody() instanceof IASTCompoundStatement)) {
                return;
            }
            IASTCompoundStatement compoundStatement = (IASTCompoundStatement) functionDefinition.getBody();
            if (compoundStatement == null) {
                return;
            }
            IASTStatement[] statements = compoundStatement.getStatements();

            boolean hasSelfAssignmentCheck = false;
            if (statements.length > 0) {
                IASTStatement statement = statements[0];
                if (statement instanceof IASTIfStatement) {
                    IASTIfStatement ifStatement = (IASTIfStatement) statement;
                    IASTExpression condition = ifStatement.getConditionExpression();
                    // Gathers the == and != comparisons found in the if condition; each one is
                    // tested until a matching guard is seen.
                    ArrayList<IASTBinaryExpression> equalNotEqualConditions = CxxCodeUtils.getEqualAndNotEqualConditions(condition);
                    for (IASTBinaryExpression binaryExpression: equalNotEqualConditions) {
                        // Operands are compared as raw source text, so spacing matters: "&rhs"
                        // matches but "& rhs" does not.
                        String opand1 = binaryExpression.getOperand1().getRawSignature();
                        String opand2 = binaryExpression.getOperand2().getRawSignature();
                        String argOperand = "&" + arg;
                        String argAddressOf = String.format(Locale.ROOT, "std::addressof(%s)", arg);

                        if(isaBoolean(opand1, opand2, argOperand, argAddressOf)) {
                            hasSelfAssignmentCheck = true;
                            break;
                        };
                    }
                }
            }
            if (!hasSelfAssignmentCheck) {
                // The defect is placed at the first line of the whole definition, not at the body.
                int lineNumber = functionDefinition.getFileLocation().getStartingLineNumber();
                String message = String.format(Locale.ROOT,
                        " Problem\uff1aassignment constructor '%s %s' should check for self-assignment",
                        functionDefinition.getDeclSpecifier().getRawSignature(),
                        functionDeclarator.getRawSignature());
                saveDefectInstance(lineNumber, message);
            }
        }
    }

    /**
     * True when one side is exactly "this" and the other is "&arg" or "std::addressof(arg)", in
     * either order. With arg "rhs", "this != &rhs" and "&rhs == this" pass, while "this != &other"
     * fails.
     */
    private static boolean isaBoolean(String opand1, String opand2, String argOperand, String argAddressOf) {
        return (opand1.equals("this") && (opand2.equals(argOperand) || opand2.equals(argAddressOf))) ||
            ((opand1.equals(argOperand) || opand1.equals(argAddressOf)) && opand2.equals("this"));
    }
}
