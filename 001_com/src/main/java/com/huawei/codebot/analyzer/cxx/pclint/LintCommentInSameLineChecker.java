/*
 * Reports #include lines that also carry a lint comment, unless that comment matches the !e373
 * suppression pattern. The file text is split on newlines, and each line is checked on its own,
 * giving one record per offending line at its 1-based number.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Pattern;

public class LintCommentInSameLineChecker extends CxxGenericDefectFixer {

	private static final String LINT_LINE_COMMENT = "//lint";
	private static final String LINT_BLOCK_COMMENT = "/*lint";
	private static final Pattern RULE_IGNORED = Pattern.compile("/(/|\\*)lint\\s*!e373");

	@Override
	public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
		String[] codeList = fileModel.getFileContent().split("\n");
		for (int i = 0; i < codeList.length; i++) {
			String code = codeList[i];
			// Only lines that begin exactly with #include are checked, so leading whitespace or a
			// spelling such as # include skips the line.
			if (!code.startsWith("#include")) {
				continue;
			}
			if ((code.contains(LINT_LINE_COMMENT) || code.contains(LINT_BLOCK_COMMENT))
					&& !RULE_IGNORED.matcher(code).find()) {
				saveDefectInstance(i + 1, getFixerInfo().getDescription());
			}
		}
		return getCurrentFileDefectInstances();
	}

	@Override
	public FixerInfo getFixerInfo() {
		if (fixerInfo == null) {
			FixerInfo info = new FixerInfo();
			info.type = DefectFixerType4C.C_RULE_ID_LINT_COMMENT_IN_SAME_LINE;
			info.description = "lint comments cannot appear after a #include directive on the same line.";
			fixerInfo = info;
		}
		return fixerInfo;
	}

}
