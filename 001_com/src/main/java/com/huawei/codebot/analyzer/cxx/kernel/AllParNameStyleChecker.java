package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorFunctionStyleMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检查kernel编码规范：
 * 1、函数(函数宏)、类型、变量、参数（包括const）、成员、goto标签、文件名等 用小写+下划线分割命名
 *
 */

public class AllParNameStyleChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(AllParNameStyleChecker.class);

    /**
     * Matches any text that holds a '(' followed somewhere later by a ')', across line breaks too
     * since [\s\S] also takes newlines; check applies it to a declarator's parent text to spot
     * declarations that carry a parameter list.
     */
    private static final String MACRO_FUNC_PATTERN = "[\\s\\S]*\\([\\s\\S]*\\)[\\s\\S]*";

    /**
     * Holds the lines already reported for the current file; it is an instance field, so each
     * detection run clears it first.
     */
    private Set<Integer> errorLines = new HashSet<Integer>(); // 为了去除重复行的错误，把错误的行号存入该集合

    /**
     * Pass order decides which message survives when two violations share a line, because
     * saveViolationItem keeps only the first one.
     */
    private void check(CxxFileModel fileModel) {

        checkfileName(fileModel.getAstTranlationUnit());// 文件名使用小写+下划线
        checkFuncStyleMacro(fileModel.getAstTranlationUnit());// 函数宏使用小写+下划线
        checkTypeSpecifier(fileModel.getAstTranlationUnit());// 结构体、联合体类型名称使用小写+下划线
        check(fileModel.getAstTranlationUnit());// 函数、参数、变量、成员等使用小写+下划线

    }

    /**
     * Records a defect only for the first violation seen on a line, and drops later ones on that
     * line even when their extra tag differs; the message is the fixer description followed by
     * extra, e.g. description + "(paraName:Foo)".
     */
    private void saveViolationItem(Integer line, String extra) {
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = getFixerInfo().getDescription() + extra;
            saveDefectInstance(line, defectMsg);

        }
    }

    /**
     * 判断字符串是否全部为小写+下划线
     */
    private static boolean isAllLowerCase(String arg) {
        // Accepts only lowercase letters, digits and underscores, and rejects a string made only
        // of underscores: "my_var2" passes, "myVar" fails at 'V', and "__" fails because its
        // underscore count 2 equals its length 2. An empty string also fails (0 equals 0), which
        // is why callers test isEmpty first. Character.isLowerCase and isDigit are Unicode-aware,
        // so non-ASCII lowercase letters and digits pass too.
        int underLineCount = 0;

        // 如果包含小写字母、数字、下划线以外的字符，认为非法
        for (int i = 0; i < arg.length(); i++) {
            char chr = arg.charAt(i);
            if (!Character.isLowerCase(chr) && chr != '_' && !Character.isDigit(chr)) {
                return false;
            }

            if (chr == '_') {
                underLineCount++;
            }
        }

        if (underLineCount == arg.length()) {
            return false;
        } else {
            return true;
        }

    }

    // 函数使用小写+下划线
    private void checkFuncNode(IASTNode node) {
        // Walks a function definition down to the first declarator on each branch and checks that
        // name without descending further. The function's own declarator is checked here, but its
        // parameters are left to checkParaNode; declarators inside the body, such as locals, are
        // checked here too and tagged paraInFuncName.
        if (node instanceof IASTDeclarator) {
            IASTName iastName = ((IASTDeclarator) node).getName();
            // A declarator may carry no name object; returning stops the walk on this branch.
            if (null == iastName) {
                return;
            }

            String decName = iastName.toString();

            if (!decName.isEmpty() && !isAllLowerCase(decName)) {
                int errorline = node.getFileLocation().getStartingLineNumber();
                String extra = "(paraInFuncName:" + decName + ")";
                saveViolationItem(errorline, extra);
            }

        } else if (node instanceof IASTGotoStatement) {
            // Goto statements inside the body are handed to the general check, which tests the
            // target label name.
            check(node);
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                checkFuncNode(child);
            }
        }

    }

    // 函数参数(包括const修饰)是否规范，使用小写+下划线
    private void checkParaNode(IASTNode node) {
        // The cast relies on the caller passing an IASTFunctionDefinition, as check does.
        IASTFunctionDeclarator funcDef = ((IASTFunctionDefinition) node).getDeclarator();
        IASTNode[] funcDefChildren = funcDef.getChildren();
        for (IASTNode funDecChild : funcDefChildren) {
            if (funDecChild instanceof IASTParameterDeclaration) {
                // An unnamed parameter such as a bare 'int' yields an empty name and is skipped by
                // the isEmpty test below.
                String paraName = ((IASTParameterDeclaration) funDecChild).getDeclarator().getName().toString();
                if (!paraName.isEmpty() && !isAllLowerCase(paraName)) {
                    // The report uses the definition's starting line, not the parameter's, so if
                    // the function name on that same line was already reported, this parameter
                    // report is dropped.
                    int errorline = node.getFileLocation().getStartingLineNumber();
                    String extra = "(paraName:" + paraName + ")";
                    saveViolationItem(errorline, extra);

                    // Stops after the first bad parameter, so a definition gets at most one
                    // parameter report.
                    return;
                }
            }
        }

    }

    // 全局变量(包括const修饰)是否规范，使用小写+下划线
    private void checkglobalvar(IASTNode node) {
        // Checks every declarator that check reaches outside function definitions, including
        // struct and union members and file-scope variables, and tags them all globalVarName.
        String globalVarName = ((IASTDeclarator) node).getName().toString();
        if (!globalVarName.isEmpty() && !isAllLowerCase(globalVarName)) {
            int errorline = node.getFileLocation().getStartingLineNumber();
            String extra = "(globalVarName:" + globalVarName + ")";
            saveViolationItem(errorline, extra);
        }

    }

    // 函数、参数、变量、成员等使用小写+下划线
    private void check(IASTNode node) {

        // Function definitions are handed to both checkers and not recursed into here; their body
        // is walked by checkFuncNode instead.
        if (node instanceof IASTFunctionDefinition) {
            // 检查函数节点（下面的参数是从函数定义中提取的，这里不用循环）
            checkFuncNode(node);

            // 检查函数参数
            checkParaNode(node);

        } else if (node instanceof IASTDeclarator) {
            // A function declarator's parent text normally holds its parameter list, so it matches
            // the pattern and the inner test skips it; non-function declarators are checked on
            // both branches. Recursion stops at any declarator, so its children are not visited.
            String parentCode = node.getParent().getRawSignature();
            if (!parentCode.matches(MACRO_FUNC_PATTERN)) {
                checkglobalvar(node);
            } else {
                if (!(node instanceof IASTFunctionDeclarator)) {
                    checkglobalvar(node);
                }
            }
        } else if (node instanceof IASTGotoStatement) {
            IASTGotoStatement gotoState = (IASTGotoStatement) node;
            // The name checked is the label the goto jumps to, and it is reported at the goto
            // statement's line.
            String gotoLabelName = gotoState.getName().toString();
            if (!gotoLabelName.isEmpty() && !isAllLowerCase(gotoLabelName)) {
                int errorline = node.getFileLocation().getStartingLineNumber();
                String extra = "(gotoLabelName:" + gotoLabelName + ")";
                saveViolationItem(errorline, extra);
            }
        } else {
            // Other nodes, such as the translation unit, declarations and composite type
            // specifiers, are descended into so that nested declarators and gotos are reached.
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                check(child);
            }
        }

    }

    // 文件名使用小写+下划线
    private void checkfileName(IASTNode node) {
        String fullFileName = node.getContainingFilename();
        // Only the last path element is checked, after normalize removes '.' and '..' segments.
        Path path = Paths.get(fullFileName).normalize();
        String fileName = path.getFileName().toString();

        // Keeps the text before the first dot: "my_drv.c" gives "my_drv", and "net.core.c" gives
        // "net".
        String fileNameFinal = fileName.substring(0, fileName.indexOf("."));

        if (!fileNameFinal.isEmpty() && !isAllLowerCase(fileNameFinal)) {
            String extra = "(fileName:" + fileNameFinal + ")";
            saveViolationItem(0, extra);

        }

    }

    // 函数宏使用小写+下划线
    private void checkFuncStyleMacro(IASTTranslationUnit translationUnit) {
        // Only function-style macros are checked here; object-like macros fall under the uppercase
        // rule in EnumAndMacroNameChecker.
        IASTPreprocessorMacroDefinition[] macroDefinitions = translationUnit.getMacroDefinitions();

        for (IASTPreprocessorMacroDefinition macroDefinition : macroDefinitions) {
            // 获取函数宏的名称
            if (macroDefinition instanceof IASTPreprocessorFunctionStyleMacroDefinition) {
                String funcStyleMacroName = macroDefinition.getName().toString();
                if (!funcStyleMacroName.isEmpty() && !isAllLowerCase(funcStyleMacroName)) {
                    int errorline = macroDefinition.getFileLocation().getStartingLineNumber();
                    String extra = "(funcStyleMacroName:" + funcStyleMacroName + ")";
                    saveViolationItem(errorline, extra);
                }
            }
        }

    }

    // 结构体、联合体类型名使用小写+下划线
    private void checkTypeSpecifier(IASTNode node) {
        // Stops at the first composite type specifier on each branch, so a struct nested in
        // another struct's body is not checked by this pass; an anonymous struct or union has an
        // empty name and is skipped.
        if (node instanceof IASTCompositeTypeSpecifier) {
            String typeSpecName = ((IASTCompositeTypeSpecifier) node).getName().toString();
            if (!typeSpecName.isEmpty() && !isAllLowerCase(typeSpecName)) {
                int errorline = node.getFileLocation().getStartingLineNumber();
                String extra = "(typeSpecName:" + typeSpecName + ")";
                saveViolationItem(errorline, extra);
            }
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                checkTypeSpecifier(child);
            }
        }

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Clears the lines reported for the previous file, because the set outlives a single run
        // and would otherwise suppress this file's reports.
        errorLines.clear();
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily and cached; its description starts every defect message this checker saves.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_ALL_PAR_NAME_STYLE;
            info.description = "kernel规范1:函数(函数宏)、类型、变量、参数（包括const）、成员、goto标签、文件名使用小写+下划线";
            fixerInfo = info;
        }
        return fixerInfo;
    }


}
