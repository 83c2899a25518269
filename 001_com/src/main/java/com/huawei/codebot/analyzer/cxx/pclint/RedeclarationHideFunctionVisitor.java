/*
 * Reports C and C++ function declarations that have an empty parameter list and sit in a scope
 * nested below an earlier same-named declaration that has parameters. That is the case where the
 * inner declaration drops the prototype. detectDefectsForFileModel walks every declaration in
 * traversal order. Each function declarator from a simple declaration or a function definition is
 * first checked against the declarators collected so far, then appended to the shared
 * functionDeclarators list. A match found by name text and by inInnerScope becomes one defect on
 * the newer declarator's line.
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
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.c.CASTFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;

public class RedeclarationHideFunctionVisitor extends CxxGenericDefectFixer {
    /**
     * Function declarators seen so far, in visit order, each held once. A declarator is checked
     * before it is appended, so it is only compared with declarators met earlier and never with
     * itself.
     */
    private List<IASTFunctionDeclarator> functionDeclarators = new ArrayList<IASTFunctionDeclarator>();

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // 扫描函数定义以及简单声明(即，尚未出现定义的声明)中的函数声明
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Only declaration nodes are visited. PROCESS_CONTINUE below lets the walk go on
                // into function bodies, so block-scope declarations are reached as well.
                this.shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                if (declaration instanceof IASTSimpleDeclaration simpleDeclaration) {
                    handleSimpleDeclaration(simpleDeclaration);
                }

                if (declaration instanceof IASTFunctionDefinition functionDefinition) {
                    handleFunctionDefinition(functionDefinition);
                }

                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Each declarator of a simple declaration is handled on its own, so `int f(int), g();` yields
     * two entries. Non-function declarators such as plain variables are ignored.
     */
    private void handleSimpleDeclaration(IASTSimpleDeclaration simpleDeclaration) {
        for (IASTDeclarator declarator : simpleDeclaration.getDeclarators()) {
            if (declarator instanceof IASTFunctionDeclarator functionDeclarator) {
                checkRedeclarationBug(functionDeclarator);
                if (!functionDeclarators.contains(functionDeclarator)) {
                    functionDeclarators.add(functionDeclarator);
                }
            }
        }
    }

    /**
     * A definition enters the list like a prototype, so a definition with parameters can later be
     * hidden by an empty block-scope redeclaration.
     */
    private void handleFunctionDefinition(IASTFunctionDefinition functionDefinition) {
        IASTFunctionDeclarator functionDeclarator = functionDefinition.getDeclarator();
        checkRedeclarationBug(functionDeclarator);
        if (!functionDeclarators.contains(functionDeclarator)) {
            functionDeclarators.add(functionDeclarator);
        }
    }

    private void checkRedeclarationBug(IASTFunctionDeclarator functionDeclarator) {
        // Declarators of neither parser class are not checked. C declarators are only compared
        // with C ones, and C++ declarators with C++ ones.
        if (functionDeclarator instanceof CASTFunctionDeclarator) {
            checkRedeclarationBugC((CASTFunctionDeclarator) functionDeclarator);
        }

        if (functionDeclarator instanceof CPPASTFunctionDeclarator) {
            checkRedeclarationBugCPP((CPPASTFunctionDeclarator) functionDeclarator);
        }
    }


    /**
     * Returns true when declarator2's container is a strict ancestor of declarator1's container,
     * where a declarator's grandparent counts as its container. Example: a global `int f(int);`
     * has the translation unit as container. An `int f();` inside a function body has a
     * declaration statement whose ancestors reach the translation unit, so the result is true. Two
     * file-scope declarations share a container and give false.
     */
    private boolean inInnerScope(IASTFunctionDeclarator declarator1, IASTFunctionDeclarator declarator2) {
        // 通过沿着语法树逐次向上进行扫描的策略，直到declarator1的语法树上遇到了另一个声明，
        // 在这种情况下，就可以判定，此处的声明必然存在隐藏(shadow)问题
        IASTNode node1 = declarator1.getParent();
        IASTNode node2 = declarator2.getParent();
        if (node1 != null && node2 != null) {
            // 对于Parent为declaration的特殊处理
            IASTNode topNode1 = node1.getParent();
            IASTNode topNode2 = node2.getParent();

            if (topNode1 != null && topNode2 != null && topNode1 != topNode2) {
                IASTNode now = topNode1.getParent();
                while (now != null) {
                    if (now == topNode2) {
                        return true;
                    }
                    // Stops on a node that is its own parent, so the climb cannot loop.
                    if (now.getParent() == now) {
                        break;
                    }
                    now = now.getParent();
                }
            }
        }

        return false;
    }

    /**
     * No break after a report, so one empty declaration is reported once per earlier match. For
     * example, a prototype and a definition that both have parameters give two defects.
     */
    private void checkRedeclarationBugC(CASTFunctionDeclarator functionDeclarator) {
        // 仅检查不带参数的声明，带参数的声明不会丢失原型
        if (functionDeclarator.getParameters().length > 0) {
            return;
        }

        String funName = functionDeclarator.getName().getRawSignature();

        for (IASTFunctionDeclarator declarator : functionDeclarators) {
            if (declarator instanceof CASTFunctionDeclarator) {
                CASTFunctionDeclarator previousDeclarator = (CASTFunctionDeclarator) declarator;

                // An earlier declaration without parameters has no prototype to lose, so it is
                // skipped.
                if (previousDeclarator.getParameters().length <= 0) {
                    continue;
                }

                if (funName.equals(previousDeclarator.getName().getRawSignature())) {
                    if (inInnerScope(functionDeclarator, previousDeclarator)) {
                        doReport(functionDeclarator, previousDeclarator);
                    }
                }
            }
        }
    }

    private void checkRedeclarationBugCPP(CPPASTFunctionDeclarator functionDeclarator) {
        // 仅检查不带参数的声明，带参数的声明不会丢失原型
        if (functionDeclarator.getParameters().length > 0) {
            return;
        }

        String funName = functionDeclarator.getName().getRawSignature();

        for (IASTFunctionDeclarator declarator : functionDeclarators) {
            if (declarator instanceof CPPASTFunctionDeclarator) {
                CPPASTFunctionDeclarator previousDeclarator = (CPPASTFunctionDeclarator) declarator;

                if (previousDeclarator.getParameters().length <= 0) {
                    continue;
                }

                // Names are compared as exact source text, so a qualified `N::f` does not match a
                // plain `f`. Overloads are not told apart by their parameters.
                if (funName.equals(previousDeclarator.getName().getRawSignature())) {
                    if (inInnerScope(functionDeclarator, previousDeclarator)) {
                        doReport(functionDeclarator, previousDeclarator);
                    }
                }
            }
        }
    }

    /**
     * The defect goes on the hiding declarator's starting line, and the message gives the starting
     * line of the declaration it hides.
     */
    private void doReport(IASTFunctionDeclarator redefinedDeclarator, IASTFunctionDeclarator previousDeclarator) {
        IASTFileLocation fileLocation = redefinedDeclarator.getFileLocation();
        int lineNumber = fileLocation.getStartingLineNumber();
        String message = "redeclare the function '" + redefinedDeclarator.getName().getRawSignature() + " '"
                + " which hide the declaration in line "
                + previousDeclarator.getFileLocation().getStartingLineNumber();
        saveDefectInstance(lineNumber, message);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on first request and reused afterwards.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_REDECLARATION_HIDE_FUNCTION;
            fixerInfo.description = "Redeclaration of function 'Symbol' (hiding Location) causes loss of prototype.";
        }
        return fixerInfo;
    }
}
