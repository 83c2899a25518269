/*
 * Finds C++ constructor definitions whose member initializer lists are misformatted, and offers
 * re-indented lines as fixes. Each function definition with member initializers goes through three
 * stages in order. First, the declarator's first line must be indented by a multiple of four.
 * Next, the first initializer must start on the declarator's last line or on a line beginning with
 * ':'. Finally, later initializer lines must line up. A stage runs only if the previous one
 * passed, and the colon stage sets the flags that the alignment stage reads. Indentation defects
 * carry a "fixCode" line, which generateFixCode writes over the reported line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTConstructorChainInitializer;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构造函数成员初始化列表对齐 检测与修复代码
 */
public class ConstructInitialAlignConditionalFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(ConstructInitialAlignConditionalFixer.class);

    /**
     * Extra indent required of initializer lines over the constructor head; the head's own indent
     * must also be a multiple of this unit.
     */
    private static final int INDENT_UNIT = 4;

    /**
     * Sentinel for a first-initializer column that is unknown or misindented; it stops the
     * alignment stage for that constructor.
     */
    private static final int ERROR_INDENT = -1;

    /**
     * Set by the colon check when the first initializer starts on the declarator's last line, so
     * its column is measured after the ':' on that line.
     */
    private boolean isFirstInitItemFollowTheFunc;

    /**
     * Set by the colon check when the first initializer's line begins with ':'; that check sets
     * the two flags to opposite values.
     */
    private boolean isFirstInitItemStartAtNewLine;

    /**
     * 构造函数声明头的缩进
     */
    private int indentOfConstructor;

    /**
     * Model of the file being checked, used to find the first non-space column when reporting head
     * and colon defects.
     */
    private CxxFileModel cxxFileModel;

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.CPP_RULE_ID_CONSTURCT_INITIAL_ALIGN;
            fixerInfo.description = "The constructor initialization list must be on the same line or wrapped and " +
                    "aligned with four spaces of indentation.";
        }

        return fixerInfo;
    }

    /***
     * 检测文件模型并报告相应的缺陷
     * @param fileModel 文件模型
     * @return 报告的缺陷
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // Fields are reset once per file; each constructor's checks then overwrite the flags and
        // the head indent.
        cxxFileModel = fileModel;
        initFileds();
        checkConstructInitialList(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void initFileds() {
        isFirstInitItemFollowTheFunc = false;
        isFirstInitItemStartAtNewLine = false;
        indentOfConstructor = 0;
    }

    private void checkConstructInitialList(CxxFileModel fileModel) {
        IASTNode root = fileModel.getAstTranlationUnit();
        List<String> fileContentList = fileModel.getFileLines();

        // The stack walk visits every node, including those below a function definition, so a
        // constructor defined inside another function's body is checked too.
        Stack<IASTNode> nodeStack = new Stack<IASTNode>();
        nodeStack.push(root);
        while (!nodeStack.empty()) {
            IASTNode currentNode = nodeStack.pop();
            if (currentNode instanceof CPPASTFunctionDefinition) {
                checkFuncConstructorChainInitList((CPPASTFunctionDefinition) currentNode, fileContentList);
            }
            for (IASTNode child : currentNode.getChildren()) {
                nodeStack.push(child);
            }
        }
    }

    private void checkFuncConstructorChainInitList(CPPASTFunctionDefinition funcDefineNode,
                                                   List<String> fileContentList) {
        List<ICPPASTConstructorChainInitializer> constructorChainInitList
                = Arrays.asList(funcDefineNode.getMemberInitializers());
        // Functions without member initializers, including all ordinary functions, are skipped.
        if (constructorChainInitList.isEmpty()) {
            return;
        }
        // Both lines come from the declarator rather than the whole definition, so the body's
        // lines are not part of the head.
        int constrFuncHeadStartLineNo = getFuncDeclStartLineNo(funcDefineNode);
        int constrFuncHeadEndLineNo = getFuncDeclEndLineNo(funcDefineNode);
        // This call also records indentOfConstructor, which the later stages compare against.
        if (!isConstrFuncHeadIndentCorrect(constrFuncHeadStartLineNo, fileContentList)) {
            String defectMsg = "The constructor's indentation is not correct";
            int column = cxxFileModel.getNonSpaceStartColumn(constrFuncHeadStartLineNo);
            saveDefectInstance(constrFuncHeadStartLineNo, column, defectMsg);
        } else {
            int firstInitItemStartLineNo
                    = constructorChainInitList.get(0).getFileLocation().getStartingLineNumber();
            // Besides setting the placement flags, this reports a ':' left at the end of the head
            // line while the first initializer starts alone on the next line, e.g. "Foo::Foo() :"
            // followed by "    a_(1)".
            if (!isColonInSameLineWithFirstInitializer(constrFuncHeadEndLineNo, firstInitItemStartLineNo,
                    fileContentList)) {
                String defectMsg = "The symbol ':' should be placed in same line" +
                        " with the first constructor initializer";
                int column = cxxFileModel.getNonSpaceStartColumn(firstInitItemStartLineNo);
                saveDefectInstance(firstInitItemStartLineNo, column, defectMsg);
            } else {
                checkAlignmentOfInitializerList(constructorChainInitList, fileContentList);
            }
        }
    }

    private void checkAlignmentOfInitializerList(List<ICPPASTConstructorChainInitializer> constructorChainInitList,
                                                 List<String> fileContentList) {
        int index = 0;
        // Only the first item fixes the reference line and column; items on that same line are
        // never checked.
        int firstInitItemLineNo = ERROR_INDENT;
        int indentOfFirstInitItem = ERROR_INDENT;
        for (ICPPASTConstructorChainInitializer initItem : constructorChainInitList) {
            int initItemLineNo = initItem.getFileLocation().getStartingLineNumber();
            if (index == 0) {
                firstInitItemLineNo = initItemLineNo;
                indentOfFirstInitItem = getIndentOfFirstInitItem(initItem, firstInitItemLineNo, fileContentList);
                // A first item that is unknown or misindented ends the check, so later items get
                // no defects for this constructor.
                if (indentOfFirstInitItem == ERROR_INDENT) {
                    break;
                }
            } else if (initItemLineNo != firstInitItemLineNo) {
                checkOtherInitializers(indentOfFirstInitItem, initItemLineNo, fileContentList);
            }
            ++index;
        }
    }

    private void checkOtherInitializers(int indentOfFirstInitItem, int initItemLineNo, List<String> fileContentList) {
        // CDT line numbers are 1-based, hence the -1 when indexing the line list.
        String initItemLineCode = fileContentList.get(initItemLineNo - 1);
        int indentOfOthersNotInSameLine = CodeUtils.getCodeLineIndent(initItemLineCode);
        boolean isAlignedWithFirstInitItem = indentOfOthersNotInSameLine == indentOfFirstInitItem;
        // A line passes if it sits under the first initializer or exactly four past the head; the
        // helper adds no defect here. With the head at 0 and the first item at 6, indents 6 and 4
        // pass and 8 is reported.
        boolean isValidIndent = isAlignedWithFirstInitItem
                || isValidIndentCmpToConstructor(initItemLineCode, initItemLineNo, false);
        if (!isValidIndent) {
            String defectMsg = String.format(Locale.ROOT, "Current line's indentation is [%d], it should be more" +
                            " four spaces than constructor's for [%d] or aligned with the first initializer's for [%d].",
                    indentOfOthersNotInSameLine, indentOfConstructor + INDENT_UNIT, indentOfFirstInitItem);
            Context context = new Context();
            // The fix re-indents the trimmed line to the first initializer's column, even though
            // the message also mentions the head+4 option.
            context.add("fixCode", String.format(Locale.ROOT, "%" + indentOfFirstInitItem + "s", "")
                    + initItemLineCode.trim());
            // Columns are reported 1-based, so they are one past the indent.
            saveDefectInstance(initItemLineNo, indentOfOthersNotInSameLine + 1, defectMsg, context);
        }
    }


    private int getIndentOfFirstInitItem(ICPPASTConstructorChainInitializer initItemNode,
                                         int firstInitItemLineNo, List<String> fileContentList) {
        // A line beyond the end of the file yields the sentinel instead of an index error.
        if (firstInitItemLineNo > fileContentList.size()) {
            return ERROR_INDENT;
        }
        String firstInitItemLineCode = fileContentList.get(firstInitItemLineNo - 1);
        if (isFirstInitItemStartAtNewLine) {
            // A misindented ':' line records its own defect inside the helper and ends the
            // alignment check.
            if (!isValidIndentCmpToConstructor(firstInitItemLineCode, firstInitItemLineNo, true)) {
                return ERROR_INDENT;
            }
            // Turning the leading ':' into a space makes the indent reach the initializer text: "
            // : a_(1)," has six spaces before "a_", giving column 6.
            String firstInitItemLineCodeTmp = firstInitItemLineCode.replaceFirst(":", " ");
            return CodeUtils.getCodeLineIndent(firstInitItemLineCodeTmp);
        } else if (isFirstInitItemFollowTheFunc) {
            // Scope operators become two characters of the same width, so "Foo::Foo" is not taken
            // as the initializer colon and columns stay unchanged.
            String firstInitItemLineCodeTmp = firstInitItemLineCode.replaceAll("::", "xx");
            String subStrBeforeAndWithColon = firstInitItemLineCodeTmp.substring(0,
                    firstInitItemLineCodeTmp.indexOf(":") + 1);
            String subStrAfterColon = firstInitItemLineCodeTmp.substring(firstInitItemLineCodeTmp.indexOf(":") + 1);
            // The column is the prefix length through ':' plus the spaces after it. For
            // "Foo::Foo(int x) : a_(x)," the prefix is 17 characters and one space follows, giving
            // 18. If the line has no ':', indexOf is -1, the prefix is empty and the line's own
            // indent is returned.
            return subStrBeforeAndWithColon.length() + CodeUtils.getCodeLineIndent(subStrAfterColon);
        } else {
            // Reached only when neither placement flag is set.
            return ERROR_INDENT;
        }
    }

    private boolean isValidIndentCmpToConstructor(String lineCode, int lineNo, boolean needDefectMsg) {
        int indent = CodeUtils.getCodeLineIndent(lineCode);
        // A head at indent 4 requires exactly 8; both smaller and larger indents fail.
        int targetIndent = indentOfConstructor + INDENT_UNIT;
        if (indent == targetIndent) {
            return true;
        } else {
            // Only the first-initializer check asks for a defect here; the check for later lines
            // just tests the rule.
            if (needDefectMsg) {
                String defectMsg = String.format(Locale.ROOT, "The indentation of the first initializer should" +
                                " be more four spaces than constructor's, it's indentation is [%d], it should be [%d].",
                        indent, targetIndent);
                Context context = new Context();
                // fixCode is the trimmed line re-indented to exactly the expected indent, e.g. 4
                // spaces for a head at column 0.
                context.add("fixCode", String.format(Locale.ROOT, "%" + targetIndent + "s", "")
                        + lineCode.trim());
                saveDefectInstance(lineNo, indent + 1, defectMsg, context);
            }
            return false;
        }
    }

    private boolean isColonInSameLineWithFirstInitializer(int constrFuncHeadEndLineNo, int firstInitItemStartLineNo,
                                                          List<String> fileContentList) {
        // An initializer starting on the declarator's last line counts as following the head,
        // wherever the ':' sits on that line.
        if (constrFuncHeadEndLineNo == firstInitItemStartLineNo) {
            isFirstInitItemFollowTheFunc = true;
            isFirstInitItemStartAtNewLine = false;
            return true;
        }
        String firstInitItemLineCode = fileContentList.get(firstInitItemStartLineNo - 1);
        // Otherwise the first initializer's own line must begin with ':', as in "    : a_(1)".
        if (firstInitItemLineCode.trim().startsWith(":")) {
            isFirstInitItemStartAtNewLine = true;
            isFirstInitItemFollowTheFunc = false;
            return true;
        } else {
            return false;
        }
    }

    private boolean isConstrFuncHeadIndentCorrect(int constrFuncHeadStartLineNo, List<String> fileContentList) {
        // A start line past the end of the file counts as incorrect.
        if (constrFuncHeadStartLineNo > fileContentList.size()) {
            return false;
        }
        String constrFuncHeadLineStr = fileContentList.get(constrFuncHeadStartLineNo - 1);
        int indent = CodeUtils.getCodeLineIndent(constrFuncHeadLineStr);
        // The head's indent is stored before it is validated, so indentOfConstructor holds it even
        // when false is returned.
        indentOfConstructor = indent;
        // Indents 0, 4 and 8 pass; 2 and 6 fail.
        if (indent % INDENT_UNIT != 0) {
            return false;
        }
        return true;
    }

    private int getFuncDeclStartLineNo(CPPASTFunctionDefinition funcDefineNode) {
        return funcDefineNode.getDeclarator().getFileLocation().getStartingLineNumber();
    }

    private int getFuncDeclEndLineNo(CPPASTFunctionDefinition funcDefineNode) {
        return funcDefineNode.getDeclarator().getFileLocation().getEndingLineNumber();
    }

    /**
     * 在修复时, 需要替换当前文件模型的源码
     *
     * @param defectWarning
     *            待修复的告警信息
     *
     */
    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        Context context = defectWarning.getContext();
        // Defects without a fixCode, such as head-indent and colon-placement ones, leave the
        // source unchanged.
        if (context == null || context.get("fixCode").isEmpty()) {
            return;
        }
        String fixCode = (String) context.get("fixCode").get(0);
        Integer bugLine = defectWarning.getMainBuggyLineNumber();
        // Only the reported line is replaced, since both range ends are bugLine.
        CxxCodeUtils.updateRangeLine(defectWarning, bugLine, bugLine, fixCode);
    }
}
