/*
 * Reports each import whose full name starts with one of four fixed package prefixes for
 * spreadsheet and document libraries. Each hit is one defect at the import's line, with no
 * message. The entry point passes the parsed unit to checkTestCaseMethod, whose visitor tests
 * every non-empty import name with isExcelToolImport. The returned list is what the base class has
 * collected for the current file.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;

/**
 * Reports imports of office document and Excel libraries.
 */
public class SystemRelatedStorageMediumForbiddenCheckFixer extends JavaGenericDefectFixer {
    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static final List<Pattern> PATTERN_LIST = new ArrayList<>();

    static {
        // Anchored with ^, so only names that begin with the prefix match:
        // "org.apache.poi.ss.usermodel.Workbook" matches, while "my.org.apache.poi.X" does not.
        PATTERN_LIST.add(Pattern.compile("^com\\.alibaba\\.excel\\.(.*)$"));
        PATTERN_LIST.add(Pattern.compile("^org\\.apache\\.poi\\.(.*)$"));
        // There is no dot after this prefix, so the bare package name "com.lowagie.text" also
        // matches, as does any name that merely begins with those characters.
        PATTERN_LIST.add(Pattern.compile("^com\\.lowagie\\.text(.*)$"));
        PATTERN_LIST.add(Pattern.compile("^com\\.jacob\\.com(.*)$"));
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        return checkTestCaseMethod(compilationUnit);
    }

    /**
     * 判断导入包中是否存在指定包
     *
     * @param compilationUnit CompilationUnit对象
     */
    private List<DefectInstance> checkTestCaseMethod(CompilationUnit compilationUnit) {
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ImportDeclaration node) {
                String importName = node.getName().getFullyQualifiedName();
                if (!StringUtils.isEmpty(importName)) {
                    if (isExcelToolImport(importName)) {
                        int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
                        saveDefectInstance(instance);
                    }
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SYSTEM_RELATED_STORAGE_MEDIUM_FORBIDDEN_CHECK;
            fixerInfo.description = DefectFixerType4Java.SYSTEM_RELATED_STORAGE_MEDIUM_FORBIDDEN_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    private boolean isExcelToolImport(String importName) {
        // True as soon as any pattern finds a match; the order of the patterns does not change the
        // result.
        return PATTERN_LIST.stream().anyMatch(p -> p.matcher(importName).find());
    }
}
