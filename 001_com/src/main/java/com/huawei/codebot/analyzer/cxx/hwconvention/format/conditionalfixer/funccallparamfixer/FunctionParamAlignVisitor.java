/*
 * Detects and autofixes C/C++ function calls whose wrapped argument lines are misindented, or
 * whose '(' does not follow the function name or whose ')' does not follow the last argument.
 * detectDefectsForFileModel walks every expression of the Eclipse CDT AST, and visitFunctionCall
 * measures each argument through checkParamWithMultLine and getParamPos on comment-free lines,
 * saving defects whose Context carries the call node and a DefectType. Unless only checking, the
 * alignment style is read from CxxOneClickConfig and the per-line offset map is rebuilt.
 * generateFixedDefectInstances then rewrites each flagged call from its first line to its last
 * argument's end line, either aligned on '(' or packed to 120 columns with a four-space indent.
 * The fix helpers turn node offsets into columns through perLineOffsetOfFileCode, so they rely on
 * that map being built first.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funccallparamfixer;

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
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTProblemStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function Call Param Align：
 * 1. Align according to "(" or
 *    align according to 4 spaces.
 * 2. only one param in the line,
 *    it can be in the first char of the line, and other param must be aligned
 * 3. 在函数调用时的形参列表中，如果一行不能放下全部形参，则换行使用合适的缩进进行排列，要求长度不能超过规定范围。
 *
 */
public class FunctionParamAlignVisitor extends CxxGenericDefectFixer {
    private final static Logger logger = LoggerFactory.getLogger(FunctionParamAlignVisitor.class);

    /**
     * The first line of the param
     */
    private static final int PARAM_FIRST_LINE = 0;
    /**
     * The first column of the param
     */
    private static final int PARAM_FIRST_COL = 1;
    /**
     * The last line of the param
     */
    private static final int PARAM_LAST_LINE = 2;
    /**
     * The first column of line
     */
    private static final int PARAM_LINE_INDENT = 3;
    /**
     * ignore line length check
     */
    private static final boolean IGNORE_LINE_LENGTH_CHECK = true;

    /**
     * Maps each line where a defect was saved to the call expression it belongs to; a later defect
     * on the same line replaces the earlier entry.
     */
    private Map<Integer, IASTNode> defectLineToNodeMap = new HashMap<>();
    /** Align Style */
    private String parametersAlignmentStyle = "";

    /**
     * PARENTHESIS defects are reported but passed through unchanged by
     * generateFixedDefectInstances, while INDENT defects cause the whole argument list of their
     * call to be rewritten.
     */
    public enum DefectType {
        /** Type for lack of '(' or ')' */
        PARENTHESIS,
        /** Type for improper indent */
        INDENT
    }

    /**
     * The entry at key k is subtracted from the node offset of something starting on 1-based line
     * k + 2 to get its column on that line, so it serves as the file offset at which that line
     * begins.
     */
    private Map<Integer, Integer> perLineOffsetOfFileCode = new HashMap<>();

    private CxxFileModel cxxFileModel = null;

