/*
 * An older form of the same rule, marked deprecated: for every top-level linkage specification,
 * not only extern "C", it collects the include directives from the block's start line through its
 * end line and emits one autofixed defect per directive. A single index moves forward through the
 * directive array across all blocks, so the array is treated as sorted by line. Directives before
 * a block are skipped, and the method returns as soon as the array is used up. The texts of one
 * block's directives are joined and attached, as a line update, to that block's first defect.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.externhasinclude;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTLinkageSpecification;

/**
 * 通用编程规范C语言规则4.6 C++语言规则5.2.6：禁止在 extern "C" 中包含头文件
 *
 */
@SuppressWarnings({ "deprecation", "restriction" })
@Deprecated
public class ExternHasIncludeFixer extends CxxGenericDefectFixer {
	@Override
	public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
		List<DefectInstance> defectInstances = new ArrayList<>();
		String lineBreak = fileModel.getLineBreak();
		IASTPreprocessorIncludeStatement[] includeStatements = fileModel.getAstTranlationUnit()
				.getIncludeDirectives();
		int includeStatmentIndex = 0;
		for (IASTDeclaration declaration : fileModel.getAstTranlationUnit().getDeclarations()) {
			if (declaration instanceof CPPASTLinkageSpecification) {
				CPPASTLinkageSpecification linkageSpecification = (CPPASTLinkageSpecification) declaration;
				int startLineNumber = linkageSpecification.getFileLocation().getStartingLineNumber();
				int endLineNumber = linkageSpecification.getFileLocation().getEndingLineNumber();
				// Once every directive has been consumed, no later block can produce defects, so
				// the method returns at once.
				if (includeStatmentIndex >= includeStatements.length) {
					return defectInstances;
				}
				int includeStatementLineNumber = includeStatements[includeStatmentIndex].getFileLocation()
						.getStartingLineNumber();
				// Stops when a directive's line reaches the block's start, so a directive on the
				// start line itself is included.
				while (startLineNumber > includeStatementLineNumber) {
					++includeStatmentIndex;
					if (includeStatmentIndex >= includeStatements.length) {
						return defectInstances;
					}
					includeStatementLineNumber = includeStatements[includeStatmentIndex].getFileLocation()
							.getStartingLineNumber();
				}
				List<String> includes = new ArrayList<>();
				DefectInstance firstDefectInstance = null;
				while (endLineNumber >= includeStatementLineNumber) {
					String includeStr = includeStatements[includeStatmentIndex].getRawSignature();
					includes.add(includeStr);
					DefectInstance defectInstance = createADummyDefectInstance(includeStatementLineNumber,
							includeStatementLineNumber);
					defectInstance.setFixed(Boolean.TRUE);
					defectInstance.setStatus(FixStatus.AUTOFIX.toString());
					// Each defect deletes its own directive, passing the directive's line and the
					// next one as the range.
					CxxCodeUtils.deleteLines(defectInstance, includeStatementLineNumber,
							includeStatementLineNumber + 1);
					if (firstDefectInstance == null) {
						firstDefectInstance = defectInstance;
					}
					defectInstances.add(defectInstance);
					if (++includeStatmentIndex >= includeStatements.length) {
						break;
					}
					includeStatementLineNumber = includeStatements[includeStatmentIndex].getFileLocation()
							.getStartingLineNumber();
				}
				if (includes.size() > 0) {
					String sep = lineBreak;
					// Example: "#include \"a.h\"" and "#include \"b.h\"" become one string joined
					// by the file's line break.
					String fixedLine = StringUtils.join(includes, sep);
					// The update is attached only to the first defect of the block, with the
					// block's start line negated as the line argument.
					CxxCodeUtils.updateLine(firstDefectInstance, -startLineNumber, fixedLine);
				}
			}
		}

		return defectInstances;
	}

	@Override
	public FixerInfo getFixerInfo() {
		if (null == fixerInfo) {
			FixerInfo info = new FixerInfo();
			info.type = DefectFixerType4C.EXTERN_HAS_INCLUDE;
			info.description = "通用编程规范C语言规则4.6/C++语言规则5.2.6：禁止在 extern \"C\" 中包含头文件";
			fixerInfo = info;
		}
		return fixerInfo;
	}
}
