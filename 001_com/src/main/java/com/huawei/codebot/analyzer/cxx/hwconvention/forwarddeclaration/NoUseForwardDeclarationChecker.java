/*
 * Reports forward declarations of classes or structs in a C++ file, except where the declared
 * class is also fully defined in the file and uses, and is used by, another defined class. A
 * recursive walk over the translation unit fills two maps. The first maps forward-declared names
 * to the lines they appear on. The second maps each fully defined class or struct to the type
 * names used anywhere inside its definition. After the walk, each forward-declared name is checked
 * against the use map, and one defect is saved per declaring line unless it is excused. Both maps
 * and the file model are instance state reset on each detect call, so the walk must finish before
 * classDetect reads them.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.forwarddeclaration;

import com.google.common.collect.Sets;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTElaboratedTypeSpecifier;

/**
 * Use #include instead of a forward declaration to include header files.<br>
 * Example of Noncompliance:
 * <pre>{@code
 * class B;
 * class A
 * {
 *      B b;
 * };
 * }</pre>
 * Correct example:
 * <pre>{@code
 * #include "B.h"
 * class A
 * {
 *      B b;
 * };
 * }</pre>
 */
public class NoUseForwardDeclarationChecker extends CxxGenericDefectFixer {
    /**
     * Forward-declared class name mapped to every line holding such a declaration; a name declared
     * twice gathers both lines in one set.
     */
    private Map<String, Set<Integer>> CLASS_DEC_MAP = new HashMap<>();
    /**
     * Each fully defined class or struct name mapped to the named types found anywhere in its
     * definition; a later definition with the same name replaces the earlier set.
     */
    private Map<String, Set<String>> CLASS_USE_MAP = new HashMap<>();
    private CxxFileModel cxxFileModel;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel cxxFileModel)
        throws CodeBotRuntimeException {
        // The model is kept so classDetect can compute report columns, and both maps are cleared
        // because the same checker instance runs on many files.
        this.cxxFileModel=cxxFileModel;
        CLASS_DEC_MAP.clear();
        CLASS_USE_MAP.clear();
        check(cxxFileModel);        
        return getCurrentFileDefectInstances();
    }
    private void check(CxxFileModel fileModel) {
        checkClass(fileModel.getAstTranlationUnit());
        classDetect();
    }

    /**
     * Descends through every node that is not a simple declaration and stops at each simple
     * declaration, so a class defined inside another class is not examined here.
     */
    private void checkClass(IASTNode node) {//检查file中的顶级的class节点
        if (node instanceof IASTSimpleDeclaration) {//检查class(或struct)声明,包括class声明,class单独声明,class声明变量(使用)都为IASTSimpleDeclaration
            IASTSimpleDeclaration SimpleDec = (IASTSimpleDeclaration) node;
            // A declaration like 'class B;' has a specifier whose only child is its name, no
            // declarators, and text starting with class or struct; getDec also requires an
            // elaborated specifier.
            IASTDeclSpecifier declSpecifier = SimpleDec.getDeclSpecifier();
            //如果是class(或struct)前置声明，则导入的id为CPPASTElaboratedTypeSpecifier类
            if (declSpecifier.getChildren().length == 1 && SimpleDec.getChildren().length == 1
                && (node.getRawSignature().startsWith("class") || node.getRawSignature().startsWith("struct"))) {
                getDec(declSpecifier);
            }
            if (declSpecifier instanceof CPPASTCompositeTypeSpecifier) {//如果是class(或struct)完整定义，则类型为CPPASTCompositeTypeSpecifier类，需要记录其中使用的其他类
                getUse(declSpecifier);
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                checkClass(child);
            }
        }
    }

    private void getDec(IASTDeclSpecifier declSpecifier) {//前向声明的class节点
        if (declSpecifier instanceof CPPASTElaboratedTypeSpecifier) {
            String key = ((CPPASTElaboratedTypeSpecifier) declSpecifier).getName().toString();
            int lineNum = declSpecifier.getFileLocation().getStartingLineNumber();//前向声明类的行数
            if (CLASS_DEC_MAP.keySet().contains(key)) {//如果此类在其他地方声明过，进行补充完善
                CLASS_DEC_MAP.get(key).add(lineNum);
            }else {//如果此类为新出现的类，直接加入
                CLASS_DEC_MAP.put(key, Sets.newHashSet(lineNum));
            }
        }
    }

    private void getUse(IASTDeclSpecifier declSpecifier) {//完整定义的class节点
        int decKey = ((CPPASTCompositeTypeSpecifier) declSpecifier).getKey();
        // Only keys 1 and 3 are recorded; any other composite kind gets no entry and so can never
        // excuse a forward declaration.
        if (decKey == 3 || decKey == 1) {//只处理class和struct，排除union
            CLASS_USE_MAP.put(((CPPASTCompositeTypeSpecifier) declSpecifier).getName().toString(), new HashSet<>());
            findUseDec(declSpecifier, declSpecifier);//查看此class(或struct)是否有使用（变量成员使用或作为方法参数进行使用）其他类
        }
    }

    private void findUseDec(IASTNode node, IASTDeclSpecifier declSpecifier) {//查找完整定义的类声明的成员中是否有成员变量使用其他的类
        if (node instanceof IASTNamedTypeSpecifier) {
            String className = ((CPPASTCompositeTypeSpecifier) declSpecifier).getName().toString();//实际类
            String UseClassName = ((IASTNamedTypeSpecifier) node).getName().toString();//实际使用的其他类
            CLASS_USE_MAP.get(className).add(UseClassName);
        }
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            findUseDec(child, declSpecifier);
        }
    }

    private void classDetect() {//分析整个文件中的多个类之间,存在闭环依赖的class不进行告警
        for (Map.Entry<String, Set<Integer>> entry : CLASS_DEC_MAP.entrySet()) {//entry.getKey为前向声明的类名,value为其声明所在行号
            String classDec = entry.getKey();
            // A forward-declared class with no full definition in this file is always reported,
            // e.g. 'class B; class A { B b; };' flags the 'class B;' line.
            if (CLASS_USE_MAP.containsKey(classDec)) {
                if (hasCircularRef(classDec)) {
                    continue;
                }
            }
            Set<Integer> lineSet = entry.getValue();
            for (Integer line : lineSet) {
                // Each recorded line is reported at its first non-blank column.
                int column = cxxFileModel.getNonSpaceStartColumn(line);
                saveDefectInstance(line, column, getFixerInfo().getDescription());
            }
        }
    }

    /**
     * For 'class A; class B { A a; }; class A { B b; };' the uses are A->{B} and B->{A}; the scan
     * finds B, whose set holds A, and A's set holds B, so true is returned and nothing is
     * reported. The caller's containsKey check keeps classDefSet non-null, and a class that uses
     * itself also returns true at its own entry.
     */
    private boolean hasCircularRef(String classDec) {//存在循环依赖的类不用检测,true表示存在循环依赖
        // 若存在某个类使用了classDec，且classDec也使用了该类，返回true,否则返回false
        Set<String> classDefSet = CLASS_USE_MAP.get(classDec);
        for (Map.Entry<String, Set<String>> entry : CLASS_USE_MAP.entrySet()) {
            if (entry.getValue().contains(classDec)) {
                if (classDefSet.contains(entry.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created once and cached in the inherited field.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.CPP_RULE_ID_NO_USE_FORWARDDECLARATION;
            fixerInfo.description = "Use #include instead of a forward declaration to include header files.";
        }
        return fixerInfo;
    }

}
