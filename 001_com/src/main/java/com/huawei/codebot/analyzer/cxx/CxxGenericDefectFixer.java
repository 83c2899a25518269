/*
 * Runs C/C++ defect detection over a list of files and optionally applies fixes, leaving the
 * actual rule to subclasses through detectDefectsForFileModel. For each file,
 * detectDefectsForAllFiles stores the charset, path, line break, lines and parsed model as
 * per-file state on the fixer. It then calls detectDefectsForSingleFile, which hands that stored
 * model to the subclass, so the setters must run first. Found defects are collected, auto-fixed
 * unless only checking, and optionally written out per file; the whole list is then filtered by
 * verifyWarning. fixDefectsByCallExistedFixer lets one fixer rerun another on in-memory content,
 * and isRealBinaryExpression helps rules reject expressions that CDT reads as comparisons across
 * template angle brackets.
 */
package com.huawei.codebot.analyzer.cxx;

import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.framework.utils.OutPutUtil;
import com.contrastsecurity.sarif.Result;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CxxGenericDefectFixer extends GenericDefectFixer {
    
    private static final Logger logger = LoggerFactory.getLogger(CxxGenericDefectFixer.class);
    
    /**
     * Read once when the class loads, so option changes made later are not seen through these
     * constants.
     */
    protected static final boolean IS_CHECKING_C_STANDARD_5 = CXXRuleOptions.isCheckingC5();
    protected static final boolean IS_CHECKING_CPP_STANDARD_5 = CXXRuleOptions.isCheckingCPP5();
    
    /**
     * Holds one file's model at a time; detectDefectsForSingleFile reads this instead of its
     * arguments.
     */
    private CxxFileModel currentFileModel;
    
    /**
     * detect defects for a single file with file model
     *
     * @param fileModel
     * @return
     * @throws CodeBotRuntimeException
     */
    public abstract List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException;
    
    /**
     * Check whether an expression is a real binary expression
     * For example, in this expression "a<b, d >c" "b, d >c" will be identified a
     * binary expression by CDT, but it's not a binary expression acturally
     *
     * @param binaryExpression
     * @param lines
     * @return
     */
    public static boolean isRealBinaryExpression(IASTBinaryExpression binaryExpression, List<String> lines) {
        // Without source lines the text around the expression cannot be checked, so it is treated
        // as not real.
        if (lines == null || lines.size() <= 0) {
            return false;
        }
        if (binaryExpression.getOperand1() == null || binaryExpression.getOperand2() == null) {
            return false;
        }
        int operator = binaryExpression.getOperator();
        // Only <, >, << and >> can be mistaken for template angle brackets; any other operator is
        // accepted at once.
        if (operator != IASTBinaryExpression.op_lessThan && operator != IASTBinaryExpression.op_greaterThan
                && operator != IASTBinaryExpression.op_shiftRight && operator != IASTBinaryExpression.op_shiftLeft) {
            return true;
        }
        
        String leftOperand = binaryExpression.getOperand1().getRawSignature();
        String rightOperand = binaryExpression.getOperand2().getRawSignature();
        // An operand that itself holds the matching bracket marks the expression as template text.
        if (isGreaterOrLess(operator, leftOperand, rightOperand)) {
            return false;
        }
        
        // CDT line numbers start at 1, hence the minus one; only the starting line is examined,
        // and indexOf takes the first match on it.
        String line = lines.get(binaryExpression.getFileLocation().getStartingLineNumber() - 1);
        String binaryExprText = binaryExpression.getRawSignature();
        // For "a<b, d >c" with expression "d >c", the left text is "a<b, ": the comma at 3 follows
        // the '<' at 1, so the '>' closes an angle list and false is returned. An expression found
        // at column 0 skips this check.
        if (operator == IASTBinaryExpression.op_greaterThan) {
            int index = line.indexOf(binaryExprText);
            if (index > 0) {
                String leftText = line.substring(0, index);
                int commaIndex = leftText.lastIndexOf(",");
                int angleIndex = leftText.lastIndexOf("<");
                if (commaIndex >= 0 && angleIndex >= 0 && commaIndex > angleIndex) {
                    return false;
                }
            }
            
        } else if (operator == IASTBinaryExpression.op_lessThan) {
            int index = line.indexOf(binaryExprText);
            if (index >= 0) {
                String rightText = line.substring(index + binaryExprText.length());
                int commaIndex = rightText.lastIndexOf(",");
                int angleIndex = rightText.lastIndexOf(">");
                if (commaIndex >= 0 && angleIndex >= 0 && commaIndex < angleIndex) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * For ">", a left operand such as "a<b" makes it template-like; for "<", a right operand such
     * as "y>z" does the same. A right operand containing "->", as in "a < p->q", is kept as a real
     * comparison.
     */
    private static boolean isGreaterOrLess(int operator, String leftOperand, String rightOperand) {
        return (operator == IASTBinaryExpression.op_greaterThan && leftOperand.contains("<")) || (
                operator == IASTBinaryExpression.op_lessThan && rightOperand.contains(">") && !rightOperand.contains(
                        "->"));
    }
    
    @Override
    public List<DefectInstance> detectDefectsForAllFiles(List<String> allFileList) throws CodeBotRuntimeException {
        List<DefectInstance> defectInstances = new ArrayList<>();
        for (String filePath : allFileList) {
            try {
                // The charset is detected before reading, so the content is decoded with it and it
                // stays set for later output.
                Charset charset = FileUtils.detectCharset(filePath);
                setCharset(charset);
                setCurrentFilePath(filePath);
                String content = FileUtils.getFileContent(filePath, charset);
                // Blank files are skipped before the model is built and are not counted in
                // analyzedFileNum.
                if (content == null || content.trim().isEmpty()) {
                    logger.info(filePath + " is empty, skipped.");
                    continue;
                }
                setLineBreak(StringUtil.getLineBreak(content));
                setCurrentFileLines(StringUtil.getLines(content));
                // The defect list is shared across files, so the previous file's entries are
                // cleared first.
                if (!getCurrentFileDefectInstances().isEmpty()) {
                    getCurrentFileDefectInstances().clear();
                }
                // The parsed model must be set before detection, because
                // detectDefectsForSingleFile reads only this field.
                setCurrentFileModel(CxxCodeUtils.getCxxFileModel(filePath));
                List<DefectInstance> defectsForOneFile = detectDefectsForSingleFile(filePath, content);
                if (CollectionUtils.isNotEmpty(defectsForOneFile)) {
                    // If the subclass already filled the shared list during detection, that
                    // content is kept as it is.
                    if (getCurrentFileDefectInstances().isEmpty()) {
                        getCurrentFileDefectInstances().addAll(defectsForOneFile);
                    }
                    defectInstances.addAll(defectsForOneFile);
                    if (!getArguments().isOnlyCheck()) {
                        // Fixes run unless only checking; the flag passed is true for CLI or
                        // one-click calls and false otherwise.
                        if (getArguments().isCalledByCLI() || getArguments().isOneClick()) {
                            doAutoFix(defectsForOneFile, true);
                        } else {
                            doAutoFix(defectsForOneFile, false);
                        }
                    }
                    if (arguments.isCalledByCodecheck() && !arguments.isOneClick()) {
                        writeDefectsToFile(arguments.getOutputPath(), defectsForOneFile);
                    }
                }
                // A file is counted only when it was read, was not blank and threw nothing.
                analyzedFileNum.getAndIncrement();
            } catch (IOException exception) {
                throw new CodeBotFileException("getCxxFileModel failed. " + filePath, exception);
            } catch (Exception e) {
                logger.error("Exception in detectDefectsForAllFiles for file: " + filePath);
                logger.error(e.getMessage());
            } catch (Error e) {
                logger.error("Error in detectDefectsForAllFiles for file: " + filePath);
                logger.error(e.getMessage());
            }
        }
        // The filter runs once over all files after the loop, so verifyWarning also decides what
        // is returned.
        defectInstances = defectInstances.stream()
                .filter(warnings -> verifyWarning(warnings))
                .collect(Collectors.toList());
        return defectInstances;
    }
    
    @Override
    public List<DefectInstance> detectDefectsForSingleFile(String path, String fileContent)
            throws CodeBotRuntimeException {
        // The path and content are used only in the log message. A failing rule yields an empty
        // list instead of an exception.
        List<DefectInstance> defectInstanceList = new ArrayList<>();
        try {
            defectInstanceList = detectDefectsForFileModel(currentFileModel);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("Error happens while defect file: " + path);
                logger.error(e.getMessage());
            }
        }
        return defectInstanceList;
    }
    
    /**
     * fix defects by call existed cxx rule checker fixer
     * This function will be used by cxx rule checker fixers
     * which should fix some defects detected by other cxx defect fixer.
     *
     * @param fixer
     * @param content The file modified mean, which will change some field such as
     * astTranslationUnit,currentFileLines.
     * @return return the DefectInstance list
     */
    protected List<DefectInstance> fixDefectsByCallExistedFixer(CxxGenericDefectFixer fixer, String content)
            throws CodeBotRuntimeException {
        // A fresh model is built from the given content rather than from disk, so the other fixer
        // sees the edited text.
        CxxFileModel cxxFileModel = new CxxFileModel();
        String filePath = fixer.getCurrentFilePath();
        cxxFileModel.setFilePath(filePath);
        // The extension, taken from the last dot and including it, selects how the string is
        // parsed; the path must contain a dot.
        String extension = filePath.substring(filePath.lastIndexOf('.'));
        cxxFileModel.setAstTranlationUnit(CxxCodeAnalyzer.createTranslationUnitFromString(content, extension));
        cxxFileModel.setFileContent(content);
        List<String> fileLines = StringUtil.getLines(content);
        cxxFileModel.setFileLines(fileLines);
        // Resets the called fixer's lines, model, path and defect list so that its detection and
        // fixing work on the new content alone.
        fixer.setCurrentFileLines(fileLines);
        fixer.setCurrentFileModel(cxxFileModel);
        fixer.setCurrentFilePath(cxxFileModel.filePath);
        fixer.setCurrentFileDefectInstances(new ArrayList<>());
        List<DefectInstance> defectInstances = new ArrayList<>();
        // A failed detection is logged and leaves an empty list, which is then passed to
        // doAutoFix.
        try {
            defectInstances = fixer.detectDefectsForFileModel(cxxFileModel);
        } catch (CodeBotRuntimeException exception) {
            logger.error("detectDefects failed in fixDefectsByCallExistedFixer method." + exception);
        }
        // This fixer's arguments, not the called fixer's, decide whether fixes run.
        if (!getArguments().isOnlyCheck()) {
            fixer.doAutoFix(defectInstances, false);
        }
        return defectInstances;
    }
    
    public CxxFileModel getCurrentFileModel() {
        return currentFileModel;
    }
    
    /**
     * Any file not matched as C++, including ".h" headers, is reported as "c".
     */
    private String getFileLanguage(String filePath) {
        if (isCppFile(filePath)) {
            return "cpp";
        } else {
            return "c";
        }
    }
    
    private boolean isCppFile(String filePath) {
        // Plain suffix checks; "c++", "cc" and "hxx" are matched without a leading dot.
        return filePath.endsWith("c++") || filePath.endsWith(".hpp") || filePath.endsWith(".cxx") || filePath.endsWith(
                "cc") || filePath.endsWith(".cpp") || filePath.endsWith(".h++") || filePath.endsWith("hxx");
    }
    
    @Override
    protected List<BaseDefectInfo> generateDefectInfosWithEngineName(List<DefectInstance> defectWarnings) {
        // After the shared conversion, each defect's language is set from its own file path.
        List<BaseDefectInfo> baseDefectInfos = OutPutUtil.generateDefectInfos(defectWarnings,
                getArguments().isOnlyCheck(), "fixbotengine-cxx");
        baseDefectInfos.forEach(defectInfo -> defectInfo.setLanguage(getFileLanguage(defectInfo.getBuggyFilePath())));
        return baseDefectInfos;
    }
    
    public void setCurrentFileModel(CxxFileModel currentFileModelTmp) {
        this.currentFileModel = currentFileModelTmp;
    }
    
    @Override
    protected void writeDefectsToJsonWithEngineName(String outputDefectFilePath, List<DefectInstance> defectWarnings)
            throws CodeBotFileException{
        OutPutUtil.writeDefectsToJson(outputDefectFilePath, defectWarnings, getArguments().isOnlyCheck(),
                "fixbotengine-cxx");
    }
    
    /**
     * C/C++ analysis builds no code net.
     */
    @Override
    public boolean needBuildCodeNet() {
        return false;
    }
    
    @Override
    protected void writeSarifResultsToJsonWithEngineName(List<Result> list) {
        // Appends one SARIF run labelled with the engine name and the given version string.
        OutPutUtil.appendSarifRunToJson(list, "fixbotengine-cxx", "3.6.6.1");
    }
}
