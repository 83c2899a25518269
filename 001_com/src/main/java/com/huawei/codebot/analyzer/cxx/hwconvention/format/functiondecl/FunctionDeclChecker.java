/*
 * Finds C/C++ function declarations and definitions whose header layout breaks a formatting rule,
 * and rewrites that header. The rule covers a return type split from the name, a name line with no
 * "(", a parameter spread over several lines, or wrapped parameters indented to neither the column
 * after "(" nor 4 spaces. Detection walks the CDT syntax tree and maps each offending line to its
 * declaration node. It then emits one defect per node, storing the node and the file model in the
 * defect context. The fix step reads that context back, so it only works on defects produced by
 * detection. It rebuilds the header text, joining return type and name and realigning parameters
 * within 120 columns, writes it over the defect's first line and deletes the remaining lines.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.functiondecl;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPointer;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;

@Deprecated
public class FunctionDeclChecker extends CxxGenericDefectFixer {
    /**
     * Several offending lines of the same node give one defect, because the node set skips
     * repeats. Defects come out in HashMap iteration order, not in line order.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        List<DefectInstance> defectInstances = new ArrayList<>();
        IASTNode node;
        // Keyed by 1-based line number; if two nodes flag the same line, only the node put last is
        // kept.
        Map<Integer, IASTNode> beginLineMap = new HashMap<Integer, IASTNode>();
        node = fileModel.getAstTranlationUnit();
        List<String> lineContents = fileModel.getFileLines();
        checkNode(node, beginLineMap, lineContents);
        Set uniqueFuncDecSet = new HashSet<IASTNode>();
        for (Map.Entry<Integer, IASTNode> entry : beginLineMap.entrySet()) {
            IASTNode parentNode;
            parentNode = entry.getValue();
            if (uniqueFuncDecSet.contains(parentNode)) {
                continue;
            }
            uniqueFuncDecSet.add(parentNode);

            int mainBuggyLineNumber = parentNode.getFileLocation().getStartingLineNumber();
            // Children[1] is the function declarator that checkNode checked, so the range ends
            // with the declarator and leaves out a definition's body.
            int endBuggyLineNumber = parentNode.getChildren()[1].getFileLocation().getEndingLineNumber();
            DefectInstance defectInstance = new DefectInstance();
            defectInstance.setMainBuggyLineNumber(mainBuggyLineNumber);
            defectInstance.setMainBuggyEndLineNumber(endBuggyLineNumber);
            defectInstance.setDefectType(this.getFixerInfo().type.toString());
            defectInstance.setMessage(this.getFixerInfo().description);
            defectInstance.setMainBuggyFilePath(fileModel.filePath);
            // generateFixCode reads these two context keys back; renaming either one breaks the
            // fix.
            defectInstance.getContext().add("Node", parentNode);
            defectInstance.getContext().add("FileModel", fileModel);
            defectInstances.add(defectInstance);
        }
        return defectInstances;
    }

    /**
     * Recurses until it reaches a function definition, simple declaration or problem declaration;
     * such a node is checked and not descended into, so declarations inside a function body are
     * never visited. Line numbers are 1-based, which is why lineContents is indexed with line - 1.
     */
    private void checkNode(IASTNode parent, Map<Integer, IASTNode> beginLineMap, List<String> lineContents) {
        if (parent instanceof IASTFunctionDefinition || parent instanceof IASTSimpleDeclaration
                || parent instanceof IASTProblemDeclaration) {
            IASTNode[] childs = parent.getChildren();
            // Nodes without both a specifier child and a standard function declarator child, such
            // as plain variable declarations, are skipped.
            if (childs == null || childs.length < 2) {
                return;
            }

            if (!(childs[1] instanceof IASTStandardFunctionDeclarator)) {
                return;
            }

            int returnTypeBeginLine = childs[0].getFileLocation().getStartingLineNumber();
            int functionNameBeginLine = childs[1].getFileLocation().getStartingLineNumber();

            if (returnTypeBeginLine != functionNameBeginLine) {
                beginLineMap.put(returnTypeBeginLine, parent);
            }

            IASTParameterDeclaration[] params =
                    ((IASTStandardFunctionDeclarator) childs[1]).getParameters();
            Set<Integer> paramsLineSet = new TreeSet<Integer>();
            for (IASTParameterDeclaration param : params) {
                int paramBeginLine = param.getFileLocation().getStartingLineNumber();
                int paramEndLine = param.getFileLocation().getEndingLineNumber();
                if (paramBeginLine != paramEndLine) {
                    beginLineMap.put(paramBeginLine, parent);
                }
                // The TreeSet keeps parameter start lines sorted ascending and unique, so several
                // parameters on one line count once.
                paramsLineSet.add(paramBeginLine);
            }

            // 函数名字和左括号应该在一行,如果没在一行，记录该行
            if (lineContents.get(functionNameBeginLine - 1).indexOf("(") == -1) {
                beginLineMap.put(functionNameBeginLine, parent);
            }

            // 只保留函数名所在行之后换行的参数行号
            String contentOfFunctionLine = lineContents.get(functionNameBeginLine - 1);
            // Leaves only the lines where a parameter starts after a line break; a first parameter
            // sharing the name line is not an indentation candidate.
            if (paramsLineSet.contains(functionNameBeginLine)) {
                paramsLineSet.remove(functionNameBeginLine);
            }

            int beginLocationOfCurrentLine = 0;
            if (params.length > 0) {
                // Adds each earlier line's length plus one character for its line break, giving
                // the absolute offset where the first parameter's line begins, so the node offset
                // minus it is a column.
                int currentLineNumer = params[0].getDeclSpecifier().getFileLocation().getStartingLineNumber() - 1;
                for (int i = 0; i < currentLineNumer; i++) {
                    beginLocationOfCurrentLine = beginLocationOfCurrentLine + lineContents.get(i).length() + 1;
                }
                // 计算第一个参数在其所在行中的位置
                int lengthBeforeFirstParam = params[0].getDeclSpecifier().getFileLocation().getNodeOffset()
                                              - beginLocationOfCurrentLine;
                //考虑第一个参数声明在下一行且行首为空格的情况,lengthBeforeFirstParam>contentOfFunctionLine
                contentOfFunctionLine = contentOfFunctionLine
                                        .substring(0, lengthBeforeFirstParam > contentOfFunctionLine.length()
                                                ? contentOfFunctionLine.length() : lengthBeforeFirstParam);

                // 截取到最后一个左括号及其后紧跟的空格为止
                char[] contentOfFunctionLineChr = contentOfFunctionLine.toCharArray();
                // Example: for name line "int foo( int a," with the first parameter at column 9,
                // the line is cut to "int foo( ", the last '(' is at index 7 and one space
                // follows, so the text kept is "int foo( ".
                String contentSubStr = "";
                for (int i = contentOfFunctionLineChr.length - 1; i >= 0; i--) {
                    char contentChr = contentOfFunctionLineChr[i];
                    if (contentChr == '(') {
                        contentSubStr = contentOfFunctionLine.substring(i, contentOfFunctionLineChr.length);
                        char[] subStrChr = contentSubStr.toCharArray();
                        int blankCnt = 0;
                        // Counts spaces after the '(' and skips further '(' characters, stopping
                        // at the first other character.
                        for (int j = 0; j < subStrChr.length; j++) {
                            if (subStrChr[j] == ' ') {
                                blankCnt++;
                            } else if (subStrChr[j] != '(' && subStrChr[j] != ' ') {
                                break;
                            }
                        }
                        blankCnt = blankCnt + i;
                        contentOfFunctionLine = contentOfFunctionLine.substring(0, blankCnt + 1);
                        break;
                    }
                }
                // A comma after the start drops everything from it onward, so text after a first
                // parameter that shares the line does not count toward the column.
                if (contentOfFunctionLine.indexOf(",") > 0) {
                    contentOfFunctionLine = contentOfFunctionLine.substring(0, contentOfFunctionLine.indexOf(","));
                }
                List<String> resultList = new ArrayList<>();
                // The recursion adds exactly one string at its last step, which is why only
                // element 0 is read.
                findFunctionOpenParenthesis(contentOfFunctionLine, resultList);
                String result = resultList.get(0);

                // In the example above this is 9, the column where wrapped parameters line up
                // under the first one.
                int indexOfLeftParenthesisOnFunctionLine = result.length();
                Integer[] target = new Integer[paramsLineSet.size()];
                paramsLineSet.toArray(target);
                // Only with two or more wrapped lines is the last of them required to contain ")".
                if (target.length > 1) {
                    if (!lineContents.get(target[target.length - 1] - 1).contains(")")) {
                        beginLineMap.put(target[target.length - 1], parent);
                    }
                }

                // Stays -1 when no parameter wraps; the first branch below then loops over an
                // empty set and flags nothing.
                int indentyOfTheFirstBreakParam = -1;
                if (target.length > 0) {
                    // Appending ";" keeps trim() from removing trailing blanks, so the length
                    // difference is the leading whitespace only; "    int b," gives 4, and a tab
                    // counts as one.
                    String tempString = lineContents.get(target[0] - 1) + ";";
                    indentyOfTheFirstBreakParam = tempString.length() - tempString.trim().length();
                }

                // If the first wrapped line sits at neither accepted column, each wrapped line is
                // judged alone against both. Otherwise every wrapped line must match the first
                // one's indent, so a first line at 4 and a later one at 9 flags the later one.
                if (indentyOfTheFirstBreakParam != 4 && indentyOfTheFirstBreakParam != indexOfLeftParenthesisOnFunctionLine) {
                    for (Integer line : paramsLineSet) {
                        String tempLine = lineContents.get(line - 1) + ";";
                        if (tempLine.length() - tempLine.trim().length() != indexOfLeftParenthesisOnFunctionLine
                                && tempLine.length() - tempLine.trim().length() != 4) {
                            beginLineMap.put(line, parent);
                        }
                    }
                } else {
                    for (Integer line : paramsLineSet) {
                        String tempLine = lineContents.get(line - 1) + ";";
                        if (tempLine.length() - tempLine.trim().length() != indentyOfTheFirstBreakParam) {
                            beginLineMap.put(line, parent);
                        }
                    }
                }
            }

        } else {
            IASTNode[] nodes = parent.getChildren();
            for (IASTNode node : nodes) {
                checkNode(node, beginLineMap, lineContents);
            }
        }
    }

    /**
     * Strips closed parenthesis groups from the end of the text and recurses until the last '('
     * has no ')' after it or there are no parentheses; that text is added to result. "int foo(" is
     * kept as is, while "a(b)" becomes "a".
     */
    private void findFunctionOpenParenthesis(String str, List<String> result) {
        int locationOfLastCloseParenthesis = str.lastIndexOf(")");
        int locationOfLastOpenParenthesis = str.lastIndexOf("(");
        boolean endswithCloseParenthesis = locationOfLastCloseParenthesis > locationOfLastOpenParenthesis;
        String tempStr = null;
        if(endswithCloseParenthesis) {
            tempStr = str.substring(0,locationOfLastCloseParenthesis);
            int tempLocationOfLastCloseParenthesis = tempStr.lastIndexOf(")");
            int tempLocationOfLastOpenParenthesis = tempStr.lastIndexOf("(");
            boolean tempEndswithCloseParenthesis = tempLocationOfLastOpenParenthesis <= tempLocationOfLastCloseParenthesis;
            if(!tempEndswithCloseParenthesis) {
                tempStr = tempStr.substring(0,tempLocationOfLastOpenParenthesis);
            } else {
                // Example "f(g(x))": the group before the last ')' is also closed, so two ')' are
                // counted from the innermost '(' and the text is cut at its last '(' twice, giving
                // "f".
                tempStr = str.substring(tempLocationOfLastOpenParenthesis);
                int numberOfContinueCloseParenthesises = 0;
                for(int i = 0;i < tempStr.length();i++) {
                    if(tempStr.charAt(i) == ")".charAt(0)) {
                        numberOfContinueCloseParenthesises++;
                    }
                }
                tempStr = str;
                for(int i = 0;i < numberOfContinueCloseParenthesises;i++) {
                    tempStr = tempStr.substring(0,tempStr.lastIndexOf("("));
                }
            }
            findFunctionOpenParenthesis(tempStr, result);
        } else {
            result.add(str);
        }

    }

    /**
     * Leaves the defect unfixed when the header regex yields no text or when no indent keeps the
     * parameters within 120 columns.
     */
    @Override
    public void generateFixCode(DefectInstance defectWarning) {
       
        IASTNode funcdeclNode = (IASTNode) defectWarning.getContext().get("Node").get(0);
        CxxFileModel fileModel = (CxxFileModel) defectWarning.getContext().get("FileModel").get(0);

        IASTNode[] childs = funcdeclNode.getChildren();
        if (childs == null || childs.length < 2) {
            return;
        }
        if (!(childs[1] instanceof IASTStandardFunctionDeclarator)) {
            return;
        }
        // 获取函数声明的所在的首尾行
        int funcDeclStartLineNum = funcdeclNode.getFileLocation().getStartingLineNumber();
        int funcDeclEndLineNum = funcdeclNode.getFileLocation().getEndingLineNumber();
        if (childs.length > 2 && childs[2] instanceof IASTCompoundStatement)  {
            int compoundStartLineNum = childs[2].getFileLocation().getStartingLineNumber();
            if (fileModel.getFileLines().get(compoundStartLineNum - 1).matches("\\s*\\{.*")) {
                funcDeclEndLineNum = compoundStartLineNum - 1;
            } else {
                funcDeclEndLineNum = compoundStartLineNum;
            }
        }

        // 记录用于修复的formattedCode
        String formattedCode = "";

        // 获取函数声明的返回类型结点和函数名结点
        IASTNode returnTypeNode = childs[0];
        IASTNode funcDeclarator = childs[1];

        // 获取函数名，函数指针时加上*，函数名为空时取声明符的第一个子结点
        String functionName = ((IASTStandardFunctionDeclarator) funcDeclarator).getName().getRawSignature();
        // The "*" lets the header regex match a pointer declarator such as "(*fp)", whose optional
        // surrounding parentheses group 3 allows.
        if (!functionName.equals("") && funcDeclarator.getChildren()[0] instanceof IASTPointer){
            functionName = "*" + functionName;
        }
         if (functionName.equals("")) {
             functionName = ((IASTStandardFunctionDeclarator) funcDeclarator)
                    .getChildren()[0].getRawSignature();
        }

        // 获取所有参数
        IASTParameterDeclaration[] params =
            ((IASTStandardFunctionDeclarator) funcDeclarator).getParameters();

        // 设置参数行号的集合，同时记录参数的最后一行
        Set<Integer> paramsLineSet = new TreeSet<Integer>();
        List<String> paramNames = new ArrayList<>();
        int lastParamLineNum = 0;
        for (IASTParameterDeclaration param : params) {
            int paramBeginLine = param.getFileLocation().getStartingLineNumber();
            int paramEndLine = param.getFileLocation().getEndingLineNumber();
            // Takes the largest end line, so a parameter spanning lines extends the range.
            if (paramEndLine > lastParamLineNum) {
                lastParamLineNum = paramEndLine;
            }
            String paramContent = param.getRawSignature();
            paramsLineSet.add(paramBeginLine);
            paramNames.add(paramContent);
        }

        // With no parameters, both the first and the last parameter line are the declarator's
        // start line.
        int firstParamLineNum = paramsLineSet.isEmpty() ? funcDeclarator.getFileLocation().getStartingLineNumber()
                : ((TreeSet<Integer>) paramsLineSet).first();
        if (paramsLineSet.isEmpty()) {
            lastParamLineNum = firstParamLineNum;
        }
        int returnTypeBeginLine = returnTypeNode.getFileLocation().getStartingLineNumber();
        String lineBreak = fileModel.getLineBreak();

        // 由于返回类型、函数名和首参数有可能在多行中，要对第一行的按原内容进行处理，之后的按照规范格式化。
        // 首先，返回类型和函数名有可能在同一行中，有可能在不同行中，还有可能在多个不同行中,
        // 首先获取包含返回类型和函数名的前几行
        for (int index = funcDeclStartLineNum - 1; index < returnTypeBeginLine - 1; index++) {
            // Lines from the node start up to the return type line are kept unchanged.
            formattedCode += fileModel.getFileLines().get(index) + lineBreak;
        }
        // 先合并返回类型和函数名中的空格，发现两者可能在多行（返回类型可能有特殊声明或换行）
        // 获取在返回类型到函数名第一个字符，包括首参数的所有内容
        String contentWithTypeAndName = "";
        for (int i = returnTypeBeginLine - 1; i <= firstParamLineNum - 1; i++) {
            contentWithTypeAndName += fileModel.getFileLines().get(i) + lineBreak;
        }
        contentWithTypeAndName = contentWithTypeAndName.replaceAll("\\s+$", "");
        // 找到首参数与前几行拼接上的部分
        String firstParamLineContent = "";
        // 利用正则表达式，获取调整了换行后的返回类型与函数名之间以及函数名之前的部分作为格式化代码
        String returnType = returnTypeNode.getRawSignature();
        // Group 1 is text before the return type, group 2 the whitespace after it, group 3 the
        // name with optional parentheses, and group 4 everything after the "(". Example "static
        // int\nfoo(int a,": group 2 holds a line break, so the output becomes "static int foo("
        // and group 4 is "int a,".
        String regex = "(.*\\s*)" + Pattern.quote(returnType) + "(\\s*)((?:\\(\\s*)?"
                + Pattern.quote(functionName) + "(?:\\s*\\))?)\\s*\\(([\\s\\S]*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(contentWithTypeAndName);
        if (matcher.find()) {
            functionName = matcher.group(3);
            if (matcher.group(2).contains("\n")) {
                formattedCode += matcher.group(1) + returnType + " " + functionName + "(";
            } else {
                formattedCode += matcher.group(1) + returnType + matcher.group(2) + functionName + "(";
            }
            firstParamLineContent = matcher.group(4);
        }
        firstParamLineContent = firstParamLineContent.trim();

        // Empty means neither prefix lines nor a regex match, so there is nothing to write.
        if (formattedCode.equals("")) {
            return;
        }

        // ***换行符及换行处对齐*** //
        int leftParenthesisIndex = 0;
        // Length of the last line built so far, which is the column just after "("; "static int
        // foo(" gives 15.
        leftParenthesisIndex = formattedCode.substring(formattedCode.lastIndexOf(lineBreak) < 0 ? 0
                : formattedCode.lastIndexOf(lineBreak) + lineBreak.length()).length();

        // 若第一个参数之前无换行，直接按规则写，同时查看是否换行
        int functionNameBeginLine = funcDeclarator.getFileLocation().getStartingLineNumber();
        // With every parameter on the name line, each parameter is put on its own line under the
        // column after "(". Example "int a, int b);" gives groups "int a," and "int b", with ");"
        // as the rest of the line.
        if (firstParamLineNum == lastParamLineNum && firstParamLineNum == functionNameBeginLine) {
            // 按照参数的内容匹配正则表达式，取得所有参数
            regex = "";
            for (int i = 0; i < paramNames.size(); i++) {
                // Each group but the last captures one parameter through the comma that follows
                // it; the last group captures the parameter alone.
                regex += "(" + Pattern.quote(paramNames.get(i))
                        + (i < paramNames.size() - 1 ? ".*?,)\\s*" : ")");
            }
            pattern = Pattern.compile(regex);
            String funcNameLineContent =  fileModel.getFileLines().get(functionNameBeginLine - 1);
            matcher = pattern.matcher(firstParamLineContent);

            List<String> paramLines = new ArrayList<>();
            String restOfLine = "";
            if (matcher.find()) {
                for (int i = 1; i <= paramNames.size(); i++) {
                    paramLines.add(matcher.group(i));
                }
                restOfLine = firstParamLineContent.substring(matcher.end());
            }

            // A string of leftParenthesisIndex spaces.
            String indent = new String(new char[leftParenthesisIndex]).replace("\0", " ");
            formattedCode += StringUtils.join(paramLines, lineBreak + indent) + restOfLine;

            defectWarning.setFixed(true);
            defectWarning.setStatus(FixStatus.AUTOFIX.toString());
            defectWarning.setMainFixedFilePath(defectWarning.getMainBuggyFilePath());

            int mainBuggyLineNumber = defectWarning.getMainBuggyLineNumber();
            int endBuggyLineNumber = defectWarning.getMainBuggyEndLineNumber();
            // The first defect line receives the whole rebuilt text, line breaks included, and the
            // following lines through the defect's end line are deleted.
            CxxCodeUtils.updateLine(defectWarning, mainBuggyLineNumber, formattedCode);
            CxxCodeUtils.deleteLines(defectWarning, mainBuggyLineNumber + 1, endBuggyLineNumber);
            return;
        }

        boolean exceedFlagFirstParamLine = false;
        boolean exceedFlagWithLeftParen = false;
        boolean exceedFlagWith4Space = false;
        List<String> paramLineContents = new ArrayList<>();
        // 取所有参数行的内容，并判断按各对齐方式是否超过行宽
        for (int i = firstParamLineNum - 1; i < lastParamLineNum; i++) {
            // Blank lines between parameters are dropped; the first parameter line uses the text
            // captured after "(", split on line breaks when "(" was on an earlier line.
            String paramLineContent = fileModel.getFileLines().get(i).trim();
            if (paramLineContent.equals("")) {
                continue;
            }

            if (i == firstParamLineNum - 1) {
                paramLineContent = firstParamLineContent.trim();
                if (firstParamLineContent.contains("\n")) {
                    for (String eachLine : firstParamLineContent.split(lineBreak)) {
                        if (!eachLine.matches("\\s*")) {
                            paramLineContents.add(eachLine.trim());
                        }
                    }
                } else {
                    paramLineContents.add(firstParamLineContent);
                }
            } else {
                paramLineContents.add(paramLineContent);
            }

            // The limit is 120 columns; a paren column of 15 plus a 110-character line gives 125,
            // which rules out aligning to the parenthesis.
            if (leftParenthesisIndex + paramLineContent.length() > 120) {
                exceedFlagWithLeftParen = true;
                if (i == firstParamLineNum - 1) {
                    exceedFlagFirstParamLine = true;
                }
            }
            if (4 + paramLineContent.length() > 120) {
                exceedFlagWith4Space = true;
            }

            // 末行参数还需算上后面的右括号等字符
            if (i == lastParamLineNum - 1) {
                // With paren column 15, a 104-character last line plus 2 gives 121, which also
                // exceeds the limit.
                if (leftParenthesisIndex + paramLineContent.length() + 2 > 120) {
                    exceedFlagWithLeftParen = true;
                }
                if (4 + paramLineContent.length() + 2 > 120) {
                    exceedFlagWith4Space = true;
                }
            }
        }

        // 决定使用哪种对齐方式以及是否合并首参数和声明
        String indent = "";
        // 默认对其左括号
        if (!exceedFlagWithLeftParen) {
            indent = new String(new char[leftParenthesisIndex]).replace("\0", " ");
            // When the built text ends with a line break, the first parameter line starts fresh
            // and needs the indent too.
            if (formattedCode.endsWith(lineBreak)) {
                formattedCode += indent;
            }
            formattedCode += StringUtils.join(paramLineContents, lineBreak + indent);
        } else {
            // 超限与首参超限则无论用哪个都不满足要求，排除
            if (exceedFlagWith4Space || exceedFlagFirstParamLine) {
                return;
            }

            indent = new String(new char[4]).replace("\0", " ");
            if (formattedCode.endsWith(lineBreak)) {
                formattedCode += indent;
            }
            formattedCode += StringUtils.join(paramLineContents, lineBreak + indent);

        }
        // 去除格式化代码末尾的\s*
        formattedCode = formattedCode.replaceAll("\\s+$", "");

        // ***额外的后续处理与拼接***//
        // 对之后的函数声明内容(注释、右括号等)拼接到formattedCode
        String lastParamLineContent = fileModel.getFileLines().get(lastParamLineNum - 1);
        // If the last parameter line has no ")" and no comment, the closing text is on a later
        // line. A following line that starts with ")" is joined to the last parameter, and other
        // lines are kept unchanged on new lines. Otherwise later lines are trimmed and re-indented
        // with the chosen indent.
        if (!lastParamLineContent.matches(".*(//|/\\*).*") && !lastParamLineContent.contains(")")) {
            for (int i = lastParamLineNum; i < funcDeclEndLineNum; i++) {
                if (fileModel.getFileLines().get(i).matches("\\s*")) {
                    continue;
                }
                if (fileModel.getFileLines().get(i).matches("\\s*\\).*")) {
                    formattedCode += fileModel.getFileLines().get(i).trim();
                } else {
                    formattedCode += lineBreak + fileModel.getFileLines().get(i);
                }
            }
        } else {
            for (int i = lastParamLineNum; i <= funcDeclEndLineNum - 1; i++) {
                if (!fileModel.getFileLines().get(i).matches("\\s*")) {
                    formattedCode += lineBreak + indent + fileModel.getFileLines().get(i).trim();
                }
            }
        }
        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
        defectWarning.setMainFixedFilePath(defectWarning.getMainBuggyFilePath());

        int mainBuggyLineNumber = defectWarning.getMainBuggyLineNumber();
        int endBuggyLineNumber = defectWarning.getMainBuggyEndLineNumber();
        CxxCodeUtils.updateLine(defectWarning, mainBuggyLineNumber, formattedCode);
        CxxCodeUtils.deleteLines(defectWarning, mainBuggyLineNumber + 1, endBuggyLineNumber);
    }

    /**
     * Built on first call and cached in the inherited field; its type and description supply each
     * defect's type and message in detectDefectsForFileModel.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.FUNCTION_PARAM_ALIGN;
            info.description =
                    "通用编程规范C规则2.3/C++建议3.4.1：函数声明、定义的返回类型和函数名在同一行；函数参数列表换行时应合理对齐";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }

}
