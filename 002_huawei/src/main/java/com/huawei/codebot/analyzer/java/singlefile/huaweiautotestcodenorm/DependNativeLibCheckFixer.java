/*
 * Flags import declarations whose full name contains one of two fixed fragments, and reports one
 * defect per matching import at that import's line. The entry point hands the parsed unit to
 * checkTestCaseMethod. Its visitor tests each import name with isDepend and saves a defect whose
 * message names the import. The list returned is whatever the base class has collected for the
 * current file through saveDefectInstance.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;

/**
 * Reports imports of native library bindings (JNI/JNA).
 */
public class DependNativeLibCheckFixer extends JavaGenericDefectFixer {
    /**
     * Matched as plain substrings, not as prefixes or whole names, so "com.sun.jna.Native" and
     * "com.sun.jna.NativeLibrary" both count.
     */
    private static final List<String> CASE_PACKAGE = Arrays.asList("jni.Native", "jna.Native");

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
    public List<DefectInstance> checkTestCaseMethod(CompilationUnit compilationUnit) {
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ImportDeclaration node) {
                String importName = node.getName().getFullyQualifiedName();
                if (!StringUtils.isEmpty(importName)) {
                    if (isDepend(importName)) {
                        // The defect starts and ends on the line where the import declaration
                        // begins.
                        int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum);
                        instance.setMessage(importName + " is not allowed");
                        saveDefectInstance(instance);
                    }
                }
                // ASTVisitor's default returns true, so traversal goes on to the children and the
                // following imports.
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field, so later calls return the
        // same object.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.DEPEND_NATIVE_LIB_CHECK;
            fixerInfo.description = DefectFixerType4Java.DEPEND_NATIVE_LIB_CHECK.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    public boolean isDepend(String importName) {
        boolean isContains = false;
        // Stops at the first fragment found anywhere in the name. For example,
        // "org.jni.NativeHelper" contains "jni.Native" and yields true, while "jni.Nat" contains
        // neither fragment and yields false.
        for (int i = 0; i < CASE_PACKAGE.size(); i++) {
            if (importName.contains(CASE_PACKAGE.get(i))) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }
}
