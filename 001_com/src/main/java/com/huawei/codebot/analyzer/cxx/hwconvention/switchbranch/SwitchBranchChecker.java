/*
 * Walks every statement of the translation unit and checks each switch, including switches nested
 * inside others. A switch is reported when its body is not a braced block, when the block holds
 * fewer than four statements, or when fewer than two label groups are followed by a statement. No
 * check is made when the enclosing function may not have parsed, or when a call or problem
 * statement comes before the first label. Each report stores the switch node in its context;
 * generateFixCode reads it back to rewrite the switch as an if over its first case group, or as
 * the bare default statements. The file model kept by check supplies report columns, so detection
 * must run before fixes.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.switchbranch;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTContinueStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTProblemStatement;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTBreakStatement;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTCaseStatement;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTDefaultStatement;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTExpressionStatement;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTIdExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTBreakStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTCaseStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDefaultStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTExpressionStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTIdExpression;

public class SwitchBranchChecker extends CxxGenericDefectFixer {

    /**
     * Assigned in check before traversal; saveDefectInstance reads it to compute the column of
     * each report.
     */
    private CxxFileModel cxxFileModel;

    private void check(CxxFileModel fileModel) {
        cxxFileModel = fileModel;
        // The anonymous visitor's initializer turns on statement visiting, the only node kind its
        // visit method handles.
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                if (statement instanceof IASTSwitchStatement) {
                    checkVisit((IASTSwitchStatement) statement);
                }
                // Continuing lets traversal go on into the switch body, so a switch nested inside
                // another is checked too.
                return PROCESS_CONTINUE;
            }
        });
    }

    /**
     * Returns true when a function-call expression statement, or a statement the parser could not
     * resolve, appears before the first case or default label. The flag is never reset, so
     * everything after the first label is ignored; an empty array gives false.
     */
    private boolean hasMacroCall(IASTStatement[] statements) {
        Boolean prevIsCaseOrDefault = false;
        for (IASTStatement statement : statements) {
            if (statement instanceof IASTCaseStatement || statement instanceof IASTDefaultStatement) {
                prevIsCaseOrDefault = true;
                continue;
            } else if (statement instanceof IASTExpressionStatement
                       && ((IASTExpressionStatement) statement).getExpression() instanceof IASTFunctionCallExpression
                       && !prevIsCaseOrDefault) {
                return true;
            } else if (statement instanceof IASTProblemStatement && !prevIsCaseOrDefault) {
                return true;
            }
        }
        return false;
    }

    private void checkVisit(IASTSwitchStatement statement) {
        // valid statement body
        IASTStatement statementBody = statement.getBody();
        // A switch without braces, such as switch (x) case 1: f();, is reported at once with no
        // further checks.
        if (!(statementBody instanceof IASTCompoundStatement)) {
            saveDefectInstance(statement);
            return;
        }

        // cut-parse error
        if (mayParseError(statement)) {
            return;
        }

        IASTCompoundStatement compoundStatement = (IASTCompoundStatement) statementBody;
        // A body with such a call or problem statement ahead of its first label is not reported at
        // all.
        if (compoundStatement.getStatements() != null && hasMacroCall(compoundStatement.getStatements())) {
            return;
        }

        // not satisfy case1: only a 'default' branch; case2: only one non-default branch
        if (compoundStatement.getStatements() != null && compoundStatement.getStatements().length >= 4) {
            IASTStatement[] statements = compoundStatement.getStatements();
            // count tallies label groups: each run of case or default labels followed by a
            // non-label statement adds one, so stacked labels count once. For case 1: case 2: f();
            // break; the run meets f() and count ends at 1, so the switch is reported. For case 1:
            // f(); break; default: g(); count reaches 2 and nothing is reported.
            int count = 0;
            Boolean prevIsCaseOrDefault = false;
            for (IASTStatement stmt : statements) {
                if (stmt instanceof IASTCaseStatement || stmt instanceof IASTDefaultStatement) {
                    prevIsCaseOrDefault = true;
                    continue;
                }
                if (prevIsCaseOrDefault) {
                    count++;
                    prevIsCaseOrDefault = false;
                }
            }
            if (count < 2) {
                saveDefectInstance(statement);
            }
            // Once counting ran, the final report below is skipped whatever the count.
            return;
        }
        saveDefectInstance(statement);
    }

    /**
     * Suppression applies only when the switch sits directly in a function's body block; any other
     * parent gives false, so such a switch is still checked.
     */
    private boolean mayParseError(IASTSwitchStatement statement) {
        IASTNode switchParent = statement.getParent();
        if (switchParent == null || !(switchParent instanceof IASTCompoundStatement)) {
            return false;
        }
        IASTNode compoundParent = switchParent.getParent();
        if (compoundParent == null || !(compoundParent instanceof IASTFunctionDefinition)) {
            return false;
        }
        return CxxCodeUtils.mayParseError(compoundParent);
    }

    /**
     * Reports at the switch's starting line and that line's first non-space column, and stores the
     * switch node under "statement" so generateFixCode can read it back.
     */
    private void saveDefectInstance(IASTSwitchStatement statement) {
        int line = statement.getFileLocation().getStartingLineNumber();
        int column = cxxFileModel.getNonSpaceStartColumn(line);
        DefectInstance defectInstance = createADummyDefectInstance(line, column);
        defectInstance.getContext().add("statement", statement);
        saveDefectInstance(defectInstance);
    }

    /**
     * Collects each return, continue, goto or break node at any depth below node into the set,
     * without descending below a node it collects.
     */
    private void checkChangeBranchNode(IASTNode node, Set<IASTNode> changeBranchPos) {
        if (node instanceof IASTReturnStatement
            || node instanceof IASTContinueStatement
            || node instanceof IASTGotoStatement
            || node instanceof IASTBreakStatement) {
            changeBranchPos.add(node);
            return;
        }
        IASTNode[] children = node.getChildren();
        for (IASTNode child : children) {
            checkChangeBranchNode(child, changeBranchPos);
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first request and kept in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_SWITCH_BRANCH_CHECKER;
            info.description = "There are at least two conditional branches in the switch statement.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * The switch's first line is replaced by the generated code and the rest through the switch's
     * last line is deleted. When no code is generated, the switch is left as it is.
     */
    @Override
    public void generateFixCode(DefectInstance defectInstance) {
    	int bugLineNum = defectInstance.getMainBuggyLineNumber();
    	// The main buggy line is 1-based and the line list 0-based, hence the minus one; the
    	// switch line's indent is reused for every generated line.
    	String lineContent = getCurrentFileLines().get(bugLineNum - 1);
    	String indent = StringUtil.getIndent(lineContent);
    	// Reads back the node stored under "statement" when the defect was saved.
    	IASTSwitchStatement statement = (IASTSwitchStatement) defectInstance.getContext().get("statement").get(0);
        IASTStatement statementBody = statement.getBody();
        // A brace-less switch is reported but gets no fix.
        if (!(statementBody instanceof IASTCompoundStatement)) {
            return;
        }
        IASTCompoundStatement compoundStatement = (IASTCompoundStatement) statementBody;
        IASTStatement[] statements = compoundStatement.getStatements();
        // Only expression statements are carried into the generated code, so a body holding any
        // other statement besides labels and breaks gets no fix.
        for (IASTStatement iastStatement : statements) {
            if (!(iastStatement instanceof IASTExpressionStatement || iastStatement instanceof IASTCaseStatement
                || iastStatement instanceof IASTDefaultStatement || iastStatement instanceof IASTBreakStatement)) {
                return;
            }
        }
        IASTExpression iastExpression = statement.getControllerExpression() ;
        String fixCode = "";
        // Only a controller that is a plain identifier gets a fix; C and C++ parsing yield
        // different node classes, hence two checks. Any other controller, such as x + 1, leaves
        // fixCode empty and the method returns below.
        if(iastExpression instanceof CASTIdExpression) {
        	CASTIdExpression castIdExpression = (CASTIdExpression) iastExpression;
        	fixCode = getCFixCode(castIdExpression, statements, indent);
        }
        if (iastExpression instanceof CPPASTIdExpression) {
			CPPASTIdExpression cppastIdExpression = (CPPASTIdExpression) iastExpression;
			fixCode = getCPPFixCode(cppastIdExpression, statements, indent);
        }
        if (StringUtils.isBlank(fixCode)) {
            return;
        }
        int endLineNum = statement.getFileLocation().getEndingLineNumber();
        // The generated text, which may span several lines, replaces the switch's first line.
        CxxCodeUtils.updateLine(defectInstance, bugLineNum, fixCode);
        // The delete range starts past the line that now holds the generated code.
        CxxCodeUtils.deleteLines(defectInstance, bugLineNum + 1, endLineNum);
        defectInstance.setFixDesc("Fix");
    }

	/**
	 * The first case label and the labels stacked right after it form the condition. Without a
	 * case label, the statements after default are emitted at the switch's indent.
	 */
	private String getCFixCode(CASTIdExpression castIdExpression, IASTStatement[] statements, String indent) {
		String identifier = castIdExpression.getName().toString();
		String fixCode;
		// Each lookup takes the first label of its kind in body order; either may be null.
		CASTCaseStatement castCaseStatement = getCASTCaseStatement(statements);
		CASTDefaultStatement castDefaultStatement = getCASTDefaultStatement(statements);
		if (castCaseStatement == null) {
			// With no case label, only expression statements after the default label are emitted,
			// at the switch's indent and with no if around them.
			List<IASTStatement> defaultCastExpressionStatements = getCASTExpressionStatements(statements, castDefaultStatement);
			fixCode = getFixCode(defaultCastExpressionStatements, "", indent,"");
		} else {
			// Collects every expression statement after the first case label, up to the default
			// label when there is one, else to the end of the body.
			List<IASTStatement> castExpressionStatements = getCASTExpressionStatements(statements, castCaseStatement, castDefaultStatement);
			// For switch (x) { case 1: case 2: a(); break; } the if tests both stacked labels and
			// wraps a(); the break stops any default statements being added.
			fixCode = indent + "if (" + getCaseCondition(identifier, statements, castCaseStatement) + ") {";
			String nextLineIndent = getIndentSpaces(4);
			// When that range holds no expression statement, the if is dropped and fixCode becomes
			// empty.
			fixCode = CollectionUtils.isNotEmpty(castExpressionStatements) ?
					getFixCode(castExpressionStatements, fixCode, indent, nextLineIndent) : "";
			// The closing brace goes at the switch's own indent, after the nested statements.
			fixCode = StringUtils.isNotBlank(fixCode) ? fixCode + getLineBreak() + indent + "}" : "";
			// When no break lies in that range and a default exists, the default's statements
			// follow at the switch's indent. E.g. switch (x) { case 1: default: b(); } has nothing
			// between the labels, so the result is just b();. With a break in the range, default
			// statements are left out.
			if (!validateBreakInCaseStatement(statements, castCaseStatement, castDefaultStatement) && castDefaultStatement != null) {
				List<IASTStatement> defaultCastExpressionStatements = getCASTExpressionStatements(statements, castDefaultStatement);
				fixCode = getFixCode(defaultCastExpressionStatements, fixCode, indent, "");
			}
		}
		return fixCode;
	}

	/**
	 * Same steps as getCFixCode, using the C++ node classes.
	 */
	private String getCPPFixCode(CPPASTIdExpression cppastIdExpression, IASTStatement[] statements, String indent) {
		String identifier = cppastIdExpression.getName().toString();
		String fixCode;
		CPPASTCaseStatement cppastCaseStatement = getCPPASTCaseStatement(statements);
		CPPASTDefaultStatement cppastDefaultStatement = getCPPASTDefaultStatement(statements);
		if (cppastCaseStatement == null) {
			List<IASTStatement> defaultCPPASTExpressionStatements = getCPPASTExpressionStatements(statements, cppastDefaultStatement);
			fixCode = getFixCode(defaultCPPASTExpressionStatements, "", indent,"");
		} else {
			List<IASTStatement> cppastExpressionStatements = getCPPASTExpressionStatements(statements, cppastCaseStatement, cppastDefaultStatement);
			fixCode = indent + "if (" + getCaseCondition(identifier, statements, cppastCaseStatement) + ") {";
			String nextLineIndent = getIndentSpaces(4);
			fixCode = CollectionUtils.isNotEmpty(cppastExpressionStatements) ?
					getFixCode(cppastExpressionStatements, fixCode, indent, nextLineIndent) : "";
			fixCode = StringUtils.isNotBlank(fixCode) ? fixCode + getLineBreak() + indent + "}" : "";
			if (!validateBreakInCPPCaseStatement(statements, cppastCaseStatement, cppastDefaultStatement) && cppastDefaultStatement != null) {
				List<IASTStatement> defaultCastExpressionStatements = getCPPASTExpressionStatements(statements, cppastDefaultStatement);
				fixCode = getFixCode(defaultCastExpressionStatements, fixCode, indent, "");
			}
		}
		return fixCode;
	}

	/**
	 * Each statement contributes its own source text, all of its lines and nothing else on them.
	 * Line breaks go between entries, never before the first entry.
	 */
	private String getFixCode(List<IASTStatement> iastStatements, String fixCode, String indent, String nextLineIndent) {
		StringBuilder stringBuilder = new StringBuilder();
		// A blank prefix is dropped, so the output then starts directly with the first statement.
		if (StringUtils.isNotBlank(fixCode)) {
			stringBuilder.append(fixCode);
		}
		for (IASTStatement iastStatement : iastStatements) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(getLineBreak());
			}
			// With indent of two spaces and nextLineIndent of four, a(); is emitted after six
			// spaces.
			stringBuilder.append(indent + nextLineIndent + iastStatement.getRawSignature());
		}
		return stringBuilder.toString();
	}

	/**
	 * Joins the case label and the case labels stacked right after it, which share its body, into
	 * one condition, e.g. a == 1 || a == 2.
	 */
	private String getCaseCondition(String identifier, IASTStatement[] statements, IASTCaseStatement caseStatement) {
		StringBuilder condition = new StringBuilder();
		// Starts at the given label's position in the body and stops at the first statement that
		// is not a case label, so a later, separate case group is not included.
		for (int i = Arrays.asList(statements).indexOf(caseStatement);
				i < statements.length && statements[i] instanceof IASTCaseStatement; i++) {
			if (condition.length() > 0) {
				condition.append(" || ");
			}
			condition.append(identifier + " == " + ((IASTCaseStatement) statements[i]).getExpression().toString());
		}
		return condition.toString();
	}

	/**
	 * Returns num spaces; zero or a negative num gives an empty string.
	 */
	private String getIndentSpaces(int num) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < num; i++) {
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}

	/**
	 * True when some top-level break starts after the case label and, when a default exists,
	 * before the default label; offsets are positions in the file. Breaks nested in inner
	 * statements are not seen.
	 */
	private boolean validateBreakInCaseStatement(IASTStatement[] statements, CASTCaseStatement castCaseStatement,
			CASTDefaultStatement castDefaultStatement) {
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CASTBreakStatement) {
				CASTBreakStatement castBreakStatement = (CASTBreakStatement) iastStatement;
				if (castDefaultStatement == null) {
					if (castBreakStatement.getOffset() > castCaseStatement.getOffset()) {
						return true;
					}
				} else {
					if (castBreakStatement.getOffset() > castCaseStatement.getOffset()
							&& castBreakStatement.getOffset() < castDefaultStatement.getOffset()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Picks expression statements by file offset: after the case label and, when a default exists,
	 * before it.
	 */
	private List<IASTStatement> getCASTExpressionStatements(IASTStatement[] statements,
			CASTCaseStatement castCaseStatement, CASTDefaultStatement castDefaultStatement) {
		List<IASTStatement> castExpressionStatements = new ArrayList<IASTStatement>();
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CASTExpressionStatement) {
				CASTExpressionStatement castExpressionStatement = (CASTExpressionStatement) iastStatement;
				if (castDefaultStatement == null) {
					if (castExpressionStatement.getOffset() > castCaseStatement.getOffset()) {
						castExpressionStatements.add(castExpressionStatement);
					}
				} else {
					if (castExpressionStatement.getOffset() > castCaseStatement.getOffset()
							&& castExpressionStatement.getOffset() < castDefaultStatement.getOffset()) {
						castExpressionStatements.add(castExpressionStatement);
					}
				}
			}
		}
		return castExpressionStatements;
	}

	/**
	 * Picks every expression statement located after the default label, through the end of the
	 * body.
	 */
	private List<IASTStatement> getCASTExpressionStatements(IASTStatement[] statements, CASTDefaultStatement castDefaultStatement) {
		List<IASTStatement> castExpressionStatements = new ArrayList<IASTStatement>();
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CASTExpressionStatement) {
				CASTExpressionStatement castExpressionStatement = (CASTExpressionStatement) iastStatement;
				if (castExpressionStatement.getOffset() > castDefaultStatement.getOffset()) {
					castExpressionStatements.add(castExpressionStatement);
				}
			}
		}
		return castExpressionStatements;
	}

	/**
	 * Returns the first C case label in body order, or null when there is none.
	 */
	private CASTCaseStatement getCASTCaseStatement(IASTStatement[] statements) {
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CASTCaseStatement) {
				return (CASTCaseStatement) iastStatement;
			} 
		}
		return null;
	}
	
	/**
	 * Returns the first C default label in body order, or null when there is none.
	 */
	private CASTDefaultStatement getCASTDefaultStatement(IASTStatement[] statements) {
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CASTDefaultStatement) {
				return (CASTDefaultStatement) iastStatement;
			} 
		}
		return null;
	}

	/**
	 * Same test as validateBreakInCaseStatement, for C++ break, case and default nodes.
	 */
	private boolean validateBreakInCPPCaseStatement(IASTStatement[] statements,
			CPPASTCaseStatement cppastCaseStatement, CPPASTDefaultStatement cppastDefaultStatement) {
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CPPASTBreakStatement) {
				CPPASTBreakStatement cppastBreakStatement = (CPPASTBreakStatement) iastStatement;
				if (cppastDefaultStatement == null) {
					if (cppastBreakStatement.getOffset() > cppastCaseStatement.getOffset()) {
						return true;
					}
				} else {
					if (cppastBreakStatement.getOffset() > cppastCaseStatement.getOffset()
							&& cppastBreakStatement.getOffset() < cppastDefaultStatement.getOffset()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same offset range as the C variant, for C++ expression statements.
	 */
	private List<IASTStatement> getCPPASTExpressionStatements(IASTStatement[] statements,
			CPPASTCaseStatement cppastCaseStatement, CPPASTDefaultStatement cppastDefaultStatement) {
		List<IASTStatement> cppastExpressionStatements = new ArrayList<IASTStatement>();
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CPPASTExpressionStatement) {
				CPPASTExpressionStatement cppastExpressionStatement = (CPPASTExpressionStatement) iastStatement;
				if (cppastDefaultStatement == null) {
					if (cppastExpressionStatement.getOffset() > cppastCaseStatement.getOffset()) {
						cppastExpressionStatements.add(cppastExpressionStatement);
					}
				} else {
					if (cppastExpressionStatement.getOffset() > cppastCaseStatement.getOffset()
							&& cppastExpressionStatement.getOffset() < cppastDefaultStatement.getOffset()) {
						cppastExpressionStatements.add(cppastExpressionStatement);
					}
				}
			}
		}
		return cppastExpressionStatements;
	}

	/**
	 * Picks C++ expression statements located after the default label.
	 */
	private List<IASTStatement> getCPPASTExpressionStatements(IASTStatement[] statements, CPPASTDefaultStatement cppastDefaultStatement) {
		List<IASTStatement> cppastExpressionStatements = new ArrayList<IASTStatement>();
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CPPASTExpressionStatement) {
				CPPASTExpressionStatement cppastExpressionStatement = (CPPASTExpressionStatement) iastStatement;
				if (cppastExpressionStatement.getOffset() > cppastDefaultStatement.getOffset()) {
					cppastExpressionStatements.add(cppastExpressionStatement);
				}
			}
		}
		return cppastExpressionStatements;
	}

	/**
	 * Returns the first C++ case label in body order, or null.
	 */
	private CPPASTCaseStatement getCPPASTCaseStatement(IASTStatement[] statements) {
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CPPASTCaseStatement) {
				return (CPPASTCaseStatement) iastStatement;
			} 
		}
		return null;
	}

	/**
	 * Returns the first C++ default label in body order, or null.
	 */
	private CPPASTDefaultStatement getCPPASTDefaultStatement(IASTStatement[] statements) {
		for (IASTStatement iastStatement : statements) {
			if (iastStatement instanceof CPPASTDefaultStatement) {
				return (CPPASTDefaultStatement) iastStatement;
			} 
		}
		return null;
	}

}
