/*
 * Checks that the body declarations of each class or interface follow a fixed order and that a
 * blank line separates declarations of different groups. The order is static fields by access,
 * static blocks, instance fields by access, instance blocks, constructors by access, then methods
 * and member types. getTypeOrder maps each declaration to a pair of group and rank: checkOrder
 * compares the ranks of neighbours and checkEmptyLine compares their groups. Only blank-line
 * defects carry "needFixedLineNum", so generateFixCode repairs those and leaves ordering defects
 * unfixed.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * 声明顺序
 * 1、类变量、类常量按照public、protected、default(package)、private顺序声明；
 * 2、成员变量及常量按照public、protected、default(package)、private顺序声明；
 * 3、构造方法按照public、protected、default(package)、private顺序声明；
 * 4、内部类(enum、class、interface)统一放到最后。
 *
 * <p>
 * 变量、方法之间应空一行，同类变量、同组方法无需空行
 */
public class DeclarationOrderFixer extends JavaGenericDefectFixer {

    /**
     * Maps each rank from getTypeOrder to its message wording. A lower rank must come first, and
     * -1 is used for declarations that no rule covers.
     */
    private static final Map<Integer, String> ORDER = new HashMap<>();

    // CHECKSTYLE.OFF:MagicNumber
    static {
        ORDER.put(-1, "class declaration");
        ORDER.put(0, "static public field");
        ORDER.put(1, "static protected field");
        ORDER.put(2, "static default field");
        ORDER.put(3, "static private field");
        ORDER.put(4, "static block");
        ORDER.put(5, "instance public field");
        ORDER.put(6, "instance protected field");
        ORDER.put(7, "instance default field");
        ORDER.put(8, "instance private field");
        ORDER.put(9, "instance block");
        ORDER.put(10, "public constructor");
        ORDER.put(11, "protected constructor");
        ORDER.put(12, "default constructor");
        ORDER.put(13, "private constructor");
        ORDER.put(14, "method or inner class/enum");
    }

    // CHECKSTYLE.ON:MagicNumber

