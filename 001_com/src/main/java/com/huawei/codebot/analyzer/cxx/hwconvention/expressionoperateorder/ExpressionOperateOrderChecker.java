/*
 * Finds a binary expression nested directly in another binary expression with a different
 * operator, where one of the two is a bitwise or shift operator, and reports it as missing
 * parentheses. detectDefectsForFileModel runs check, which resets the per-file state, builds
 * comment-free line texts and visits every expression in the CDT tree. dealBinaryExpression
 * applies a chain of skip rules before saveViolationItem records at most one defect per line. It
 * stores the parent and child nodes in the defect context. generateFixCode later reads those two
 * nodes back and wraps the child's text in parentheses, using the line offsets that check
 * computed, so check must run first on the same file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.expressionoperateorder;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

@SuppressWarnings("restriction")
public class ExpressionOperateOrderChecker extends CxxGenericDefectFixer {

	/**
	 * Matches a text with two "<<" anywhere, or "<<" followed by optional whitespace and a double
	 * or single quote. Examples: "os << a << b" matches the first branch and "x << 'c'" the
	 * second.
	 */
	private static final Pattern PATTERN = Pattern.compile(".*<<.*<<.*|.*<<\\s?(\\\"|\\')");
	/**
	 * Lines already reported in the current file; check clears it so results from an earlier file
	 * cannot hide defects.
	 */
	private Set<Integer> invalidLineSet = new HashSet<>();
	/**
	 * Set by check and read by generateFixCode to turn a node into a column within its line.
	 */
	private Map<Integer, Integer> perLineOffsetOfFileCode;

	/**
	 * Both nodes are added under this one key, and generateFixCode reads the parent at index 0 and
	 * the child at index 1.
	 */
	private static final String FIX_FLAG = "FIX_FLAG";
	private CxxFileModel cxxFileModel = null;

	/**
	 * 功能描述 ：检测代码中的运算符是否有小括号，给缺少小括号的缺陷生成缺陷信息 输入 ：CxxFileModel fileModel 文件模型
	 */
	private void check(CxxFileModel fileModel) {
		cxxFileModel = fileModel;
		invalidLineSet.clear();
		perLineOffsetOfFileCode = CxxCodeUtils
				.initPerLineOffsetOfFileCode(getCurrentFileModel().getAstTranlationUnit());
		// 将注释内容替换成''
		String[] codes = CxxCodeUtils.removeComment(fileModel.getFileContent(), fileModel.getAstTranlationUnit(), "");

		// 访问语法树
		visitorfunc(fileModel.getAstTranlationUnit(), invalidLineSet, codes);
	}

	// 存储检测到的缺陷信息:缺陷行、缺陷描述（ExpressionOperateOrder）、上下文辅助信息。
	private void saveViolationItem(Integer line, int column, String extra, IASTBinaryExpression nodeParent,
			IASTBinaryExpression nodeMod) {
		// Only the first defect on a line is kept; later candidates on that line are dropped with
		// their columns.
		if (!invalidLineSet.contains(line)) {
			// 将该缺陷行加入set集合，防止同一行有多个缺陷时，重复生成缺陷信息
			invalidLineSet.add(line);
			Context context = new Context();

			// 保存节点上下文信息，后续自动修复会用到
			context.add(FIX_FLAG, nodeParent);
			context.add(FIX_FLAG, nodeMod);

			// The rule description and the extra text are joined with no separator.
			String defectMsg = getFixerInfo().getDescription() + extra;

			saveDefectInstance(line.intValue(), column, defectMsg, context);
		}
	}

	/**
	 * 功能描述 ：定义ASTVisitor子类，通过judgeExp对Expression节点进行检查 输入 ：IASTTranslationUnit tu
	 * 语法树节点 Set<Integer> invalidLineSet 存储缺陷行的集合 String[] codes 为删除掉注释和空的代码
	 *
	 * @return Set<IASTNode> 空集合
	 */
	private Set<IASTNode> visitorfunc(IASTTranslationUnit tu, Set<Integer> invalidLineSet, String[] codes) {

		final String[] core = codes;
		Set<IASTNode> setForTargetfunc = new HashSet<>();
		tu.accept(new ASTVisitor() {
			{
				// Only expression nodes are visited.
				shouldVisitExpressions = true;
			}

			@Override
			public int visit(IASTExpression node) {
				judgeExp(node, core);

				// Continuing lets nested expressions be visited as well, so each binary child is
				// checked against its own direct parent.
				return ASTVisitor.PROCESS_CONTINUE;
			}
		});

		return setForTargetfunc;
	}

	/**
	 * 功能描述 ：检测节点及其父节点中的运算符优先级以及缺少小括号的问题 输入 ：IASTNode parent 语法树节点 String[] codes为删除掉注释和空的代码
	 */
	private void judgeExp(IASTNode parent, String[] codes) {
		// The cast holds because the only caller is visit(IASTExpression).
		IASTExpression node = (IASTExpression) parent;
		// 如果是Binary节点
		if (node.getParent() instanceof IASTBinaryExpression) {
			IASTBinaryExpression nodePar = (IASTBinaryExpression) node.getParent();
			// 如果节点Binary求子节点
			if (node instanceof IASTBinaryExpression) {
				dealBinaryExpression(nodePar, node, codes);
			}
		}
	}

	/**
	 * 功能描述 ：处理作为子节点Binary节点 输入 ：IASTBinaryExpression nodePar 即Binary子节点的Binary父节点
	 * IASTExpression node 即运算符优先级或者缺少小括号缺陷节点 String[] codes为删除掉注释和空的代码
	 */
	private void dealBinaryExpression(IASTBinaryExpression nodePar, IASTExpression node, String[] codes) {
		IASTBinaryExpression nodeMod = (IASTBinaryExpression) node;
		// 1.不是同种运算符，且父节点不是赋值运算符
		if (nodePar.getOperator() == nodeMod.getOperator() || judgeNodeOperatorIsAssign(nodePar.getOperator())) {
			return;
		}
		// 2.子节点Binary运算符不为位运算，且父节点Binary运算符不为位运算 不缺陷
		if (!judgeNodeOperatorIsBit(nodeMod.getOperator()) && !judgeNodeOperatorIsBit(nodePar.getOperator())) {
			return;
		}

		// 3.子节点为全大写的宏
		String str = nodeMod.getRawSignature().replaceAll(" ", "");
		if (str.equals(str.toUpperCase(Locale.ROOT))) {
			return;
		}
		// 4.父节点为模板类
		String nodeParStr = nodePar.getRawSignature();
		if ((nodeParStr.contains("<std::") && nodeParStr.matches(".*<.*::.*<.*>>.*"))) {
			return;
		}
		// 5.父节点为带命名空间的模板
		if ((nodeParStr.contains("::") && (nodeParStr.matches(".*<.*::.*<.*>>.*")
				|| nodeParStr.matches(".*::.*<.*<.*>>.*")))) {
			return;
		}
		// <> && pattern 6.模板，流可以跳过判断
		if (nodeParStr.contains("<") && nodeParStr.contains(">")) {
			return;
		}

		boolean needskip = false;
		// 7.第二操作数为整数常量时，不做流输出判断
		IASTInitializerClause op2 = nodeMod.getInitOperand2();
		if (op2 instanceof IASTLiteralExpression) {
			// When the child's right operand is a literal of kind 0, the stream test below is
			// bypassed, so the pair is reported even if the line matches PATTERN.
			if (((IASTLiteralExpression) op2).getKind() == 0) {
				needskip = true;
			}
		}

		// 8.判断是否为在输入输出中使用的引用
		int lineNum = node.getFileLocation().getStartingLineNumber();
		if (!needskip) {
			// codes is indexed from zero, so line N of the file is codes[N - 1].
			String lineCode = codes[lineNum - 1];
			// The whole comment-free line or the parent's own text may match; either one
			// suppresses the defect.
			if (PATTERN.matcher(lineCode).find() || PATTERN.matcher(nodeParStr).find()) {
				return;
			}
		}
		int columnNum = cxxFileModel.getColumnNumber(node.getFileLocation());
		// 前文处理完毕后子节点肯定有部分在父节点中，则保存此缺陷
		saveViolationItem(lineNum, columnNum, "Should use parenthesis while use bitwise operator.", nodePar, nodeMod);
	}

	/**
	 * 功能描述 ：判断运算符是否属于该分类中的单目运算 输入 ：int nodeOperator 节点的运算符类型 输出 ：true or false
	 */
	@SuppressWarnings({ "unused", "boxing" })
	private boolean judgeNodeOperatorIsSingel(int nodeOperator) {
		List<Integer> op = new ArrayList<>();
		op.add(IASTBinaryExpression.op_minus);
		op.add(IASTBinaryExpression.op_modulo);
		op.add(IASTBinaryExpression.op_shiftRight);
		op.add(IASTBinaryExpression.op_divide);
		op.add(IASTBinaryExpression.op_lessEqual);
		op.add(IASTBinaryExpression.op_greaterThan);
		op.add(IASTBinaryExpression.op_multiply);
		op.add(0);
		op.add(IASTBinaryExpression.op_lessThan);
		op.add(IASTBinaryExpression.op_logicalOr);
		op.add(IASTBinaryExpression.op_plus);
		op.add(IASTBinaryExpression.op_shiftLeft);

		if (op.contains(nodeOperator)) {
			return true;
		}
		return false;
	}

	/**
	 * 功能描述 ：判断运算符是否属于该分类中的赋值运算 输入 ：int nodeOperator 节点的运算符类型 输出 ：true or false
	 */
	@SuppressWarnings({ "boxing", "unused" })
	private boolean judgeNodeOperatorIsAssign(int nodeOperator) {
		List<Integer> op = new ArrayList<>();
		op.add(IASTBinaryExpression.op_assign);
		op.add(IASTBinaryExpression.op_shiftRightAssign);
		op.add(IASTBinaryExpression.op_plusAssign);
		op.add(IASTBinaryExpression.op_shiftLeftAssign);
		op.add(IASTBinaryExpression.op_minusAssign);
		op.add(IASTBinaryExpression.op_multiplyAssign);
		op.add(IASTBinaryExpression.op_divideAssign);
		op.add(IASTBinaryExpression.op_assign);
		op.add(IASTBinaryExpression.op_moduloAssign);
		op.add(IASTBinaryExpression.op_binaryAndAssign);
		op.add(IASTBinaryExpression.op_binaryXorAssign);
		op.add(IASTBinaryExpression.op_binaryOrAssign);
		if (op.contains(nodeOperator)) {
			return true;
		}
		return false;
	}

	/**
	 * 功能描述 ：判断运算符是否属于该分类中的位运算 输入 ：int nodeOperator 节点的运算符类型 输出 ：true or false
	 */
	@SuppressWarnings({ "unused", "boxing" })
	private boolean judgeNodeOperatorIsBit(int nodeOperator) {
		List<Integer> op = new ArrayList<>();

		op.add(IASTBinaryExpression.op_binaryAnd);// 12:按位与
		op.add(IASTBinaryExpression.op_binaryOr);// 14:按位或
		op.add(IASTBinaryExpression.op_binaryXor);// 13:位异或
		op.add(IASTBinaryExpression.op_shiftLeft);// 6:左移
		op.add(IASTBinaryExpression.op_shiftRight);// 7:右移
		if (op.contains(nodeOperator)) {
			return true;
		}
		return false;
	}

	/**
	 * 功能描述 ：修复缺陷：给缺少小括号的缺陷加上小括号 输入 ：DefectInstance defectWarning 缺陷实例
	 */
	@Override
	public void generateFixCode(DefectInstance defectWarning) {
		// The context was filled by saveViolationItem; when the key is absent, no fix is produced.
		List<? extends Object> fixInfosTmp = (List<? extends Object>) defectWarning.getContext().getContextMap()
				.get(FIX_FLAG);

		if (null == fixInfosTmp) {
			return;
		}

		List<IASTBinaryExpression> fixInfos = (List<IASTBinaryExpression>) fixInfosTmp;
		IASTBinaryExpression nodeParent = fixInfos.get(0);
		IASTBinaryExpression node = fixInfos.get(1);

		// Compares the parent's start line with the child's end line, so a fix is made only when
		// the parent begins and the child ends on the same line.
		int nodeStartLineNum = nodeParent.getFileLocation().getStartingLineNumber();
		int nodeEndLineNum = node.getFileLocation().getEndingLineNumber();
		// 不能有跨行
		if (nodeStartLineNum != nodeEndLineNum) {
			return;
		}

		// The main buggy line is the child's start line, which equals nodeStartLineNum once the
		// check above passes.
		String code = getCurrentFileModel().getFileLines().get(defectWarning.getMainBuggyLineNumber() - 1);
		// The '(' goes at the child's start offset and the ')' right after the child's end.
		// Both offsets are relative to the line start.
		int nodeStartOffset = CxxCodeUtils.calcNodeIndentation(node, nodeStartLineNum - 1,
				perLineOffsetOfFileCode);
		// Example: in "x = a | b << 2;" the child "b << 2" starts at offset 8 and has length 6, so
		// the end offset is 14 and the fixed line is "x = a | (b << 2);".
		int nodeEndOffset = nodeStartOffset + node.getRawSignature().length();

		// 防止加小括号出现异常代码
		if (nodeStartOffset >= nodeEndOffset || nodeStartOffset < 0 || nodeEndOffset < 0) {
			return;
		}

		String snippet = code.substring(nodeStartOffset, nodeEndOffset);
		String fixedLine = code.substring(0, nodeStartOffset) + "(" + snippet + ")"
				+ code.substring(nodeEndOffset);
		CxxCodeUtils.updateLine(defectWarning, nodeStartLineNum, fixedLine);
	}

	/**
	 * 输入 ：CxxFileModel fileModel 文件模型 输出 ：List<DefectInstance> 缺陷列表
	 */
	@Override
	public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
		// Only detects; fix text is produced separately through generateFixCode.
		check(fileModel);
		return getCurrentFileDefectInstances();
	}

	@Override
	public FixerInfo getFixerInfo() {
		// Created on first use and cached in the inherited fixerInfo field.
		if (null == fixerInfo) {
			FixerInfo info = new FixerInfo();
			info.type = DefectFixerType4C.C_RULE_ID_EXPRESSION_OPERATE_ORDER;
			info.description = "Use parentheses to specify the sequence of expressions, instead of using the default priority.";
			fixerInfo = info;
		}
		return fixerInfo;
	}

}
