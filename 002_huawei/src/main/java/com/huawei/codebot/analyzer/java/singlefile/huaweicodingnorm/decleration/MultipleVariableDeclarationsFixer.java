/*
 * Flags field and local declarations that declare more than one variable, such as "int a = 1, b;",
 * and rewrites them as one declaration per variable. Detection walks the parsed file with a
 * visitor, and check stores each offending node in the defect's context under "defectNodeFra",
 * with its CompilationUnit under "compilationUnit". generateFixCode reads both entries back, so it
 * depends on detection having run for the same defect. It then replaces the reported line with one
 * line per variable, each built by getContent.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Description: Split multiple variable declaration fixer
 */
public class MultipleVariableDeclarationsFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        // CompilationUnit instance
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        // Visiting FieldDeclaration and VariableDeclarationStatement only
        compilationUnit.accept(new ASTVisitor() {
            // Returning the super result lets the visitor keep descending, so declarations inside
            // anonymous classes and nested types are checked too.
            @Override
            public boolean visit(FieldDeclaration node) {
                check(compilationUnit, node);
                return super.visit(node);
            }

            @Override
            public boolean visit(VariableDeclarationStatement node) {
                check(compilationUnit, node);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Counts the declaration's fragments and records a defect when more than one variable is
     * declared; any other node type is ignored.
     */
    private void check(CompilationUnit compilationUnit, ASTNode node) {
        // list of VariableDeclarationFragment:
        // declared type form VariableDeclarationStatement or FieldDeclaration
        List ls;

        // Field type FieldDeclaration
        if (node instanceof FieldDeclaration) {
            FieldDeclaration field = (FieldDeclaration) node;
            ls = field.fragments();
        } else if (node instanceof VariableDeclarationStatement) {
            // Field type VariableDeclarationStatement
            VariableDeclarationStatement statement = (VariableDeclarationStatement) node;
            ls = statement.fragments();
        } else {
            return;
        }

        if (CollectionUtils.isNotEmpty(ls)) {
            int fraNum = 0;

            // Only VariableDeclarationFragment entries are counted, so "int a, b;" gives 2 and is
            // reported, while "int a;" gives 1 and is not.
            for (Object object : ls) {
                if (object instanceof VariableDeclarationFragment) {
                    fraNum++;
                }
            }
            // Defective variables declared exceeding 1
            if (fraNum > 1) {
                // The line comes from the first fragment rather than the node, because a field's
                // range also covers a leading Javadoc or annotations on earlier lines; the
                // reported line is the one that holds the variables.
                int lineNum = compilationUnit.getLineNumber(((ASTNode) ls.get(0)).getStartPosition());
                // getColumnNumber is zero-based, so one is added for a one-based column; it is
                // taken from the start of the whole declaration.
                int columnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
                // Save the defective statement and compilationUnit in the defect context
                DefectInstance defectInstance = createADummyDefectInstance(lineNum, lineNum,
                        columnNum);
                // The node is kept so the fix can read its type and fragments without parsing
                // again; context entries come back as lists, which is why generateFixCode iterates
                // one list and reads index 0 of the other.
                defectInstance.getContext().add("defectNodeFra", node);
                defectInstance.getContext().add("compilationUnit", compilationUnit);
                // save defect in current file defect list
                saveDefectInstance(defectInstance);
            }
        }
    }

    /**
     * Rebuilds the reported line as one declaration per variable and marks the defect as
     * automatically fixed; it needs the context entries that check wrote.
     */
    @Override
    public void generateFixCode(DefectInstance defectWarning) throws CodeBotRuntimeException {
        // Get cached ASTNode
        List defectNodeFra = defectWarning.getContext().get("defectNodeFra");

        // Get cached compilationUnit
        List compilationUnitList = defectWarning.getContext().get("compilationUnit");
        CompilationUnit compilationUnit = (CompilationUnit) compilationUnitList.get(0);

        // Current file line content
        List<String> buggyLineContents = getCurrentFileLines();

        for (Object object : defectNodeFra) {
            Type typeNode;
            List fragments;
            // Defective statement
            if (object instanceof VariableDeclarationStatement) {
                VariableDeclarationStatement statement = (VariableDeclarationStatement) object;
                typeNode = statement.getType();
                fragments = statement.fragments();
            } else if (object instanceof FieldDeclaration) {
                FieldDeclaration field = (FieldDeclaration) object;
                typeNode = field.getType();
                fragments = field.fragments();
            } else {
                continue;
            }

            // Only this one line is rewritten: the line of the first variable found during
            // detection.
            int lineNum = defectWarning.getMainBuggyLineNumber();
            // Defective variable type: int, String[], etc.
            String type = typeNode.toString();
            // Defective line context
            String lineContent = buggyLineContents.get(lineNum - 1);
            // Column where the type starts
            int typeNodeIndex = compilationUnit.getColumnNumber(typeNode.getStartPosition());
            // Defective line string before defective type
            String lineContentBeforeType = lineContent.substring(0, typeNodeIndex);
            // The final fixCode
            StringBuilder fixedContent = new StringBuilder();
            // Every output line repeats the text that preceded the type on the original line,
            // meaning indentation and modifiers, so "    private int a = 1, b;" becomes "
            // private int a = 1;" followed by "    private int b;".
            for (int x = 0; x < fragments.size(); x++) {
                Object fragment = fragments.get(x);
                if (!(fragment instanceof VariableDeclarationFragment)) {
                    continue;
                }
                // One declaration per variable
                VariableDeclarationFragment variableDeclarationFragment = (VariableDeclarationFragment)
                    fragment;
                String content = getContent(type, variableDeclarationFragment);

                fixedContent.append(lineContentBeforeType);
                fixedContent.append(content);
                // Separators go only between declarations, not after the last one.
                if (x < fragments.size() - 1) {
                    fixedContent.append(System.lineSeparator());
                }
            }
            // The final fixCode
            JavaCodeUtils.updateLine(defectWarning, lineNum, fixedContent.toString());
            defectWarning.setFixDesc("Split declarations");
            defectWarning.setStatus(FixStatus.AUTOFIX.toString());
            defectWarning.setFixed(true);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The info is built on the first call and cached in the inherited fixerInfo field; the
        // local variable of the same name shadows that field until it is assigned.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.MULTIPLE_VAR_DEC;
            fixerInfo.description = DefectFixerType4Java.MULTIPLE_VAR_DEC.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }

    /**
     * Builds one standalone declaration for a fragment, moving array brackets written after the
     * name onto the type.
     */
    private String getContent(String type, VariableDeclarationFragment variableDeclarationFragment) {
        String content;

        // Variable name
        String name = variableDeclarationFragment.getName().getIdentifier();
        // Initializer
        Expression iniExp = variableDeclarationFragment.getInitializer();

        // Array type
        if (type.endsWith("[]")) {
            // When the type already carries brackets, the fragment is printed whole after the
            // type, with its name and any initializer.
            content = type + " " + variableDeclarationFragment + ";";
        } else {
            // Data type
            if (iniExp != null) {
                // A fragment declared with its own brackets, as in "int a, b[] = new int[3]", has
                // one pair of brackets moved onto the type.
                if (variableDeclarationFragment.getExtraDimensions() > 0) {
                    content = type + "[] " + name + " = " + iniExp + ";";
                } else {
                    content = type + " " + name + " = " + iniExp + ";";
                }
            } else {
                // Without an initializer, brackets after the name appear in the fragment's printed
                // form, so for "int a, b[];" the variable b yields "int[] b;".
                if (variableDeclarationFragment.toString().equals(name + "[]")) {
                    content = type + "[] " + name + ";";
                } else {
                    content = type + " " + name + ";";
                }
            }
        }
        return content;
    }
}
