/*
 * Finds string literals holding a backslash that reach the first argument of a new File,
 * FileInputStream, FileOutputStream, FileReader or FileWriter, and proposes replacing each with a
 * concatenation that uses File.separator. For each top-level class or interface, a first pass
 * takes the body declarations in source order: it records String fields, seeds taint from field
 * initializers, and walks initializer blocks and constructors. A second pass walks each method
 * that is not a constructor. BlockVisitor keeps a stack of scopes and spreads taint through
 * declarations and assignments of literals, names, field accesses and concatenations. Sinks are
 * collected on the way, and defects are built from them at the end.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.ASTUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 除分隔符外的路径均可配置
 *
 */
public class FileSeparatorFixer extends JavaGenericDefectFixer {

    private static final Logger log = LoggerFactory.getLogger(FileSeparatorFixer.class);

    /**
     * Compared with the source text of the created type, so only these unqualified names count;
     * new java.io.File(...) is not checked.
     */
    private static final List<String> CLASS_TYPE_NAME = Arrays.asList("File", "FileInputStream", "FileOutputStream", "FileReader", "FileWriter");

    private static final String FIX_DESC = "Convert hard-code '\\' to file separator";

    /**
     * Read once, when the fixer object is built; the empty default means no literal is exempt.
     */
    private final String canFilterPathParams = RuleOptions.getLocalOption("FileSeparator", "CanFilterPathParams", "");
    /**
     * Static so the static literal check can read it; each detect call overwrites it from the
     * option before any literal is examined.
     */
    private static List<String> canFilterPathParamsList;

    /**
     * The file under analysis, used to compute node ranges and to build replacement literals with
     * its AST.
     */
    private JavaClass javaClass;

    /**
     * Literal nodes found to reach a checked constructor. JDT AST nodes compare by identity, so a
     * literal reached by several constructions is reported once.
     */
    private HashSet<StringLiteral> sinkSet;

    /**
     * Keyed by a top-level type's simple name. Left holds every String field of the type with its
     * flags; right holds the variables known to carry backslash literals, each with the literals
     * that reached it.
     */
    private Map<String, Pair<List<Variable>, List<SourceVariable>>> globalSourceVariables;

    /**
     * All per-file state is reset first, so one fixer object can analyse several files. Only
     * TypeDeclaration nodes are taken, so enum and annotation type declarations are skipped.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        this.javaClass = javaClass;
        // Split on commas without trimming, so a space after a comma becomes part of the next
        // entry.
        canFilterPathParamsList = canFilterPathParams.equals("") ? new ArrayList<>() : Arrays.asList(canFilterPathParams.split(","));
        sinkSet = new HashSet<>();
        globalSourceVariables = new HashMap<>();
        List types = compilationUnit.types();
        if (types == null || types.isEmpty()) {
            return getCurrentFileDefectInstances();
        }

        for (Object node : types) {
            if (!(node instanceof TypeDeclaration)) {
                continue;
            }
            TypeDeclaration typeDeclaration = (TypeDeclaration) node;
            // 先识别出所有的global变量
            initGlobalTaintVariables(typeDeclaration);

            String typeName = typeDeclaration.getName().getIdentifier();

            // The visitor descends into the whole type, so methods of nested and anonymous classes
            // are walked too, with fields looked up under the outer type's name.
            typeDeclaration.accept(new ASTVisitor() {
                @Override
                public boolean visit(MethodDeclaration node) {
                    // Constructor bodies were already walked in the first pass, so returning false
                    // keeps them from being walked again.
                    if (node.isConstructor()) {
                        return false;
                    }
                    FileSeparatorFixer.this.findTaint(node, typeName);
                    return super.visit(node);
                }
            });

        }

        // Defects are built once, from the sinks collected over every type.
        createDefeInstances();
        return getCurrentFileDefectInstances();
    }


    /**
     * The type's entry is registered before anything is walked, because BlockVisitor and the field
     * check both look it up by name. Declarations are taken in source order, so an initializer
     * block or constructor can only taint a field declared above it; a later field is not yet in
     * the list, and the assignment is dropped.
     */
    private void initGlobalTaintVariables(TypeDeclaration typeDeclaration) {

        String identifier = typeDeclaration.getName().getIdentifier();
        List<Variable> fields = new ArrayList<>();
        Pair<List<Variable>, List<SourceVariable>> pair = Pair.of(fields, new ArrayList<>());
        globalSourceVariables.put(identifier, pair);

        List list = typeDeclaration.bodyDeclarations();
        if (list == null || list.isEmpty()) {
            return;
        }

        // 先通过initializer识别
        for (Object node : list) {
            if (node instanceof Initializer) {
                Initializer initializer = (Initializer) node;
                // 再找出initializer中的String 定义/赋值语句
                findTaint(initializer, identifier);
                continue;
            }
            if (node instanceof FieldDeclaration) {
                FieldDeclaration fieldDeclaration = (FieldDeclaration) node;
                findTaint(fieldDeclaration, identifier, fields);
                continue;
            }
            // Constructors are walked here with their String parameters as locals, so fields they
            // set from backslash literals are sources before any method is checked.
            if (node instanceof MethodDeclaration) {
                MethodDeclaration methodDeclaration = (MethodDeclaration) node;
                if (methodDeclaration.isConstructor()) {
                    // fixme 这里的变量有可能是未变量传值
                    findTaint(methodDeclaration, identifier);
                }
            }
        }

    }