    /**
     * Detection runs over the whole translation unit first; fixing is a second pass over the
     * defects it saved, so both passes see the same file model.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        cxxFileModel = fileModel;
        Set<Integer> uniqueDefectLines = new HashSet();
        // Lines of the file with comments removed, indexed by line number minus one; all column
        // checks below are done on these rather than on the raw lines.
        String[] codes = CxxCodeUtils.removeComment(fileModel.getFileContent(), fileModel.getAstTranlationUnit(), "");
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Only expressions are visited, and PROCESS_CONTINUE lets the walk descend into
                // arguments, so calls nested inside other calls are checked on their own as well.
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression funCall) {
                visitFunctionCall(funCall, codes, uniqueDefectLines);
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
        // In check-only mode the detected defects are returned as they are, and neither the config
        // nor the offset map is touched.
        if (getArguments().isOnlyCheck()) {
            return getCurrentFileDefectInstances();
        }
        CxxOneClickConfig config = CxxOneClickConfig.get();
        parametersAlignmentStyle = config.getJsonValue("ParametersAlignment");
        // Any value other than "AlignOnBracket", including an empty one, falls back to the
        // four-space style.
        if (!parametersAlignmentStyle.equals("AlignOnBracket")) {
            parametersAlignmentStyle = "AlignWithFourSpace";
        }
        // The offset map is rebuilt for the current file before any fix helper converts node
        // offsets into columns.
        perLineOffsetOfFileCode.clear();
        perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());
        return generateFixedDefectInstances();
    }

    /**
     * visit FunctionCall expressions
     */
    private void visitFunctionCall(IASTExpression expression, String[] fileCodes, Set<Integer> uniqueDefectLines) {
        // Any exception while measuring one call, for example a substring index out of range, is
        // logged and ends the check of that call only; defects already saved for it are kept.
        try {
            // only check function call
            if (!(expression instanceof IASTFunctionCallExpression)) {
                return;
            }
            // When the parser failed on the statement right after the call, the call's positions
            // are not used.
            if (isProblemFunctionCall(expression)) {
                return;
            }

            IASTFunctionCallExpression exp = (IASTFunctionCallExpression) expression;
            String funcCall = CodeUtils.removeComment(exp.getRawSignature());
            IASTExpression funcNameExp = exp.getFunctionNameExpression();
            if (funcNameExp == null || funcNameExp.getFileLocation() == null) {
                return;
            }
            int funcNameStartLineNo = funcNameExp.getFileLocation().getStartingLineNumber();
            int funcNameEndLineNo = funcNameExp.getFileLocation().getEndingLineNumber();
            String funcName = CodeUtils.removeComment(funcNameExp.getRawSignature());
            // no parentheses or empty function name
            if (!funcCall.contains("(") || !funcCall.contains(")") || funcName.isEmpty()) {
                return;
            }
            // function name wrapped in parentheses, e.g. (xxx)
            if (funcName.matches("\\(.*\\)")) {
                return;
            }
            // funcCall equals funcName
            if (funcCall.equals(funcName)) {
                return;
            }
            Context context = new Context();
            context.add("FunctionCallNode", exp);
            String funcNameStartLine = getLineCode(fileCodes, funcNameStartLineNo);
            String funcNameEndLine = getLineCode(fileCodes,funcNameEndLineNo);
            String[] funcNameLinesTemp = CodeUtils.getLinesArray(funcName);
            String lastFuncNameSubline = funcNameLinesTemp[funcNameLinesTemp.length - 1];
            // Takes the text that follows the last line of the name on the name's end line; for
            // "test1" followed by "(a);" on the next line it is empty, so the '(' is reported as
            // missing.
            String contentWithoutFuncName = funcNameEndLine.substring(funcNameEndLine.indexOf(lastFuncNameSubline) + lastFuncNameSubline.length());
            // 下面
            // test1
            // (a);
            if (!IS_CHECKING_C_STANDARD_5 && !contentWithoutFuncName.contains("(")) {
                int lineNo = funcNameExp.getFileLocation().getStartingLineNumber();
                String defectMsg = String.format(Locale.ROOT,
                    "The left-parenthesis '(' should always follow the function-name [%s]", funcName);
                context.add("defectType", DefectType.PARENTHESIS);
                saveDefectInstance(lineNo, cxxFileModel.getColumnNumber(funcNameExp.getFileLocation()), defectMsg, context);
                defectLineToNodeMap.put(lineNo, exp);
            }
            // Indentation of the line where the name starts is the reference: with the call line
            // indented 4, a wrapped argument is expected at column 8.
            int notSpacePos = getSpace(funcNameStartLine);
            // check param indentation indent
            int preArgCol = -1;
            int preArgLine = -1;
            // True when the previous argument spanned several lines; the next argument's column
            // then comes from its line's indent instead of its position.
            boolean isPreParamInMultiLines = false;
            List<String> processedNames = new ArrayList<>();
            IASTInitializerClause[] arguments = exp.getArguments();
            int firstParamCol = -1;
            // check params
            for (int i = 0; i < arguments.length; i++) {
                IASTInitializerClause arg = arguments[i];
                // An argument counts as on the first line when it starts on the line where the
                // function name ends.
                boolean isFirstLineParam = funcNameEndLineNo == arg.getFileLocation().getStartingLineNumber();
                List<Integer> list = checkParamWithMultLine(arg, exp, fileCodes, processedNames, preArgLine, isFirstLineParam, firstParamCol, uniqueDefectLines);
                int argLineNo = list.get(PARAM_FIRST_LINE);
                int argEndLineNo = list.get(PARAM_LAST_LINE);
                int argCol;
                // Get param column
                if (!isPreParamInMultiLines && isFirstLineParam) {
                    // first param of first line
                    argCol = list.get(PARAM_FIRST_COL);
                    // getParamPos returns -1 when the argument text occurs more than once on its
                    // line, and then the rest of this call is not checked.
                    if (argCol < 0) { // param list starting with a never used keyword.
                        return;
                    }
                } else {
                    argCol = list.get(PARAM_LINE_INDENT);
                }
                if (argCol < 0) {
                    continue;
                }
                if (argLineNo < 1) {
                    continue;
                }
                boolean inBinaryExpOrFuncCallFlag = false;
                IASTNode binaryExprOrFuncCallParent = getBinaryExprOrFuncCallParent(exp);
                if (binaryExprOrFuncCallParent != null) {
                    inBinaryExpOrFuncCallFlag = true;
                }
                // PARAM_FIRST_LINE is 0, so this branch handles the first argument only.
                if (i == PARAM_FIRST_LINE) {
                    // The first argument is checked only when nothing but whitespace precedes it
                    // on its line: with the name line indented 4, an argument at column 8 passes,
                    // while one at column 6 is reported at column 7.
                    if (getLineCode(fileCodes, argLineNo).substring(0, argCol).matches("\\s*")) {
                        if (argCol != notSpacePos + 4) {
                            String defectMsg = String.format(Locale.ROOT,
                                "Current param-line's indentation is [%d], it should be [%d] spaces.", argCol, notSpacePos + 4);
                            context = new Context();
                            context.add("FunctionCallNode", exp);
                            context.add("inBinaryExpOrFuncCall", inBinaryExpOrFuncCallFlag);
                            context.add("binaryExprOrFuncCallParent", binaryExprOrFuncCallParent);
                            context.add("defectType", DefectType.INDENT);
                            saveDefectInstance(argLineNo, argCol + 1, defectMsg, context);
                            defectLineToNodeMap.put(argLineNo, exp);
                        }
                    }
                    // The first argument's column becomes the reference both for later arguments
                    // and for the firstParamCol value shown in messages.
                    preArgLine = argLineNo;
                    preArgCol = argCol;
                    firstParamCol = argCol;
                    isPreParamInMultiLines = argLineNo != argEndLineNo;
                    processedNames.add(arg.getRawSignature());
                } else {
                    // An argument starting on a new line passes if it matches the previous
                    // reference column or the four-space indent; arguments sharing a line with the
                    // previous one are not checked for indentation.
                    if (argLineNo != preArgLine) {
                        // not equal to previous param line, clear the pre names.
                        processedNames.clear();
                        // check indent with both four spaces and the first param line.
                        if (argCol != preArgCol) {
                            // if param contains binaryExpression or FunCall exp, four spaces or
                            // aligned with first param line will maybe not fit.
                            if (argCol != notSpacePos + 4) {
                                // weather A = (a +
                                //      b + c);
                                // or
                                // A = (a +
                                // b + c);
                                boolean isAllowedCase = inBinaryExpOrFuncCallFlag && argCol == notSpacePos && argCol % 4 == 0;
                                if (!isAllowedCase) {
                                    String defectMsg = String.format(Locale.ROOT,
                                        "Current param-line's indentation is [%d], it should be [%d] spaces for indention " +
                                            "or [%d] spaces to align with first param line.",
                                        argCol, notSpacePos + 4, firstParamCol);
                                    context = new Context();
                                    context.add("FunctionCallNode", exp);
                                    context.add("inBinaryExpOrFuncCall", inBinaryExpOrFuncCallFlag);
                                    context.add("binaryExprOrFuncCallParent", binaryExprOrFuncCallParent);
                                    context.add("defectType", DefectType.INDENT);
                                    saveDefectInstance(argLineNo, argCol + 1, defectMsg, context);
                                    defectLineToNodeMap.put(argLineNo, exp);
                                }
                            }
                            // The reference column stays at the previous one even after a reported
                            // line, so one misindented line does not become the target for the
                            // next.
                            argCol = preArgCol; // LATER it will be used
                        }
                    } else {
                        argCol = preArgCol; // LATER it will be used
                        processedNames.add(arg.getRawSignature());
                    }
                    // Since this sits in the branch for arguments after the first, the ')' check
                    // runs only for calls with at least two arguments, looking at the last
                    // argument's end line.
                    if (!IS_CHECKING_C_STANDARD_5 && i == arguments.length - 1) {
                        // 例：测试
                        // B
                        // C,
                        // D
                        // 例：测试)
                        if (!(fileCodes[argEndLineNo - 1].contains(")"))) {
                            String defectMsg = "The right-parenthesis ')' should always follow the last parameter.";
                            context = new Context();
                            context.add("FunctionCallNode", exp);
                            context.add("defectType", DefectType.PARENTHESIS);
                            saveDefectInstance(argLineNo, argCol + 1, defectMsg, context);
                            defectLineToNodeMap.put(argLineNo, exp);
                        }
                    }
                    // The previous line is set to the argument's end line, so an argument starting
                    // where a multi-line argument ended is treated as sharing that line.
                    preArgLine = argEndLineNo;
                    preArgCol = argCol;
                    isPreParamInMultiLines = argLineNo != argEndLineNo;
                }
            }
        } catch (Exception e) {
            logger.error("error file: " + getCurrentFilePath());
            logger.error("failed to check inline function: " + e.getMessage());
        }
    }

