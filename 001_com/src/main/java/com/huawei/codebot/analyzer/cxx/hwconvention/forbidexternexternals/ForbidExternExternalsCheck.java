/*
 * Reports C/C++ code that reaches external functions or variables through extern declarations.
 * Header files are skipped unless the ForbidExternExternalsCheckHeaderFile option is "1". check
 * first walks the parsed AST: extern variable declarations are reported by line, and extern
 * function declarations are reported unless a function with the same name text is defined in the
 * same file. It then visits parse-problem nodes and reports their lines that start with "extern "
 * and are not linkage blocks, definitions or initialisations. Lines handled by the AST pass and
 * lines inside block comments are excluded from that second pass, and each defect is placed at the
 * column of "extern" on its line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.forbidexternexternals;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForbidExternExternalsCheck extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(ForbidExternExternalsCheck.class);

    /**
     * File suffixes treated as headers; the match is exact and case-sensitive, so e.g. "HPP"
     * counts as a source file.
     */
    final static List<String> ASSIGN_OPERATOR_LIST = Arrays.asList("ph", "h", "inc", "hh", "hpp");

    private void check(CxxFileModel fileModel) {
        // Read for this rule; any value other than "1" leaves header files unchecked.
        String forbidExternExternalsCheckHeaderFile = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_FORBID_EXTERN_EXTERNALS.name(), "ForbidExternExternalsCheckHeaderFile", "");
        check(fileModel, forbidExternExternalsCheckHeaderFile);
    }
    /*
    * 1、以extern开头的变量声明，以及在本文件中没有定义的extern函数声明
    * 2、编译错误的node节点中以extern开头的行（不含extern "C"、定义和初始化）
    * 3、头文件仅在选项ForbidExternExternalsCheckHeaderFile为1时检测
    * */
    private void check(CxxFileModel fileModel, String forbidExternExternalsCheckHeaderFile) {
        IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit();
        String fileSuffix = FilenameUtils.getExtension(fileModel.getFilePath());
        if (!ASSIGN_OPERATOR_LIST.contains(fileSuffix) || forbidExternExternalsCheckHeaderFile.equals("1")) {
            List<IASTNode> externFuncList = new ArrayList<>();
            List<String> funcNameList = new ArrayList<>();
            Set<Integer> externLineSet = new HashSet<>();
            Set<Integer> externDecLineSet = new HashSet<>();

            getExternList(translationUnit,externFuncList,externDecLineSet);
            getExternInFuncsList(translationUnit,funcNameList);

            // Every extern function name line goes into externLineSet even when the function is
            // defined here, so the problem-node pass below does not report that line again.
            for (IASTNode node:externFuncList) {
                int lineNum = node.getFileLocation().getStartingLineNumber();
                externLineSet.add(lineNum);
                // Names are compared by exact source text, so "foo" declared and "foo" defined
                // match, while differently qualified spellings of one function do not.
                if (!funcNameList.contains(node.getRawSignature())) {
                    String defectMsg = getFixerInfo().getDescription();
                    saveDefectInstance(lineNum, fileModel.getColumnOfKeyWord(lineNum, "extern"), defectMsg);
                }
            }
            // Because externDecLineSet is a set, a line such as "extern int a, b;" is reported
            // once.
            externLineSet.addAll(externDecLineSet);
            for (Integer lineNum : externDecLineSet) {
                String defectMsg = getFixerInfo().getDescription();
                saveDefectInstance(lineNum, fileModel.getColumnOfKeyWord(lineNum, "extern"), defectMsg);
            }

            Set<Integer> problemNodeLineNumSet = new HashSet<>();
            getCommentsLine(translationUnit,externLineSet);
            visitorfunc(translationUnit,externLineSet,problemNodeLineNumSet);
            for (Integer lineNum : problemNodeLineNumSet) {
                String defectMsg = getFixerInfo().getDescription();
                saveDefectInstance(lineNum, fileModel.getColumnOfKeyWord(lineNum, "extern"), defectMsg);
            }
        }
    }

    private void getExternList(IASTNode declarationNode,
                               List<IASTNode> externList,Set<Integer> externDecLineSet) {
        // Recursion stops at every simple declaration, and one whose raw text does not start with
        // "extern", e.g. "static int x;", is dropped along with its declarators.
        if (declarationNode instanceof IASTSimpleDeclaration) {
            IASTNode[] declaratorNodes = ((IASTSimpleDeclaration) declarationNode).getDeclarators();
            if (!declarationNode.getRawSignature().startsWith("extern")) {
                return;
            }
            dealNodes(declarationNode, declaratorNodes, externList, externDecLineSet);
        } else {
            IASTNode[] nodes = declarationNode.getChildren();
            for (IASTNode node:nodes) {
                getExternList(node,externList,externDecLineSet);
            }
        }
    }

    private void dealNodes(IASTNode declarationNode, IASTNode[] declaratorNodes,
                           List<IASTNode> externList, Set<Integer> externDecLineSet) {
        for (IASTNode iastNode:declaratorNodes) {
            IASTNode[] nameNodes = iastNode.getChildren();
            if (iastNode instanceof IASTDeclarator) {
                if (iastNode instanceof IASTFunctionDeclarator) {
                    // Only function declarators without an initializer are collected as extern
                    // function declarations.
                    if (((IASTDeclarator) iastNode).getInitializer() == null) {
                        dealFuncDec(nameNodes,externList);
                    }
                } else {
                    // Non-function declarators are recorded by their declaration's line whatever
                    // their initializer, so "extern int x = 1;" is reported as well.
                    externDecLineSet.add(declarationNode.getFileLocation().getStartingLineNumber());
                }
            }
        }
    }

    private void dealFuncDec(IASTNode[] nameNodes, List<IASTNode> externList) {
        for (IASTNode namenode:nameNodes) {
            // Only names that are direct children of the declarator are taken, e.g. "foo" in
            // "extern int foo(void);".
            if (namenode instanceof IASTName) {
                externList.add(namenode);
            }
        }
    }

    private void getExternInFuncsList(IASTNode declarationNode, List<String> simpleDeclarationList) {

        // Collects the name text of each function definition; recursion stops at a definition, so
        // nothing inside a function body is collected.
        if (declarationNode instanceof IASTFunctionDefinition) {
            IASTNode declaratorNode = ((IASTFunctionDefinition) declarationNode).getDeclarator();
            IASTNode[] nameNodes = declaratorNode.getChildren();
            for (IASTNode namenode:nameNodes) {
                if (namenode instanceof IASTName) {
                    simpleDeclarationList.add(namenode.getRawSignature());
                }
            }
        } else {
            IASTNode[] nodes = declarationNode.getChildren();
            for (IASTNode node:nodes) {
                getExternInFuncsList(node,simpleDeclarationList);
            }
        }
    }

    private void getCommentsLine(IASTTranslationUnit translationUnit, Set<Integer> nodeLineNumSet) {
        IASTComment[] iastComments = translationUnit.getComments();
        for (IASTComment iastComment:iastComments) {
            if (iastComment.isBlockComment()) {
                int startLine = iastComment.getFileLocation().getStartingLineNumber();
                int endLine = iastComment.getFileLocation().getEndingLineNumber();
                for (int i = startLine; i <= endLine; i++) {
                    nodeLineNumSet.add(i);
                }
            }
        }
    }

    private void getExternListProblemNode(IASTProblem problem, Set<Integer> nodeLineNumSet,
                                          Set<Integer> problemNodeLineNumSet) {
        String[] code = problem.getRawSignature().split("\n");
        int startLine = problem.getFileLocation().getStartingLineNumber();
        for (int i = 0; i < code.length; i++) {
            if (!nodeLineNumSet.contains(startLine + i)
                    && code[i].trim().startsWith("extern ")) {
                String codeLine = code[i].trim();
                if (!isCppCode(codeLine)) {
                    problemNodeLineNumSet.add(startLine + i);
                }
            }
        }
    }

    private boolean isCppCode(String codeLine) {
        // Lines with a "C" or "C++" linkage string, a brace or an equals sign are exempt, so
        // neither "extern "C" {" nor "extern int x = 1;" is reported.
        return codeLine.contains("\"C\"") || codeLine.contains("\"c\"") || codeLine.contains("{")
                || codeLine.contains("=") || codeLine.contains("\"C++\"") || codeLine.contains("\"c++\"");
    }

    private void visitorfunc(IASTTranslationUnit tu, Set<Integer> externLineSet, Set<Integer> problemNodeLineNumSet) {
        tu.accept(new ASTVisitor() {
            {
                // Problem nodes are not visited by default, so the flag is set in the instance
                // initializer.
                shouldVisitProblems = true;
            }

            @Override
            public int visit(IASTProblem problem) {
                getExternListProblemNode(problem,externLineSet,problemNodeLineNumSet);
                // Traversal continues so that problem nodes deeper in the tree are also visited.
                return PROCESS_CONTINUE;
            }
        });
    }

    /**
     * detect module entry
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Defects saved during check are gathered for the current file and returned.
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * the detailed information about the detection rule
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached; its description is the message for every defect this rule saves.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FORBID_EXTERN_EXTERNALS;
            info.description = "Do not reference external function interfaces and variables by using declaration.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
