package com.huawei.codebot.analyzer.cxx.hwconvention.functionlikemacro;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IMacroBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation statements of function-like macros that
 * contain multiple statements must be placed in a {@code do-while(0)}.
 * Macros whose body cannot be parsed, or that contain break or continue, are skipped.<br>
 * Example of Noncompliance:<br>
 * <pre>{@code
 * #define FUNC(x) \
 *      x = x+1; \
 *      if (x) \
 *           y=y+1; \
 *      else \
 *           y=y-1;
 * }</pre>Correct example:
 * <pre>{@code
 * #define FUNC(x) \
 *  do { \
 *      x = x+1; \
 *      if (x) \
 *           y=y+1; \
 *      else \
 *           y=y-1; \
 *  } while(0)}</pre>
 */
public class MultiStatementFunctionInMacroFixer extends CxxGenericDefectFixer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MultiStatementFunctionInMacroFixer.class);
    private static final String LINE_SEPARATOR = System.lineSeparator();
    private CxxFileModel cxxFileModel = null;

    /**
     * Detect a defectWarning.
     *
     * @param cxxFileModel CxxFileModel.
     * @return The list of detected defects.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel cxxFileModel) {
        this.cxxFileModel = cxxFileModel;
        check(cxxFileModel);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fileModel) {
        IASTPreprocessorMacroDefinition[] macroDefinitions = fileModel.getAstTranlationUnit().getMacroDefinitions();
        String filePath = fileModel.getFilePath();
        for (IASTPreprocessorMacroDefinition ele : macroDefinitions) {
            int lineNo = ele.getFileLocation().getStartingLineNumber();
            int endNo = ele.getFileLocation().getEndingLineNumber();
            // Only #defines that span several lines and contain a semicolon are candidates, so
            // one-line macros are never reported.
            if (lineNo != endNo && ele.getRawSignature().contains(";")) {
                if (ele.getName().getBinding() instanceof IMacroBinding) {
                    IMacroBinding iMacroBinding = (IMacroBinding) ele.getName().getBinding();
                    if (iMacroBinding.isFunctionStyle()) {
                        String eleCon = ele.getExpansion();
                        // Text after the first semicolon. If it is blank, the body holds a single
                        // statement; for example 'x = 1;' gives ''. With no semicolon at all,
                        // indexOf returns -1 and the whole expansion is kept.
                        String strCon = eleCon.substring(eleCon.indexOf(";") + 1, eleCon.length());
                        if (!StringUtils.isBlank(strCon)) {
                            StringBuilder stringBuilder = new StringBuilder();
                            // The expansion is parsed as the body of a throwaway function. A
                            // closing ';' is added unless the expansion already ends in ';' or
                            // '}', so 'a = 1; b = 2' becomes 'void main(){a = 1; b = 2;}'.
                            stringBuilder.append("void main(){").append(eleCon);
                            if (!(eleCon.trim().endsWith(";") || eleCon.trim().endsWith("}"))) {
                                stringBuilder.append(";}");
                            } else {
                                stringBuilder.append("}");
                            }
                            // Parsed as a separate unit, using the file's path and extension,
                            // apart from the file's own tree.
                            IASTTranslationUnit macroTu = CxxCodeAnalyzer.createTranslationUnit(filePath,
                                    FilenameUtils.getExtension(filePath),
                                    stringBuilder.toString(), false);
                            // Any parse problem anywhere in that unit skips the macro without a
                            // report.
                            if (hasProblemNode(macroTu)) {
                                continue;
                            }
                            // The defect is placed on the #define line, at the column of the macro
                            // name.
                            int columnNo = fileModel.getColumnNumber(ele.getName().getFileLocation());
                            checkTu(macroTu, lineNo, columnNo, ele);
                        }
                    }
                }
            }
        }

    }

    /**
     * Breadth-first walk over the whole tree that stops at the first IASTProblem.
     */
    private boolean hasProblemNode(IASTNode node) {
        Deque<IASTNode> queue = new LinkedList<>();
        queue.addLast(node);
        while (!queue.isEmpty()) {
            IASTNode parentNode = queue.pollFirst();
            if (parentNode instanceof IASTProblem) {
                return true;
            }
            for (IASTNode child : parentNode.getChildren()) {
                queue.addLast(child);
            }
        }
        return false;
    }

    private void checkTu(IASTTranslationUnit macroTu, int lineNo, int columnNo, IASTPreprocessorMacroDefinition ele) {
        IASTNode[] nodes = macroTu.getChildren();
        if (nodes.length > 0 && nodes[0] instanceof IASTFunctionDefinition) {
            IASTFunctionDefinition functionDefinition = ((IASTFunctionDefinition)nodes[0]);
            // A plain text test, so these words anywhere, even inside a longer identifier, skip
            // the macro. Inside do-while(0), a break or continue would bind to that loop instead
            // of an enclosing loop or switch at the call site.
            if (functionDefinition.getRawSignature().contains("break") ||
                functionDefinition.getRawSignature().contains("continue")) {
                return;
            }
            compoundSta(functionDefinition.getBody(), lineNo, columnNo, ele);
        }
    }

    private void compoundSta(IASTNode node, int lineNo, int columnNo, IASTPreprocessorMacroDefinition ele) {
        if ((node instanceof IASTCompoundStatement)) {
            IASTStatement[] statements = ((IASTCompoundStatement)node).getStatements();
            // Two or more top-level statements are reported, except when the block's text is
            // exactly its first statement, a declaration, inside braces.
            if (statements.length > 1) {
                if (statements[0] instanceof IASTDeclarationStatement &&
                    node.getRawSignature().equals("{" + statements[0].getRawSignature() + "}")) {
                    return;
                }
                String defectMsg = getFixerInfo().description;
                Context context = new Context();
                // The macro node is kept so generateFixCode can rebuild its lines. Warnings
                // without it get no fix.
                context.add("node", ele);
                saveDefectInstance(lineNo, columnNo, defectMsg, context);
            }
            // A body that is one block is descended into. '{ x++; y++; }' parses as one compound
            // holding two statements and is reported, so wrapping in braces alone does not satisfy
            // the rule.
            if (statements.length == 1) {
                IASTStatement statementFirst = statements[0];
                if (statementFirst instanceof IASTCompoundStatement) {
                    compoundSta(statementFirst, lineNo, columnNo, ele);
                }
            }
        }
    }

    /**
     * Repairs the specified defectWarning.
     * <p>
     * Multiple lines of code need to be wrapped with {@code do { ... } while (0)}.
     *
     * @param defectWarning defect warning.
     */
    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        if (!defectWarning.getContext().containsKey("node")) {
            return;
        }
        IASTPreprocessorMacroDefinition node = (IASTPreprocessorMacroDefinition)defectWarning.getContext().get("node")
                .get(0);
        List<String> lines = getCurrentFileModel().getFileLines();
        StringBuilder stringBuffer = new StringBuilder();
        int startLine = node.getFileLocation().getStartingLineNumber();
        // When the expansion starts on a later line than the #define, whole lines are wrapped.
        // Otherwise 'do' has to be inserted partway along the #define line.
        int expansionStartLine = node.getExpansionLocation().getStartingLineNumber();
        int expansionEndLine = node.getExpansionLocation().getEndingLineNumber();
        defectWarning.setFixDesc("Wrap with do-while(0)");
        String fixedLineContent = "";
        if (startLine != expansionStartLine) {
            fixedLineContent = genFixLineNewLine(expansionStartLine, expansionEndLine, lines, stringBuffer);
        } else {
            fixedLineContent = genFixLine(expansionStartLine, expansionEndLine, lines, stringBuffer, node);
        }
        // The rebuilt text covers every expansion line, so the lines after the first are removed
        // and the first line is replaced by that text.
        if (expansionEndLine > expansionStartLine) {
            CxxCodeUtils.deleteLines(defectWarning, expansionStartLine + 1, expansionEndLine);
        }
        CxxCodeUtils.updateLine(defectWarning, expansionStartLine, fixedLineContent);
    }

    private String genFixLineNewLine(int expansionStartLine, int expansionEndLine, List<String> lines,
                                     StringBuilder stringBuffer) {
        // The body counts as braced when its first line opens with '{' and its last line,
        // ignoring a trailing backslash, ends with '}'.
        boolean braced = lines.get(expansionStartLine - 1).trim().startsWith("{")
                && StringUtils.removeEnd(lines.get(expansionEndLine - 1).trim(), "\\").trim().endsWith("}");
        // i is a 0-based index running from expansionStartLine - 1 to expansionEndLine - 1.
        for (int i = expansionStartLine - 1; i < expansionEndLine; i++) {
            String line = lines.get(i);
            if (i == expansionStartLine - 1) {
                // A braced body only needs 'do ' in front. Otherwise a 'do {
                // \' line is added above it to open a new block.
                if (!braced) {
                    stringBuffer.append("do { \\").append(LINE_SEPARATOR);
                } else {
                    stringBuffer.append("do ");
                }
            }
            if (i == expansionEndLine - 1) {
                // If the body is braced, ' while (0)' follows the last line, on a new
                // line when that line ends with a backslash. Otherwise a '} while (0)' line closes
                // the brace added above.
                if (!braced) {
                    stringBuffer.append(line).append(" \\").append(LINE_SEPARATOR).append("} while (0)");
                } else {
                    if (line.trim().endsWith("\\")) {
                        stringBuffer.append(line).append(LINE_SEPARATOR).append(" while (0)");
                    } else {
                        stringBuffer.append(line).append(" while (0)");
                    }
                }
            } else {
                stringBuffer.append(line).append(LINE_SEPARATOR);
            }
        }
        return stringBuffer.toString();
    }

    private String genFixLine(int expansionStartLine, int expansionEndLine, List<String> lines,
                              StringBuilder stringBuffer, IASTPreprocessorMacroDefinition node) {
        // The first five or fewer characters of the expansion locate where the body starts on the
        // #define line, and the first occurrence after the parameter list is taken. For '#define F(x) x = x+1; \' the key 'x
        // = x' is found at index 13, giving '#define F(x) do { \' with the body moved to the next
        // line.
        String subExpansion = node.getExpansion().substring(0, Math.min(5, node.getExpansion().length()));
        boolean containsBraces = false;
        for (int i = expansionStartLine - 1; i < expansionEndLine; i++) {
            String line = lines.get(i);
            if (i == expansionStartLine - 1) { // 第一行只需要添加do
                int index = line.indexOf(subExpansion, line.indexOf(")") + 1);
                // If the key is not found, the first '{' is used instead and the body is treated
                // as already braced. That flag also decides the form of the last line. Failing
                // both, the body is taken to start after the parameter list.
                if (index < 0) {
                    index = line.indexOf("{");
                    containsBraces = index >= 0;
                    if (index < 0) {
                        index = line.indexOf(")") + 1;
                    }
                }
                if (index >= 0) {
                    String newString = "";
                    if (containsBraces) {
                        newString = "do ";
                    } else {
                        newString = "do { \\\n    ";
                    }
                    newString = line.substring(0, index) + newString + line.substring(index, line.length());
                    stringBuffer.append(newString).append(LINE_SEPARATOR);
                }
            } else if (i == expansionEndLine - 1) { // 最后一行只需要添加while(0)
                // A braced body gets ' while (0)' after its own closing line. Otherwise a '} while
                // (0)' line closes the 'do {' inserted on the first line.
                if (containsBraces) {
                    if (line.trim().endsWith("\\")) {
                        stringBuffer.append(line).append(LINE_SEPARATOR).append(" while (0)").append(LINE_SEPARATOR);
                    } else {
                        stringBuffer.append(line).append(" while (0)").append(LINE_SEPARATOR);
                    }
                } else {
                    stringBuffer.append(line).append(" \\").append(LINE_SEPARATOR).append("} while (0)");
                }
            } else { // 其它行无需处理
                stringBuffer.append(line).append(LINE_SEPARATOR);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Get defect fixer information.
     *
     * @return The Fixer information.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_DEFINE_MULTILINE;
            fixerInfo.description =
                "Implementation statements of function-like macros that "
                    + "contain multiple statements must be placed in a do-while(0).";
        }
        return fixerInfo;
    }

}
