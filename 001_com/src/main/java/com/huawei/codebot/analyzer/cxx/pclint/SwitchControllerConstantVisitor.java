/*
 * Reports switch statements whose controller isConstant accepts and whose resulting value matches
 * no case label while the body has no default label. A map from macro names to digit text is built
 * on the first statement visit. For a switch with a constant controller, that controller is then
 * reduced to a text value: literal text, macro-substituted and script-evaluated arithmetic, or a
 * folded unary. This value is compared as a string against the case labels collected from the
 * switch body. The visitor's fields carry this state between visits, and the label collections are
 * reset for each switch.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchControllerConstantVisitor extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(SwitchControllerConstantVisitor.class);

    /** Numeric literals, arithmetic/bitwise/comparison operators, parentheses and whitespace only */
    private static final Pattern ARITHMETIC_EXPRESSION_PATTERN = Pattern.compile(
            "^(?:\\s|0[xX][0-9a-fA-F]+|[0-9]+(?:\\.[0-9]+)?|[-+*/%()<>=!&|^~?:])*$");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new LocalVisitor(fileModel));
        return getCurrentFileDefectInstances();
    }

    private class LocalVisitor extends ASTVisitor {
        /**
         * Macro name to decimal digit text; filled by visitStatement and used to rewrite binary
         * controllers.
         */
        private Map<String, String> marcoReferences = new HashMap<>();
        /**
         * Text forms of the case labels of the switch being checked; cleared before each switch.
         */
        private Set<String> caseSet = new HashSet<>();
        /**
         * Default labels found directly in that switch body; only whether it is empty is used.
         */
        private List<IASTDefaultStatement> defaultList = new ArrayList<>();
        private IASTPreprocessorMacroDefinition[] marcoDefinitions;

        LocalVisitor(final CxxFileModel fileModel) {
            // Macro definitions are read once per file when the visitor is created.
            marcoDefinitions = fileModel.getAstTranlationUnit().getMacroDefinitions();
            shouldVisitStatements = true;
        }

        @Override
        public int visit(IASTStatement statement) {
            visitStatement(statement);
            return ASTVisitor.PROCESS_CONTINUE;
        }

        private void visitStatement(IASTStatement statement) {
            // The map is built on the first statement visit; if no macro resolves to digits it
            // stays empty and the loop runs again on later visits.
            if (marcoReferences.isEmpty()) {
                for (final IASTPreprocessorMacroDefinition marco : marcoDefinitions) {
                    final String name = marco.getName().toString();
                    final String expansion = marco.getExpansion();
                    // isNumeric accepts digits only, so expansions such as "-1", "1.5" or "0x10"
                    // are not recorded. A macro whose expansion is the name of an already recorded
                    // macro takes that macro's value, so "#define A 3" then "#define B A" records
                    // B as "3"; the lookup follows array order, and B defined before A is not
                    // resolved.
                    if (StringUtils.isNumeric(expansion)) {
                        marcoReferences.put(name, expansion);
                    } else if (marcoReferences.containsKey(expansion)) {
                        marcoReferences.put(name, marcoReferences.get(expansion));
                    }
                }
            }

            if (statement instanceof IASTSwitchStatement) {
                // A new script engine is obtained for every switch statement; it is only used for
                // binary controllers.
                ScriptEngineManager manager = new ScriptEngineManager();
                ScriptEngine engine = manager.getEngineByName("js");

                IASTExpression controller = ((IASTSwitchStatement) statement)
                        .getControllerExpression();
                // Non-constant controllers, such as a plain variable, are skipped without a
                // report.
                if (isConstant(controller)) {
                    String controllerName = controller.getRawSignature();

                    // Literal controllers use toString(), the same form used for non-unary case
                    // labels, so the two texts compare directly.
                    if (controller instanceof IASTLiteralExpression) {
                        controllerName = controller.toString();
                    } else if (controller instanceof IASTBinaryExpression) {
                        for (final Map.Entry<String, String> entry : marcoReferences
                                .entrySet()) {
                            // Each macro name in the raw text is replaced by its digits, e.g. "N +
                            // 1" with "#define N 4" becomes "4 + 1".
                            controllerName = controllerName
                                    .replace(entry.getKey(), entry.getValue());
                        }
                        // Only text made of numbers, operators, parentheses and whitespace is
                        // evaluated; otherwise, or when evaluation throws, controllerName keeps
                        // the substituted text and is compared as it is.
                        if (ARITHMETIC_EXPRESSION_PATTERN.matcher(controllerName).matches()) {
                            try {
                                controllerName = String.valueOf(engine.eval(controllerName));
                            } catch (ScriptException e) {
                                logger.error("ScriptException: " + e.getMessage());
                            }
                        }
                    } else if (controller instanceof IASTUnaryExpression) {
                        // The operand text must be a plain decimal int for parseInt; other operands
                        // are skipped. ++ and -- change the value, e.g. "++5" gives "6", and unary
                        // minus negates it; other unary operators leave the number as parsed.
                        String operand = ((IASTUnaryExpression) controller).getOperand()
                                .toString();
                        int num;
                        try {
                            num = Integer.parseInt(operand);
                        } catch (NumberFormatException e) {
                            // An operand that is not a plain decimal int ends the visit of this
                            // switch with no report.
                            return;
                        }
                        final int operator = ((IASTUnaryExpression) controller)
                                .getOperator();
                        if (operator == IASTUnaryExpression.op_postFixIncr
                                || operator == IASTUnaryExpression.op_prefixIncr) {
                            num++;
                        } else if (operator == IASTUnaryExpression.op_postFixDecr
                                || operator == IASTUnaryExpression.op_prefixDecr) {
                            num--;
                        } else if (operator == IASTUnaryExpression.op_minus) {
                            num = -num;
                        }
                        controllerName = Integer.toString(num);
                    }

                    // Labels from a previously checked switch must not count for this one.
                    caseSet.clear();
                    defaultList.clear();

                    IASTStatement body = ((IASTSwitchStatement) statement).getBody();
                    // A compound body has only its direct children scanned; a body without braces
                    // is scanned as a single statement. Case labels nested in inner blocks are not
                    // collected.
                    IASTStatement[] bodyStatements = body instanceof IASTCompoundStatement
                            ? ((IASTCompoundStatement) body).getStatements()
                            : new IASTStatement[] {body};
                    for (IASTStatement bodyStatement : bodyStatements) {
                        if (bodyStatement instanceof IASTCaseStatement) {
                            // A negated label such as "-1" is taken by its text without blanks,
                            // the form a negated controller gets above.
                            IASTExpression label = ((IASTCaseStatement) bodyStatement).getExpression();
                            caseSet.add(label instanceof IASTUnaryExpression
                                    ? label.getRawSignature().replaceAll("\\s", "") : label.toString());
                        }
                        if (bodyStatement instanceof IASTDefaultStatement) {
                            defaultList.add((IASTDefaultStatement) bodyStatement);
                        }
                    }
                    // A controller text equal to a case label, or any default label, means the
                    // value is handled. Example: switch (3) with case 1 and case 2 and no default
                    // gives controllerName "3", which is not in the set {"1", "2"}, so a report is
                    // saved at the switch's first line.
                    if (!caseSet.contains(controllerName) && defaultList.size() == 0) {
                        final String msg = "Problem: " + controller.getRawSignature()
                                + " is not handled by switch";
                        saveDefectInstance(statement.getFileLocation().getStartingLineNumber(),
                                msg);
                    }
                }
            }
        }

        /**
         * Constant means a literal, a unary expression directly on a literal (e.g. -5), or a
         * binary expression whose collected operands are all literals; anything else, including a
         * lone identifier, returns false.
         */
        private boolean isConstant(final IASTExpression controller) {
            if (controller instanceof IASTLiteralExpression) {
                return true;
            }
            if (controller instanceof IASTUnaryExpression) {
                final IASTNode innerNode = ((IASTUnaryExpression) controller).getOperand();

                if (innerNode instanceof IASTLiteralExpression) {
                    return true;
                }
            }
            if (controller instanceof IASTBinaryExpression) {
                List<IASTExpression> operandList = new ArrayList<>();
                return binaryIsConstant((IASTBinaryExpression) controller, operandList);
            }
            return false;
        }

        /**
         * Fills operandList with the flattened operands and needs at least two of them, all
         * literals; one identifier among them makes the result false.
         */
        private boolean binaryIsConstant(final IASTBinaryExpression binaryExpression,
                List<IASTExpression> operandList) {
            getOperandList(binaryExpression, operandList);
            // Operands that getOperandList drops shrink the list, so "1 + f()" leaves only one
            // entry and is rejected here.
            if (operandList.size() < 2) {
                return false;
            }
            for (final IASTExpression operand : operandList) {
                if (!(operand instanceof IASTLiteralExpression)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Walks nested binary expressions left to right, adding literal and identifier operands;
         * other operand kinds, such as calls or unary expressions, are left out. E.g. "1 + 2 * 3"
         * yields 1, 2, 3.
         */
        private void getOperandList(final IASTBinaryExpression controller,
                List<IASTExpression> oprandList) {
            IASTExpression operand1 = controller.getOperand1();
            IASTExpression operand2 = controller.getOperand2();
            if ((operand1 instanceof IASTLiteralExpression) || (operand1 instanceof IASTIdExpression)) {
                oprandList.add(operand1);
            } else {
                if (operand1 instanceof IASTBinaryExpression) {
                    getOperandList((IASTBinaryExpression) operand1, oprandList);
                }
            }
            if ((operand2 instanceof IASTLiteralExpression) || (operand2 instanceof IASTIdExpression)) {
                oprandList.add(operand2);
            } else {
                if (operand2 instanceof IASTBinaryExpression) {
                    getOperandList((IASTBinaryExpression) operand2, oprandList);
                }
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created once on first call and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_SWITCH_CONTROLLER_CONSTANT;
            info.description = "constant switch condition 'string' not handled by switch.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
