/*
 * Reports function definitions with a non-void return type in which some path may end without a
 * return statement. The tree walker hands every declaration to visitDeclaration. That method skips
 * void functions, constructors and destructors, void-like typedef names, non-compound bodies, and
 * bodies with a return directly at top level. Whatever remains is judged by
 * findReturnInCompoundStatement, which looks only at the last statement. It recurses through the
 * label, if, switch, while and for helpers, each of which decides whether its construct ends in a
 * return. A false result records a defect at the definition's starting line.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTLabelStatement;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTConversionName;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDefinition;

/**
 * 有返回值的函数，应该每条执行路径都return
 */
public class FunctionWithoutReturnVisitor extends CxxGenericDefectFixer {
    /**
     * Declarations that are not function definitions, such as variables or prototypes, are ignored
     * here.
     */
    private void visitDeclaration(IASTDeclaration declaration) {

        if (!(declaration instanceof IASTFunctionDefinition)) {
            return;
        }

        IASTStatement bodyStatements = ((IASTFunctionDefinition) declaration).getBody();
        IASTDeclSpecifier declSpecifier = ((IASTFunctionDefinition) declaration).getDeclSpecifier();
        if (declSpecifier instanceof IASTSimpleDeclSpecifier) {
            IASTSimpleDeclSpecifier simpleDeclSpecifier = (IASTSimpleDeclSpecifier) declSpecifier;
            int type = simpleDeclSpecifier.getType();
            // A plain void return is skipped, but void * carries a pointer operator and is still
            // checked.
            if (type == IASTSimpleDeclSpecifier.t_void
                && ((IASTFunctionDefinition) declaration).getDeclarator().getPointerOperators().length == 0) {
                //返回值为void不管
                return;
            }
            // An unspecified base type with no long, short, signed or unsigned modifier in a C++
            // definition means no written return type. Conversion operators such as operator int()
            // have the same shape and are excluded so they stay checked. A C definition with
            // implicit int is not a C++ definition, so it is also checked.
            if (type == IASTSimpleDeclSpecifier.t_unspecified && !simpleDeclSpecifier.isLong()
                && !simpleDeclSpecifier.isLongLong() && !simpleDeclSpecifier.isShort()
                && !simpleDeclSpecifier.isSigned() && !simpleDeclSpecifier.isUnsigned()
                && declaration instanceof ICPPASTFunctionDefinition
                && !(((IASTFunctionDefinition) declaration).getDeclarator().getName().getLastName()
                    instanceof ICPPASTConversionName)) {
                // constructors and destructors have no return type
                return;
            }
        } else if (declSpecifier instanceof IASTNamedTypeSpecifier) {
            String functionType = ((IASTNamedTypeSpecifier) declSpecifier).getName().toString();
            // The typedef name is matched by substring, so any name containing VOID or void, such
            // as my_void_t, is treated as void and skipped.
            if (functionType.contains("VOID") || functionType.contains("void")
                || functionType.contains("VOS_VOID")) {
                return;
            }
        }

        if (!(bodyStatements instanceof IASTCompoundStatement)) {
            //函数体为非复合语句不管
            return;
        }

        // returnNotInLast is true when any top-level statement is a return at any position, so int
        // f() { return 1; x++; } is skipped.
        if (returnNotInLast((IASTCompoundStatement) bodyStatements)) {
            //函数体顶层直接有return语句的不管
            return;
        }

        // Otherwise the verdict rests on the body's last statement, examined recursively.
        if (!findReturnInCompoundStatement((IASTCompoundStatement) bodyStatements)) {
            saveDefectInstance(declaration.getFileLocation().getStartingLineNumber(),
                    getFixerInfo().getDescription());
        }
    }

    private boolean findReturnInCompoundStatement(IASTCompoundStatement compoundStatement) {
        IASTNode[] childrenStatements = compoundStatement.getChildren();
        return findReturnInChildrenStatement(childrenStatements);
    }

    private boolean findReturnInLabelStatement(IASTLabelStatement labelStatement) {
        // A label's children are its name and the labelled statement, so the last child is the
        // statement; for end: return x; that is the return.
        IASTNode[] childrenStatements = labelStatement.getChildren();
        return findReturnInChildrenStatement(childrenStatements);
    }

    private boolean findReturnInIfStatement(IASTIfStatement ifStatement) {
        //针对if/else if/else语句
        List<IASTStatement> statements = new ArrayList<>();
        // Only statement children are kept. This drops the condition expression and leaves the
        // then clause followed by any else clause.
        for (IASTNode child : ifStatement.getChildren()) {
            if (child instanceof IASTStatement) {
                statements.add((IASTStatement) child);
            }
        }
        if (statements.size() < 2) {
            //无else
            return false;
        }
        // An else-if chain recurses into the nested if, so if (a) return 1; else if (b) return 2;
        // fails because the inner if has no else.
        for (IASTStatement statement : statements) {
            //每个分支须为return、if或复合语句，且都能返回
            if (statement instanceof IASTReturnStatement) {
                continue;
            } else if (statement instanceof IASTIfStatement) {
                if (findReturnInIfStatement((IASTIfStatement) statement)) {
                    continue;
                } else {
                    return false;
                }
            } else if (statement instanceof IASTCompoundStatement) {
                if (findReturnInCompoundStatement((IASTCompoundStatement) statement)) {
                    continue;
                } else {
                    return false;
                }
            } else {
                // A branch that is a bare loop, switch or expression statement counts as not
                // returning.
                return false;
            }
        }
        return true;
    }

