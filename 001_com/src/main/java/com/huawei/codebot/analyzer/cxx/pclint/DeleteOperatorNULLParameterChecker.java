/*
 * Reports C++ operator delete definitions (plain, array, or class-qualified) whose body does not
 * begin with an if statement that tests the first parameter. detectDefectsForFileModel calls
 * check, which walks the translation unit once with LocalVisitor. The visitor matches function
 * definitions by their whitespace-stripped name and passes each match to checkRule, which records
 * a defect through saveDefectInstance. getCurrentFileDefectInstances then returns whatever was
 * saved for the file. Only the condition of the first body statement is inspected: the bare
 * parameter, its negation, or an equality comparison with 0 or null.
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
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTParameterDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteOperatorNULLParameterChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(DeleteOperatorNULLParameterChecker.class);

    /**
     * Used only in the debug log lines that mark the start and end of a run.
     */
    private static final String CHECK_NULLPARAMETER = "DeleteOperatorCheckNULLParameter";
    private static final Integer CHECK_RULE_ID = 0;

    /**
     * Returns nothing; defects reach the per-file list only as side effects of the visitor calling
     * saveDefectInstance.
     */
    private void check(IASTTranslationUnit translationUnit, String filePath) {
        logger.debug(String.format(Locale.ROOT, "Run %s checker on '%s'", CHECK_NULLPARAMETER, filePath));
        translationUnit.accept(new LocalVisitor());
        logger.debug(String.format(Locale.ROOT, "Completed %s checker on '%s'", CHECK_NULLPARAMETER, filePath));
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        String filePath = fileModel.getFilePath();
        check(fileModel.getAstTranlationUnit(), filePath);
        return getCurrentFileDefectInstances();
    }

    /**
     * Builds the info once and caches it in the inherited fixerInfo field, so later calls return
     * the same object with a fixed rule type and description.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_DELETE_OPERATOR_NOT_CHECK_NULL_PARAMETER;
            info.description = "operator-delete should check first parameter for null.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Inner class so it can reach saveDefectInstance and the logger; it enables declaration visits
     * only.
     */
    private class LocalVisitor extends ASTVisitor {

        LocalVisitor() {
            shouldVisitDeclarations = true;
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            if (declaration instanceof ICPPASTFunctionDefinition) {
                ICPPASTFunctionDefinition functionDefinition = (ICPPASTFunctionDefinition) declaration;
                IASTFunctionDeclarator functionDeclarator = functionDefinition.getDeclarator();
                IASTName funcName = functionDeclarator.getName();
                String rawFunName = funcName.getRawSignature();
                // Stripping all whitespace makes spellings such as "operator delete", "operator
                // delete [ ]" and "Pool :: operator delete" compare as "operatordelete",
                // "operatordelete[]" and "Pool::operatordelete".
                rawFunName = rawFunName.replaceAll("\\s*", "");
                // The endsWith forms accept out-of-class definitions under any qualifier, while
                // the equals forms cover unqualified ones; a name like "myoperatordelete" matches
                // neither.
                if (rawFunName.equals("operatordelete") ||
                        rawFunName.equals("operatordelete[]") ||
                        rawFunName.endsWith("::operatordelete") ||
                        rawFunName.endsWith("::operatordelete[]")) {
                    checkRule(functionDefinition);
                }
            }
            // Continuing lets nested declarations, such as definitions inside class bodies, be
            // visited as well.
            return PROCESS_CONTINUE;
        }

        private void checkRule(ICPPASTFunctionDefinition functionDefinition) {
            // The parameter array of ICPPASTParameterDeclaration comes from this concrete
            // declarator type; any other declarator is skipped without a report.
            if (!(functionDefinition.getDeclarator() instanceof CPPASTFunctionDeclarator)) {
                return;
            }
            CPPASTFunctionDeclarator functionDeclarator = (CPPASTFunctionDeclarator) functionDefinition.getDeclarator();
            logger.debug(String.format(Locale.ROOT, "Checking method '%s %s'...",
                    functionDefinition.getDeclSpecifier().getRawSignature(), functionDeclarator.getRawSignature()));
            ICPPASTParameterDeclaration[] parameters = functionDeclarator.getParameters();
            if (parameters.length < 1) {
                return;
            }
            // The parameter is later compared by name text, so an unnamed parameter, as in "void
            // operator delete(void*)", gives an empty string and the definition is not reported.
            String arg = parameters[0].getDeclarator().getName().toString();
            if (arg.isEmpty()) {
                return;
            }
            if (!(functionDefinition.getBody() instanceof IASTCompoundStatement)) {
                return; // body of the function definition is not a compound statement
            }
            IASTCompoundStatement compoundStatement = (IASTCompoundStatement) functionDefinition.getBody();
            if (compoundStatement == null) {
                return;
            }
            IASTStatement[] statements = compoundStatement.getStatements();
            // Starts false, so an empty body or one whose first statement is not an if is
            // reported; a test placed after any other statement does not count.
            boolean hasNullPointerCheck = false;
            // search for NULL pointer checks...
            if (statements.length > 0 && statements[0] instanceof IASTIfStatement) {
                // Accepted forms are "if (p)", "if (!p)" and comparisons found by
                // getEqualAndNotEqualConditions; for "if (!p)" the operator must be op_not and its
                // operand a plain id named like the parameter.
                IASTIfStatement ifStatement = (IASTIfStatement) statements[0];
                IASTExpression condition = ifStatement.getConditionExpression();
                // check if it conditions the first parameter.
                if (condition instanceof IASTIdExpression) {
                    IASTIdExpression condExp = (IASTIdExpression) condition;
                    if (condExp.getName().toString().equals(arg)) {
                        hasNullPointerCheck = true;
                    }
                }
                // check if it conditions the first parameter for null value.
                if (condition instanceof IASTUnaryExpression) {
                    IASTUnaryExpression condExp = (IASTUnaryExpression) condition;
                    int op = condExp.getOperator();
                    if (op == IASTUnaryExpression.op_not) {
                        IASTExpression subCondition = condExp.getOperand();
                        if (subCondition instanceof IASTIdExpression) {
                            IASTIdExpression subCondExp = (IASTIdExpression) subCondition;
                            if (subCondExp.getName().toString().equals(arg)) {
                                hasNullPointerCheck = true;
                            }
                        }
                    }
                }
                // check for comparisons with the first parameter...
                ArrayList<IASTBinaryExpression> equalNotEqualConditions = CxxCodeUtils.getEqualAndNotEqualConditions(condition);
                // Stops at the first comparison that pairs the parameter with a null literal.
                for (IASTBinaryExpression binaryExpression : equalNotEqualConditions) {
                    // Operands are compared as raw source text, so a parenthesised "(p)" does not
                    // equal the parameter name "p".
                    String opand1 = binaryExpression.getOperand1().getRawSignature();
                    String opand2 = binaryExpression.getOperand2().getRawSignature();
                    if (isNull(opand1, opand2, arg)) {
                        hasNullPointerCheck = true;
                        break;
                    }
                }
            }
            // report if no NULL pointer check found
            if (!hasNullPointerCheck) {
                // The defect is placed on the line where the whole definition starts, and the
                // message repeats its return type and declarator text.
                int lineNumber = functionDefinition.getFileLocation().getStartingLineNumber();
                String message = String.format(Locale.ROOT, " Problem: operator-delete '%s %s' check whether the first parameter is null",
                        functionDefinition.getDeclSpecifier().getRawSignature(), functionDeclarator.getRawSignature());
                saveDefectInstance(lineNumber, message);
            }
        }
    }

    /**
     * Only the literal "0", or "null" in any letter case, counts as null, and the other operand
     * must equal arg exactly. Since && binds tighter than ||, the two operand orders are
     * alternatives: isNull("NULL", "p", "p") and isNull("p", "0", "p") are true, while isNull("p",
     * "0L", "p") and isNull("nullptr", "p", "p") are false.
     */
    private boolean isNull(String opand1, String opand2, String arg) {
        return (opand1.equals("0") || opand1.equalsIgnoreCase("null")) && opand2.equals(arg) ||
                opand1.equals(arg) && (opand2.equals("0") || opand2.equalsIgnoreCase("null"));
    }
}