    private static final Pattern LOG_TAG = Pattern.compile("([m|s]?(tag)|dbg|debug|logger)$", Pattern.CASE_INSENSITIVE);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass cu) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = cu.getCompilationUnit();
        // Nested classes are visited too. Enum and annotation bodies are not TypeDeclarations, so
        // they are never checked.
        compilationUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(TypeDeclaration node) {
                checkOrder(compilationUnit, node);
                checkEmptyLine(compilationUnit, node);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Only adjacent pairs are compared, so each drop in rank is reported once, at the earlier
     * declaration. Example: a private instance field (rank 8) followed by a public one (rank 5)
     * gives "It should place instance private field under instance public field".
     */
    private void checkOrder(CompilationUnit compilationUnit, TypeDeclaration typeDeclaration) {
        List<ASTNode> nodes = typeDeclaration.bodyDeclarations();
        int size = nodes.size();
        for (int i = 0; i < (size - 1); i++) {
            ASTNode node = nodes.get(i);
            // 位于首位的日志或TAG常量不参与检查
            if ((i == 0) && isLogOrTag(node)) {
                continue;
            }
            // Skipping index 0 drops only the comparison between the first and second
            // declarations; every later pair is still checked.
            ASTNode nextNode = nodes.get(i + 1);
            int order = getTypeOrder(node).getValue();
            int nextOrder = getTypeOrder(nextNode).getValue();
            if (nextOrder < order) {
                String msg = "It should place " + ORDER.get(order) + " under " + ORDER.get(nextOrder);
                // In JDT a declaration's start includes its Javadoc, so the line is taken from the
                // field's type or the method's name instead. The range then runs from the first
                // non-blank column to the end of that line.
                int bugLine = compilationUnit.getLineNumber(getDeclarationNode(node).getStartPosition());
                String line = getCurrentFileLines().get(bugLine - 1);
                String indent = StringUtil.getIndent(line);
                int startColumn = indent.length() + 1;
                int endColumn = line.length();
                DefectInstance instance = createADummyDefectInstance(bugLine, startColumn, bugLine, endColumn);
                instance.setMessage(msg);
                saveDefectInstance(instance);
            }
        }
    }

    /**
     * The group is the key of the pair: 0 static fields, 1 static blocks, 2 instance fields, 3
     * instance blocks, 4 constructors, 5 methods and member types, -1 other. Neighbours in the
     * same group, such as a public and a private static field, may touch.
     */
    private void checkEmptyLine(CompilationUnit compilationUnit, TypeDeclaration typeDeclaration) {
        List<ASTNode> nodes = typeDeclaration.bodyDeclarations();
        int size = nodes.size();
        for (int i = 0; i < (size - 1); i++) {
            ASTNode node = nodes.get(i);
            if ((i == 0) && isLogOrTag(node)) {
                continue;
            }
            ASTNode nextNode = nodes.get(i + 1);
            Pair<Integer, Integer> pair = getTypeOrder(node);
            Pair<Integer, Integer> nextPair = getTypeOrder(nextNode);
            if (!pair.getKey().equals(nextPair.getKey())) {
                // 需添加空行
                int startLineNum = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength());
                int endLineNum = compilationUnit.getLineNumber(nextNode.getStartPosition());
                boolean needEmptyLine = true;
                for (int j = startLineNum + 1; j < endLineNum; j++) {
                    String line = getCurrentFileLines().get(j - 1);
                    if (line.trim().isEmpty()) {
                        // 检查是否已经空行
                        needEmptyLine = false;
                        break;
                    }
                }
                if (needEmptyLine) {
                    String msg =
                        "It should place empty line between " + ORDER.get(pair.getValue()) + " and " + ORDER.get(
                            nextPair.getValue());
                    int bugLine = compilationUnit.getLineNumber(getDeclarationNode(node).getStartPosition());
                    String line = getCurrentFileLines().get(bugLine - 1);
                    String indent = StringUtil.getIndent(line);
                    int startColumn = indent.length() + 1;
                    int endColumn = line.length();
                    DefectInstance instance = createADummyDefectInstance(bugLine, startColumn, bugLine, endColumn);
                    instance.setMessage(msg);
                    // The blank line is later inserted above this line, the first line of
                    // nextNode.
                    instance.getContext().add("needFixedLineNum", endLineNum);
                    saveDefectInstance(instance);
                }
            }
        }
    }

    /**
     * Fields map to their type node and methods to their name node; other declarations are
     * returned unchanged.
     */
    private ASTNode getDeclarationNode(ASTNode node) {
        if (node instanceof FieldDeclaration) {
            FieldDeclaration field = (FieldDeclaration) node;
            return field.getType();
        }
        if (node instanceof MethodDeclaration) {
            MethodDeclaration methodDeclaration = (MethodDeclaration) node;
            return methodDeclaration.getName();
        }
        return node;
    }

    /**
     * Only a private static final field qualifies, and only its first declared variable is tested
     * against LOG_TAG. That pattern accepts names ending, in any case, in tag, dbg, debug or
     * logger, e.g. LOGGER or TAG.
     */
    private boolean isLogOrTag(ASTNode node) {
        if (!(node instanceof FieldDeclaration)) {
            return false;
        }
        FieldDeclaration field = (FieldDeclaration) node;
        if (!JavaCodeUtils.isPrivateStaticFinal(field.modifiers())) {
            return false;
        }
        VariableDeclarationFragment fragment = (VariableDeclarationFragment) field.fragments().get(0);
        String name = fragment.getName().getIdentifier();
        return LOG_TAG.matcher(name).find();
    }

    /**
     * Ranks are a base plus getAccessOrder: static fields 0-3, instance fields 5-8 and
     * constructors 10-13. Initializers are fixed at 4 (static) and 9 (instance), and methods and
     * member types share 14. Example: a protected constructor gives (4, 11).
     */
    private Pair<Integer, Integer> getTypeOrder(ASTNode node) {
        if (node instanceof FieldDeclaration) {
            FieldDeclaration field = (FieldDeclaration) node;
            List<ASTNode> modifiers = field.modifiers();
            if (JavaCodeUtils.isStatic(modifiers)) {
                return Pair.of(0, getAccessOrder(modifiers));
            }
            // final连用无需区分
            // CHECKSTYLE.OFF:MagicNumber
            return Pair.of(2, 5 + getAccessOrder(modifiers));
            // CHECKSTYLE.ON:MagicNumber
        }
        if (node instanceof Initializer) {
            Initializer initializer = (Initializer) node;
            List<ASTNode> modifiers = initializer.modifiers();
            // CHECKSTYLE.OFF:MagicNumber
            if (JavaCodeUtils.isStatic(modifiers)) {
                return Pair.of(1, 4);
            }
            return Pair.of(3, 9);
            // CHECKSTYLE.ON:MagicNumber
        }
        if (node instanceof MethodDeclaration) {
            MethodDeclaration method = (MethodDeclaration) node;
            if (method.isConstructor()) {
                List<ASTNode> modifiers = method.modifiers();
                // CHECKSTYLE.OFF:MagicNumber
                return Pair.of(4, 10 + getAccessOrder(modifiers));
                // CHECKSTYLE.ON:MagicNumber
            }
            // CHECKSTYLE.OFF:MagicNumber
            return Pair.of(5, 14);
            // CHECKSTYLE.ON:MagicNumber
        }
        if (node instanceof TypeDeclaration || node instanceof EnumDeclaration || (
            node instanceof AnnotationTypeDeclaration)) {
            // CHECKSTYLE.OFF:MagicNumber
            return Pair.of(5, 14);
            // CHECKSTYLE.ON:MagicNumber
        }
        // Any other body declaration gets (-1, -1).
        return Pair.of(-1, -1);

    }

    private int getAccessOrder(List<ASTNode> modifiers) {
        for (ASTNode node : modifiers) {
            if (!(node instanceof Modifier)) {
                continue;
            }
            Modifier modifier = (Modifier) node;
            if (modifier.isPublic()) {
                return 0;
            }
            if (modifier.isProtected()) {
                return 1;
            }
            if (modifier.isPrivate()) {
                // CHECKSTYLE.OFF:MagicNumber
                return 3;
                // CHECKSTYLE.ON:MagicNumber
            }
        }
        // CHECKSTYLE.OFF:MagicNumber
        return 2;
        // CHECKSTYLE.ON:MagicNumber
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and then reused from the inherited field.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.DECLARATION_ORDER;
            fixerInfo.description = DefectFixerType4Java.DECLARATION_ORDER.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // Ordering defects have no "needFixedLineNum" entry and are left as reported.
        if (defectInstance.getContext().get("needFixedLineNum") == null) {
            return;
        }
        int needFixedLineNum = (Integer) defectInstance.getContext().get("needFixedLineNum").get(0);
        String lineContent = getCurrentFileLines().get(needFixedLineNum - 1);
        // Prepending a line break makes an empty line above the next declaration's first line.
        String fixCode = getLineBreak() + lineContent;
        JavaCodeUtils.updateLine(defectInstance, needFixedLineNum, fixCode);
        defectInstance.setFixDesc("Insert empty line after line " + (needFixedLineNum - 1));
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }
}
