/*
 * Detects calls to configured obsolete functions in C++ code and rewrites them to their mapped
 * replacements. The constructor loads the old-to-new name map from the ObsoleteFuncFixerConfig
 * singleton. detectDefectsForFileModel walks the AST and records each call whose callee text is a
 * map key, keeping that name in the defect context. generateFixCode later reads the name back,
 * rewrites the buggy line with replaceFuncName and updates the defect. isFixReasonable then checks
 * the line at that number.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.obsoletefunc;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionCallExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 已过时API禁止使用
 */
@Deprecated
public class ObsoleteFuncFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(ObsoleteFuncFixer.class);

    /**
     * Maps each obsolete function name to its replacement; the constructor replaces this initial
     * empty map.
     */
    private HashMap<String, String> obsoleteFuncFixPatterns = new HashMap<>();

    public HashMap<String, String> getObsoleteFuncFixPatterns() {
        return obsoleteFuncFixPatterns;
    }

    public ObsoleteFuncFixer() throws CodeBotRuntimeException {
        obsoleteFuncFixPatterns = ObsoleteFuncFixerConfig.get().getObsoleteFuncFixPatterns();
    }


    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        // A fix is tried only when exactly one name was recorded under obsoleteFuncName.
        if (defectWarning.getContext().containsKey("obsoleteFuncName")) {
            List<Object> funcs = defectWarning.getContext().get("obsoleteFuncName");
            if (funcs != null && funcs.size() == 1) {
                String funcName = (String) funcs.get(0);

                String fixLine = null;
                if (fixLine == null) {
                    // The mapped value replaces the function name within the buggy line. With no
                    // mapping, the defect stays unfixed.
                    String newFuncName = obsoleteFuncFixPatterns.get(funcName);
                    if (newFuncName != null) {
                        fixLine = replaceFuncName(defectWarning, funcName, newFuncName);
                    }
                }
                // On success the fix points at the same file and line as the defect, and the
                // rewritten text replaces that line.
                if (fixLine != null) {
                    defectWarning.setFixed(true);
                    defectWarning.setStatus(FixStatus.AUTOFIX.toString());
                    defectWarning.setMainFixedFilePath(defectWarning.getMainBuggyFilePath());
                    defectWarning.setMainFixedLineNumber(defectWarning.getMainBuggyLineNumber());
                    CxxCodeUtils.updateLine(defectWarning, defectWarning.getMainBuggyLineNumber(), fixLine);
                }
            }
        }
    }

    private String replaceFuncName(DefectInstance defect, String oldName, String newName) {
        List<String> lines = null;
        try {
            // The source lines are reloaded from the defect's file; a read failure returns null,
            // which leaves the defect unfixed.
            this.holdOriginalFileLines(defect.getMainBuggyFilePath());
            lines = this.getCurrentFileLines();
        } catch (CodeBotFileException e) {
            logger.error("Fail to load file lines: " + defect.getMainBuggyFilePath());
            return null;
        }
        if (lines == null) {
            return null;
        }
        // Defect line numbers are 1-based while the list index is 0-based.
        String line = lines.get((int) defect.getMainBuggyLineNumber() - 1);
        // A name is replaced only when it is not preceded by a word character or colon and is
        // followed by optional spaces and an opening parenthesis. With foo mapped to bar, x = foo
        // (1) + myfoo(2) + ns::foo(3); becomes x = bar (1) + myfoo(2) + ns::foo(3);. The quote
        // calls keep regex characters in either name literal.
        String newLine = line.replaceAll("(?<![\\w:])" + Pattern.quote(oldName) + "(?=\\s*\\()",
                Matcher.quoteReplacement(newName));
        // null tells generateFixCode that nothing matched, so no change is made.
        return newLine.equals(line) ? null : newLine;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // With no configured names nothing can match, and null rather than an empty list is
        // returned.
        if (obsoleteFuncFixPatterns == null || obsoleteFuncFixPatterns.size() == 0) {
            return null;
        }
        String buggyFilePath = fileModel.getFilePath();
        List<DefectInstance> defectInstances = new ArrayList<>();
        IASTTranslationUnit cppAST = fileModel.getAstTranlationUnit();
        cppAST.accept(new ASTVisitor() {
            {
                shouldVisitExpressions = true;
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                if (expression instanceof CPPASTFunctionCallExpression) {
                    CPPASTFunctionCallExpression fcExpression = (CPPASTFunctionCallExpression) expression;
                    // The raw source text of the callee is compared, so obj.foo() or ns::foo()
                    // matches only a key spelled exactly that way.
                    String funcName = fcExpression.getFunctionNameExpression().getRawSignature();
                    int lineNumber = fcExpression.getFileLocation().getStartingLineNumber();

                    if (obsoleteFuncFixPatterns.containsKey(funcName)) {
                        DefectInstance defectInstance = new DefectInstance();
                        defectInstance.setDefectType(DefectFixerType4C.OBSOLETE_FUNC.toString());
                        defectInstance.setMessage("已废弃API禁止使用(根据用户自定义配置信息进行已废弃API的自动更新适配)");
                        defectInstance.setMainBuggyFilePath(buggyFilePath);
                        defectInstance.setMainBuggyLineNumber(lineNumber);
                        defectInstance.getContext().add("obsoleteFuncName", funcName);
                        defectInstances.add(defectInstance);
                    }
                    // Children of every call are visited too, so in f(g()) a call to g is checked.
                    return ASTVisitor.PROCESS_CONTINUE;
                }
                return super.visit(expression);
            }
        });

        return defectInstances;
    }

    @Override
    public boolean isFixReasonable(DefectInstance fixedDefect) {
        List<String> fileLines = null;
        try {
            // If the file cannot be loaded, fileLines stays null and the fix is rejected below.
            this.holdOriginalFileLines(fixedDefect.getMainBuggyFilePath());
            fileLines = this.getCurrentFileLines();
        } catch (CodeBotFileException e) {
            logger.error("Fail to load file lines: " + fixedDefect.getMainBuggyFilePath());
            logger.error("CodeBotFileException: " + e.getMessage());
        }
        if (fileLines == null) {
            logger.error("Fail to check if the fix is reasonable: " + fixedDefect.toString());
            return false;
        }
        String fixedLine = fileLines.get((int) fixedDefect.getMainBuggyLineNumber() - 1);
        String tmpFixedLine = fixedLine.trim();
        // A line that ends in a semicolon and holds another one earlier, such as a(); b();, is
        // rejected; for (i = 0; i < n; i++) ends in a parenthesis and passes.
        if (tmpFixedLine.endsWith(";")) {
            String intraFixedFile = tmpFixedLine.substring(0, tmpFixedLine.length() - 1);
            if (intraFixedFile.contains(";")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in fixerInfo.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.OBSOLETE_FUNC;
            info.description = "已过时API禁止使用(根据用户自定义配置信息进行已废弃API的自动更新适配)";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
