/*
 * Flags array initializers whose top-level braces mix plain literal elements with nested braced
 * lists. detectDefectsForFileModel visits every declarator. visitDeclarator keeps only array
 * declarators and extracts their brace list, and visitInitializerList classifies that list's
 * elements and reports its starting line. A set of reported lines, created fresh for each
 * detection call, is passed through these methods so each line is reported at most once.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArrayDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class InconsistentBracingVisitor extends CxxGenericDefectFixer {

	private void visitDeclarator(IASTDeclarator declarator, Set<Integer> buggyLines) {
		if (!(declarator instanceof IASTArrayDeclarator)) {
			return;
		}
		IASTInitializer initializer = declarator.getInitializer();
		// Handles both the = {...} form and a brace list attached directly to the declarator; any
		// other initializer, or none, is ignored.
		if (initializer instanceof IASTEqualsInitializer) {
			IASTInitializerClause clause = ((IASTEqualsInitializer) initializer).getInitializerClause();
			if (clause instanceof IASTInitializerList) {
				visitInitializerList((IASTInitializerList) clause, buggyLines);
			}
		} else if (initializer instanceof IASTInitializerList) {
			visitInitializerList((IASTInitializerList) initializer, buggyLines);
		}
	}

	/**
	 * Only the immediate clauses are classified, and nested lists are not checked for mixing
	 * inside themselves. For int a[2][2] = {{1, 2}, 3, 4}; the clause {1, 2} sets withBracket and
	 * 3 sets withoutBracket, so the line is reported.
	 */
	private void visitInitializerList(IASTInitializerList initializerList, Set<Integer> buggyLines) {
		boolean withBracket = false;
		boolean withoutBracket = false;
		IASTInitializerClause[] initializerClauses = initializerList.getClauses();
		for (IASTInitializerClause clause : initializerClauses) {
			// An element that is neither a literal nor a list, such as a name or -1 (a unary
			// expression), sets neither flag.
			if (clause instanceof IASTLiteralExpression) {
				withoutBracket = true;
			} else if (clause instanceof IASTInitializerList) {
				withBracket = true;
			}
		}
		if (withBracket && withoutBracket) {
			int line = initializerList.getFileLocation().getStartingLineNumber();
			// Two mixed arrays declared on one line therefore yield a single record.
			if (buggyLines.contains(line)) {
				return;
			}
			saveDefectInstance(line, getFixerInfo().getDescription());
			buggyLines.add(line);
		}
	}

	@Override
	public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
		final Set<Integer> buggyLines = new HashSet<>();
		IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
		translationUnit.accept(new ASTVisitor() {
			{
				shouldVisitDeclarators = true;
			}

			@Override
			public int visit(IASTDeclarator declarator) {
				visitDeclarator(declarator, buggyLines);
				return PROCESS_CONTINUE;
			}
		});
		return getCurrentFileDefectInstances();
	}

	@Override
	public FixerInfo getFixerInfo() {
		if (fixerInfo == null) {
			FixerInfo info = new FixerInfo();
			info.type = DefectFixerType4C.C_RULE_ID_INCONSISTENT_BRACING;
			info.description = "inconsistent bracing in aggregate initialization.";
			fixerInfo = info;
		}
		return fixerInfo;
	}

}
