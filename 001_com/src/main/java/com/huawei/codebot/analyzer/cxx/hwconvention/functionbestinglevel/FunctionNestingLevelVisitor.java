/*
 * Reports control statements nested deeper than a configurable limit inside C/C++ function
 * definitions. A declaration visitor hands each function body to a recursive walk that carries the
 * current depth. The depth rises by one at each do, for, while, try, switch or if that is not an
 * else-if. The first statement past the limit on a path is reported with its depth and function
 * name, and the walk goes no deeper there. The limit is re-read from rule options before each
 * file, and a per-file set of lines keeps a line from being reported twice.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.functionbestinglevel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTryBlockStatement;

/**
 * The nesting of code blocks within a function cannot exceed four levels.<br>
 * Example of Noncompliance:
 * <pre>{@code 
 * switch(A)
 * {
 * case 0:
 *     if(B)
 *     {
 *         for(int i=0;i<num;i++)
 *         {
 *             if(C) // violates the rule
 *             {
 *                 ...
 *             }
 *         }
 *     }
 * }    
 * }</pre>    
 */
public class FunctionNestingLevelVisitor extends CxxGenericDefectFixer {
    /**
     * At least one of these must occur, as a plain substring, in a too-deep statement's text
     * before it is reported.
     */
    static List<String> keyWords = new ArrayList<>();

    static {
        keyWords.add("if");
        keyWords.add("do");
        keyWords.add("while");
        keyWords.add("for");
        keyWords.add("try");
        keyWords.add("switch");
        keyWords.add("case");
    }

    /**
     * Appended to the description and filled with the depth reached and the function name.
     */
    private static final String EXTRA_MESSAGE = "Function nesting depth is %d. Function name is : %s .";
    /**
     * Recognises 'else' followed by whitespace and 'if' on an if statement's first line.
     */
    private static final Pattern ELSE_IF_PATTERN = Pattern.compile("else\\s+if");
    /**
     * Defaults to 4 when no local or global max_nesting_level option is set;
     * detectDefectsForFileModel reloads it for every file.
     */
    private static int maxNestingLevel = CXXRuleOptions
            .getLocalOrGlobalOptionAsInteger(DefectFixerType4C.C_RULE_ID_FUNCTION_NESTING_LEVEL.name(),
                    "max_nesting_level", 4);
    /**
     * Lines already reported in the current file; cleared in create.
     */
    private Set<Integer> invalidLineSet = new HashSet<>();
    private CxxFileModel cxxFileModel;
    
    private void create(CxxFileModel fileModel) {
        this.cxxFileModel=fileModel;
        invalidLineSet.clear();
        List<String> fileContent = fileModel.getFileLines();
        // Declarations at every depth are visited, so functions defined inside classes or
        // namespaces are checked too.
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                checkFunction(declaration, fileContent);
                return PROCESS_CONTINUE;
            }
        });
    }

    private void checkFunction(IASTDeclaration declaration, List<String> fileContent) {
        // Definitions that may hold parse errors are skipped.
        if (declaration instanceof IASTFunctionDefinition && !CxxCodeUtils.mayParseError(declaration)) {
            IASTStatement functionBody = ((IASTFunctionDefinition) declaration).getBody();
            if (functionBody != null) {
                // The body starts at level 1, so with a limit of 4, a switch, if and for stacked
                // inside it reach 2, 3 and 4, and an if within those reaches 5 and is reported.
                checkNode(functionBody, 1,
                        ((IASTFunctionDefinition) declaration).getDeclarator().getName().toString(), fileContent);
            }
        }
    }

    private void addOneViolationItem(Integer line, int column, String extra) {
        // Only the first violation on a line is saved, even when several statements start there.
        if (!invalidLineSet.contains(line)) {
            invalidLineSet.add(Integer.valueOf(line));
            String defectMsg = getFixerInfo().getDescription() + extra;
            saveDefectInstance(line, column, defectMsg);
        }
    }

    private void checkNode(IASTNode parent, int level, String funcName, List<String> fileContent) {
        // n is this node's level and is passed down by value, so sibling subtrees never affect
        // each other's depth.
        int n = level;
        if (isControlStatement(parent, fileContent)) {
            n++;
            if (n > maxNestingLevel) {
                // If the text has none of the keywords, the walk continues into the children at
                // the raised level instead of reporting.
                if (containKeyWords(parent.getRawSignature())) {
                    int column = cxxFileModel.getColumnNumber(parent.getFileLocation());
                    addOneViolationItem(parent.getFileLocation().getStartingLineNumber(), column,
                            String.format(Locale.ROOT, EXTRA_MESSAGE, n, funcName));
                    // Returning here means statements inside a reported one are not reported
                    // separately.
                    return;
                }
            }
        }
        IASTNode[] nodes = parent.getChildren();
        for (IASTNode node : nodes) {
            checkNode(node, n, funcName, fileContent);
        }
    }

    private boolean isControlStatement(IASTNode node, List<String> fileContent) {
        return node instanceof IASTDoStatement || node instanceof IASTForStatement
                || node instanceof IASTWhileStatement || isIfStatement(node, fileContent)
                || node instanceof ICPPASTTryBlockStatement || node instanceof IASTSwitchStatement;
    }

    /**
     * An else-if adds no nesting: in 'if (a) {} else if (b) { if (c) {} }' the chained if stays at
     * the outer if's level, so 'if (c)' is just one level below the outer if.
     */
    private boolean isIfStatement(IASTNode node, List<String> fileContent) {
        if (node instanceof IASTIfStatement) {
            IASTIfStatement nodeMod = (IASTIfStatement) node;
            // Line numbers are 1-based, hence the minus one.
            String nodeStartLineSignature = fileContent.get(nodeMod.getFileLocation().getStartingLineNumber() - 1);
            int lineNum = nodeMod.getFileLocation().getStartingLineNumber();
            // The previous source line, or empty for an if on the first line.
            String lastValidCode = lineNum >= 2 ? fileContent.get(lineNum - 2).trim() : "";
            String lastLine = lastValidCode;
            while (lastValidCode.startsWith("//") || lastValidCode.startsWith("/*")) {
                lastValidCode = lineNum >= 2 ? fileContent.get(lineNum - 2).trim() : "";
                lineNum--;
            }
            // Counted unless the if's line holds 'else' then 'if', or it begins with 'if' while
            // the previous code line ends with 'else' or the line just above begins with
            // '//#else'.
            if (!ELSE_IF_PATTERN.matcher(nodeStartLineSignature).find()
                    && !((nodeStartLineSignature.trim().startsWith("if"))
                            && (lastValidCode.endsWith("else") || lastLine.startsWith("//#else")))) {
                return true;
            }
        }
        return false;
    }

    private boolean containKeyWords(String text) {
        for (String keyWord : keyWords) {
            if (text.contains(keyWord)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Re-read per file so that option values in effect at that point apply.
        maxNestingLevel = CXXRuleOptions
                .getLocalOrGlobalOptionAsInteger(DefectFixerType4C.C_RULE_ID_FUNCTION_NESTING_LEVEL.name(),
                        "max_nesting_level", 4);
        create(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created once and cached in the inherited field.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_FUNCTION_NESTING_LEVEL;
            fixerInfo.description = "Avoid nesting a code block more than four times within a function.";
        }
        return fixerInfo;
    }

}
