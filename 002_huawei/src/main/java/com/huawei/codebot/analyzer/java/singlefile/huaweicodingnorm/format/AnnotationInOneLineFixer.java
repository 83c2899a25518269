/*
 * Detects annotations that share a line with their declaration or with other annotations, and
 * fixes them by splitting that line after each annotation. detectDefectsForFileModel visits type,
 * method and field declarations. It passes each modifier list to checkModifiers, together with the
 * line of the declaration's name, or of the field's type. checkModifiers groups the annotations by
 * line and saves the defects, each carrying its annotation list under "node". generateFixCode
 * rewrites the defect's main line from that list and then clears the context.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class AnnotationInOneLineFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass)
            throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration node) {
                checkModifiers(compilationUnit, node.modifiers(), compilationUnit
                        .getLineNumber(node.getName().getStartPosition()));
                return super.visit(node);
            }

            @Override
            public boolean visit(MethodDeclaration node) {
                checkModifiers(compilationUnit, node.modifiers(), compilationUnit
                        .getLineNumber(node.getName().getStartPosition()));
                return super.visit(node);
            }

            @Override
            public boolean visit(FieldDeclaration node) {
                checkModifiers(compilationUnit, node.modifiers(), compilationUnit
                        .getLineNumber(node.getType().getStartPosition()));
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkModifiers(CompilationUnit compilationUnit, List<ASTNode> modifiers, int lineNum) {
        // Only annotation modifiers count; keywords such as public or static are filtered out.
        List<Annotation> annotations = modifiers.stream().filter(obj -> obj instanceof Annotation)
                .map(obj -> (Annotation) obj).collect(Collectors.toList());
        // Maps each 1-based source line to the annotations starting on it, kept in modifier order.
        Map<Integer, List<Annotation>> group = new HashMap<>();
        for (Annotation annotation : annotations) {
            int annoLineNum = compilationUnit.getLineNumber(annotation.getStartPosition());
            if (group.containsKey(annoLineNum)) {
                group.get(annoLineNum).add(annotation);
            } else {
                group.put(annoLineNum, new ArrayList<>(Arrays.asList(annotation)));
            }
        }
        // An annotation on the declaration line, as in @Override public void f(), produces one
        // defect. That defect is anchored at the first annotation there and carries every
        // annotation of the declaration.
        if (group.containsKey(lineNum)) {
            ASTNode node = group.get(lineNum).get(0);
            DefectInstance instance = createDefectInstance(compilationUnit, node);
            instance.getContext().add("node", (Object) annotations);
            saveDefectInstance(instance);
        }
        // Separately, each line holding two or more annotations, as in @A @B, gets a defect
        // running from the first of them to the end of that line. A single line like @A @B public
        // void f() therefore produces two defects.
        group.forEach((annoLineNum, annos) -> {
            if (annos.size() > 1) {
                int columnNum = compilationUnit.getColumnNumber(annos.get(0).getStartPosition()) + 1;
                // getCurrentFileLines is indexed from zero, hence annoLineNum - 1.
                int endColumnNum = getCurrentFileLines().get(annoLineNum - 1).length();
                DefectInstance duplicateInstance = createADummyDefectInstance(annoLineNum, columnNum, annoLineNum,
                        endColumnNum);
                List<Annotation> sameLineAnnos = annotations.stream().filter(
                        anno -> compilationUnit.getLineNumber(anno.getStartPosition()) == annoLineNum)
                        .collect(Collectors.toList());
                duplicateInstance.getContext().add("node", (Object) sameLineAnnos);
                saveDefectInstance(duplicateInstance);
            }
        });
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) throws CodeBotRuntimeException {
        // Each entry is one annotation list, stored whole by checkModifiers through its Object
        // cast.
        List errorNodeLists = defectWarning.getContext().get("node");
        if (CollectionUtils.isEmpty(errorNodeLists)) {
            return;
        }
        Integer buggyLineNum = defectWarning.getMainBuggyLineNumber();
        String originalLine = getCurrentFileLines().get(buggyLineNum - 1);
        // Set to true when any space-separated token is non-blank and does not start with @. For "
        // @A @B" every token is blank or an annotation, so it stays false.
        boolean onDeclarationLine = false;
        String[] arr = originalLine.split(" ");
        for (String expr : arr) {
            if (StringUtils.isNotBlank(expr) && !expr.startsWith("@")) {
                onDeclarationLine = true;
                break;
            }
        }

        String fixedLine = originalLine;
        // cnt counts annotations across every list. When the declaration is not on this line, the
        // annotation at position nodeList.size() is skipped, because it already ends the line and
        // needs no break.
        int cnt = 0;
        for (Object obj : errorNodeLists) {
            List nodeList = (List) obj;
            for (Object object : nodeList) {
                cnt++;
                if (!onDeclarationLine && cnt == nodeList.size()) {
                    continue;
                }
                Annotation node = (Annotation) object;
                String annoString = node.toString();
                // Each annotation followed by a space becomes the annotation, a line break and the
                // original indentation. So "    @Override public void f()" turns into "
                // @Override" with "    public void f()" on the next line.
                fixedLine = fixedLine.replace(annoString + " ",
                        annoString + getLineBreak() + JavaCommentUtil.getIndentStr(originalLine));
            }
            // Writes the text accumulated so far back over the defect's main line after each list.
            JavaCodeUtils.updateLine(defectWarning, buggyLineNum, fixedLine);
            defectWarning.setFixDesc("Detach");
        }

        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
        // Removes the stored AST nodes once the fix has been written.
        defectWarning.getContext().clear();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.ANNOTATION_IN_ONE_LINE;
            fixerInfo.description = DefectFixerType4Java.ANNOTATION_IN_ONE_LINE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
