/*
 * Reports function-like macros spanning several lines that declare variables whose names also
 * appear in a function that calls the macro, reporting at the macro's #define line for each such
 * calling function. detectDefectsForFileModel drives check, which strips comments into an array of
 * lines and then fills two pairs of maps. analyzeMacroFuncs records each macro's line and declared
 * variables, and analyzeNormalFuncs records each function's call names and variable names.
 * getViolations joins the maps and calls saveDefectInstance; the maps are local to one check call,
 * so nothing carries over between files.
 */
package com.huawei.codebot.analyzer.cxx.definetempvariable;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefineTempVariableChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(DefineTempVariableChecker.class);


    // 宏展开和正常展开的临时文件名
    private String MACRO_FUNC_FILE = "MacroFunctionExtract.c";
    private String NORMAL_FUNC_FILE = "NormalFunctionExtract.c";


    //检查文件模型
    private void check(CxxFileModel fileModel) {
        //获取文件内容
        check(fileModel.getFileContent(), fileModel.getAstTranlationUnit());
    }

    //主函数
    private void check(String code, IASTTranslationUnit translationUnit) {
        // codeList holds one entry per source line with comments removed; later steps index it by
        // line number minus one.
        String[] codeList = CxxCodeUtils.removeComment(code, translationUnit, "\\");
        //Macro functions keyed by macro name: line number and variables declared in the macro
        Map<String, Integer> macroLineMap = new HashMap<>();
        Map<String, List<String>> macroVarMap = new HashMap<>();

        //Get normal functions with function name, function call function and variable in function
        Map<String, List<String>> funcCallMap = new HashMap<>();
        Map<String, List<String>> funcVarMap = new HashMap<>();

        // The two analyses are independent of each other, but the join in getViolations needs all
        // four maps filled.
        analyzeMacroFuncs(codeList, macroLineMap, macroVarMap);
        analyzeNormalFuncs(codeList, translationUnit, funcCallMap, funcVarMap);
        getViolations(macroLineMap, macroVarMap, funcCallMap, funcVarMap);
    }

    //根据已经提取的宏函数、函数、 各自调用、变量等信息判断是否是违规
    private void getViolations(Map<String, Integer> macroLineMap, Map<String, List<String>> macroVarMap,
                               Map<String, List<String>> funcCallMap, Map<String, List<String>> funcVarMap) {
        // Every function is paired with every macro; a pair counts only when the macro name
        // appears exactly among the function's call names.
        for (Map.Entry<String, List<String>> funcCall : funcCallMap.entrySet()) {
            String funcName = funcCall.getKey();
            List<String> callList = funcCall.getValue();
            for (Map.Entry<String, Integer> macroLine : macroLineMap.entrySet()) {
                String macroName = macroLine.getKey();
                if (!callList.contains(macroName)) {
                    continue;
                }
                //Keep only macro variables that also appear in the calling function
                List<String> macroVarList = new ArrayList<>(macroVarMap.get(macroName));
                List<String> funcVarList = funcVarMap.get(funcName);
                // Example: macro SWAP declares tmp, and foo calls SWAP and assigns to tmp, so the
                // list becomes [tmp] and a defect is saved at SWAP's line with a message ending
                // "Temporary variables : tmp".
                macroVarList.retainAll(funcVarList);

                //Violate details: return the line number and the name of the temporary variables
                Integer line = macroLineMap.get(macroName);
                if (macroVarList.size() <= 0) {
                    continue;
                }
                String macros = StringUtils.join(macroVarList.toArray(), ",");
                String defectMsg = getFixerInfo().getDescription() + "Temporary variables : " + macros;
                saveDefectInstance(line, defectMsg);

            }
        }

    }

    //提取正常函数信息:定义的函数名，函数中调用的函数和变量
    private void analyzeNormalFuncs(String[] codeList, IASTNode node, Map<String, List<String>> funcCallMap,
                                    Map<String, List<String>> funcVarMap) {
        // A function definition ends the descent: its subtree is scanned here, and no definition
        // nested in it is handled separately. A later function with the same raw name overwrites
        // the earlier entries.
        if (node instanceof IASTFunctionDefinition) {
            String funcName = ((IASTFunctionDefinition) node).getDeclarator().getName().getRawSignature();
            List<String> callList = new ArrayList<>();
            List<String> varList = new ArrayList<>();
            //提取函数中的变量
            extractNormalVar(node, varList);
            //截取函数所在的代码行（已去除注释）
            Integer funcStart = node.getFileLocation().getStartingLineNumber();
            Integer funcEnd = node.getFileLocation().getEndingLineNumber();
            // funcStart is 1-based, so copying from funcStart - 1 up to the exclusive index
            // funcEnd yields exactly the function's lines.
            String[] funcSplit = Arrays.copyOfRange(codeList, funcStart - 1, funcEnd);
            // Calls come from re-parsing this text alone rather than from the file's AST. The text
            // holds no #define, so a macro invocation in it parses as a plain call expression
            // whose name can match a macro name.
            String funcStr = String.join("\n", funcSplit);
            //将字符串内容转成IASTTranslationUnit类型,用来提取函数有的函数调用信息
            IASTTranslationUnit funcTransUnit = CxxCodeAnalyzer.createTranslationUnitFromString(funcStr, "c");
            //提取函数调用信息
            extractNormalCall(funcTransUnit, callList);
            funcCallMap.put(funcName, callList);
            funcVarMap.put(funcName, varList);
            return;
        }
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            analyzeNormalFuncs(codeList, child, funcCallMap, funcVarMap);
        }
    }

    //找出正常函数中的变量
    private void extractNormalVar(IASTNode node, List<String> varList) {
        // Binary expressions are handed to dealBinaryExp and not descended into here; declarations
        // contribute their declarator names, and their initializers are not scanned.
        if (node instanceof IASTBinaryExpression) {
            String exp = node.getRawSignature();
            dealBinaryExp(node, varList, exp);
            return;
        } else if (node instanceof IASTSimpleDeclaration) {
            Integer varNum = ((IASTSimpleDeclaration) node).getDeclarators().length;
            for (int i = 0; i < varNum; i++) {
                String varName = ((IASTSimpleDeclaration) node).getDeclarators()[i].getName().getRawSignature();
                if (!varList.contains(varName)) {
                    varList.add(varName);
                }
            }
            return;
        }
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            extractNormalVar(child, varList);
        }
    }

    //提取二元表达式中的变量名
    private void dealBinaryExp(IASTNode node, List<String> varList, String exp) {
        // The raw text is tested, so any expression containing || or && anywhere, e.g. a = (b &&
        // c), is split into its children and each child is scanned again.
        if (exp.contains("||") || exp.contains("&&")) {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                extractNormalVar(child, varList);
            }
            return;
        }
        String preName = null;
        String postName = null;
        // Otherwise only the two direct operands are examined: for tmp = x, both tmp and x are
        // added, while a literal operand such as 0 is skipped.
        IASTNode preNode = node.getChildren()[0];
        if (!(preNode instanceof IASTLiteralExpression)) {
            preName = CxxCodeUtils.getIdExpressionName(preNode);
            if (null != preName && !preName.equals("")) {
                if (!varList.contains(preName)) {
                    varList.add(preName);
                }
            }
        }
        IASTNode postNode = node.getChildren()[1];
        if (!(postNode instanceof IASTLiteralExpression)) {
            postName = CxxCodeUtils.getIdExpressionName(postNode);
            if (null != postName && !postName.equals("")) {
                if (!varList.contains(postName)) {
                    varList.add(postName);
                }
            }
        }
    }

    //提取正常函数的函数调用名字
    private void extractNormalCall(IASTNode node, List<String> callList) {
        // A call's name is recorded and its arguments are not searched, so in f(SWAP(a, b)) only f
        // is recorded.
        if (node instanceof IASTFunctionCallExpression) {
            IASTFunctionCallExpression callNode = (IASTFunctionCallExpression) node;
            String callName = callNode.getFunctionNameExpression().getRawSignature();
            if (!callList.contains(callName)) {
                callList.add(callName);
            }
            return;
        }
        IASTNode[] childs = node.getChildren();
        for (IASTNode child : childs) {
            extractNormalCall(child, callList);
        }
    }

    //找出宏函数中的变量信息
    private void analyzeMacroFuncs(String[] codeList, Map<String, Integer> macroLineMap, Map<String, List<String>> macroVarMap) {
        Integer codeSize = codeList.length;
        for (int i = 0; i < codeSize; i++) {
            Integer macroStart = i;
            // Pattern.matches tests the whole line, so a macro is considered only when #define
            // starts the line and the line ends with a backslash, optionally followed by
            // whitespace; single-line macros never match.
            if (!Pattern.matches("#define.*\\\\\\s*$", codeList[i])) {
                continue;
            }
            //Skip the continuation lines to find the last line of the macro
            while (i < codeSize && Pattern.matches(".*\\\\\\s*$", codeList[i])) {
                i++;
            }

            Integer macroEnd = i;
            Integer absoluteLength = CxxCodeUtils.getAbsoluteLength(codeList, macroStart, macroEnd);
            if (absoluteLength <= 2) {
                continue;
            }
            String macroFuncStr = composeMacroDeclaration(codeList, macroStart, macroEnd);
            // composeMacroDeclaration returns an empty string when a bound lies past the array,
            // e.g. when a backslash on the file's last line leaves macroEnd equal to the length.
            if (StringUtils.isBlank(macroFuncStr)) {
                continue;
            }
            //The translation unit of the macro function
            IASTTranslationUnit macroTransUnit = CxxCodeAnalyzer.createTranslationUnitFromString(macroFuncStr, "c");
            String macroName = extractMacroName(macroTransUnit);
            List<String> macroVarList = new ArrayList<>();
            extractMacroVariable(macroTransUnit, macroVarList);
            // Macros whose synthesized text yields no function declarator are dropped. macroStart
            // + 1 turns the index into a 1-based line number, and a later macro with the same name
            // overwrites the earlier one.
            if (null != macroName) {
                macroLineMap.put(macroName, macroStart + 1);
                macroVarMap.put(macroName, macroVarList);
            }
        }
    }

    //提取宏展开里的变量信息
    private void extractMacroVariable(IASTNode node, List<String> macroVarList) {
        // Declarations inside the synthesized body give the macro's variables. Parameters are
        // parameter declarations rather than simple declarations, so they are not collected;
        // declarators with an empty raw name are skipped.
        if (node instanceof IASTSimpleDeclaration) {
            Integer varNum = ((IASTSimpleDeclaration) node).getDeclarators().length;
            //extract variable
            for (int i = 0; i < varNum; i++) {
                String varName = ((IASTSimpleDeclaration) node).getDeclarators()[i].getName().getRawSignature();
                if (!varName.equals("") && !macroVarList.contains(varName)) {
                    macroVarList.add(varName);
                }
            }
            return;
        }

        IASTNode[] childs = node.getChildren();
        for (IASTNode child : childs) {
            extractMacroVariable(child, macroVarList);
        }

    }

    //提取宏函数的名字
    private String extractMacroName(IASTNode node) {
        String funcName = null;

        // The search is depth-first and returns the first function declarator met in child order,
        // which is the synthesized "void NAME(...)" heading, so the macro's name comes back.
        if (node instanceof IASTFunctionDeclarator) {
            funcName = ((IASTFunctionDeclarator) node).getName().getRawSignature();
            return funcName;
        }

        IASTNode[] childs = node.getChildren();
        for (IASTNode child : childs) {
            funcName = extractMacroName(child);
            if (null != funcName) {
                return funcName;
            }
        }
        return funcName;
    }

    //组合宏代码展开
    private String composeMacroDeclaration(String[] codeList, Integer start, Integer end) {
        if (start >= codeList.length) {
            return "";
        }
        int startMacro = start;
        if (end >= codeList.length) {
            return "";
        }
        int endMacro = end + 1;
        String[] macroCode = Arrays.copyOfRange(codeList, startMacro, endMacro);
        for (int i = 0; i < macroCode.length; i++) {
            // Every occurrence of a backslash, "#define", the word "do" or "while(0)" is removed. This
            // leaves the name, the parameter list and the body text.
            macroCode[i] = macroCode[i].replaceAll("\\\\|#define|\\bdo\\b|while\\s*\\(\\s*0\\s*\\)", "");
        }

        String macroStr = String.join("\n", macroCode);
        //为宏函数套上函数定义
        Integer funcEnd = macroStr.indexOf(")");
        StringBuilder sb = new StringBuilder(macroStr);
        sb.insert(funcEnd + 1, "\n{");
        sb.insert(0, "void ");
        sb.append("}");
        macroStr = sb.toString();
        return macroStr;
    }

    private String getFileNameInThread(String fileName) {
        return "./" + Thread.currentThread().getId() + "_" + UUID.randomUUID().toString() + "_" + fileName;
    }

    //policy说明
    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily on the first call and then reused; getViolations reads its description for
        // every defect message.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_DEFINE_TEMP_VARIABLE;
            fixerInfo.description =
                    "Do not name temporary variables in function-like macros " + "and pollute the external scope.";
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // check records its findings through saveDefectInstance, and the list collected for the
        // current file is returned.
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

}
