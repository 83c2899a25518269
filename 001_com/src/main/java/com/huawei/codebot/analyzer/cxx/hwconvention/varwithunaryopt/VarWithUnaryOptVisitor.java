/*
 * Reports a full expression or initializer where a variable changed by ++ or -- is also used
 * somewhere else in the same expression. create resets the per-file state and visits every
 * expression and initializer. For each, visitNode has parseExpression fill an ExpressionHolder:
 * leaf operands go into varList, while ++/-- operands go into both lists through dealcCurrentNode,
 * tagged with their value category. If a ++/-- variable occurs more than once, one defect is saved
 * for that starting line, with a Context naming the fix position chosen by getVarBeFixed. The
 * visitor reaches an outer expression before the expressions nested in it, so the outermost report
 * wins, and ViolationSet suppresses later reports on the same starting line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.varwithunaryopt;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTConditionalExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTMacroExpansionLocation;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNodeLocation;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTLambdaExpression;

public class VarWithUnaryOptVisitor extends CxxGenericDefectFixer {
    /**
     * Starting lines already reported in the current file. It is cleared in create, so a reused
     * instance starts fresh for each file.
     */
    private Set<Integer> ViolationSet = new TreeSet<>();
    private Map<Integer, Integer> perLineOffsetOfFileCode;
    private CxxFileModel cxxFileModel;

    private enum VarType {
        UNARY,
        NOT_UNARY
    }

    /**
     * Where a fix would move the increment or decrement: in front of the expression, after it, or
     * nowhere.
     */
    private enum FixType {
        FIX_BEFORE_EXP,
        FIX_AFTER_EXP,
        CAN_NOT_FIX
    }

    /**
     * One occurrence of a variable in an expression. unaryType is empty for a plain use and holds
     * the value-category name for a ++/-- operand. getVarBeFixed relies on that difference.
     */
    private class Var {
        private String varName;
        private String unaryType;
        private FixType fixType;

        public void setFixType(FixType fixType) {
            this.fixType = fixType;
        }

        public Var() {
        }

        public Var(String varName) {
            this(varName, VarType.NOT_UNARY, "", null);
        }

        public Var(String varName, VarType varType, String unaryType, IASTNode node) {
            this.varName = varName;
            this.unaryType = unaryType;
        }

    }

    /**
     * Collected fresh for each visited node. varList keeps every occurrence in traversal order,
     * and unaryVarList keeps the names of the ++/-- operands.
     */
    class ExpressionHolder {
        boolean hasUnaryExpression = false;
        List<Var> varList = new ArrayList<>();
        List<String> unaryVarList = new ArrayList<>();

        public ExpressionHolder() {
        }

        public boolean isHasUnaryExpression() {
            return hasUnaryExpression;
        }

        public void setHasUnaryExpression(boolean hasUnaryExpression) {
            this.hasUnaryExpression = hasUnaryExpression;
        }

        public List<Var> getVarList() {
            return varList;
        }

        public void setVarList(List<Var> varList) {
            this.varList = varList;
        }

        public List<String> getUnaryVarList() {
            return unaryVarList;
        }

        public void setUnaryVarList(List<String> unaryVarList) {
            this.unaryVarList = unaryVarList;
        }

        /**
         * Expects at least one entry named unaryName. After fixing, the variable's first and last
         * occurrences are read from the filtered list, but the loop below indexes the whole
         * varList.
         */
        public Var getVarBeFixed(String unaryName) {
            List<Var> specifiedUnaryList = varList.stream().filter(v -> (v.varName.equals(unaryName))).collect(Collectors.toList());
            Var lastVar = specifiedUnaryList.get(specifiedUnaryList.size() - 1);
            Var firstVar = specifiedUnaryList.get(0);
            boolean needFixedAfterExp = lastVar.unaryType.equals(IASTExpression.ValueCategory.PRVALUE.toString());
            boolean needFixedBeforeExp = firstVar.unaryType.equals(IASTExpression.ValueCategory.PRVALUE.toString()) || firstVar.unaryType.equals(IASTExpression.ValueCategory.LVALUE.toString());
            // Any ++/-- entry anywhere in the expression that is not the last entry disables the
            // after-fix, and any such entry that is not the first disables the before-fix. For "x
            // = b + b++" the list is x, b, b(PRVALUE), and the only unary entry is last, so the
            // result is FIX_AFTER_EXP. For "y = ++b + b" the unary entry is at index 1, so neither
            // fix applies.
            for (int i = 0; i < varList.size(); i++) {
                boolean isUnary = !varList.get(i).unaryType.isEmpty();
                if (isUnary && i != varList.size() - 1) {
                    needFixedAfterExp = false;
                }
                if (isUnary && i != 0) {
                    needFixedBeforeExp = false;
                }
            }
            if (needFixedAfterExp) {
                lastVar.setFixType(FixType.FIX_AFTER_EXP);
                return lastVar;
            } else if (needFixedBeforeExp) {
                firstVar.setFixType(FixType.FIX_BEFORE_EXP);
                return firstVar;
            }

            // Placeholder with no name; callers read only its fix type.
            Var errorVar = new Var();
            errorVar.setFixType(FixType.CAN_NOT_FIX);
            return errorVar;
        }
    }

    /**
     * Sets up the per-file state before traversal. Each expression and initializer is handed to
     * visitNode, and nested ones get their own visit too.
     */
    private void create(CxxFileModel fileModel) {
        cxxFileModel = fileModel;
        ViolationSet.clear();
        perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                this.shouldVisitExpressions = true;
                this.shouldVisitInitializers = true;
            }

            public int visit(IASTExpression expression) {
                VarWithUnaryOptVisitor.this.visitNode(expression);
                return 3;
            }

            public int visit(IASTInitializer initializer) {
                VarWithUnaryOptVisitor.this.visitNode(initializer);
                return 3;
            }
        });
    }

    /**
     * Records the source text of a leaf. A leaf directly under a field reference that is not
     * itself an expression, such as the member name in "s.count", is recorded as the whole
     * "s.count", which lets it match a ++/-- operand recorded by dealcCurrentNode. The owner "s"
     * is recorded separately.
     */
    private void handleLeafNode(IASTNode currentNode, ExpressionHolder holder) {
        if (currentNode instanceof IASTUnaryExpression) {
            IASTExpression opExpression = ((IASTUnaryExpression) currentNode).getOperand();
            if (opExpression != null) {
                holder.getVarList().add(new Var(opExpression.getRawSignature()));
            }
        } else if (currentNode instanceof IASTIdExpression) {
            IASTName cName = ((IASTIdExpression) currentNode).getName();
            if (cName != null) {
                holder.getVarList().add(new Var(cName.getRawSignature()));
            }
        } else {
            if (currentNode.getParent() instanceof IASTFieldReference) {
                IASTFieldReference parentNode = (IASTFieldReference) currentNode.getParent();
                if (currentNode instanceof IASTExpression) {
                    holder.getVarList().add(new Var(currentNode.getRawSignature()));
                } else {
                    holder.getVarList().add(new Var(parentNode.getRawSignature()));
                }
            } else {
                holder.getVarList().add(new Var(currentNode.getRawSignature()));
            }
        }
    }

    private void parseExpression(IASTNode currentNode, ExpressionHolder holder) {
        // Nothing inside a conditional expression is collected.
        if (currentNode instanceof IASTConditionalExpression) {
            return;
        }
        IASTNode[] chilNodes = currentNode.getChildren();
        // Unary operators from macro expansions are not treated as increments and fall through to
        // the normal descent.
        if (currentNode instanceof IASTUnaryExpression && !CxxCodeUtils.isMacroExpansion(currentNode)) {
            int operator = ((IASTUnaryExpression) currentNode).getOperator();
            if (operator == IASTUnaryExpression.op_prefixIncr ||
                    operator == IASTUnaryExpression.op_prefixDecr ||
                    operator == IASTUnaryExpression.op_postFixDecr ||
                    operator == IASTUnaryExpression.op_postFixIncr
            ) {
                dealcCurrentNode(holder, currentNode);
            }
            // A ++/-- node with a single child returns here, so its operand is recorded once by
            // dealcCurrentNode and not again as a leaf.
            if (chilNodes.length <= 1) {
                return;
            }
        }
        if (chilNodes == null || chilNodes.length == 0) {
            handleLeafNode(currentNode, holder);
            return;
        }
        // Lambda bodies are not descended into; only a childless lambda would be recorded as a
        // leaf.
        if (currentNode instanceof ICPPASTLambdaExpression) {
            return;
        }
        for (IASTNode child : chilNodes) {
            parseExpression(child, holder);
        }
    }

    /**
     * An operand with several children is recorded only when it is a field reference, using its
     * whole text; "a[i]++", for example, records nothing. A one-child operand is recorded by name,
     * so "i++" and "(i)++" both give "i".
     */
    private void dealcCurrentNode(ExpressionHolder holder, IASTNode currentNode) {
        holder.setHasUnaryExpression(true);
        IASTExpression operand = ((IASTUnaryExpression) currentNode).getOperand();
        IASTNode[] operandChilNodes = operand.getChildren();
        // Under C++ rules, prefix ++/-- yields an lvalue and postfix yields a prvalue.
        // getVarBeFixed reads this to choose the fix position.
        String unaryVarType = ((IASTUnaryExpression) currentNode).getValueCategory().name();
        if (operandChilNodes.length > 1) {
            if (operand instanceof IASTFieldReference) {
                holder.getUnaryVarList().add(operand.getRawSignature());
                holder.getVarList().add(new Var(operand.getRawSignature(), VarType.UNARY, unaryVarType, operand));
            }
        } else {
            for (IASTNode eleOperand : operandChilNodes) {
                if (eleOperand instanceof IASTName) {
                    holder.getUnaryVarList().add(((IASTName) eleOperand).getLastName().toString());
                    holder.getVarList().add(new Var(((IASTName) eleOperand).getLastName().toString(), VarType.UNARY, unaryVarType, eleOperand));
                }
                if (eleOperand instanceof IASTIdExpression) {
                    holder.getUnaryVarList().add(((IASTIdExpression) eleOperand).getName().toString());
                    holder.getVarList().add(new Var(((IASTIdExpression) eleOperand).getName().toString(), VarType.UNARY, unaryVarType, eleOperand));
                }
            }
        }
    }

    private void visitNode(IASTNode currentNode) {
        if (currentNode == null) {
            return;
        }
        ExpressionHolder holder = new ExpressionHolder();
        parseExpression(currentNode, holder);
        if (!holder.hasUnaryExpression) {
            return;
        }
        // A single collected entry cannot contain a second use of the variable.
        if (holder.getVarList().size() <= 1) {
            return;
        }
        nextHandler:
        {
            // For "s.count++ + s.count" the list is s.count(PRVALUE), s, s.count, so "s.count"
            // matches twice and is reported.
            for (String eleUnary : holder.getUnaryVarList()) {
                int unaryVarOccureTimes = 0;
                for (Var eleVar : holder.getVarList()) {
                    if (eleVar.varName.trim().equals(eleUnary.trim())) {
                        // The whole node's text is tested. If it contains "++*", "--*", "++&" or
                        // "--&" and any ++/-- variable has a match, the node is dropped without a
                        // report.
                        if (currentNode.getRawSignature().trim().contains("++*")
                                || currentNode.getRawSignature().trim().contains("--*")
                                || currentNode.getRawSignature().trim().contains("++&")
                                || currentNode.getRawSignature().trim().contains("--&")) {
                            break nextHandler;
                        }
                        unaryVarOccureTimes++;
                    }
                }
                // A variable seen only once is just its own increment or decrement.
                if (unaryVarOccureTimes <= 1) {
                    continue;
                }
                int lineNum = currentNode.getFileLocation().getStartingLineNumber();
                // Another node starting on this line was already reported, so at most one defect
                // exists per line.
                if (ViolationSet.contains(lineNum)) {
                    return;
                }
                ViolationSet.add(lineNum);
                Var unaryVar = holder.getVarBeFixed(eleUnary);
                Context context = new Context();
                // The Context gets an entry keyed by the fix-type name only when a fix position
                // was found; otherwise it stays empty.
                if (!unaryVar.fixType.equals(FixType.CAN_NOT_FIX)) {
                    context.add(unaryVar.fixType.name(), unaryVar);
                }
                String defectMsg = this.getFixerInfo().getDescription() + "The variable is " + eleUnary;
                int column = cxxFileModel.getColumnNumber(currentNode.getFileLocation());
                saveDefectInstance(lineNum, column, defectMsg, context);
                // Only the first offending variable of a node is reported.
                return;
            }
        }
    }

    /**
     * True when any location of the node comes from a macro expansion; a null location array gives
     * false.
     */
    private boolean isMacroExpansion(IASTNode node) {
        IASTNodeLocation[] locations = node.getNodeLocations();
        if (locations == null) {
            return false;
        }
        for (IASTNodeLocation location : locations) {
            if (location instanceof IASTMacroExpansionLocation) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs the traversal, then returns the defects saved during it.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws
            CodeBotRuntimeException {
        create(fileModel);
        return this.getCurrentFileDefectInstances();
    }

    /**
     * Built once and cached. The description starts every defect message, followed by the
     * variable's text.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_VAR_WITH_UNARY_OPT;
            info.description = "A full expression containing an increment (++) or decrement (--) operator should " +
                    "have no other using of the variable.";
            this.fixerInfo = info;
        }

        return this.fixerInfo;
    }
}
