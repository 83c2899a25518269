/*
 * For each equals call whose receiver is a bare name, searches outward through the enclosing nodes
 * for a declaration of that name, and when the declared type is written exactly as BigDecimal
 * records a defect that spans only the equals token. The fix is not applied here: each defect
 * carries a FixOption that swaps equals for compareTo and wraps the call in a comparison with
 * zero, so generateFixCode is empty. The javaClass and compilationUnit fields are set at the start
 * of each detection pass and read by the helper methods, which therefore work only during or after
 * that pass.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Reports x.equals(...) where x is a simple name declared as BigDecimal, and offers
 * (x.compareTo(...) == 0) in its place.
 */
public class BigDecimalEqualsFixer extends JavaGenericDefectFixer {

    /**
     * Matched against the declared type's source text, so a declaration written as
     * java.math.BigDecimal does not count.
     */
    private static final String TYPE = "BigDecimal";
    private static final String EQUALS = "equals";
    private static final String COMPARETO = "compareTo";

    private CompilationUnit compilationUnit;
    private JavaClass javaClass;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        this.javaClass = javaClass;
        this.compilationUnit = javaClass.getCompilationUnit();
        this.compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                if (!EQUALS.equals(node.getName().getIdentifier())) {
                    return super.visit(node);
                }

                Expression optionalExpression = node.getExpression();
                // Receivers such as this.amount or getAmount() are not simple names and are not
                // checked.
                if (optionalExpression != null && optionalExpression instanceof SimpleName) {
                    String identifier = ((SimpleName) optionalExpression).getIdentifier();
                    detectDefectRecursion(node, identifier);
                    return super.visit(node);
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Each ancestor, starting at the call's direct parent, is searched over its whole subtree, so
     * the nearest ancestor containing any matching declaration decides the type, even when that
     * declaration sits in a sibling block. For a method parameter the search reaches the method
     * declaration itself, whose parameter list then supplies the type. The boolean result tells
     * whether a defect was added.
     */
    private boolean detectDefectRecursion(MethodInvocation node, String varName) {
        String varType = null;
         //1.尝试在所有上层中查找到这个变量和它的类型信息
        ASTNode parent = node.getParent();
        while (parent != null) {
            VariableNameVisitor visitor = new VariableNameVisitor(varName);
            parent.accept(visitor);
            Optional<String> varTypeOpt = visitor.getVarType();
            if (varTypeOpt.isPresent()) {
                //若查找到了则结束查找
                varType = varTypeOpt.get();
                break;
            }
            parent = parent.getParent();
        }
        //2.判断该变量是否是BigDecimal类型的
        if (TYPE.equals(varType)) {
            addDefect(node);
            return true;
        }
        return false;
    }

    private void addDefect(MethodInvocation node) {
        //查找修复区域：找到equals字符的起始位置和结束位置
        int buggyLineNum = JavaCodeUtils.getStartLine(javaClass, node);
        int buggyColumnNum = JavaCodeUtils.getStartCol(javaClass, node);
        String nodeContent = JavaCodeUtils.getNodeContent(javaClass, node);
        int beginLine = buggyLineNum;
        // The search for equals starts after the receiver's length, so a receiver whose name
        // contains equals is skipped over. Example: for price.equals(other) starting at column 9,
        // the receiver length is 5, equals is found at index 6, so the defect runs from column 15
        // to 21.
        int beginCol = buggyColumnNum + nodeContent.indexOf(EQUALS, node.getExpression().getLength());
        int endLine = beginLine;
        int endCol = beginCol + EQUALS.length();
        DefectInstance defectInstance = createADummyDefectInstance(beginLine, beginCol, endLine, endCol);
        defectInstance.setMessage("You should use compareTo() to compare BigDecimal types,because equals() compares their scales in addition to their values.");
        defectInstance.setFixes(Collections.singletonList(generateFixOption(node)));
        getCurrentFileDefectInstances().add(defectInstance);
    }

    private FixOption generateFixOption(MethodInvocation node) {
        Range range = JavaCodeUtils.getRange(javaClass.getCompilationUnit(), node);
        String originContent = JavaCodeUtils.getRangeContent(javaClass, range);
        // The fix range reuses the node's range with its end column moved one further.
        FixRange fixRange = new FixRange(range.getxFrom(), range.getyFrom(), range.getxTo(), range.getyTo() + 1);
        // Example: price.equals(other) gives nameIndex 6 and the renamed text
        // price.compareTo(other), which generateFixContent then wraps.
        int nameIndex = originContent.indexOf(EQUALS, node.getExpression().getLength());
        String renamedContent = originContent.substring(0, nameIndex) + COMPARETO
                + originContent.substring(nameIndex + EQUALS.length());
        FixAction fixAction = new FixAction(fixRange, generateFixContent(renamedContent));
        FixOption fixOption = new FixOption();
        fixOption.addAction(fixAction);
        fixOption.setDescription("Replace equals() with compareTo()");
        return fixOption;
    }

    private String generateFixContent(String nodeContent) {
        StringBuilder stringBuilder = new StringBuilder();

        // Example: a.compareTo(b) becomes (a.compareTo(b) == 0).
        stringBuilder.append("(").append(nodeContent).append(" == 0)");
        return stringBuilder.toString();
    }


    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // 修复方案已在addDefect中通过FixOption提供
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.BIGDECIMAL_EQUALS;
            fixerInfo.description = DefectFixerType4Java.BIGDECIMAL_EQUALS.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }


    /**
     * Runs over one ancestor's subtree looking for a declaration of a given name; each match
     * overwrites varType, so when several declarations share the name, the last one visited in
     * traversal order is kept.
     */
    private static class VariableNameVisitor extends ASTVisitor {

        private Optional<String> varType;
        private final String varName;

        public VariableNameVisitor(@Nonnull String varName) {
            this.varType = Optional.empty();
            this.varName = varName;
        }

        public Optional<String> getVarType() {
            return this.varType;
        }

        @Override
        public boolean visit(final MethodDeclaration node) {
            for (Object obj : node.parameters()) {
                if (obj instanceof SingleVariableDeclaration) {
                    SingleVariableDeclaration varDeclaration = (SingleVariableDeclaration) obj;
                    String name = varDeclaration.getName().toString();
                    if (varName.equals(name)) {
                        this.varType = Optional.of(varDeclaration.getType().toString());
                        return false;
                    }
                }
            }
            return super.visit(node);
        }

        @Override
        public boolean visit(VariableDeclarationFragment node) {
            String name = node.getName().getIdentifier();
            if (!varName.equals(name)) {
                return true;
            }
            // Only locals in declaration statements and declarations inside expressions, such as
            // for-loop initialisers, are recognised; fragments under other parents, such as field
            // declarations or untyped lambda parameters, record nothing and traversal continues.
            if (node.getParent() instanceof VariableDeclarationStatement) {
                VariableDeclarationStatement vds = (VariableDeclarationStatement) node.getParent();
                varType = Optional.of(vds.getType().toString());
                return false;
            } else if (node.getParent() instanceof VariableDeclarationExpression) {
                VariableDeclarationExpression vde = (VariableDeclarationExpression) node.getParent();
                varType = Optional.of(vde.getType().toString());
                return false;
            }
            return true;
        }
    }
}
