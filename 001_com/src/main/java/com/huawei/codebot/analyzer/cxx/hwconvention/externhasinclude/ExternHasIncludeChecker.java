/*
 * Reports #include directives placed inside an extern "C" { block and, unless the run only checks,
 * moves each one above that block. check reads the file again with readFileToPreFile and parses a
 * new translation unit instead of using the model's tree. It picks the first top-level linkage
 * specification whose first two comment-stripped lines open with extern "C" {, then flags
 * directives that lie strictly between the block's start and end lines. Each defect's context
 * holds the directive and the block's start line. generateFixedCode then deletes each flagged line
 * that is not inside a conditional preprocessor region and re-inserts its text at the line chosen
 * by getInsertLine.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.externhasinclude;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.codeparsing.cxx.PreprocessedFile;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTLinkageSpecification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class ExternHasIncludeChecker extends CxxGenericDefectFixer {
	private static final Logger logger = LoggerFactory.getLogger(ExternHasIncludeChecker.class);

	private void check(CxxFileModel fileModel) {
		// Both stay 0 when no matching block is found, so no directive can satisfy the range test
		// below and nothing is reported.
		int externStartLine = 0, externEndLine = 0;
		String filePath = fileModel.getFilePath();
		PreprocessedFile preprocessedFile = null;
		try {
			preprocessedFile = CxxCodeUtils.readFileToPreFile(filePath);
		} catch (IOException e) {
			logger.error("creat preprocessedFile error .FilePath : " + filePath);
		}
		// A read failure is only logged, and the file yields no defects.
		if (null == preprocessedFile) {
			return;
		}
		IASTTranslationUnit translationUnit = CxxCodeAnalyzer.createTranslationUnit(filePath,
				FilenameUtils.getExtension(filePath),
				preprocessedFile.getFileContent(), preprocessedFile.getHasExternC());
		for (IASTNode node : translationUnit.getChildren()) {
			if (node instanceof ICPPASTLinkageSpecification) {
				String[] arr = node.getRawSignature().split("\n");
				String topLines = "";
				// Only the first two lines are joined, each with a leading space, so a brace on
				// the next line, as in extern "C" followed by a line with "{", still matches.
				for (int i = 0; i < arr.length && i < 2; i++) {
					topLines += " " + CxxCodeUtils.removeComment(arr[i]);
				}
				if (!topLines.matches("\\s*extern\\s*\"C\"\\s*\\{[\\s\\S]*")) {
					continue;
				}
				externStartLine = node.getFileLocation().getStartingLineNumber();
				externEndLine = node.getFileLocation().getEndingLineNumber();
				// Only the first matching block is used.
				break;
			}
		}
		IASTPreprocessorIncludeStatement[] statements = translationUnit.getIncludeDirectives();
		List<String> fileLines = fileModel.getFileLines();
		for (IASTPreprocessorIncludeStatement statement : statements) {
			int line = statement.getFileLocation().getStartingLineNumber();
			// The strict comparisons leave out the lines that hold the block's opening and
			// closing.
			if (line > externStartLine && line < externEndLine) {
				String defectMsg = getFixerInfo().getDescription();
				// The column is the one-based position of '#'; lines without '#' are not reported.
				int column = fileLines.get(line - 1).indexOf("#");
				if (column >= 0) {
					Context context = new Context();
					context.add("IncludeStatement", statement);
					context.add("ExternStartLine", externStartLine);
					saveDefectInstance(line, column + 1, defectMsg, context);
				}
			}
		}
	}

	@Override
	public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
		check(fileModel);
		if (!arguments.isOnlyCheck()) {
			generateFixedCode();
		}
		return getCurrentFileDefectInstances();
	}

	private void generateFixedCode() {
		for (DefectInstance instance : getCurrentFileDefectInstances()) {
			Integer externStartLine = (Integer) instance.getContext().get("ExternStartLine").get(0);
			int insertLine = getInsertLine(externStartLine);
			if (isInConditionalPreprocessor(instance)) {
				continue;
			}
			Integer bugLineNum = instance.getMainBuggyLineNumber();
			CxxCodeUtils.deleteLines(instance, bugLineNum, bugLineNum);
			CxxCodeUtils.insert(instance, insertLine, 0,
					getCurrentFileLines().get(bugLineNum - 1) + getLineBreak());
			instance.setFixDesc("Move outside of extern \"C\"");
		}
	}

	private boolean isInConditionalPreprocessor(DefectInstance instance) {
		int externStartLine = (Integer) instance.getContext().get("ExternStartLine").get(0);
		int buggyLine = instance.getMainBuggyLineNumber();
		int conditionalPreprocessorCount = 0;
		// Walks upward from the line above the defect to the line after the block start, adding
		// one for each line starting with "#if" (which includes #ifdef and #ifndef) and
		// subtracting one for each "#endif". A positive count means an unclosed conditional
		// encloses the directive. For example, a closed "#if A ... #endif" above the include gives
		// -1 and then 0, so it returns false.
		for (int lineNum = buggyLine - 1; lineNum > externStartLine; lineNum--) {
			String line = getCurrentFileLines().get(lineNum - 1).trim();
			if (line.startsWith("#if")) {
				conditionalPreprocessorCount++;
			}
			if (line.startsWith("#endif")) {
				conditionalPreprocessorCount--;
			}
			if (conditionalPreprocessorCount > 0) {
				return true;
			}
		}
		return false;
	}

	private int getInsertLine(int externStartLine) {
		int insertLine = externStartLine;
		// Walks upward from the line above the block, passing over blank and comment-start lines.
		// Each __cplusplus guard line moves the insert point up to that line, and the walk stops
		// at the first other line.
		for (int lineNum = externStartLine - 1; lineNum > 0; lineNum--) {
			String line = getCurrentFileLines().get(lineNum - 1).trim();
			if (line.isEmpty() || line.matches("/(:?/|\\*).*")) {
				continue;
			}
			if (line.matches("\\s*#ifdef\\s+__cplusplus.*") || line.matches("\\s*#if\\s+__cplusplus")) {
				insertLine = lineNum;
				continue;
			}
			break;
		}
		return insertLine;
	}

	@Override
	public FixerInfo getFixerInfo() {
		if (null == fixerInfo) {
			FixerInfo info = new FixerInfo();
			info.type = DefectFixerType4C.C_RULE_ID_EXTERN_HAS_INCLUDE;
			info.description = "Do not include header files in extern \"C\" .";
			fixerInfo = info;
		}
		return fixerInfo;
	}
}