    /**
     * 判断函数调用后是否紧跟解析失败的语句
     */
    boolean isProblemFunctionCall(IASTNode node) {
        // Locates the node among its parent's children; when it is not the last one, a directly
        // following IASTProblemStatement makes this return true.
        IASTNode[] brotherNodes = node.getParent().getChildren();
        int index = Arrays.asList(brotherNodes).indexOf(node);
        if (index < brotherNodes.length - 1) {
            if (brotherNodes[index + 1] instanceof IASTProblemStatement) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up the ancestors and returns the first binary expression, equals initializer or
     * enclosing call; IASTEqualsInitializer is tested before the IASTInitializer stop test, so it
     * is returned rather than ending the search, while reaching a declaration specifier,
     * statement, other initializer or declaration first gives null.
     */
    private IASTNode getBinaryExprOrFuncCallParent(IASTFunctionCallExpression funcCall) {
        IASTNode parent = funcCall.getParent();
        while (parent != null) {
            if (parent instanceof IASTBinaryExpression || parent instanceof IASTEqualsInitializer || parent instanceof IASTFunctionCallExpression) {
                return parent;
            }
            if (parent instanceof IASTDeclSpecifier || parent instanceof IASTStatement || parent instanceof IASTInitializer || parent instanceof IASTDeclaration) {
                return null;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * @param arg
     *            param of this function call
     * @param exp
     *            function Call node
     * @param fileCodes
     *            the code without comments
     * @return start line, column, end line and line indent of the param
     */
    private List<Integer> checkParamWithMultLine(IASTInitializerClause arg, IASTFunctionCallExpression exp,
        String[] fileCodes, List<String> processedName, int prevLine, boolean isFirstLineParam, int firstParamCol, Set<Integer> uniqueDefectLines) {
        // The returned list holds start line, column, end line and line indent, in the order given
        // by the PARAM_ constants.
        List<Integer> ret = new ArrayList<Integer>();
        String argName = arg.getRawSignature();
        int argLine = arg.getFileLocation().getStartingLineNumber();
        int argEndLine = arg.getFileLocation().getEndingLineNumber();
        // processedName is the caller's list, so clearing it here on a new line also resets it for
        // the caller.
        if (prevLine != argLine) {
            // if new line ,clear prev ref names
            processedName.clear();
        }
        // Every line the argument spans is passed to checkLineLength, using the 1-based line
        // numbers of the location.
        for (int iLine = argLine; iLine < argEndLine + 1; iLine++) {
            // check for every line
            String lineCode = CodeUtils.removeComment(fileCodes[iLine - 1]);
            checkLineLength(lineCode, iLine, uniqueDefectLines);
        }
        String[] argNames = CodeUtils.getLinesArray(argName);
        String name = CodeUtils.removeComment(argNames[0].trim());
        String lineCode = fileCodes[argLine - 1];

        // Earlier arguments found on the same line are removed from the text so the search does
        // not hit them, and their lengths are added to firstPos to make up for the shortened line.
        int firstPos = 0;
        for (String n : processedName) {
            // replace to avoid matching with previous reference
            lineCode = lineCode.replace(n, "");
            firstPos += n.length();
        }
        // for first line "=", "(" and function call
        int funcCallStartLine = exp.getFileLocation().getStartingLineNumber();
        String funcCall = CodeUtils.removeComment(exp.getRawSignature());
        String[] funcCallLines = CodeUtils.getLinesArray(funcCall);
        // Picks the line of the call's own comment-free text that corresponds to the argument's
        // line, using the call's start line as the base.
        String subLine = funcCallLines[argLine - funcCallStartLine];
        int funcCallStartPos = -1;
        // Only while no first-argument column is known is the position of that fragment in the
        // file line used as the lower bound for the search in getParamPos.
        if (firstParamCol == -1) {
            funcCallStartPos = fileCodes[argLine - 1].indexOf(subLine);
        }
        // Get param offest
        firstPos += getParamPos(lineCode, name, isFirstLineParam, funcCallStartPos);
        // Get param line indent
        int preIndent = getSpace(fileCodes[argLine - 1]);
        // Order must match PARAM_FIRST_LINE, PARAM_FIRST_COL, PARAM_LAST_LINE and
        // PARAM_LINE_INDENT, which the caller uses as indices.
        ret.add(argLine);
        ret.add(firstPos);
        ret.add(argEndLine);
        ret.add(preIndent);
        return ret;
    }

    private int getParamPos(String lineCode, String param, boolean isFirstLineParam, int funcCallStartPos) {
        // '=' and '(' are searched for in a copy without string literals or comments, so those
        // inside quoted text are not taken as the call's.
        String tmpCode = CodeUtils.removeComment(CodeUtils.removeStrLiteral(lineCode));
        if (isFirstLineParam) {
            // points to the first reference in this line.
            if (StringUtils.countMatches(lineCode, param) > 1) {
                return -1;
            }
            int equalPos = tmpCode.indexOf("=");
            int bracketPos = tmpCode.indexOf("(");
            // get index of '(' and '(void'
            int minPos;
            // The lower bound is the later of the call's start and the first '(' (or of the first
            // '=' and the first '(' when no call start is given); for "    y = f(x);" the call
            // starts at 8 and '(' is at 9, so x at 10 is returned.
            if (funcCallStartPos != -1) {
                minPos = Math.max(funcCallStartPos, bracketPos);
            } else {
                minPos = Math.max(equalPos, bracketPos);
            }
            int paramPos = tmpCode.indexOf(param);
            // A hit before the bound is taken as an unrelated occurrence, so the search restarts
            // just after the bound; if nothing is found there, the first occurrence is still
            // returned.
            if (paramPos < minPos) {
                int startPos = minPos + 1;
                paramPos = lineCode.indexOf(param, startPos);
                if (paramPos != -1) {
                    return lineCode.indexOf(param, startPos);
                } else { // example: const struct microcode *cfg;
                    return lineCode.indexOf(param);
                }
            }
            // get actual position of param in Code, mean current param exist in current line
            return lineCode.indexOf(param);
        } else {
            // On a continuation line where the argument text does not appear, the line's indent
            // stands in for its column.
            if (!lineCode.contains(param)) {
                // current param not exist in current line
                return getSpace(lineCode);
            }
            return lineCode.indexOf(param);
        }
    }

    /**
     * Converts a 1-based line number into an index of the line array.
     */
    private String getLineCode(String[] lineCodes, int lineNo) {
        return lineCodes[lineNo - 1];
    }

    private void checkLineLength(String lineCode, int lineNo, Set<Integer> uniqueDefectLines) {
    }

    /**
     * Counts leading whitespace characters, each tab counting as one: "\t  x" gives 3, and an
     * all-whitespace line gives its full length.
     */
    private Integer getSpace(String code) {
        int notSpacePos = 0;
        for (char c : code.toCharArray()) {
            if (!Character.isWhitespace(c)) {
                break;
            }
            notSpacePos++;
        }
        return notSpacePos;
    }

    /**
     * Saves at most one defect per line, using the fixer's description and type as message and
     * defect type; a repeated line number is ignored.
     */
    private void saveDefectInstance(int defectLine, Set<Integer> uniqueDefectLines) {
        if (uniqueDefectLines.contains(defectLine)) {
            return;
        } else {
            uniqueDefectLines.add(defectLine);
        }
        DefectInstance defectInstance = new DefectInstance();
        defectInstance.setMessage(getFixerInfo().description);
        defectInstance.setDefectType(getFixerInfo().type.toString());
        defectInstance.setMainBuggyFilePath(getCurrentFilePath());
        defectInstance.setMainBuggyLineNumber(defectLine);
        getCurrentFileDefectInstances().add(defectInstance);
    }

    /**
     * Generate Fixed defect instances
     *
     * @return fixed defect instances
     */
    private List<DefectInstance> generateFixedDefectInstances() {
        // Only the first INDENT defect of each call rewrites it; later INDENT defects of the same
        // call are left out of the result, while PARENTHESIS defects are always returned unfixed.
        List<DefectInstance> fixedInstances = new ArrayList<DefectInstance>();
        List<IASTNode> fixedFuncCalls = new ArrayList<>();
        for (DefectInstance instance : getCurrentFileDefectInstances()) {
            IASTFunctionCallExpression exp =
                (IASTFunctionCallExpression) instance.getContext().get("FunctionCallNode").get(0);
            DefectType defectType = (DefectType) instance.getContext().get("defectType").get(0);
            if (defectType == DefectType.PARENTHESIS) {
                fixedInstances.add(instance);
            }
            if (defectType != DefectType.PARENTHESIS && !fixedFuncCalls.contains(exp)) {
                fixedFuncCalls.add(exp);
                IASTInitializerClause[] params = exp.getArguments();
                int funcCallStartLine = exp.getFileLocation().getStartingLineNumber();
                Map<String, Integer> result = getFixedCodeBeforeParam(exp, params);
                // getFixedCodeBeforeParam always returns a map with exactly one entry, so the
                // first entry is the whole result.
                Map.Entry<String, Integer> ParamResult = result.entrySet().iterator().next();
                String fixedCodeBeforeParam = ParamResult.getKey();
                int leftParenthesisIndex = ParamResult.getValue();
                //计算出应有的缩进
                String paramIndent;
                // Bracket style indents to the column just after '('; four-space style takes the
                // call line's indent plus 4, but a call nested in a parent that starts on another
                // line keeps the call line's indent, so "    foo(" gives 8 spaces only when not
                // nested that way.
                if (parametersAlignmentStyle.equals("AlignOnBracket")) {
                    paramIndent = getIndentString(leftParenthesisIndex);
                } else {
                    paramIndent = CxxCodeUtils.getIndentStr(getCurrentFileLines().get(funcCallStartLine - 1));
                    if (!(boolean) instance.getContext().get("inBinaryExpOrFuncCall").get(0)) {
                        paramIndent = paramIndent + getIndentString(4);
                    } else {
                        IASTNode parent = (IASTNode) instance.getContext().get("binaryExprOrFuncCallParent").get(0);
                        if (parent != null && funcCallStartLine == parent.getFileLocation().getStartingLineNumber()) {
                            paramIndent = paramIndent + getIndentString(4);
                        }
                    }
                }
                // When the text before the first argument ends with '(' and optional whitespace
                // but not with a line break, the argument stays right after '(' and no indent is
                // added; when it ends with a line break, the indent starts the first argument's
                // line.
                if (fixedCodeBeforeParam.matches(".*\\(\\s*$") && !fixedCodeBeforeParam.endsWith(getLineBreak())) {
                    //当 '(' 后面为空白字符时，即使换行也无需加缩进
                } else {
                    fixedCodeBeforeParam = fixedCodeBeforeParam + paramIndent;
                }
                //装载处理好的形参
                List<String> paramContentList = getParamsContent(getCurrentFileLines(), params, paramIndent);
                // INDENT defects are only saved inside the argument loop, so the call has at least
                // one argument here.
                IASTNode lastParam = params[params.length - 1];
                //根据规范合理化排布
                String fixLines = fixedCodeBeforeParam + (parametersAlignmentStyle.equals("AlignOnBracket") ? getFixedLinesAlignOnBracket(paramContentList, paramIndent, lastParam)
                                        : getFixedLinesFourSpaceIndent(paramContentList, leftParenthesisIndex, lastParam, paramIndent));
                // Replaces every line from the call's first line to the last argument's end line
                // with the rebuilt text.
                CxxCodeUtils.updateRangeLine(instance, funcCallStartLine, lastParam.getFileLocation().getEndingLineNumber(), fixLines);
                instance.setFixed(true);
                instance.setStatus(FixStatus.AUTOFIX.toString());
                fixedInstances.add(instance);
            }
        }
        return fixedInstances;
    }
    //获取函数调用形参前的代码
    private Map<String, Integer> getFixedCodeBeforeParam(IASTFunctionCallExpression exp, IASTInitializerClause[] params) {
        // Collects everything from the call's first line up to the first argument, and finds the
        // column just after the '(' that follows the name.
        String lineBreak = getLineBreak();
        List<String> fileLines = getCurrentFileModel().getFileLines();
        int firstParamStartLine = params[0].getFileLocation().getStartingLineNumber();
        int preOffsetOfFirstParam = 0;
        if (firstParamStartLine > 1) {
            preOffsetOfFirstParam = perLineOffsetOfFileCode.get(firstParamStartLine - 2);
        }
        // Subtracting the offset where the first argument's line begins turns its node offset into
        // a column on that line.
        int firstParamStartIndex = params[0].getFileLocation().getNodeOffset() - preOffsetOfFirstParam;
        //获取形参前的代码
        String contentBeforeParam = "";
        int leftParenthesisIndex = -1;
        IASTExpression funcNameExp = exp.getFunctionNameExpression();
        int expStartLine = exp.getFileLocation().getStartingLineNumber();
        for (int i = expStartLine; i <= firstParamStartLine; i++) {
            if (i == firstParamStartLine) {
                // On the first argument's line only the text before it is kept, with trailing
                // whitespace removed; if the argument starts its line, this adds an empty string
                // after the preceding line break.
                contentBeforeParam += fileLines.get(i - 1).substring(0, firstParamStartIndex).replaceAll("\\s*$", "");
            } else {
                contentBeforeParam += restoreCompileStmt(fileLines.get(i - 1)) + lineBreak;
            }
            if (i == funcNameExp.getFileLocation().getEndingLineNumber()) {
                String funcName = funcNameExp.getRawSignature();
                int endIndexOfName = fileLines.get(i - 1).indexOf(funcName) + funcName.length();
                // For "    ret = foo(a," the name ends at 13 and '(' is at 13, giving 14; a
                // missing '(' gives -1 + 1, which is 0.
                leftParenthesisIndex = fileLines.get(i - 1).indexOf("(", endIndexOfName) + 1;
            }
        }
        // The index stays -1 only when the name's end line is not in the scanned range; the length
        // of the collected text is used then.
        if (leftParenthesisIndex == -1) {
            leftParenthesisIndex = contentBeforeParam.length();
        }
        //形参列表前的代码，以及'（'的坐标
        String fixedCodeBeforeParam = contentBeforeParam;
        Map<String, Integer> result = new HashMap<>();
        result.put(fixedCodeBeforeParam, leftParenthesisIndex);
        return result;
    }
    //对齐'（' 的排列
    private String getFixedLinesAlignOnBracket(List<String> paramContentList, String indent, IASTNode lastParam) {
        // The first argument follows '(' directly and every later one goes on its own line behind
        // the indent, so three pieces give "a,", indent "b,", indent "c" followed by the text
        // after the last argument.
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
        //处理最后一个形参后的代码
        fixedLines = fixedLines + getContentAfterLastParamInSameLine(lastParam);
        return fixedLines;
    }
    //获取最后一个形参后面的字符串（如']' ')' ';' ','）
    private String getContentAfterLastParamInSameLine(IASTNode lastParam) {
        // Returns what follows the last argument on its end line, such as ");" or "),".
        int lastParamEndLine = lastParam.getFileLocation().getEndingLineNumber();
        int preOffsetOfFirstParam = 0;
        if (lastParamEndLine > 1) {
            preOffsetOfFirstParam = perLineOffsetOfFileCode.get(lastParamEndLine - 2);
        }
        int lastParamStartIndex = lastParam.getFileLocation().getNodeOffset() - preOffsetOfFirstParam;
        String line = getCurrentFileModel().getFileLines().get(lastParamEndLine - 1);
        String lastParamContent = lastParam.getRawSignature();
        // For a multi-line argument the length of its final line serves as the cut point on that
        // line.
        if (lastParamContent.contains(getLineBreak())) {
            int endIndex = lastParamContent.substring(
                lastParamContent.lastIndexOf(getLineBreak()) + getLineBreak().length()).length();
            return line.substring(endIndex);
        }
        return line.substring(lastParamStartIndex + lastParamContent.length());
    }
    //对形参同一行的代码请凑一行，多行代码强制对齐缩进
    private String getFixedLinesFourSpaceIndent(List<String> paramContentList, int leftParenthesisIndex, IASTNode lastParam, String indent) {
        // Packs argument pieces greedily: prelineLength starts at the '(' column and grows by a
        // space plus each piece, and a piece that would pass 120 columns starts a new indented
        // line; with '(' at 14, "a," makes 16 and "bb," makes 20 on the same line.
        String fixedLines = "";
        int prelineLength = leftParenthesisIndex;
        String preParamLine = "";
        String contentAfterLastParam = getContentAfterLastParamInSameLine(lastParam);
        for (int i = 0; i < paramContentList.size(); i++) {
            String paramContent = paramContentList.get(i).trim();
            String[] lines = paramContent.split(getLineBreak());
            for (int j = 0; j < lines.length; j++) {
                String line = lines[j].trim();
                // A preprocessor line always goes on a line of its own and resets the running
                // length, so the next piece starts a fresh line.
                if (CxxCodeUtils.isPreCompile(line)) {
                    fixedLines = fixedLines + getLineBreak() + line;
                    prelineLength = 0;
                    preParamLine = line;
                } else if (i == 0 && j == 0 && leftParenthesisIndex + line.length() < 120) {
                    fixedLines = fixedLines + line;
                    prelineLength += line.length();
                    preParamLine = line;
                } else {
                    int lengthOfAddingThisLine;
                    if (i == paramContentList.size() - 1) {
                        // The last piece also counts the text that will follow it, so a closing
                        // ");" is kept within the 120 columns.
                        lengthOfAddingThisLine = prelineLength + 1 + line.length() + contentAfterLastParam.length();
                    } else {
                        lengthOfAddingThisLine = prelineLength + 1 + line.length();
                    }
                    // A line break is also forced after a line holding "//" or ending with a
                    // backslash, since joining the next piece onto it would put that piece inside
                    // the comment or change the continuation.
                    if (preParamLine.matches(".*//.*$") || preParamLine.trim().endsWith("\\") || lengthOfAddingThisLine > 120 || CxxCodeUtils.isPreCompile(preParamLine)) {
                        fixedLines = fixedLines + getLineBreak() + indent + line;
                        prelineLength = indent.length() + line.length();
                    } else {
                        fixedLines = fixedLines + " " + line;
                        prelineLength += 1 + line.length();
                    }
                    preParamLine = line;
                }
            }
        }
        fixedLines = fixedLines + contentAfterLastParam;
        return fixedLines;
    }
    //负载形参的代码内容
    private List<String> getParamsContent(List<String> fileLines, IASTInitializerClause[] params, String paramIndent) {
        // Builds one piece per argument: for each argument after the first, the text from the
        // previous argument's start up to this one's start, so each piece carries its trailing
        // comma and separator; the last argument is added as its raw text.
        List<String> paramContentList = new ArrayList<>();
        int preParamStartLine = 0;
        int preParamEndLine = 0;
        int preParamIndex = 0;
        for (int i = 0; i < params.length; i++) {
            IASTInitializerClause param = params[i];
            int curParamStartLine = param.getFileLocation().getStartingLineNumber();
            int preOffsetOfFirstParam = 0;
            if (curParamStartLine > 1) {
                preOffsetOfFirstParam = perLineOffsetOfFileCode.get(curParamStartLine - 2);
            }
            int curParamIndex = param.getFileLocation().getNodeOffset() - preOffsetOfFirstParam;
            if (i > 0) {
                String preParamContent;
                // When both arguments start on the same line the piece is a slice of that line
                // between their columns.
                if (curParamStartLine == preParamStartLine) {
                    preParamContent = fileLines.get(preParamStartLine - 1).substring(preParamIndex, curParamIndex);
                } else {
                    preParamContent = fileLines.get(preParamStartLine - 1).substring(preParamIndex);
                    for (int j = preParamStartLine + 1; j < curParamStartLine; j++) {
                        // Lines inside the previous argument are trimmed and re-indented, while
                        // lines between its end and the next argument, such as directives, are
                        // copied as they are.
                        if (j <= preParamEndLine) {
                            preParamContent += getLineBreak() + paramIndent + fileLines.get(j - 1).trim();
                        } else {
                            preParamContent += getLineBreak() + fileLines.get(j - 1);
                        }
                    }
                    // If the previous argument ends on the line where the current one starts, the
                    // text before the current argument is trimmed and re-indented as well.
                    if (preParamEndLine == curParamStartLine) {
                        preParamContent += getLineBreak() + paramIndent + fileLines.get(curParamStartLine - 1).substring(0, curParamIndex).trim();
                    } else {
                        preParamContent += getLineBreak() + fileLines.get(curParamStartLine - 1).substring(0, curParamIndex);
                    }
                }
                //形参间除第一行外加上缩进
                paramContentList.add(restoreCompileStmt(preParamContent));
            }
            preParamStartLine = curParamStartLine;
            preParamEndLine = param.getFileLocation().getEndingLineNumber();
            preParamIndex = curParamIndex;
            //最后一个形参加入形参列表
            if (i == params.length - 1) {
                String paramContent = param.getRawSignature();
                paramContentList.add(restoreCompileStmt(paramContent));
            }
        }
        return paramContentList;
    }
    //恢复'\n#if'等宏指令
    private String restoreCompileStmt(String code) {
        // Drops the "//" in front of #if, #else, #elif and #endif, keeping the whitespace captured
        // before it; "////#if" becomes "//#if".
        return code.replaceAll("(\\s*)//(#if|#else|#elif|#endif|//#if|//#else|//#elif|//#endif)", "$1$2");
    }

    /**
     * get return Indent String with specified length
     */
    private String getIndentString(Integer indentLength) {
        // Builds a string of indentLength spaces by replacing the '\0' characters of a new array,
        // so 4 gives four spaces.
        return new String(new char[indentLength]).replace("\0", " ");
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The info is built once and cached in the inherited fixerInfo field; later calls return
        // the same object.
        if (fixerInfo != null) {
            return fixerInfo;
        }
        FixerInfo info = new FixerInfo();
        info.type = DefectFixerType4C.C_RULE_ID_FUNCTION_PARAM_ALIGN;
        info.description
            = "The parameter list should be aligned appropriately when the parameter list requires a line break.";
        fixerInfo = info;
        return fixerInfo;
    }
}
