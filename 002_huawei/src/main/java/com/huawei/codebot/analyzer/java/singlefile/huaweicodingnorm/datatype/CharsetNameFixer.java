/*
 * Finds string-literal charset names passed to String.getBytes, URLEncoder.encode or
 * URLDecoder.decode, new String built from bytes, and the InputStreamReader or OutputStreamWriter
 * constructors, and reports each matching literal as a defect. detectDefectsForFileModel runs one
 * InvocationVisitor over the compilation unit. It then passes every collected method invocation
 * and class instance creation to the two check methods, along with the visitor's variable beans
 * for type lookups. A match goes to createDefectInstance, which stores the defect with a ready
 * FixOption that swaps the literal for StandardCharsets.UTF_8.toString() and, when needed, inserts
 * an import. generateFixCode does no work.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.Range;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.InvocationVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Check Need specify a charset.
 */
public class CharsetNameFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        InvocationVisitor visitor = new InvocationVisitor(compilationUnit);
        // Visiting must finish before the getters below are read, since the bean list and the node
        // lists are filled during the traversal.
        compilationUnit.accept(visitor);
        List<VariableBean> beans = visitor.getVariableBeans();
        // Method invocations are checked before instance creations, so defects are stored in that
        // order for the file.
        visitor.getMethodInvocations().forEach(node -> checkMethodInvocation(javaClass, node, beans));
        visitor.getClassInstanceCreations().forEach(node -> checkInstanceCreation(javaClass, node, beans));
        return getCurrentFileDefectInstances();
    }

    private void checkMethodInvocation(JavaClass javaClass, MethodInvocation invocation, List<VariableBean> beans) {
        String method = invocation.getName().getIdentifier();
        Expression expression = invocation.getExpression();
        List<ASTNode> arguments = invocation.arguments();
        // A getBytes call counts only with a receiver and exactly one argument, and only when
        // JavaCodeUtils.isString resolves the receiver as a String using the beans. Only a literal
        // argument is reported, so a charset name held in a variable is not flagged.
        if ("getBytes".equals(method)) {
            // str.getBytes("UTF-8")
            if (expression == null || arguments.size() != 1) {
                return;
            }
            if (!JavaCodeUtils.isString(expression, beans)) {
                return;
            }
            ASTNode argNode = arguments.get(0);
            if (argNode instanceof StringLiteral) {
                createDefectInstance(javaClass, (StringLiteral) argNode);
            }
        } else if ("encode".equals(method) || "decode".equals(method)) {
            // URLEncoder.encode(url, "UTF-8")
            if (arguments.size() != 2) {
                return;
            }
            // Encode and decode need exactly two arguments, the charset being the second. An
            // unqualified call counts only when the file statically imports that exact method:
            // encode builds "import static java.net.URLEncoder.encode;" and decode builds the
            // URLDecoder one, so a wildcard static import does not match.
            if (expression == null) {
                // encode(url, "UTF-8")
                String importStr = "import static java.net." + ("encode".equals(method) ? "URLEncoder." : "URLDecoder.") + method + ";";
                if (!isImported(importStr, javaClass)) {
                    return;
                }
            } else {
                // URLEncoder.encode(url, "UTF-8")
                if (!expression.toString().endsWith("URLEncoder") && !expression.toString().endsWith("URLDecoder")) {
                    return;
                }
            }
            ASTNode argNode = arguments.get(1);
            if (argNode instanceof StringLiteral) {
                createDefectInstance(javaClass, (StringLiteral) argNode);
            }
        }
    }

    /**
     * Compares the source text of each import declaration with importStr after deleting all
     * whitespace from both, so "import static  java.net.URLEncoder.encode ;" equals the built
     * string. Returns false when the file has no imports.
     */
    private boolean isImported(String importStr, JavaClass javaClass) {
        return javaClass.getCompilationUnit().imports().stream().anyMatch(astNode -> {
            if (astNode instanceof ImportDeclaration) {
                ImportDeclaration importDeclaration = (ImportDeclaration) astNode;
                return JavaCodeUtils.getNodeContent(javaClass, importDeclaration).replaceAll("\\s", "")
                        .equals(importStr.replaceAll("\\s", ""));
            } else {
                return false;
            }
        });
    }

    private void checkInstanceCreation(JavaClass javaClass, ClassInstanceCreation creation, List<VariableBean> beans) {
        // The type is matched by its source text, so only the simple names String,
        // InputStreamReader and OutputStreamWriter are recognised, not their fully qualified
        // forms.
        String type = creation.getType().toString();
        List<ASTNode> arguments = creation.arguments();
        if (type.equals("String")) {
            //new String(input.getBytes(),"ASCII")
            //new String(bytes, "ASCII")
            //new String(bytes, 0, length, "ASCII");
            if (arguments == null || arguments.isEmpty()) {
                return;
            }
            // For String, the first argument must look like a byte array according to isByteArray
            // before the charset position is considered.
            if (!isByteArray(arguments.get(0), beans)) {
                return;
            }
            // The charset is taken from index 1 of two arguments or index 3 of four. Any other
            // count, such as three, leaves argNode null, which fails the instanceof test below, so
            // nothing is reported.
            ASTNode argNode = null;
            if (arguments.size() == 2) {
                argNode = arguments.get(1);
            }
            if (arguments.size() == 4) {
                argNode = arguments.get(3);
            }
            if (argNode instanceof StringLiteral) {
                createDefectInstance(javaClass, (StringLiteral) argNode);
            }
        } else if (type.equals("InputStreamReader") || type.equals("OutputStreamWriter")) {
            // new InputStreamReader(new FileInputStream("/tmp/data/10086.txt"), "ASCII");
            if (!CollectionUtils.isNotEmpty(arguments) || arguments.size() != 2) {
                return;
            }
            // Reader and writer constructors are checked only with exactly two arguments, the
            // second being the charset. The first argument's type is not examined.
            ASTNode argNode = arguments.get(1);
            if (argNode instanceof StringLiteral) {
                createDefectInstance(javaClass, (StringLiteral) argNode);
            }
        }
    }

    /**
     * judge node is byte[] type or not .
     *
     * @param node          node
     * @param variableBeans variableBeans
     * @return if node is byte[] type, return true; else false
     */
    private boolean isByteArray(ASTNode node, List<VariableBean> variableBeans) {
        // A bare name, or the name part of a field access, is looked up in the variable beans and
        // must have the declared type text byte[]. An array creation must be written with type
        // byte[].
        if (node instanceof SimpleName) {
            SimpleName simpleName = (SimpleName) node;
            return JavaCodeUtils.getVarType(variableBeans, simpleName).equals("byte[]");
        } else if (node instanceof ArrayCreation) {
            ArrayCreation arrayCreation = (ArrayCreation) node;
            return arrayCreation.getType().toString().equals("byte[]");
        } else if (node instanceof FieldAccess) {
            FieldAccess fieldAccess = (FieldAccess) node;
            SimpleName simpleName = fieldAccess.getName();
            return JavaCodeUtils.getVarType(variableBeans, simpleName).equals("byte[]");
        } else {
            // For any other expression the text is matched against a pattern whose parentheses
            // form a regex group. Any text containing .getBytes therefore matches, for example
            // input.getBytes() or s.getBytes(cs).
            return Pattern.matches(".*\\.getBytes(.*)$", node.toString());
        }
    }

    /**
     * generate defect instance.
     *
     * @param javaClass
     * @param stringLiteral
     */
    private void createDefectInstance(JavaClass javaClass, StringLiteral stringLiteral) {
        // The defect and its fix cover the same span: both take the literal's range from
        // JavaCodeUtils.getRange and add one to its last coordinate.
        Range range = JavaCodeUtils.getRange(javaClass.getCompilationUnit(), stringLiteral);
        DefectInstance defectInstance = createADummyDefectInstance(range.getxFrom(),
                range.getyFrom(), range.getxTo(), range.getyTo() + 1);
        defectInstance.setMessage(DefectFixerType4Java.CHARSET_NAME.getDescription());
        // Each defect carries exactly one fix option.
        defectInstance.setFixes(Collections.singletonList(generateFixOption(javaClass, stringLiteral)));
        getCurrentFileDefectInstances().add(defectInstance);
    }

    /**
     * generate fix code.
     *
     * @param javaClass
     * @param node
     */
    private FixOption generateFixOption(JavaClass javaClass, StringLiteral node) {
        // The replacement text is the same whatever charset the literal named, so "ASCII" and
        // "UTF-8" both become StandardCharsets.UTF_8.toString(). The import action, when present,
        // goes into the same option so both edits apply together.
        Range range = JavaCodeUtils.getRange(javaClass.getCompilationUnit(), node);
        FixRange fixRange = new FixRange(range.getxFrom(), range.getyFrom(), range.getxTo(), range.getyTo() + 1);
        FixAction fixAction = new FixAction(fixRange, "StandardCharsets.UTF_8.toString()");
        FixOption fixOption = new FixOption();
        fixOption.addAction(fixAction);
        Optional<FixAction> importFixOptionIfNeeded = generateImportFixOptionIfNeeded(javaClass);
        importFixOptionIfNeeded.ifPresent(fixOption::addAction);
        fixOption.setDescription("Replace StringLiteral with StandardCharsets.UTF_8");
        return fixOption;
    }

    /**
     * generate import java.nio.charset.StandardCharsets sentence.
     *
     * @param javaClass
     */
    private Optional<FixAction> generateImportFixOptionIfNeeded(JavaClass javaClass) {
        // An import action is produced only when JavaCodeUtils.importLineNum returns a line
        // number. The insertion is an empty range at column 0 of that line, so the text lands
        // before it and ends with the file's own line break, keeping the following code on its own
        // line.
        OptionalInt optionalInt = JavaCodeUtils.importLineNum(
                javaClass.getCompilationUnit(), "java.nio.charset.StandardCharsets");
        if (optionalInt.isEmpty()) {
            return Optional.empty();
        }
        String nexText = "import java.nio.charset.StandardCharsets;" + javaClass.getLineBreak();
        FixRange fixRange = new FixRange(optionalInt.getAsInt(), 0, optionalInt.getAsInt(), 0);
        FixAction fixAction = new FixAction(fixRange, nexText);
        return Optional.of(fixAction);
    }

    /**
     * No edit is made here; each defect's fix travels as the FixOption attached in
     * createDefectInstance.
     */
    @Override
    public void generateFixCode(DefectInstance defectInstance) {

    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the FixerInfo on the first call and caches it in the inherited fixerInfo field
        // for later calls.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.CHARSET_NAME;
            fixerInfo.description = DefectFixerType4Java.CHARSET_NAME.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
