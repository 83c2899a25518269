/*
 * Checks every field whose type is written as Logger in each top-level class or interface
 * declaration and reports missing modifiers. A field with any uninitialized fragment must be
 * private final; a fully initialized one must be private static final. The chosen message is saved
 * on the defect. generateFixCode compares that message against the same constants to decide which
 * modifiers to write back onto the reported line.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.log;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class LogModifierFixer extends JavaGenericDefectFixer {
    private static final String LOGGER_WITH_INIT_MSG
        = "It should initialize Logger field in constructors with 'private final' modifiers";
    private static final String LOGGER_WITHOUT_INIT_MSG
        = "It should initialize Logger field on declaration with 'private static final' modifiers";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.types().forEach(node -> {
            // Enum and annotation declarations are skipped, and getFields returns only the type's
            // own fields, so loggers in nested types are not checked.
            if (!(node instanceof TypeDeclaration)) {
                return;
            }
            TypeDeclaration type = (TypeDeclaration) node;
            Stream.of(type.getFields()).forEach(field -> checkLogModifier(compilationUnit, field));
        });
        return getCurrentFileDefectInstances();
    }

    private void checkLogModifier(CompilationUnit compilationUnit, FieldDeclaration node) {
        // A textual type match: org.slf4j.Logger written qualified, or any other spelling, is not
        // checked.
        if (!"Logger".equals(node.getType().toString())) {
            return;
        }
        if (JavaCommentUtil.isAtInterface(node)) {
            return;
        }

        String message;
        List<VariableDeclarationFragment> fragments = node.fragments();
        // In "Logger a = x, b;" fragment b has no initializer, so the whole declaration is treated
        // as initialized elsewhere and needs only private final.
        if (fragments.stream().anyMatch(fragment -> fragment.getInitializer() == null)) {
            if (JavaCodeUtils.isPrivate(node.modifiers()) && JavaCodeUtils.isFinal(node.modifiers())) {
                return;
            }
            message = LOGGER_WITH_INIT_MSG;
        } else {
            if (JavaCodeUtils.isPrivateStaticFinal(node.modifiers())) {
                return;
            }
            message = LOGGER_WITHOUT_INIT_MSG;
        }

        // Anchoring at the type rather than the declaration keeps annotations or Javadoc on
        // earlier lines from moving the line that generateFixCode rewrites.
        int bugLineNum = compilationUnit.getLineNumber(node.getType().getStartPosition());
        int bugColumnNum = compilationUnit.getColumnNumber(node.getType().getStartPosition()) + 1;

        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
        instance.setMessage(message);
        saveDefectInstance(instance);
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) throws CodeBotRuntimeException {
        String fixCode;
        // The message text is the only link between detection and fixing, so it must stay
        // identical to the constants.
        if (defectWarning.getMessage().equals(LOGGER_WITH_INIT_MSG)) {
            fixCode = "private final ";
        } else {
            fixCode = "private static final ";
        }

        List<String> buggyLineContents = getCurrentFileLines();
        int lineNumber = defectWarning.getMainBuggyLineNumber();
        String buggyContent = buggyLineContents.get(lineNumber - 1);
        String indent = StringUtil.getIndent(buggyContent);

        // Strips the first occurrence of each modifier word and then trims. For "    protected
        // static Logger LOG = create();" it leaves "Logger LOG = create();", which becomes "
        // private static final Logger LOG = create();". Only the reported line is rewritten.
        buggyContent = buggyContent.replaceFirst("\\b(public|protected)\\b", "")
            .replaceFirst("private", "").replaceFirst("static", "").replaceFirst("final", "")
            .trim();
        fixCode = indent + fixCode + buggyContent;

        JavaCodeUtils.updateLine(defectWarning, lineNumber, fixCode);
        defectWarning.setFixDesc("Add modifiers");
    }

    @Override
    public FixerInfo getFixerInfo() {
        if(fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.LOG_MODIFIER;
            fixerInfo.description = DefectFixerType4Java.LOG_MODIFIER.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
