/*
 * Flags local variable declarations in two cases. The first is a declaration without an
 * initializer whose earliest assignment in the same block could carry the initialization instead.
 * The second is an initialized declaration separated from its first later use by more than
 * MAX_INTERVAL code lines. One visitor pass first collects all declaration statements, import
 * names and variable beans, and only then is each statement checked. Detection stores line numbers
 * and flags in each defect's context, and generateFixCode reads them back to merge the type into
 * the assignment line or to move the declaration down above its use.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * 【规则】变量声明的位置要尽可能靠近实际使用的位置，使用前尽量初始化。
 *
 */
public class VarDeclarationNearUsageFixer extends JavaGenericDefectFixer {

    /**
     * Read from the local rule options when the fixer is constructed, defaulting to 10, and
     * embedded in the DECLARATION message below.
     */
    private final Integer MAX_INTERVAL = RuleOptions.getLocalOptionAsInteger("VarDeclarationNearUsage",
            "maxInterval", 10);

    private final String DECLARATION = "The code lines between variable declaration and first usage should not" +
            " exceed " + MAX_INTERVAL + ".";

    private static final String INITIALIZATION = "Could initialize variable when declaring it.";

    /**
     * key : bean type name;
     * value : 该类型的全限定名（import 名称）
     */
    private static final Map<String,String> canFilterVarDeclarationMap = new HashMap<String, String>(){{
        put("Stopwatch","com.google.common.base.Stopwatch");}};

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        VarDeclarationNearUsageVisitor visitor = new VarDeclarationNearUsageVisitor(compilationUnit);
        compilationUnit.accept(visitor);

        List<String> importNames = visitor.getImportNames();

        // Statements are checked only after the traversal has finished, so variableBeans already
        // holds assignments that come after the statement being checked.
        visitor.getVariableDeclarationStatements().forEach(node -> {
            checkDeclarationAndUsage(compilationUnit, node, visitor.getVariableBeans(), importNames);
        });

