package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funcdeclparamfixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.CxxOneClickConfig;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTPointer;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTReferenceOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionDeclParamAlignChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(FunctionDeclParamAlignChecker.class);
    private static final int INDENT_UNIT = 4;
    private Map<Integer, Integer> perLineOffsetOfFileCode = new HashMap<>();
    private String parametersAlignmentStyle = "";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        this.perLineOffsetOfFileCode.clear();
        this.perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());
        IASTNode node = fileModel.getAstTranlationUnit();
        List<String> lineContents = fileModel.getFileLines();
        checkNode(node, lineContents);
        if (getArguments().isOnlyCheck()) {
            return getCurrentFileDefectInstances();
        }
        CxxOneClickConfig config = CxxOneClickConfig.get();
        this.parametersAlignmentStyle = config.getJsonValue("ParametersAlignment");
        if (!this.parametersAlignmentStyle.equals("AlignOnBracket")) {
            this.parametersAlignmentStyle = "AlignWithFourSpace";
        }
        return generateFixedDefectInstances(getCurrentFileDefectInstances());
    }

    private void checkNode(IASTNode parent, List<String> lineContents) {
        if ((parent instanceof IASTFunctionDefinition) || (parent instanceof IASTSimpleDeclaration) || (parent instanceof IASTProblemDeclaration)) {
            IASTNode[] childs = parent.getChildren();
            if (childs == null || childs.length < 2) {
                return;
            }
            if (childs[1] instanceof IASTStandardFunctionDeclarator) {
                Context context = new Context();
                context.add("FuncDeclNode", parent);
                List<Integer> keyLineList = getKeyLines(childs, parent);
                int returnTypeBeginLine = keyLineList.get(0).intValue();
                int functionNameEndLine = keyLineList.get(1).intValue();
                IASTParameterDeclaration[] params = ((IASTStandardFunctionDeclarator) childs[1]).getParameters();
                Set<Integer> paramsLineSet = new TreeSet<>();
                for (int i = 0; i < params.length; i++) {
                    IASTParameterDeclaration param = params[i];
                    int paramBeginLine = param.getFileLocation().getStartingLineNumber();
                    paramsLineSet.add(Integer.valueOf(paramBeginLine));
                }
                if (paramsLineSet.contains(Integer.valueOf(functionNameEndLine))) {
                    paramsLineSet.remove(Integer.valueOf(functionNameEndLine));
                }
                if (params.length == 0) {
                    return;
                }
                int firstParamLine = params[0].getDeclSpecifier().getFileLocation().getStartingLineNumber();
                int preOffsetOfFirstParam = 0;
                if (firstParamLine > 1) {
                    preOffsetOfFirstParam = this.perLineOffsetOfFileCode.get(Integer.valueOf(firstParamLine - 2)).intValue();
                }
                int lengthBeforeFirstParam = params[0].getDeclSpecifier().getFileLocation().getNodeOffset() - preOffsetOfFirstParam;
                String tempStr = lineContents.get(returnTypeBeginLine - 1) + ";";
                int indentOfReturnTypeBeginLine = tempStr.length() - tempStr.trim().length();
                if (firstParamLine != functionNameEndLine && lineContents.get(firstParamLine - 1).trim().startsWith(params[0].getRawSignature())) {
                    if (lengthBeforeFirstParam - indentOfReturnTypeBeginLine != INDENT_UNIT) {
                        String defectMsg = String.format(Locale.ROOT, "The param's indentation is [%d] and it should be [%d] spaces.", Integer.valueOf(lengthBeforeFirstParam), Integer.valueOf(indentOfReturnTypeBeginLine + INDENT_UNIT));
                        saveDefectInstance(firstParamLine, lengthBeforeFirstParam + 1, defectMsg, context);
                    }
                }
                String contentOfFunctionLine = getContentOfFunctionLine(lineContents, Integer.valueOf(firstParamLine), Integer.valueOf(functionNameEndLine), Integer.valueOf(lengthBeforeFirstParam));
                int indexOfLeftParenthesis = getIndexOfLeftParenthesis(contentOfFunctionLine, Integer.valueOf(functionNameEndLine), lineContents).intValue();
                if (indexOfLeftParenthesis == -1) {
                    return;
                }
                Integer[] target = new Integer[paramsLineSet.size()];
                paramsLineSet.toArray(target);
                int indentOfTheFirstBreakParam = -1;
                if (target.length > 0) {
                    String tempString = lineContents.get(target[0].intValue() - 1) + ";";
                    indentOfTheFirstBreakParam = tempString.length() - tempString.trim().length();
                }
                if (indentOfTheFirstBreakParam - indentOfReturnTypeBeginLine != INDENT_UNIT && indentOfTheFirstBreakParam != indexOfLeftParenthesis) {
                    for (Integer line : paramsLineSet) {
                        if (line.intValue() != firstParamLine || lineContents.get(firstParamLine - 1).trim().startsWith(params[0].getRawSignature())) {
                            String tempLine = lineContents.get(line.intValue() - 1) + ";";
                            int curLineIndent = tempLine.length() - tempLine.trim().length();
                            if (curLineIndent != indexOfLeftParenthesis && (firstParamLine != functionNameEndLine || curLineIndent != lengthBeforeFirstParam) && curLineIndent - indentOfReturnTypeBeginLine != INDENT_UNIT) {
                                String defectMsg = String.format(Locale.ROOT, "The param's indentation is [%d] and it should be [%d] or [%d] spaces.", Integer.valueOf(curLineIndent), Integer.valueOf(indexOfLeftParenthesis), Integer.valueOf(indentOfReturnTypeBeginLine + INDENT_UNIT));
                                saveDefectInstance(line.intValue(), curLineIndent + 1, defectMsg, context);
                            }
                        }
                    }
                    return;
                }
                for (Integer line : paramsLineSet) {
                    String tempLine = lineContents.get(line.intValue() - 1) + ";";
                    int curLineIndent = tempLine.length() - tempLine.trim().length();
                    if (curLineIndent != indentOfTheFirstBreakParam) {
                        String defectMsg = String.format(Locale.ROOT, "The param should be properly aligned, its indentation is [%d] and it should be [%d] spaces.", Integer.valueOf(curLineIndent), Integer.valueOf(indentOfTheFirstBreakParam));
                        saveDefectInstance(line.intValue(), curLineIndent + 1, defectMsg, context);
                    }
                }
                return;
            }
            return;
        }
        IASTNode[] nodes = parent.getChildren();
        for (IASTNode node : nodes) {
            checkNode(node, lineContents);
        }
    }

    private List<Integer> getKeyLines(IASTNode[] childs, IASTNode parent) {
        int returnTypeBeginLine = parent.getFileLocation().getStartingLineNumber();
        if (childs[0].getFileLocation() != null) {
            returnTypeBeginLine = childs[0].getFileLocation().getStartingLineNumber();
        }
        if (childs[0] instanceof IASTNamedTypeSpecifier) {
            IASTNamedTypeSpecifier typeSpecifier = (IASTNamedTypeSpecifier) childs[0];
            returnTypeBeginLine = typeSpecifier.getName().getFileLocation().getStartingLineNumber();
        }
        IASTFunctionDeclarator functionDeclarator = (IASTFunctionDeclarator) childs[1];
        IASTNode fistChileOfFuncDeclarator = functionDeclarator.getChildren()[0];
        int functionNameEndLine = ((fistChileOfFuncDeclarator instanceof CPPASTPointer) || (fistChileOfFuncDeclarator instanceof CPPASTReferenceOperator)) ? functionDeclarator.getChildren()[1].getFileLocation().getEndingLineNumber() : functionDeclarator.getChildren()[0].getFileLocation().getEndingLineNumber();
        List<Integer> result = new ArrayList<>();
        result.add(Integer.valueOf(returnTypeBeginLine));
        result.add(Integer.valueOf(functionNameEndLine));
        return result;
    }

    private Integer getIndexOfLeftParenthesis(String contentOfFunctionLine, Integer functionNameEndLine, List<String> lineContents) {
        int indexOfLeftParenthesis = 0;
        if (contentOfFunctionLine.contains("(")) {
            List<String> resultList = new ArrayList<>();
            findFunctionOpenParenthesis(contentOfFunctionLine, resultList);
            String result = resultList.get(0);
            indexOfLeftParenthesis = result.length();
        } else {
            String line = contentOfFunctionLine;
            int index = functionNameEndLine.intValue() - 1;
            while (!line.contains("(") && index < lineContents.size()) {
                line = lineContents.get(index);
                index++;
            }
            if (index == lineContents.size()) {
                return -1;
            }
            List<String> resultList = new ArrayList<>();
            findFunctionOpenParenthesis(line, resultList);
            String result = resultList.get(0);
            indexOfLeftParenthesis = result.length();
        }
        return Integer.valueOf(indexOfLeftParenthesis);
    }

    private String getContentOfFunctionLine(List<String> lineContents, Integer firstParamLine, Integer functionNameEndLine, Integer lengthBeforeFirstParam) {
        String contentOfFunctionLine = lineContents.get(functionNameEndLine.intValue() - 1);
        if (firstParamLine.equals(functionNameEndLine)) {
            contentOfFunctionLine = contentOfFunctionLine.substring(0, lengthBeforeFirstParam.intValue() > contentOfFunctionLine.length() ? contentOfFunctionLine.length() : lengthBeforeFirstParam.intValue());
        }
        char[] contentOfFunctionLineChr = contentOfFunctionLine.toCharArray();
        String contentSubStr = "";
        for (int i = contentOfFunctionLineChr.length - 1; i >= 0; i--) {
            char contentChr = contentOfFunctionLineChr[i];
            if (contentChr == '(') {
                // keep everything up to the last '(' plus the blanks that follow it
                contentSubStr = contentOfFunctionLine.substring(i, contentOfFunctionLineChr.length);
                char[] subStrChr = contentSubStr.toCharArray();
                int blankCnt = 0;
                for (int j = 0; j < subStrChr.length; j++) {
                    if (subStrChr[j] == ' ') {
                        blankCnt++;
                    } else if (subStrChr[j] != '(' && subStrChr[j] != ' ') {
                        break;
                    }
                }
                blankCnt += i;
                contentOfFunctionLine = contentOfFunctionLine.substring(0, blankCnt + 1);
                return contentOfFunctionLine;
            }
        }
        return contentOfFunctionLine;
    }

    // Skips trailing balanced parenthesis groups and collects the prefix ending with the function's '('.
    private void findFunctionOpenParenthesis(String str, List<String> result) {
        int locationOfLastCloseParenthesis = str.lastIndexOf(")");
        int locationOfLastOpenParenthesis = str.lastIndexOf("(");
        boolean endswithCloseParenthesis = locationOfLastCloseParenthesis > locationOfLastOpenParenthesis;
        String tempStr = null;
        if (endswithCloseParenthesis) {
            tempStr = str.substring(0, locationOfLastCloseParenthesis);
            int tempLocationOfLastCloseParenthesis = tempStr.lastIndexOf(")");
            int tempLocationOfLastOpenParenthesis = tempStr.lastIndexOf("(");
            boolean tempEndswithCloseParenthesis = tempLocationOfLastOpenParenthesis <= tempLocationOfLastCloseParenthesis;
            if (!tempEndswithCloseParenthesis) {
                tempStr = tempStr.substring(0, tempLocationOfLastOpenParenthesis);
            } else {
                tempStr = str.substring(tempLocationOfLastOpenParenthesis);
                int numberOfContinueCloseParenthesises = 0;
                for (int i = 0; i < tempStr.length(); i++) {
                    if (tempStr.charAt(i) == ")".charAt(0)) {
                        numberOfContinueCloseParenthesises++;
                    }
                }
                tempStr = str;
                for (int i = 0; i < numberOfContinueCloseParenthesises; i++) {
                    tempStr = tempStr.substring(0, tempStr.lastIndexOf("("));
                }
            }
            findFunctionOpenParenthesis(tempStr, result);
            return;
        }
        result.add(str.substring(0, locationOfLastOpenParenthesis + 1));
    }

    public List<DefectInstance> generateFixedDefectInstances(List<DefectInstance> defectWarnings) {
        List<DefectInstance> fixedInstances = new ArrayList<>();
        List<IASTNode> fixedFuncDecl = new ArrayList<>();
        List<String> fileLines = getCurrentFileModel().getFileLines();
        for (DefectInstance defectWarning : defectWarnings) {
            IASTNode funcdeclNode = (IASTNode) defectWarning.getContext().get("FuncDeclNode").get(0);
            if (!fixedFuncDecl.contains(funcdeclNode)) {
                fixedFuncDecl.add(funcdeclNode);
                IASTNode[] childs = funcdeclNode.getChildren();
                int funcDeclStartLineNum = funcdeclNode.getFileLocation().getStartingLineNumber();
                IASTNode returnTypeNode = childs[0];
                IASTNode funcDeclarator = childs[1];
                IASTParameterDeclaration[] params = ((IASTStandardFunctionDeclarator) funcDeclarator).getParameters();
                Map<String, Integer> result = getFixedCodeBeforeParam(returnTypeNode, funcDeclarator, params);
                if (result != null) {
                    Map.Entry<String, Integer> paramResult = result.entrySet().iterator().next();
                    String fixedCodeBeforeParam = paramResult.getKey();
                    int leftParenthesisIndex = paramResult.getValue().intValue();
                    String declaratorContent = funcDeclarator.getRawSignature();
                    List<String> paramContentList = getParamsContent(declaratorContent, fileLines, params, funcdeclNode);
                    IASTNode lastParam = params[params.length - 1];
                    String fixedLines;
                    if (this.parametersAlignmentStyle.equals("AlignOnBracket")) {
                        fixedLines = getFixedLinesAlignOnBracket(paramContentList, leftParenthesisIndex, lastParam);
                        fixedLines = fixedCodeBeforeParam + fixedLines;
                    } else {
                        fixedLines = getFixedLinesFourSpaceIndent(paramContentList, leftParenthesisIndex, lastParam);
                        fixedLines = fixedCodeBeforeParam + fixedLines;
                    }
                    int lastParamEndLine = lastParam.getFileLocation().getEndingLineNumber();
                    CxxCodeUtils.updateRangeLine(defectWarning, funcDeclStartLineNum, lastParamEndLine, fixedLines);
                    defectWarning.setFixed(true);
                    defectWarning.setStatus(FixStatus.AUTOFIX.toString());
                    fixedInstances.add(defectWarning);
                }
            }
        }
        return fixedInstances;
    }

    private Map<String, Integer> getFixedCodeBeforeParam(IASTNode returnTypeNode, IASTNode funcDeclarator, IASTParameterDeclaration[] params) {
        String lineBreak = getLineBreak();
        int firstParamEndLineNum = params[0].getFileLocation().getEndingLineNumber();
        int returnTypeBeginLine = returnTypeNode.getFileLocation().getStartingLineNumber();
        List<String> fileLines = getCurrentFileModel().getFileLines();
        String contentWithTypeAndName = "";
        for (int i = returnTypeBeginLine - 1; i <= firstParamEndLineNum - 1; i++) {
            contentWithTypeAndName = contentWithTypeAndName + fileLines.get(i) + lineBreak;
        }
        contentWithTypeAndName = contentWithTypeAndName.replaceAll("\\s+$", "");
        String returnType = returnTypeNode.getRawSignature();
        String functionName = getFuncName(funcDeclarator);
        String firstParam = params[0].getRawSignature();
        String regex;
        if (functionName.startsWith("*")) {
            regex = "(.*\\s*)" + Pattern.quote(returnType) + "(\\s*)((?:\\(\\s*)?" + Pattern.quote(functionName) + "(?:\\s*\\))?)\\s*\\(([\\s\\S]*)" + Pattern.quote(firstParam);
        } else {
            regex = "(.*\\s*)" + Pattern.quote(returnType) + "(\\s*)((?:\\(\\s*)?\\**\\s*" + Pattern.quote(functionName) + "(?:\\s*\\))?)\\s*\\(([\\s\\S]*)" + Pattern.quote(firstParam);
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(contentWithTypeAndName);
        String qualifierContent = "";
        String contentBeforeFirstParam = "";
        if (matcher.find()) {
            functionName = matcher.group(3);
            qualifierContent = matcher.group(1) + returnType + " ";
            contentBeforeFirstParam = matcher.group(4);
        }
        if (qualifierContent.equals("")) {
            return null;
        }
        functionName = functionName.replaceAll("\\r\\n", "\n").replaceAll("\\r", "\n").replaceAll("\\n *", " ");
        functionName = functionName.replaceAll("^((?:\\(\\s*)?)\\*\\s*", "$1*");
        String fixedCodeBeforeParam = (qualifierContent.equals(" ") ? "" : qualifierContent) + functionName + "(";
        return getFixedCodeBeforeParam(contentBeforeFirstParam, fixedCodeBeforeParam);
    }

    private Map<String, Integer> getFixedCodeBeforeParam(String contentBeforeFirstParam, String fixedCodeBeforeParam) {
        String lineBreak = getLineBreak();
        int leftParenthesisIndex = 0;
        if (fixedCodeBeforeParam.contains(lineBreak)) {
            int endIndex = fixedCodeBeforeParam.lastIndexOf(lineBreak) + lineBreak.length();
            String subCode = fixedCodeBeforeParam.substring(endIndex);
            leftParenthesisIndex = subCode.length();
        } else {
            leftParenthesisIndex = fixedCodeBeforeParam.length();
        }
        if (!contentBeforeFirstParam.matches("\\s*")) {
            String[] split = contentBeforeFirstParam.split(lineBreak);
            for (String subLine : split) {
                fixedCodeBeforeParam = fixedCodeBeforeParam + restoreCompileStmt(subLine) + lineBreak;
            }
            if (this.parametersAlignmentStyle.equals("AlignOnBracket")) {
                fixedCodeBeforeParam = fixedCodeBeforeParam + getIndentString(Integer.valueOf(leftParenthesisIndex));
            } else {
                fixedCodeBeforeParam = fixedCodeBeforeParam + getIndentString(Integer.valueOf(INDENT_UNIT));
            }
        }
        Map<String, Integer> result = new HashMap<>();
        result.put(fixedCodeBeforeParam, Integer.valueOf(leftParenthesisIndex));
        return result;
    }

    private String getFuncName(IASTNode funcDeclarator) {
        String functionName = ((IASTStandardFunctionDeclarator) funcDeclarator).getName().getRawSignature();
        if (functionName.equals("")) {
            functionName = funcDeclarator.getChildren()[0].getRawSignature();
        }
        return functionName;
    }

    private String getFixedLinesAlignOnBracket(List<String> paramContentList, int leftParenthesisIndex, IASTNode lastParam) {
        String indent = getIndentString(Integer.valueOf(leftParenthesisIndex));
        String fixedParams = "";
        for (int i = 0; i < paramContentList.size(); i++) {
            String paramContent = paramContentList.get(i).trim();
            if (i == 0) {
                fixedParams = paramContent + (paramContentList.size() > 1 ? getLineBreak() : "");
            } else if (i == paramContentList.size() - 1) {
                fixedParams = fixedParams + indent + paramContent;
            } else {
                fixedParams = fixedParams + indent + paramContent + getLineBreak();
            }
        }
        String fixedLines = fixedParams;
        fixedLines = fixedLines + getContentAfterLastParamInSameLine(lastParam);
        return fixedLines;
    }

    private String getContentAfterLastParamInSameLine(IASTNode lastParam) {
        int lastParamEndLine = lastParam.getFileLocation().getEndingLineNumber();
        int preOffsetOfFirstParam = 0;
        if (lastParamEndLine > 1) {
            preOffsetOfFirstParam = this.perLineOffsetOfFileCode.get(Integer.valueOf(lastParamEndLine - 2)).intValue();
        }
        int lastParamStartIndex = lastParam.getFileLocation().getNodeOffset() - preOffsetOfFirstParam;
        String line = getCurrentFileModel().getFileLines().get(lastParamEndLine - 1);
        String lastParamContent = lastParam.getRawSignature();
        if (lastParamContent.contains(getLineBreak())) {
            int endIndex = lastParamContent.substring(lastParamContent.lastIndexOf(getLineBreak()) + getLineBreak().length()).length();
            return line.substring(endIndex);
        }
        return line.substring(lastParamStartIndex + lastParamContent.length());
    }

    private String getFixedLinesFourSpaceIndent(List<String> paramContentList, int leftParenthesisIndex, IASTNode lastParam) {
        String fixedLines = "";
        String indent = getIndentString(Integer.valueOf(INDENT_UNIT));
        int prelineLength = leftParenthesisIndex;
        String preParamLine = "";
        for (int i = 0; i < paramContentList.size(); i++) {
            String paramContent = paramContentList.get(i).trim();
            String[] lines = paramContent.split(getLineBreak());
            for (int j = 0; j < lines.length; j++) {
                String line = lines[j].trim();
                if (CxxCodeUtils.isPreCompile(line)) {
                    fixedLines = fixedLines + getLineBreak() + line;
                    prelineLength = 0;
                    preParamLine = line;
                } else if (i != 0 || leftParenthesisIndex + line.length() > 120) {
                    if (preParamLine.matches(".*//.*$") || prelineLength + line.length() > 120 || CxxCodeUtils.isPreCompile(preParamLine)) {
                        fixedLines = fixedLines + getLineBreak() + indent + line;
                        prelineLength = INDENT_UNIT + line.length();
                    } else {
                        fixedLines = fixedLines + " " + line;
                        prelineLength += 1 + line.length();
                    }
                    preParamLine = line;
                } else {
                    fixedLines = fixedLines + line;
                    prelineLength += line.length();
                    preParamLine = line;
                }
            }
        }
        fixedLines = fixedLines + getContentAfterLastParamInSameLine(lastParam);
        return fixedLines;
    }

    private List<String> getParamsContent(String declaratorContent, List<String> fileLines, IASTParameterDeclaration[] params, IASTNode funcdeclNode) {
        String preParamContent;
        List<String> paramContentList = new ArrayList<>();
        int preParamLine = 0;
        int preParamIndex = 0;
        for (int i = 0; i < params.length; i++) {
            IASTParameterDeclaration param = params[i];
            int curParamStartLine = param.getFileLocation().getStartingLineNumber();
            int preOffsetOfFirstParam = 0;
            if (curParamStartLine > 1) {
                preOffsetOfFirstParam = this.perLineOffsetOfFileCode.get(Integer.valueOf(curParamStartLine - 2)).intValue();
            }
            int curParamIndex = param.getFileLocation().getNodeOffset() - preOffsetOfFirstParam;
            if (i > 0) {
                if (curParamStartLine == preParamLine) {
                    preParamContent = fileLines.get(preParamLine - 1).substring(preParamIndex, curParamIndex);
                } else {
                    preParamContent = fileLines.get(preParamLine - 1).substring(preParamIndex);
                    for (int j = preParamLine + 1; j < curParamStartLine; j++) {
                        preParamContent = preParamContent + getLineBreak() + fileLines.get(j - 1);
                    }
                    preParamContent = preParamContent + getLineBreak() + fileLines.get(curParamStartLine - 1).substring(0, curParamIndex);
                }
                paramContentList.add(restoreCompileStmt(preParamContent));
            }
            preParamLine = curParamStartLine;
            preParamIndex = curParamIndex;
            if (i == params.length - 1) {
                String paramContent = param.getRawSignature();
                paramContentList.add(restoreCompileStmt(paramContent));
            }
        }
        return paramContentList;
    }

    private String restoreCompileStmt(String code) {
        return code.replaceAll("(\\s*)//(#if|#else|#elif|#endif|//#if|//#else|//#elif|//#endif)", "$1$2");
    }

    private String getIndentString(Integer indentLength) {
        return new String(new char[indentLength.intValue()]).replace("\u0000", " ");
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FUNCTION_DECL_PARAM_ALIGN;
            info.description = "The function parameter list must be aligned appropriately if it needs to be wrapped.";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
