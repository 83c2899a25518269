/*
 * Reports EXPORT_SYMBOL lines that do not sit on the line right after the last line of the
 * function they export. Only the top-level children of the translation unit are scanned, building
 * one map from function name to ending line and one from exported name to the export node's
 * starting line. The two maps are then compared, and exports naming no function defined in this
 * file are ignored. Each line is reported once with the rule description.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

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

import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EXPORT宏与函数定义之间相差一行,且为与函数定义之间无空行
 *
 */
public class ExportMacroClosetoFuncDefChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(ExportMacroClosetoFuncDefChecker.class);

    private Set<Integer> errorLines = new HashSet<Integer>(); // 为了去除重复行的错误，把错误的行号存入该集合

    // 保存错误信息的函数，避免报错在一行上
    private void saveViolationItem(Integer line) {
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = getFixerInfo().getDescription();
            saveDefectInstance(line, defectMsg);

        }

    }

    // 记录函数定义结束的位置和EXPORT_SYMBOL宏的位置，并检查二者是否紧邻
    private void check(IASTNode translationUnit) {

        IASTNode[] iastNodes = translationUnit.getChildren();

        // With a repeated name, the later node overwrites the earlier entry in either map.
        HashMap<String, Integer> funcLocationMap = new HashMap<>();
        HashMap<String, Integer> exportLocationMap = new HashMap<>();

        for (IASTNode node : iastNodes) {
            if (node instanceof IASTFunctionDefinition) {
                IASTFunctionDeclarator funcDef = ((IASTFunctionDefinition) node).getDeclarator();
                String funcName = funcDef.getName().toString(); // 获得定义函数名称
                Integer funcEndLocation = node.getFileLocation().getEndingLineNumber();// 获得函数定义结束的位置

                funcLocationMap.put(funcName, funcEndLocation); // 记录函数名称和函数结束的位置
            }

            // This test is separate from the function test, so any top-level node whose text holds
            // the string is treated as an export.
            String sourceCode = node.getRawSignature();
            if (sourceCode.contains("EXPORT_SYMBOL")) {
                // The exported name is the trimmed text between the node's first '(' and first
                // ')', e.g. "EXPORT_SYMBOL( foo );" gives "foo".
                String funcName = sourceCode.substring(sourceCode.indexOf("(") + 1, sourceCode.indexOf(")")).trim(); // 获得EXPORT_SYMBOL宏修饰的函数名称
                Integer exportLocation = node.getFileLocation().getStartingLineNumber(); // 获得EXPORT_SYMBOL宏所在的位置

                exportLocationMap.put(funcName, exportLocation); // 记录函数名称和EXPORT_SYMBOL宏的位置
            }
        }

        // 遍历为export表声明的函数，检查函数结束的位置和export宏的位置
        for (Map.Entry<String, Integer> entry : exportLocationMap.entrySet()) {
            String funcNameInExportMap = entry.getKey();
            Integer exportFuncLocation = entry.getValue();

            Integer funcEndLocation = funcLocationMap.get(funcNameInExportMap);

            if (funcEndLocation != null) {
                // 如果export宏不在函数结束位置的下一行就报错
                if (exportFuncLocation != funcEndLocation + 1) {
                    saveViolationItem(exportFuncLocation);
                }
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Clearing is needed because the set is an instance field reused across files.
        errorLines.clear();
        check(fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_EXPORT_MACRO_CLOSETO_FUNC_DEF;
            info.description = "kernel规范23:如果函数需要被导出，它的EXPORT宏应该紧贴在它的结束大括号之下";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