    private boolean findReturnInWhileOrForStatement(IASTStatement conditionStatement) {
        if (!(conditionStatement instanceof IASTWhileStatement) && !(conditionStatement instanceof IASTForStatement)) {
            return false;
        }

        //循环体中直接有return，或其中if的then分支直接有return，即认为有返回
        IASTStatement bodyStmt;
        if (conditionStatement instanceof IASTWhileStatement) {
            bodyStmt = ((IASTWhileStatement) conditionStatement).getBody();
        } else {
            bodyStmt = ((IASTForStatement) conditionStatement).getBody();
        }
        // The loop condition is never examined, so while (1) { if (x) return 1; } passes. A return
        // two ifs deep does not count.
        if (bodyStmt instanceof IASTReturnStatement) {
            return true;
        }
        IASTNode[] bodyStatements = bodyStmt.getChildren();
        for (IASTNode node : bodyStatements) {
            if (node instanceof IASTReturnStatement) {
                return true;
            } else if (node instanceof IASTIfStatement) {
                if (((IASTIfStatement) node).getThenClause() instanceof IASTReturnStatement) {
                    return true;
                }
                IASTNode[] ifBodyStatements = ((IASTIfStatement) node).getThenClause().getChildren();
                for (IASTNode statement : ifBodyStatements) {
                    if (statement instanceof IASTReturnStatement) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private boolean findReturnInSwitchStatement(IASTSwitchStatement switchStatement) {

        // index counts children from 1, and lastReturn holds the latest return's position.
        // lastReturn starts at -1, so lastReturn + 1 is 0 and can never match a real index.
        IASTNode[] bodyStatements = switchStatement.getBody().getChildren();
        int index = 0;
        int lastReturn = -1;
        for (IASTNode statement : bodyStatements) {
            index++;
            if (statement instanceof IASTReturnStatement) {
                lastReturn = index;
            } else if (statement instanceof IASTBreakStatement) {
                // Every break must directly follow a return. For the children case 1:, return a;,
                // break; the return is at 2 and the break at 3, so it passes. case 1:, x = 1;,
                // break; fails at once. Case labels count as other statements and are not
                // examined.
                if (index == lastReturn + 1) {
                    //紧跟在return之后的break不报
                } else {
                    //break前一句不是return
                    return false;
                }
            }
            //其他类型语句不处理

        }
        // Once the break rule holds, the switch returns only if its last child does.
        return findReturnInChildrenStatement(bodyStatements);
    }


    private boolean findReturnInChildrenStatement(IASTNode[] childrenStatement) {
        if (childrenStatement.length == 0) {
            // {  }
            return false;
        }
        // Only the final statement decides. Earlier statements, including returns nested in
        // earlier ifs, are not consulted.
        IASTNode lastStatement = childrenStatement[childrenStatement.length - 1];
        // 遍历最后一句statement
        if (lastStatement instanceof IASTReturnStatement) {
            return true;
        } else if (lastStatement instanceof IASTCompoundStatement) {
            return findReturnInCompoundStatement((IASTCompoundStatement) lastStatement);
        } else if (lastStatement instanceof IASTLabelStatement) {
            return findReturnInLabelStatement((IASTLabelStatement) lastStatement);
        } else if (lastStatement instanceof IASTIfStatement) {
            return findReturnInIfStatement((IASTIfStatement) lastStatement);
        } else if (lastStatement instanceof IASTSwitchStatement) {
            return findReturnInSwitchStatement((IASTSwitchStatement) lastStatement);
        } else if (lastStatement instanceof IASTWhileStatement) {
            return findReturnInWhileOrForStatement((IASTWhileStatement) lastStatement);
        } else if (lastStatement instanceof IASTForStatement) {
            return findReturnInWhileOrForStatement((IASTForStatement) lastStatement);
        } else {
            //其他类型的最后一句会被判定没有return，一律认为有缺陷
            return false;
        }
    }


    private boolean returnNotInLast(IASTCompoundStatement bodyStatement) {
        // getStatements gives only direct children, so a return nested inside an if or a loop is
        // not seen here.
        IASTStatement[] compoundStatement = bodyStatement.getStatements();
        for (IASTStatement statement : compoundStatement) {
            if (statement instanceof IASTReturnStatement) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Only declarations are visited. PROCESS_CONTINUE lets the walk reach nested declarations,
        // such as definitions inside namespaces or class bodies.
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                visitDeclaration(declaration);
                return PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on first use and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_FUNCTION_WITHOUT_RETURN;
            fixerInfo.description = "function should return a value.";
        }

        return fixerInfo;
    }
}