    /**
     * Only fields whose type is written as the plain name String are considered; java.lang.String,
     * arrays and generic types are skipped.
     */
    private void findTaint(FieldDeclaration fieldDeclaration, String typeName, List<Variable> fields) {
        Type type = fieldDeclaration.getType();
        if (!(type instanceof SimpleType)) {
            return;
        }

        SimpleType simpleType = (SimpleType) type;
        String name = simpleType.getName().getFullyQualifiedName();
        if (!name.equals("String")) {
            return;
        }

        List fragments = fieldDeclaration.fragments();
        if (fragments == null || fragments.isEmpty()) {
            return;
        }

        // 判断是静态还是成员变量
        List modifiers = fieldDeclaration.modifiers();
        boolean isStatic = isStatic(modifiers);

        // 有可能有多个变量定义, 逗号分隔 尝试解析
        for (Object node : fragments) {
            if (!(node instanceof VariableDeclarationFragment)) {
                continue;
            }
            // 首先记录变量名
            VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment) node;
            SimpleName simpleName = variableDeclarationFragment.getName();
            // Every String field is recorded, tainted or not, so a later assignment in a block or
            // method can still mark it as a source.
            fields.add(new Variable(simpleName.getIdentifier(), isStatic, !isStatic));

            Expression fragmentInitializer = variableDeclarationFragment.getInitializer();
            if (fragmentInitializer == null) {
                continue;
            }
            // Resolved against the sources known so far: with A = "c:" + "\\d" above, B = A +
            // "\\x" carries the literal of A and its own.
            Set<StringLiteral> trainTNodeList = findTaint(fragmentInitializer, globalSourceVariables.get(typeName).getRight());
            if (trainTNodeList.isEmpty()) {
                continue;
            }
            // Copied because a name lookup returns another source's own set.
            SourceVariable sourceVariable = new SourceVariable(simpleName.getIdentifier(), isStatic, !isStatic, new HashSet<>(trainTNodeList));
            globalSourceVariables.get(typeName).getRight().add(sourceVariable);

        }

    }

    /**
     * Both branches walk the block the same way, so static and instance initializers are treated
     * alike; an initializer starts with no locals.
     */
    private void findTaint(Initializer initializer, String typeName) {
        List modifiers = initializer.modifiers();
        if (modifiers == null || modifiers.isEmpty()) {
            BlockVisitor assignedVisitor = new BlockVisitor(new ArrayList<>(), typeName);
            initializer.accept(assignedVisitor);
            return;
        }

        BlockVisitor assignedVisitor = new BlockVisitor(new ArrayList<>(), typeName);
        initializer.accept(assignedVisitor);
        return;
    }

    /**
     * String parameters are seeded as locals so that an assignment to a parameter is not taken for
     * one to a same-named field. Parameters start untainted, since callers' arguments are not
     * followed.
     */
    private void findTaint(MethodDeclaration methodDeclaration, String typeName) {
        List parameters = methodDeclaration.parameters();

        ArrayList<String> localVariableList = new ArrayList<>();
        if (parameters != null && !parameters.isEmpty()) {
            for (Object node : parameters) {
                if (!(node instanceof SingleVariableDeclaration)) {
                    continue;
                }
                SingleVariableDeclaration singleVariableDeclaration = (SingleVariableDeclaration) node;
                Type type = singleVariableDeclaration.getType();
                if (!(type instanceof SimpleType)) {
                    continue;
                }
                SimpleType simpleType = (SimpleType) type;
                String name = simpleType.getName().getFullyQualifiedName();
                if (name.equals("String")) {
                    localVariableList.add(singleVariableDeclaration.getName().getIdentifier());
                }
            }
        }

        methodDeclaration.accept(new BlockVisitor(localVariableList, typeName));
        return;
    }


    /**
     * True if any modifier node is static; annotations in the list are skipped, and a null or
     * empty list gives false.
     */
    public boolean isStatic(List modifiers) {
        if (modifiers == null || modifiers.isEmpty()) {
            return false;
        }
        for (Object node : modifiers) {
            if (node instanceof Modifier) {
                Modifier modifier = (Modifier) node;
                if (modifier.isStatic()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lombok supplies the getters used by the lookups, including isStatic() and isInstance().
     * Fields get isInstance as the opposite of isStatic; locals get both false, so only plain-name
     * lookups find them.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    static class Variable {
        protected String name;
        protected boolean isStatic;
        protected boolean isInstance;
    }

    /**
     * A variable known to hold backslash literals. Its set only grows as more tainted values are
     * assigned; nothing removes entries, so a later clean assignment leaves it tainted.
     */
    static class SourceVariable extends Variable {

        private Set<StringLiteral> traintNode;

        public SourceVariable(String name, boolean isStatic, boolean isInstance, Set<StringLiteral> traintNode) {
            super(name, isStatic, isInstance);
            this.traintNode = traintNode;
        }

        public Set<StringLiteral> getTraintNode() {
            return traintNode;
        }
    }

    /**
     * Finds the backslash literals an expression can carry. A literal, plain name, qualified name,
     * field access and infix expression are handled; any other form, such as a method call, cast,
     * parenthesised or conditional expression, or null, gives an empty set.
     */
    private static Set<StringLiteral> findTaint(Expression assignmentFragment, List<SourceVariable> sourceVariableList) {
        if (assignmentFragment instanceof StringLiteral) {
            StringLiteral stringLiteral = (StringLiteral) assignmentFragment;
            return findTaint(stringLiteral)
                    .stream()
                    .collect(Collectors.toSet());
        }

        if (assignmentFragment instanceof SimpleName) {
            SimpleName simpleName = (SimpleName) assignmentFragment;
            return findTaint(simpleName, sourceVariableList);
        }

        if (assignmentFragment instanceof QualifiedName) {
            QualifiedName qualifiedName = (QualifiedName) assignmentFragment;
            return findTaint(qualifiedName, sourceVariableList);
        }

        if (assignmentFragment instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess) assignmentFragment;
            return findTaint(fieldAccess, sourceVariableList);
        }

        if (assignmentFragment instanceof InfixExpression) {
            InfixExpression infixExpression = (InfixExpression) assignmentFragment;
            return findTaint(infixExpression, sourceVariableList);
        }

        return Collections.emptySet();
    }


    /**
     * A literal counts when its value holds a backslash and is not exactly an entry of the
     * exemption list: value a\b counts, a/b does not.
     */
    private static Optional<StringLiteral> findTaint(StringLiteral stringLiteral) {
        // 下一步判断文内是否包含 反斜杠。
        String str = ASTUtils.getStringLiteralValue(stringLiteral);
        if (str == null || !str.contains("\\") || canFilterPathParamsList.contains(str)) {
            return Optional.empty();
        }
        return Optional.of(stringLiteral);
    }


    /**
     * Returns the first source with that name in list order. BlockVisitor's context list runs from
     * the innermost frame outward, so an inner declaration shadows an outer one or a field. The
     * variable's own set is returned, not a copy.
     */
    private static Set<StringLiteral> findTaint(SimpleName simpleName, List<SourceVariable> sourceVariableList) {
        for (SourceVariable sourceVariable : sourceVariableList) {
            if (sourceVariable.getName().equals(simpleName.getIdentifier())) {
                return sourceVariable.getTraintNode();
            }
        }
        return Collections.emptySet();
    }

    /**
     * Only static sources match, by the last segment alone: Config.ROOT finds a static source
     * named ROOT whatever the qualifier, so callers that care about the qualifier check it first.
     */
    private static Set<StringLiteral> findTaint(QualifiedName qualifiedName, List<SourceVariable> sourceVariableList) {
        for (SourceVariable sourceVariable : sourceVariableList) {
            if (sourceVariable.isStatic()
                    && sourceVariable.getName().equals(qualifiedName.getName().getIdentifier())) {
                return sourceVariable.getTraintNode();
            }
        }
        return Collections.emptySet();
    }

    /**
     * Only instance sources match, so this.path finds a non-static field path but not a local of
     * the same name.
     */
    private static Set<StringLiteral> findTaint(FieldAccess fieldAccess, List<SourceVariable> sourceVariableList) {
        for (SourceVariable sourceVariable : sourceVariableList) {
            if (sourceVariable.isInstance() && sourceVariable.getName().equals(fieldAccess.getName().getIdentifier())) {
                return sourceVariable.getTraintNode();
            }
        }

        return Collections.emptySet();
    }

    /**
     * Joins the literals of both operands and of any extended operands, whatever the operator. a +
     * "\\b" + c parses as left a, right the literal and extended operand c, and all three are
     * checked; nested concatenations recurse.
     */
    private static Set<StringLiteral> findTaint(InfixExpression infixExpression, List<SourceVariable> sourceVariableList) {
        Set<StringLiteral> stringLiteralList = new HashSet<>();

        stringLiteralList.addAll(findTaint(infixExpression.getLeftOperand(), sourceVariableList));
        stringLiteralList.addAll(findTaint(infixExpression.getRightOperand(), sourceVariableList));

        List list = infixExpression.extendedOperands();
        if (list == null || list.isEmpty()) {
            return stringLiteralList;
        }
        for (Object node : list) {
            if (!(node instanceof Expression)) {
                continue;
            }
            Expression expression = (Expression) node;
            stringLiteralList.addAll(findTaint(expression, sourceVariableList));
        }
        return stringLiteralList;
    }

    /**
     * One defect spans the literal and carries the fixer's description as its message, with a
     * single fix that replaces exactly that range with the code from getFixNodeCode.
     */
    public DefectInstance getDefect(StringLiteral node) {
        FixRange rangeOfNode = JavaCodeUtils.getOneBaseRangeOfNode(javaClass, node);
        DefectInstance defectInstance = createADummyDefectInstance(rangeOfNode.getStartLine(),
                rangeOfNode.getStartColumn(), rangeOfNode.getEndLine(), rangeOfNode.getEndColumn());
        defectInstance.setMessage(getFixerInfo().description);
        // 生成修复建议
        FixOption fixOption = new FixOption();
        fixOption.setDescription(FIX_DESC);
        FixAction fixAction = new FixAction(rangeOfNode, getFixNodeCode(ASTUtils.getStringLiteralValue(node)));
        fixOption.addAction(fixAction);
        defectInstance.setFixes(Collections.singletonList(fixOption));
        return defectInstance;
    }

    /**
     * One defect per collected literal; since sinkSet is a HashSet, they are saved in no set
     * order.
     */
    private void createDefeInstances() {
        sinkSet.forEach(stringLiteral -> {
            DefectInstance defectInstance = getDefect(stringLiteral);
            saveDefectInstance(defectInstance);
        });
    }

    /**
     * Built on first use and cached in the inherited field, so later calls return the same object.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FILE_SEPARATOR;
            fixerInfo.description = DefectFixerType4Java.FILE_SEPARATOR.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }

    /**
     * Builds Java source that replaces the literal, splitting its value on single backslashes.
     * Value a\b gives "a" + File.separator + "b". An empty piece, from a leading backslash or two
     * in a row, adds only File.separator, so \a gives File.separator + "a" and a\\b gives "a" +
     * File.separator + File.separator + "b". A trailing backslash gives a trailing File.separator.
     */
    private String getFixNodeCode(String stringLiteral) {
        // The pattern matches one backslash, and limit -1 keeps trailing empty pieces; without it
        // a trailing backslash would leave no separator.
        String[] strings = stringLiteral.split("\\\\", -1);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            String str = strings[i];
            if ("".equals(str)) {
                if (i < strings.length - 1) {
                    stringBuilder.append("File.separator + ");
                }
                continue;
            }
            // Quotes, tabs and other special characters are escaped again; other text is kept.
            StringLiteral literal = javaClass.getCompilationUnit().getAST().newStringLiteral();
            literal.setLiteralValue(str);
            stringBuilder.append(literal.getEscapedValue());
            if (i == strings.length - 1) {
                continue;
            }
            stringBuilder.append(" + File.separator + ");
        }
        String code = stringBuilder.toString();
        // A final empty piece leaves a dangling plus: value a\ builds "a" + File.separator + and
        // is cut to "a" + File.separator, and a lone \ gives File.separator.
        return code.endsWith(" + ") ? code.substring(0, code.length() - 3) : code;
    }

    /**
     * Walks one initializer, constructor or method and tracks scopes as a stack of frames, each
     * pairing the names declared in that scope with the sources recorded there. Every lookup uses
     * currentPair, a flattened view of the stack, so it is rebuilt after each push, pop or
     * addition.
     */
    class BlockVisitor extends ASTVisitor {

        private final String typeName;
        private final Stack<Pair<List<String>, List<SourceVariable>>> pairStack = new Stack<>();
        private Pair<List<String>, List<SourceVariable>> currentPair;

        /**
         * The bottom frame pairs the given locals with the type's shared source list itself, not a
         * copy, so anything recorded in this frame, a tainted parameter included, stays visible to
         * later walks of the same type. currentPair is first set when a block is entered or a name
         * is added.
         */
        public BlockVisitor(@Nonnull List<String> localVariables, @Nonnull String typeName) {
            List<SourceVariable> sourceVariableList = globalSourceVariables.get(typeName).getRight();
            Pair<List<String>, List<SourceVariable>> pair = Pair.of(localVariables, sourceVariableList);
            this.pairStack.push(pair);
            this.typeName = typeName;
        }


        /**
         * Lists are rebuilt from the top frame down, so inner names and sources come first and win
         * first-match lookups. SourceVariable objects are shared, so a growing set needs no
         * rebuild, but a new source does.
         */
        private void updateContext() {
            List<SourceVariable> sourceVariableList = new ArrayList<>();
            List<String> localVariables = new ArrayList<>();
            for (int i = pairStack.size() - 1; i >= 0; i--) {
                Pair<List<String>, List<SourceVariable>> listListPair = pairStack.get(i);
                localVariables.addAll(listListPair.getLeft());
                sourceVariableList.addAll(listListPair.getRight());
            }
            currentPair = Pair.of(localVariables, sourceVariableList);
        }

        @Override
        public boolean visit(Block node) {
            // Each block gets an empty frame, so names declared in it drop out of scope when it
            // ends.
            pairStack.push(Pair.of(new ArrayList<>(), new ArrayList<>()));
            updateContext();
            return super.visit(node);
        }

        @Override
        public void endVisit(Block node) {
            pairStack.pop();
            updateContext();
            super.endVisit(node);
        }

        @Override
        public boolean visit(Assignment node) {
            // 判断是否是上述识别到的变量， 并且是静态的， 最后是成员变量
            Expression rightHandSide = node.getRightHandSide();
            // Only a tainted right side matters. For path = base + "\\x" with base a source, path
            // gets base's literals plus this one.
            Set<StringLiteral> stringLiteralList = findTaint(rightHandSide, currentPair.getRight());
            if (stringLiteralList.isEmpty()) {
                return super.visit(node);
            }
            // The target is reduced to its last name for plain, qualified and field-access
            // targets; other targets, such as array elements, are ignored.
            Expression leftHandSide = node.getLeftHandSide();
            if (leftHandSide instanceof SimpleName) {
                SimpleName simpleName = (SimpleName) leftHandSide;
                addTaintVariable(simpleName.getIdentifier(), stringLiteralList);
            } else if (leftHandSide instanceof QualifiedName) {
                QualifiedName qualifiedName = (QualifiedName) leftHandSide;
                addTaintVariable(qualifiedName.getName().getIdentifier(), stringLiteralList);

            } else if (leftHandSide instanceof FieldAccess) {
                FieldAccess fieldAccess = (FieldAccess) leftHandSide;
                addTaintVariable(fieldAccess.getName().getIdentifier(), stringLiteralList);
            }
            return super.visit(node);
        }

        @Override
        public boolean visit(VariableDeclarationFragment node) {
            // Declared in the innermost frame before the initializer is checked, so String f =
            // "a\\b"; in a method taints a local f and leaves a field f alone. Locals of any type
            // are declared; a missing initializer gives an empty set.
            String varName = node.getName().getIdentifier();
            addVariable(varName);

            Set<StringLiteral> stringLiteralSet = findTaint(node.getInitializer(), currentPair.getRight());
            if (stringLiteralSet.isEmpty()) {
                return super.visit(node);
            }
            addTaintVariable(varName, stringLiteralSet);
            return super.visit(node);
        }

        @Override
        public boolean visit(ClassInstanceCreation node) {
            if (!CLASS_TYPE_NAME.contains(node.getType().toString())) {
                return super.visit(node);
            }
            validateFileSeperator(node);
            return super.visit(node);
        }

        /**
         * Only the first argument is checked: in new File(dir, "x\\y") only dir is looked at.
         */
        public void validateFileSeperator(ClassInstanceCreation node) {
            List args = node.arguments();
            if (args == null || args.isEmpty()) {
                return;
            }
            Object arg = args.get(0);
            if (arg instanceof StringLiteral) {
                StringLiteral stringLiteral = (StringLiteral) arg;
                findTaint(stringLiteral)
                        .ifPresent(sinkSet::add);
                return;
            }

            if (arg instanceof SimpleName) {
                SimpleName simpleName = (SimpleName) arg;
                sinkSet.addAll(findTaint(simpleName, currentPair.getRight()));
                return;
            }

            if (arg instanceof FieldAccess) {
                FieldAccess fieldAccess = (FieldAccess) arg;
                sinkSet.addAll(findTaint(fieldAccess, currentPair.getRight()));
                return;
            }

            if (arg instanceof QualifiedName) {
                QualifiedName qualifiedName = (QualifiedName) arg;
                // A qualified argument counts only when its qualifier is the outer top-level
                // type's simple name, such as Paths.ROOT inside type Paths; other classes' fields
                // are not tracked.
                if (!qualifiedName.getQualifier().getFullyQualifiedName().equals(typeName)) {
                    return;
                }
                sinkSet.addAll(findTaint(qualifiedName, currentPair.getRight()));
                return;
            }

            if (arg instanceof InfixExpression) {
                InfixExpression infixExpression = (InfixExpression) arg;
                sinkSet.addAll(findTaint(infixExpression, currentPair.getRight()));
                return;
            }
        }

        /**
         * Frames are searched from the innermost for the scope that declared the name, and the
         * literals merge into that frame's source, which is created if missing; a local therefore
         * never taints a same-named field.
         */
        private void addTaintVariable(String varName, Set<StringLiteral> stringLiteralList) {
            boolean islocalVariable = false;
            for (int i = pairStack.size() - 1; i >= 0; i--) {
                Pair<List<String>, List<SourceVariable>> listListPair = pairStack.get(i);
                if (listListPair.getLeft().contains(varName)) {
                    Optional<SourceVariable> existing = listListPair.getRight().stream()
                            .filter(sourceVariable -> sourceVariable.getName().equals(varName)).findFirst();
                    if (existing.isPresent()) {
                        existing.get().traintNode.addAll(stringLiteralList);
                    } else {
                        listListPair.getRight().add(new SourceVariable(varName, false, false, new HashSet<>(stringLiteralList)));
                    }
                    islocalVariable = true;
                    break;
                }
            }

            // 否则就是global变量
            if (!islocalVariable) {
                // Otherwise the name is taken as a field: an existing source of that name takes
                // the literals whatever its flags; failing that, a new source is made only when
                // the name is a recorded String field, and it copies that field's flags. Any other
                // name is dropped.
                List<SourceVariable> sourceVariables = globalSourceVariables.get(typeName).getRight();
                boolean isAdded = false;
                for (SourceVariable sourceVariable : sourceVariables) {
                    if (sourceVariable.getName().equals(varName)) {
                        sourceVariable.traintNode.addAll(stringLiteralList);
                        isAdded = true;
                        break;
                    }
                }
                if (!isAdded) {
                    List<Variable> variables = globalSourceVariables.get(typeName).getLeft();
                    for (Variable variable : variables) {
                        if (variable.name.equals(varName)) {
                            // A copy of the set is stored, so no two variables share one.
                            sourceVariables.add(new SourceVariable(varName, variable.isStatic, variable.isInstance, new HashSet<>(stringLiteralList)));
                            break;
                        }
                    }
                }
            }
            // Rebuilt because a frame may have gained a new source.
            updateContext();
        }

        /**
         * Only the innermost frame gets the name; enhanced-for and catch variables are
         * SingleVariableDeclaration nodes and are not recorded here.
         */
        private void addVariable(String varName) {
            pairStack.peek().getLeft().add(varName);
            updateContext();
        }
    }
}
