/*
 * Checks that class, enum and interface names are UpperCamelCase, while letting interfaces carry
 * an extra leading I. detectDefectsForFileModel visits type and enum declarations. It sends
 * interfaces to checkInterfaceName and all other types to checkTypeName. Both test the identifier
 * against PATTERN and save a defect positioned at the name.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.name;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * 类型命名规则
 * 大小写规则如下：
 * -类、枚举和接口命名用UpperCamelCase风格
 * -接口也可以I开头，其余部分用UpperCamelCase风格
 */
public class TypeNameFixer extends JavaGenericDefectFixer {
    /**
     * Each capital letter must be followed by at least one lowercase letter or digit, so Abc1Def
     * matches while URLParser, A and Abc_Def do not.
     */
    private static final Pattern PATTERN = Pattern.compile("^[A-Z][a-z0-9]+([A-Z][a-z0-9]+)*$");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass jc) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = jc.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration node) {
                if (node.isInterface()) {
                    checkInterfaceName(compilationUnit, node.getName());
                    // Returning false stops the visitor from descending into the interface, so
                    // types nested inside an interface are not checked.
                    return false;
                }
                checkTypeName(compilationUnit, node.getName());
                return super.visit(node);
            }

            @Override
            public boolean visit(EnumDeclaration node) {
                checkTypeName(compilationUnit, node.getName());
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkTypeName(CompilationUnit compilationUnit, SimpleName name) {
        String typeName = name.getIdentifier();
        Matcher matcher = PATTERN.matcher(typeName);
        if (!matcher.matches()) {
            DefectInstance di = createDefectInstance(compilationUnit, name);
            saveDefectInstance(di);
        }
    }

    private void checkInterfaceName(CompilationUnit compilationUnit, SimpleName name) {
        String interfaceName = name.getIdentifier();
        if (PATTERN.matcher(interfaceName).matches()) {
            return;
        }
        // Java identifiers are never empty, so charAt(0) always has a character to read.
        char firstChar = interfaceName.charAt(0);
        if (firstChar != 'I') {
            DefectInstance di = createDefectInstance(compilationUnit, name);
            saveDefectInstance(di);
            return;
        }
        Matcher matcher = PATTERN.matcher(interfaceName.substring(1));
        if (!matcher.matches()) {
            DefectInstance di = createDefectInstance(compilationUnit, name);
            saveDefectInstance(di);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.TYPE_NAME;
            fixerInfo.description = DefectFixerType4Java.TYPE_NAME.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
