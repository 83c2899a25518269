/*
 * Reports string literals that look like absolute file paths, one defect on each literal's line.
 * An anonymous visitor walks every string literal and skips those inside annotations, those the
 * helper ties to the name Pattern, and those whose source line contains an ignored keyword. It
 * then builds the text to test: the joined string for a literal inside an infix expression,
 * otherwise the literal with its quotes removed. That text is checked against a Windows path
 * pattern and a Unix path pattern.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm.utils.AutoTestCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.StringLiteral;

public class AbsolutePathForbiddenCheckFixer extends JavaGenericDefectFixer {

    /**
     * Needs a drive letter, a colon and a backslash at the start. The test runs on the escaped
     * source text, so C:\\temp written in source still begins with C:\ and matches.
     */
    private static final Pattern WINDOWS_PATTERN = Pattern.compile("^[A-Za-z]:\\\\");
    /**
     * Needs text that starts with '/' and ends in a dot followed by word characters, so /tmp/a.txt
     * matches while /tmp/dir, with no extension, does not.
     */
    private static final Pattern LINUX_PATTERN = Pattern.compile("^/.*?\\.\\w+$");
    private static final Set<String> IGNORED_PATH_STR =
            new HashSet<>(Arrays.asList("url", "URL", "Url",
                    "uri", "Uri", "URI",
                    "Paths.get",
                    "Pattern", "pattern",
                    "match", "split", "replaceAll", "replaceFirst", "compile",
                    "xpath", "html"));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(StringLiteral node) {
                if (node.getParent() instanceof Annotation) {
                    return super.visit(node);
                }
                if (AutoTestCodeUtils.getSimpleName(node).equals("Pattern")) {
                    return super.visit(node);
                }
                if (ignore(node, compilationUnit)) {
                    return super.visit(node);
                }

                String value;
                if (node.getParent() instanceof InfixExpression) {
                    value = AutoTestCodeUtils.connectOperateString(node);
                } else {
                    value = node.getEscapedValue().replace("\"", "");
                }
                if (isAbsolutePath(value)) {
                    int lineNum = compilationUnit.getLineNumber(node.getStartPosition());
                    DefectInstance instance = createADummyDefectInstance(lineNum, lineNum);
                    saveDefectInstance(instance);
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Tests by substring against the whole source line, so a keyword anywhere on that line, such
     * as a split( call, exempts every literal on it. The lines list is 0-based while line numbers
     * start at 1.
     */
    private boolean ignore(StringLiteral node, CompilationUnit compilationUnit) {
        for (String str : IGNORED_PATH_STR) {
            int lineNumber = compilationUnit.getLineNumber(node.getStartPosition());
            String line = getCurrentFileLines().get(lineNumber - 1);
            if (line.contains(str)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAbsolutePath(String pathString) {
        return WINDOWS_PATTERN.matcher(pathString).find() || LINUX_PATTERN.matcher(pathString).find();
    }

    /**
     * Created on the first call and cached in the inherited field.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.ABSOLUTE_PATH_FORBIDDEN_CHECK;
            fixerInfo.description = DefectFixerType4Java.ABSOLUTE_PATH_FORBIDDEN_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

}
