/*
 * Reports function bodies whose count of non-blank, non-comment lines exceeds a configurable
 * limit. Each file is read again through the preprocessing helper and parsed into a fresh
 * translation unit. A visitor then hands every declaration to visitFunction, which also accepts
 * unparsed declarations that look like function bodies. A cheap span check comes before the line
 * count. detectDefectsForFileModel must store the file model first, because a defect's start
 * column is taken from it.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.functionsize;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.codeparsing.cxx.PreprocessedFile;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionSizeChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(FunctionSizeChecker.class);

    /**
     * Static, so it is shared by all instances; check overwrites it from the options on every run,
     * with the current value as the fallback.
     */
    private static int maxFunctionSize = 50;
    private static final String EXTRA_MESSAGE = "Function has %d lines.";

    /**
     * Matches an equals sign, optional whitespace, then an opening brace, as in int a[] = {.
     */
    private static final Pattern ARRAY_PATTERN = Pattern.compile("\\=\\s*\\{");
    private CxxFileModel cxxFileModel = null;
    /**
     * Read once per instance. When true, the header is counted with the body and the brace
     * adjustment is skipped.
     */
    private boolean calculateFuncHeader = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_FUNCTION_SIZE.name(), "calculate_func_header", false);

    private void check(CxxFileModel fileModel) {
        String filePath = fileModel.getFilePath();

        // get preprocessed file
        PreprocessedFile preprocessedFile = null;
        try {
            // 获取配置文件中函数行数阈值
            maxFunctionSize = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(DefectFixerType4C.C_RULE_ID_FUNCTION_SIZE.name(), "max_function_size", maxFunctionSize);
            preprocessedFile = CxxCodeUtils.readFileToPreFile(filePath);
        } catch (IOException e) {
            logger.error("creat preprocessedFile error .FilePath : " + filePath);
        }

        if (preprocessedFile == null) {
            return;
        }

        IASTTranslationUnit translationUnit = CxxCodeAnalyzer.createTranslationUnit(filePath, FilenameUtils.getExtension(filePath),
                preprocessedFile.getFileContent(), preprocessedFile.getHasExternC());

        visitorfunc(translationUnit);
    }

    private void visitorfunc(IASTTranslationUnit tu) {
        tu.accept(new ASTVisitor() {
            {
                // Set in an instance initializer so the visitor receives declarations; returning
                // PROCESS_CONTINUE lets nested declarations be visited too.
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                visitFunction(declaration);
                return PROCESS_CONTINUE;
            }
        });
    }

    private void visitFunction(IASTDeclaration declaration) {
        if(!(declaration instanceof IASTFunctionDefinition || declaration instanceof IASTProblemDeclaration)) {
            return;
        }
        //解析失败的声明：跳过类定义、不以}结尾的声明以及首行为数组初始化的声明
        if(declaration instanceof IASTProblemDeclaration) {
            // Unparsed text is kept only if it ends with a closing brace and neither opens with
            // class nor starts with an array initializer on its first line.
            if(declaration.getRawSignature().trim().startsWith("class ")) {
                return;
            }
            if(!declaration.getRawSignature().trim().endsWith("}")){
                return;
            }
            String[] codes = declaration.getRawSignature().split("\n");
            if(codes.length > 0) {
                if(ARRAY_PATTERN.matcher(codes[0]).find()) {
                    return;
                }
            }
        }

        // 函数开始行
        int beginLine = declaration.getFileLocation().getStartingLineNumber();
        // 函数结束行
        int endLine = declaration.getFileLocation().getEndingLineNumber();
        // This is a cheap pre-filter on raw span. With a limit of 50, a declaration on lines 10 to
        // 59 (span 50) is skipped without counting.
        if (endLine - beginLine + 1 <= maxFunctionSize) { // no need to check
            return;
        }

        // For example, with a limit of 50, a body of 62 counted lines gives the description
        // followed by Function has 62 lines.
        int validLineCnt = getValidFuncCode(declaration);
        if (validLineCnt > maxFunctionSize) {
            String defectMsg = getFixerInfo().getDescription() + String.format(Locale.ROOT, EXTRA_MESSAGE, validLineCnt);
            saveDefectInstance(beginLine, cxxFileModel.getNonSpaceStartColumn(beginLine), defectMsg);
        }
    }

    // 统计有效的函数代码行数
    private int getValidFuncCode(IASTDeclaration declaration) {
        String codes = declaration.getRawSignature();
        if (declaration instanceof IASTFunctionDefinition) {
            IASTFunctionDefinition iastFunctionDefinition = (IASTFunctionDefinition) declaration;
            IASTStatement body = iastFunctionDefinition.getBody();
            // Problem declarations keep their whole raw text, since they have no body node.
            codes = calculateFuncHeader ? declaration.getRawSignature() : body.getRawSignature();
        }
        Integer validLineCnt = 0;
        String[] codeList = codes.split("\r?\n");
        //是否是块注释
        Boolean isBlockComment = false;
        for (int i = 0; i < codeList.length; i++) {
            String code = codeList[i].trim();
            if (code.isEmpty()) { // 空行
                continue;
            }
            if (code.startsWith("//")) { // 行注释
                continue;
            }
            if (code.startsWith("/*")) { // 块注释开始
                if (!code.contains("*/")) { //这样开始的一定是块注释开始 eg:/*banana or /****************
                    isBlockComment = true;
                } else {
                    //包含块注释结束，可能是行注释或块注释开始
                    if(!code.endsWith("*/")) { // 是 "/*banana */" 这样的代码
                        validLineCnt++;
                    }
                }
                continue;
            }
            if (isBlockComment) { // 块注释过程
                //检测其中是否存在块注释结束
                if (code.contains("*/")) {
                    isBlockComment = false; // 块注释结束
                }
                continue;
            }
            int blockStart = code.lastIndexOf("/*");
            int lineComment = code.indexOf("//");
            if (blockStart >= 0 && code.indexOf("*/", blockStart + 2) < 0
                    && (lineComment < 0 || lineComment > blockStart)) {
                isBlockComment = true; // 代码行后开始块注释
            }
            validLineCnt++;
        }

        if (calculateFuncHeader) {
            return validLineCnt;
        }

        // 去掉前后大括号{},因为body包含花括号
        if (codeList[0].trim().equals("{")) {
            validLineCnt--;
        }
        if (codeList[codeList.length - 1].trim().equals("}")) {
            validLineCnt--;
        }

        return validLineCnt;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Stored before check runs, because visitFunction reads start columns from it.
        this.cxxFileModel = fileModel;
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FUNCTION_SIZE;
            info.description =
                    "Avoid long functions and ensure that functions contain no more than 50 lines (not including blank "
                            + "lines and comments).";
            fixerInfo = info;
        }

        return fixerInfo;
    }

}