        return getCurrentFileDefectInstances();
    }

    /**
    * 检查变量声明与首次使用的位置，跳过canFilterVarDeclarationMap中已导入的类型
    */
    private void checkDeclarationAndUsage(CompilationUnit compilationUnit, VariableDeclarationStatement node,
           List<VariableBean> variableBeans,List<String> importNames) {
        node.fragments().stream().filter(obj -> obj instanceof VariableDeclarationFragment).forEach(obj -> {
            // Example: "Stopwatch sw = ...;" is skipped only when com.google.common.base.Stopwatch
            // is among the imports, while a declaration typed with that qualified name is skipped
            // regardless of imports. For an unmapped type, get yields null, which no collected
            // import name equals.
            if(importNames.contains(canFilterVarDeclarationMap.get(node.getType().toString())) ||
                    canFilterVarDeclarationMap.containsValue(node.getType().toString())){
                // 需要过滤一种变量类型，该变量类型被import了
                return;
            }

            ASTNode parent = node.getParent();

            int startLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            // End line of the whole statement, so a multi-line declaration is deleted or moved as
            // one unit by generateFixCode.
            int nodeEndLineNum = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
            int startColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;

            VariableDeclarationFragment fragment = (VariableDeclarationFragment) obj;
            SimpleName simpleName = fragment.getName();

            // Without an initializer, the question is whether an assignment could become the
            // initializer; with one, the question is how far away the first use is.
            if (fragment.getInitializer() == null) {
                checkVariableBean(variableBeans, simpleName, node, startLineNum, startColumnNum, nodeEndLineNum);
                return;
            }

            checkSimpleName(parent, simpleName,compilationUnit,startLineNum,node,startColumnNum,nodeEndLineNum);
        });
    }

    /**
     * Beans are matched by identifier text only, and the earliest ASSIGN bean by line number is
     * taken. A defect is raised only when the declaration's parent is a Block and that Block
     * equals the node two levels above the bean's source.
     */
    private void checkVariableBean(List<VariableBean> variableBeans, SimpleName simpleName, VariableDeclarationStatement node,
                                   int startLineNum, int startColumnNum, int nodeEndLineNum){
        ASTNode parent = node.getParent();
        variableBeans.stream()
                .filter(bean -> bean.getPosition() == VariableBean.Position.ASSIGN)
                .filter(bean -> bean.getSimpleName().getIdentifier().equals(simpleName.getIdentifier()))
                .min(Comparator.comparingInt(VariableBean::getLineNum))
                .ifPresent(bean -> {
                    if (parent instanceof Block && parent.equals(bean.getSource().getParent().getParent())) {
                        DefectInstance instance = createADummyDefectInstance(startLineNum, startLineNum, startColumnNum);
                        instance.setMessage(INITIALIZATION);
                        // These context entries are read back by generateFixCode.
                        instance.getContext().add("bean", bean);
                        instance.getContext().add("nodeEndLineNum", nodeEndLineNum);
                        instance.getContext().add("fragments", node.fragments().size());
                        saveDefectInstance(instance);
                    }
                });
    }

    /**
     * Collects every SimpleName with the declared identifier under the statement's parent, in
     * visit order, and takes the first one on a line after the declaration's start line.
     * findNodeUnderBlock lifts that name to the statement directly under the parent, so a use deep
     * inside an if counts from the if's first line.
     */
    private void checkSimpleName(ASTNode parent, final SimpleName simpleName, CompilationUnit compilationUnit,
                                 int startLineNum, VariableDeclarationStatement node, int startColumnNum,
                                 int nodeEndLineNum){
        List<SimpleName> simpleNames = new ArrayList<>();
        parent.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName node) {
                if (node.getIdentifier().equals(simpleName.getIdentifier())) {
                    simpleNames.add(node);
                }
                return super.visit(node);
            }
        });

        simpleNames.stream().filter(name -> compilationUnit.getLineNumber(name.getStartPosition()) > startLineNum)
                .findFirst()
                .flatMap(name -> findNodeUnderBlock(name, parent))
                .ifPresent(astNode -> {
                    int endLineNum1 = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
                    int endLineNum2 = compilationUnit.getLineNumber(astNode.getStartPosition());
                    // Code lines between the declaration's end line and the using statement's
                    // start line are counted by JavaCommentUtil.countCodeLines. The defect is
                    // raised only when that count exceeds MAX_INTERVAL, for example 11 against the
                    // default of 10.
                    if (JavaCommentUtil.countCodeLines(compilationUnit,getCurrentFileLines(), endLineNum1, endLineNum2) > MAX_INTERVAL) {
                        DefectInstance instance = createADummyDefectInstance(startLineNum, startLineNum, startColumnNum);
                        instance.setMessage(DECLARATION);
                        instance.getContext().add("endLineNum",endLineNum2);
                        // constantInit is true only for literal initializers such as 0, "a", 'c',
                        // true, null or Foo.class. Such a literal yields the same value wherever
                        // the declaration is placed, and generateFixCode moves only these.
                        int initType = ((VariableDeclarationFragment) simpleName.getParent()).getInitializer().getNodeType();
                        instance.getContext().add("constantInit", initType == ASTNode.NUMBER_LITERAL
                                || initType == ASTNode.STRING_LITERAL || initType == ASTNode.CHARACTER_LITERAL
                                || initType == ASTNode.BOOLEAN_LITERAL || initType == ASTNode.NULL_LITERAL
                                || initType == ASTNode.TYPE_LITERAL);
                        instance.getContext().add("nodeEndLineNum",nodeEndLineNum);
                        instance.getContext().add("fragments", node.fragments().size());
                        saveDefectInstance(instance);
                    }
                });
    }

    /**
     * Walks up from baseNode's parent and returns the first ancestor whose parent is targetNode,
     * that is, the child of targetNode that contains baseNode; baseNode itself is never returned.
     * For a name in if (c) { use(v); } directly under the block, the result is the if statement.
     */
    private Optional<ASTNode> findNodeUnderBlock(ASTNode baseNode, ASTNode targetNode) {
        ASTNode p = baseNode.getParent();
        while (p != null) {
            if (p.getParent().equals(targetNode)) {
                return Optional.of(p);
            }
            p = p.getParent();
        }
        return Optional.empty();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        int lineNum = defectInstance.getMainBuggyLineNumber();
        int nodeEndLineNum = (int) defectInstance.getContext().get("nodeEndLineNum").get(0);
        // A statement with other variables, or an initializer that is not a constant, stays.
        if ((int) defectInstance.getContext().get("fragments").get(0) > 1 || DECLARATION.equals(defectInstance.getMessage())
                && !Boolean.TRUE.equals(defectInstance.getContext().get("constantInit").get(0))) {
            return;
        }

        // 删除声明语句所在的行
        JavaCodeUtils.deleteLines(defectInstance, lineNum, nodeEndLineNum);

        String message = defectInstance.getMessage();

        // The assignment line keeps its indent and gets the bean's type in front of its trimmed
        // text, turning "    x = 5;" with type int into "    int x = 5;".
        if (message.equals(INITIALIZATION)) {
            VariableBean bean = (VariableBean) defectInstance.getContext().get("bean").get(0);
            int lineNum2 = bean.getLineNum();

            String line2 = getCurrentFileLines().get(lineNum2 - 1);
            String indent = StringUtil.getIndent(line2);
            String fixCode = indent + bean.getType() + " " + line2.trim();
            JavaCodeUtils.updateLine(defectInstance, lineNum2, fixCode);
            defectInstance.setFixDesc("Init when declare");
        } else {
            String line = getCurrentFileLines().get(lineNum - 1);
            String indent = StringUtil.getIndent(line);
            int lineNum2 = (int) defectInstance.getContext().get("endLineNum").get(0);
            String line2 = getCurrentFileLines().get(lineNum2 - 1);

            String indent2 = StringUtil.getIndent(line2);
            // 使用处比声明处多出的缩进，补到移动后的声明行前
            String comparedIndent = indent2.length() > indent.length() ?
                    indent2.substring(0, indent2.length() - indent.length()) : "";

            // Every declaration line is copied with comparedIndent in front; for example, a
            // declaration at 4 spaces and a use at 8 gives 4 extra spaces. The copies are joined
            // with the file's line break and placed above the unchanged use line, and the whole
            // block replaces that line. A use indented less than the declaration adds nothing.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = lineNum; i <= nodeEndLineNum; i++) {
                String lineContent = getCurrentFileLines().get(i - 1);
                String code = comparedIndent + lineContent;
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(getLineBreak());
                }
                stringBuilder.append(code);
            }
            String fixCode = stringBuilder + getLineBreak() + line2;

            JavaCodeUtils.updateLine(defectInstance, lineNum2, fixCode);
            defectInstance.setFixDesc("Declare near usage");
        }
        // Both branches end here and mark the defect as auto-fixed; skipped statements returned
        // earlier and keep their status.
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.VAR_DECLARATION_NEAR_USAGE;
            fixerInfo.description = DefectFixerType4Java.VAR_DECLARATION_NEAR_USAGE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

}
