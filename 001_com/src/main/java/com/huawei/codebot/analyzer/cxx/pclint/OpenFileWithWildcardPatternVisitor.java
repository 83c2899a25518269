/*
 * Reports open and fopen calls whose path contains a regex metacharacter but matches no file on
 * disk. One visitor walks every expression in the file. String literals assigned to or
 * initializing a variable are stored in a name-to-text map, and a later call whose first argument
 * is such a variable reads its text from that map. A path holding a wildcard is split into a
 * directory and a regex, and the directory is listed. If no regular file name fully matches the
 * regex, the call is saved as a defect.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;

public class OpenFileWithWildcardPatternVisitor extends CxxGenericDefectFixer {

    /**
     * If any one of these appears, the path is treated as a pattern. Backslash is included, so a
     * Windows path such as C:\dir\file.txt also goes through the pattern check.
     */
    private final List<String> wildcards = Arrays.asList("?", "*", "+", "(", ")", "$", "[", "]", "{", "}", "|", "^", "\\");
    static final Pattern LINUX_PATH = Pattern.compile("^/(\\w+/?)*$");
    static final Pattern WINDOWS_PATH = Pattern.compile("([a-zA-Z]:(?:/[ws]+)*/[ws]+.w+)");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            // The map is shared by the whole traversal of one file and is keyed by name without
            // scope. A later assignment overwrites an earlier one, and only assignments visited
            // before the call are seen.
            Map<String, String> pathVariables;
            {
                shouldVisitExpressions = true;
                pathVariables = new HashMap<>();
            }

            @Override
            public int visit(IASTExpression expression) {
                visitExpression(expression, pathVariables);
                return PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void visitExpression(IASTExpression expression, Map<String, String> pathVariables) {

        if (expression instanceof IASTLiteralExpression) {
            String path = unquote(expression.toString());
            // This is the initializer case, as in const char *p = "a.*"; the literal's parent is
            // the initializer and its grandparent is the declarator that names p.
            if (expression.getParent() instanceof IASTInitializer && expression.getParent().getParent() instanceof IASTDeclarator) {
                String variable = ((IASTDeclarator) expression.getParent().getParent()).getName().toString();
                pathVariables.put(variable, path);
            } else if (expression.getParent() instanceof IASTBinaryExpression && ((IASTBinaryExpression) expression.getParent()).getOperator() == IASTBinaryExpression.op_assign) {
                String variable = ((IASTBinaryExpression) expression.getParent()).getOperand1().getRawSignature();
                pathVariables.put(variable, path);
            }
        }

        if (expression instanceof IASTFunctionCallExpression) {
            String functionName = ((IASTFunctionCallExpression) expression).getFunctionNameExpression().getRawSignature();
            // The callee is matched on its exact raw text, so ::open or std::fopen are not
            // checked.
            if (functionName.equals("open") || functionName.equals("fopen")) {
                IASTNode pathNode = ((IASTFunctionCallExpression) expression).getArguments()[0];
                String path = pathNode.getRawSignature();
                // A literal is unquoted, and a recorded variable is replaced by its text. Any
                // other argument keeps its own raw source text as the path.
                if (pathNode instanceof IASTLiteralExpression) {
                    path = unquote(pathNode.toString());
                } else if (pathVariables.containsKey(path)) {
                    path = pathVariables.get(path);
                }

                boolean hasWildcard = false;
                for (String wildcard: wildcards) {
                    if (path.contains(wildcard)) {
                        hasWildcard = true;
                        break;
                    }
                }

                if (hasWildcard) {
                    // The path is split at the last backslash or slash: dir\a* gives directory "dir\" and
                    // pattern "a*". With no separator, lastIndexOf is -1, the directory is empty,
                    // and the whole path becomes the pattern.
                    int separator = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
                    String filepath = path.substring(0, separator + 1);
                    // A remainder that is not a valid regex is not checked.
                    Pattern filePattern;
                    try {
                        filePattern = Pattern.compile(path.substring(separator + 1));
                    } catch (PatternSyntaxException e) {
                        return;
                    }

                    // A relative directory is resolved against the process's working directory.
                    // When it is missing or cannot be listed, the list is empty, so the call is
                    // reported.
                    List<String> fileNames = getFileNames(filepath);
                    for (String file : fileNames) {
                        // matches() needs the whole file name to match: for logs/a.* the regex a.*
                        // accepts a.txt, and one match is enough to report nothing.
                        if (filePattern.matcher(file).matches()) { return; }
                    }
                    saveDefectInstance(expression.getFileLocation().getStartingLineNumber(), getFixerInfo().getDescription());
                }

            }
        }
    }

    /**
     * Collects the names of regular files only; subdirectories are left out.
     */
    private List<String> getFileNames(String filePath) {
        List<String> files = new ArrayList<>();
        File dir = new File(filePath);
        if (!dir.exists()) { return files; }
        File[] listFiles = dir.listFiles();
        if (listFiles == null) { return files; }
        for (File listFile : listFiles) { if (listFile.isFile()) { files.add(listFile.getName()); } }
        return files;
    }

    private static String unquote(String text) {
        // Strips one pair of surrounding double quotes: "\"a*\"" becomes a*. Text shorter than two
        // characters, or not quoted at both ends, is returned unchanged.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            final FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_OPEN_FILE_WITH_WILDCARD;
            info.description = "file opened with a wildcard pattern that matches no file.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
