/*
 * Reports non-const char pointer declarations in C++ sources and can rewrite a reported
 * declaration as std::string. detectDefectsForFileModel stores the file model, whose column
 * lookups generateFixCode needs later, so detection must run on a file before its fixes are
 * generated. visitorfunc walks the AST and collects pointer operators whose enclosing variable or
 * parameter declaration reads as char. check turns them into at most one defect per line and
 * stores the pointer node under "badNode", and generateFixCode reads that node back to replace the
 * declaration text on the reported line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.charstar;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArrayDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPointerOperator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTParameterDeclaration;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTPointer;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTReferenceOperator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTSimpleDeclaration;

public class NoUseCharStarChecker extends CxxGenericDefectFixer {
    /**
     * Set on each detection call and read by generateFixCode to turn AST file locations into
     * columns.
     */
    private CxxFileModel cxxFileModel;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fm) throws CodeBotRuntimeException {
        cxxFileModel = fm;
        check(fm);
        return getCurrentFileDefectInstances();
    }

    private void check(CxxFileModel fm) {
        String filePath = fm.getFilePath();
        // Files ending in .c are C sources, where std::string does not exist, so they are never
        // checked.
        if (filePath.endsWith(".c")) {
            return;
        }
        Set<Integer> invalidLineSet = new HashSet<>();
        Set<IASTNode> setForBad = new HashSet<>();
        setForBad = visitorfunc(fm.getAstTranlationUnit());
        // 每行只报一次
        for (IASTNode badNode : setForBad) {
            // setForBad is a HashSet, so when several pointers share a line, which one gets
            // reported does not follow source order.
            int line = badNode.getFileLocation().getStartingLineNumber();
            if (invalidLineSet.contains(line)) {
                continue;
            } else {
                invalidLineSet.add(line);
            }
            int column = fm.getColumnNumber(badNode.getFileLocation());
            DefectInstance defectInstance = createADummyDefectInstance(line, column);
            // generateFixCode casts this stored node to CPPASTPointer and starts its rewrite from
            // it.
            defectInstance.getContext().add("badNode", badNode);
            saveDefectInstance(defectInstance);
        }
    }

    private Set<IASTNode> visitorfunc(IASTNode tu) {
        Set<IASTNode> setForBad = new HashSet<>();
        tu.accept(new ASTVisitor() {
            {
                // Only pointer operators are visited; for a declarator like "char* p" the
                // operator's parent is the declarator and its grandparent is the declaration or
                // parameter.
                shouldVisitPointerOperators = true;
            }

            @Override
            public int visit(IASTPointerOperator node) {
                // References such as char& are pointer operators in CDT too, but they are not char
                // pointers, so they are passed over.
                if (node instanceof CPPASTReferenceOperator) {
                    return PROCESS_CONTINUE;
                }
                IASTNode encloseNode = node.getParent().getParent();
                // encloseNode为变量节点、函数参数节点
                if (encloseNode == null) {
                    return super.visit(node);
                }
                // Return-type pointers of function declarations and definitions, and pointers
                // nested inside a function declarator, are skipped.
                if (node.getParent() instanceof IASTFunctionDeclarator || encloseNode instanceof IASTFunctionDeclarator
                        || encloseNode instanceof IASTFunctionDefinition) {
                    return super.visit(node);
                }
                // Both checks split the raw source of the whole declaration on single spaces:
                // "const char* s" yields the token "const" and is skipped, "char* s" yields
                // "char*" and "char *s" yields "char" and both are reported, while "char** s"
                // yields "char**" and matches neither.
                String sig = encloseNode.getRawSignature();
                if (hasConstQualifier(sig)) {
                    return super.visit(node);
                }
                boolean isChar = isCharStar(sig);
                if (isChar) {
                    // For a parameter the declaration's parent is the function declarator, so char
                    // pointers among the parameters of main, such as argv, are exempt.
                    IASTNode topNode = encloseNode.getParent();
                    if (topNode != null && topNode instanceof IASTFunctionDeclarator) {
                        IASTFunctionDeclarator functionDeclarator = (IASTFunctionDeclarator) topNode;
                        if (functionDeclarator.getName().getRawSignature().equals("main")) {
                            return super.visit(node);
                        }
                    }
                    setForBad.add(node);
                    return PROCESS_CONTINUE;
                }
                return super.visit(node);
            }

            private boolean hasConstQualifier(String typeStr) {
                String[] subSp = typeStr.split(" ");
                for (String substr : subSp) {
                    if (substr.equals("const") || substr.equals("constexpr")) {
                        return true;
                    }
                }
                return false;
            }

            boolean isCharStar(String typeStr) {
                String[] subSp = typeStr.split(" ");
                for (String substr : subSp) {
                    if (substr.equals("char") || substr.equals("char*")) {
                        return true;
                    }
                }
                return false;
            }
        });
        return setForBad;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_NO_USE_CHAR_STAR;
            info.description = "Use std::string instead of char*.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) throws CodeBotRuntimeException {
        int bugLineNum = defectInstance.getMainBuggyLineNumber();
        String lineContent = getCurrentFileLines().get(bugLineNum - 1);
        // The context holds the node saved by check, so this cast relies on the defect having come
        // from this checker.
        CPPASTPointer cppastPointer = (CPPASTPointer) defectInstance.getContext().get("badNode").get(0);
        IASTNode iastNode = cppastPointer.getParent();
        if (!(iastNode instanceof CPPASTDeclarator)) {
            return;
        }
        CPPASTDeclarator cppastDeclarator = (CPPASTDeclarator) iastNode;
        String identifier = cppastDeclarator.getName().toString();
        IASTNode parent = cppastDeclarator.getParent();
        // Only function parameters and plain declarations are rewritten; a pointer in any other
        // context is left unfixed.
        if (!(parent instanceof CPPASTParameterDeclaration) && !(parent instanceof CPPASTSimpleDeclaration)) {
            return;
        }
        // Only a declaration of this name alone, without a storage class such as typedef or static,
        // array bounds or an initializer, can become "std::string <name>" whole; other declarators,
        // the storage class, the bounds or the initializer would be lost.
        if (cppastDeclarator instanceof IASTArrayDeclarator || cppastDeclarator.getInitializer() != null) {
            return;
        }
        if (parent instanceof CPPASTSimpleDeclaration) {
            CPPASTSimpleDeclaration declaration = (CPPASTSimpleDeclaration) parent;
            if (declaration.getDeclarators().length > 1
                    || declaration.getDeclSpecifier().getStorageClass() != IASTDeclSpecifier.sc_unspecified) {
                return;
            }
        }
        // Columns are 1-based; endColumn is the 1-based column of the last character to replace,
        // which is also the 0-based index where the kept tail begins.
        int startColumn = 0;
        int endColumn = 0;
        if (parent instanceof CPPASTParameterDeclaration) {
            CPPASTParameterDeclaration cppastParameterDeclaration = (CPPASTParameterDeclaration) parent;
            startColumn = cxxFileModel.getColumnNumber(cppastParameterDeclaration.getFileLocation());
            // For "void f(char* s)" the parameter starts at column 8 with length 7, so endColumn
            // is 14 and the line becomes "void f(std::string s)".
            endColumn = startColumn + cppastParameterDeclaration.getLength() - 1;
        }
        if (parent instanceof CPPASTSimpleDeclaration) {
            CPPASTSimpleDeclaration cppastSimpleDeclaration = (CPPASTSimpleDeclaration) parent;
            startColumn = cxxFileModel.getColumnNumber(cppastSimpleDeclaration.getFileLocation());
            // Subtracting 2 instead of 1 leaves the declaration's closing semicolon out of the
            // range: "char* p;" at column 1 with length 8 gives endColumn 7, so the tail is ";"
            // and the line becomes "std::string p;".
            endColumn = startColumn + cppastSimpleDeclaration.getLength() - 2;
        }
        // The whole declaration becomes "std::string <name>", assuming it lies on the reported
        // line.
        String fixCode = lineContent.substring(0, startColumn - 1) + "std::string " + identifier
                + lineContent.substring(endColumn);
        CxxCodeUtils.updateLine(defectInstance, bugLineNum, fixCode);
        // The fix description is the defect message with its last character dropped.
        defectInstance.setFixDesc(defectInstance.getMessage().substring(0, defectInstance.getMessage().length() - 1));
    }
}
