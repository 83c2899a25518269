/*
 * Flags assignments that put a parenthesised pointer cast in front of a name declared as a void
 * pointer, working on source text rather than on types. check first runs getPtrList to fill
 * voidPointerSet. Only then does extractChildNode walk the tree, take the operand after a leading
 * cast on the right of '=', and look it up in that set. voidPointerSet and errorLines are instance
 * state and are cleared at the start of each detectDefectsForFileModel call.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kernel规范62:将void*指针赋给一个具体类型的指针变量时，加指针强转是多余的
 */
public class ForceConvertVoidPtrChecker extends CxxGenericDefectFixer {
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ForceConvertVoidPtrChecker.class);

    /**
     * statement/declaration pattern
     */
    private static final String ASSIGN_PATTERN = "[\\s\\S]*[^!=][=][\\s\\S]*";

    /**
     * error line numbers.
     */
    private Set<Integer> errorLines = new HashSet<>();

    /**
     * A line already in errorLines is ignored, so each line gets at most one report, whether it is
     * found through a declarator or through dealOneChild.
     */
    private void saveViolationItem(final Integer line) {
        if (errorLines.contains(line)) {
            return;
        }
        errorLines.add(line);
        String defectMsg = this.getFixerInfo().getDescription();
        saveDefectInstance(line, defectMsg);
    }

    /**
     * Holds plain name text from every scope of the file, so a name matches wherever it is later
     * cast, whichever declaration it came from.
     */
    private Set<String> voidPointerSet = new HashSet<>();

    /**
     * Returns the operand of a leading pointer cast in the text after the first '=', or "" when
     * there is no '=' or no such cast. Example: the declarator text "*q = (int *)p" gives the
     * right side "(int *)p", which matches, and the text after the first ')' is "p".
     */
    private String getCastRightValue(final String statement) {
        String ret = "";
        if (statement == null || statement.length() == 0) {
            return ret;
        }
        if (!statement.contains("=")) {
            return ret;
        }
        int startIndex = statement.indexOf("=") + 1;
        // When the text contains ';' anywhere, its last character is dropped, so a trailing
        // semicolon stays out of the operand.
        int endIndex = statement.contains(";") ? statement.length() - 1 : statement.length();
        String temp = statement.substring(startIndex, endIndex);
        ret = temp.trim();
        // Matches text that starts with '(' and has a '*' before a later ')'. Only the text after
        // the first ')' is kept, so "(int *)p + 1" yields "p + 1", which never equals a single
        // name.
        String pattern = "\\(.*\\w*\\*.*\\).*";
        if (ret.matches(pattern)) {
            ret = ret.substring(ret.indexOf(")") + 1);
            ret = ret.trim();
        } else {
            ret = "";
        }
        return ret;
    }

    private boolean isInVoidPtrList(final String cast) {
        if (cast != null) {
            if (cast.length() != 0) {
                if (voidPointerSet.contains(cast)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A declarator whose text has an '=' not preceded by '!' or '=' is checked itself and not
     * descended into. Any other node with exactly one child hands that child to dealOneChild, and
     * nodes with zero or several children recurse into each child.
     */
    private void extractChildNode(IASTNode sta) {
        if (sta.getRawSignature().matches(ASSIGN_PATTERN) && sta instanceof IASTDeclarator) {
            String castRightValue = getCastRightValue(sta.getRawSignature());
            boolean isIn = isInVoidPtrList(castRightValue);
            if (isIn) {
                saveViolationItem(sta.getFileLocation().getStartingLineNumber());
            }
        } else {
            IASTNode[] children = sta.getChildren();
            if (children.length == 1) {
                dealOneChild(children, sta);
            } else {
                for (IASTNode child : children) {
                    extractChildNode(child);
                }
            }
        }
    }

    /**
     * Checks the direct child and reports at the parent's line; a child that is not reported is
     * walked recursively.
     * Enumeration specifiers are excluded because their '=' assigns enumerator values.
     */
    private void dealOneChild(final IASTNode[] children, final IASTNode sta) {
        for (IASTNode child : children) {
            // The child need not be a declarator, so an assignment expression inside an expression
            // statement is checked here.
            if (child.getRawSignature().matches(ASSIGN_PATTERN) && !(child instanceof IASTEnumerationSpecifier)) {
                String castRightValue = getCastRightValue(child.getRawSignature());
                boolean isIn = isInVoidPtrList(castRightValue);
                if (isIn) {
                    saveViolationItem(sta.getFileLocation().getStartingLineNumber());
                    // A reported child is not walked further, so its own subtree adds no second
                    // report.
                    continue;
                }
            }
            extractChildNode(child);
        }
    }

    /**
     * Stops at each simple declaration and searches every other node through its children, so
     * declarations inside function bodies are collected too.
     */
    private void getPtrList(final IASTNode Node) {
        if (Node instanceof IASTSimpleDeclaration) {
            String rawCode = Node.getRawSignature();
            if (!rawCode.contains("*")) {
                return;
            }
            IASTNode[] pointerRawCode = Node.getChildren();
            String pointerType = pointerRawCode[0].getRawSignature();
            // The first child is compared as whole raw text, so "const void" or "static void" does
            // not match. On a match every declarator name is added, for example both p and r for
            // "void *p, *r;".
            if (pointerType.equals("void")) {
                IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration) Node;
                IASTDeclarator[] declarators = simpleDeclaration.getDeclarators();
                for (IASTDeclarator dec : declarators) {
                    String pointerName = dec.getName().toString();
                    voidPointerSet.add(pointerName);
                }
            }
        } else {
            IASTNode[] children = Node.getChildren();
            for (IASTNode child : children) {
                getPtrList(child);
            }
        }
    }

    /**
     * getPtrList must run first, because extractChildNode only reads voidPointerSet.
     */
    private void check(final IASTNode translationUnit) {
        getPtrList(translationUnit);
        extractChildNode(translationUnit);
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(final CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        // Clearing both sets keeps names and reported lines from the previous file from carrying
        // over.
        errorLines.clear();
        voidPointerSet.clear();
        this.check(fileModel.getAstTranlationUnit());
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // fixerInfo is built on the first call and reused; its description is the text of every
        // report.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FORCE_CONVERT_VOID_PTR;
            info.description = "kernel规范62:将void*指针赋给一个具体类型的指针变量时，加指针强转是多余的";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
