/*
 * Reports switch statements that lack a default label and attaches a fix that inserts one.
 * detectDefectsForFileModel calls create, which precomputes per-line offsets of the source and
 * visits every statement. visitStatement checks whether a braced body is empty with no default
 * text, and, when the C standard 5 flag is on, whether a default stands before a later label.
 * enumCon then checks whether a switch without default has case labels that are not all enumerator
 * names declared at file scope. Reports carrying a Context with a FixInfo let generateFixCode
 * later insert default: and break; at the closing line of the switch.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.switchdefault;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 *  The switch statement must have a 'default' branch.
 *
 * */

public class SwitchDefaultVisitor extends CxxGenericDefectFixer {

    /**
     * Key under which a defect's Context stores its fix information; generateFixCode looks it up
     * with the same key.
     */
    private static final String FIX_FLAG = "NEED FIX";

    /**
     * Line to offset table of the current file, rebuilt in create and read when computing
     * indentation for the fix.
     */
    private Map<Integer, Integer> perLineOffsetOfFileCode;

    private void create(CxxFileModel fileModel) {

        this.perLineOffsetOfFileCode = CxxCodeUtils
                .initPerLineOffsetOfFileCode(getCurrentFileModel().getAstTranlationUnit());
        fileModel.getAstTranlationUnit()
                .accept(new ASTVisitor() {
                    {
                        shouldVisitStatements = true;
                    }

                    @Override
                    public int visit(IASTStatement statement) {
                        visitStatement(statement);
                        return PROCESS_CONTINUE;
                    }

                });
    }

    private void visitStatement(IASTStatement s) {
        if (!(s instanceof IASTSwitchStatement)) {
            return;
        }
        IASTStatement ss = ((IASTSwitchStatement)s).getBody();
        if (ss instanceof IASTCompoundStatement) {
            if (((IASTCompoundStatement)ss).getStatements().length == 0
                    && !s.getRawSignature().contains("default")) {
                String defectMsg = getFixerInfo().getDescription();
                saveDefectInstance(s.getFileLocation().getStartingLineNumber(), defectMsg, generateContext(s, 4));
            }

            checkDefaultForC5(ss);
        }
        // enumCon runs for every switch, including ones whose body is not a block.
        enumCon(s);
    }

    private void checkDefaultForC5(IASTStatement switchBody) {
        if (!IS_CHECKING_C_STANDARD_5) {
            return;
        }
        IASTStatement[] statements = ((IASTCompoundStatement)switchBody).getStatements();
        // caseFlag counts every label in order and defauleFlag keeps the 1-based position of the
        // last default seen; for case, default, case they end at 3 and 2, so that default is
        // reported for standing before a later case.
        int caseFlag = 0;
        int defauleFlag = 0;
        IASTDefaultStatement defaultStmt = null;
        for (IASTStatement statement : statements) {
            if (statement instanceof IASTCaseStatement) {
                caseFlag++;
            }
            if (statement instanceof IASTDefaultStatement) {
                caseFlag++;
                defauleFlag = caseFlag;
                defaultStmt = (IASTDefaultStatement)statement;
            }
        }
        if (caseFlag > defauleFlag && defaultStmt != null) {
            String defectMsg = "The default statement must be put after every case statement.";
            saveDefectInstance(defaultStmt.getFileLocation().getStartingLineNumber(), defectMsg);
        }
    }

    private Context generateContext(IASTNode node, int offset) {
        Context context = new Context();
        String indent = getIndentOfLastSameLevel(node, 4);
        // A negative indentation yields a Context without fix information, so the defect is still
        // reported but generateFixCode finds nothing to insert.
        if (indent == null) {
            return context;
        }
        context.add(FIX_FLAG, new FixInfo(node, indent));
        return context;
    }

    private String getIndentOfLastSameLevel(IASTNode node, int offset) {
        int lineIndex = node.getFileLocation().getStartingLineNumber() - 1;
        // The result is the switch's own indentation plus offset spaces, e.g. a switch indented by
        // 4 with offset 4 yields 8 spaces, the depth used for the inserted label.
        int indent = CxxCodeUtils.calcNodeIndentation(node, lineIndex, this.perLineOffsetOfFileCode) + offset;
        if (indent < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        while (indent > 0) {
            sb.append(" ");
            indent--;
        }
        return sb.toString();

    }

    private void enumCon(IASTStatement s) {
        // Collect the enumerator names declared at the top level of the translation unit
        IASTTranslationUnit tu = s.getTranslationUnit();
        IASTNode[] definitionNode = tu.getChildren();
        List<String> enumList = new ArrayList<>();
        for (IASTNode node : definitionNode) {
            if (node.getChildren().length == 0) {
                continue;
            }
            // Only top-level declarations whose first child is an enumeration specifier are
            // scanned, so enums declared inside functions are not collected.
            if (node.getChildren()[0].getRawSignature()
                    .contains("enum")
                    && node.getChildren()[0] instanceof IASTEnumerationSpecifier) {
                IASTNode[] enumNodes = node.getChildren()[0].getChildren();
                for (IASTNode enumNode : enumNodes) {
                    if (enumNode instanceof IASTEnumerationSpecifier.IASTEnumerator
                            && enumNode.getChildren()[0] instanceof IASTName) {
                        // The enumerator's name text is kept, e.g. RED and GREEN for enum { RED,
                        // GREEN }.
                        enumList.add(enumNode.getChildren()[0].getRawSignature());
                    }
                }

            }
        }
        // Collect the case labels and the line numbers of the default statements
        IASTNode[] switchNode = s.getChildren();
        List<Integer> defaultList = new ArrayList<>();
        List<String> caseList = new ArrayList<>();
        if (switchNode.length < 1) {
            return;
        }
        // The body is taken as the last child of the switch; for a braced body its children are
        // the labels and statements.
        IASTNode contentNode = switchNode[switchNode.length - 1];
        IASTNode[] childNode = contentNode.getChildren();
        for (IASTNode nodeName : childNode) {
            if (nodeName instanceof IASTCaseStatement) {
                // The first child of a case label is its value expression, whose source text is
                // later compared with enumerator names as plain strings.
                caseList.add(nodeName.getChildren()[0].getRawSignature());
            }
            if (nodeName instanceof IASTDefaultStatement) {
                defaultList.add(nodeName.getFileLocation().getStartingLineNumber());
            }
        }

        if (defaultList.isEmpty() && caseList.isEmpty()) {
            String defectMsg = getFixerInfo().getDescription();
            saveDefectInstance(s.getFileLocation().getStartingLineNumber(), defectMsg, generateContext(s, 4));

        }
        // Without a default, a switch is accepted only when every case label is the name of a
        // collected enumerator: for enum { RED, GREEN }, case RED: case GREEN: passes while case
        // 3: is reported. An empty caseList is contained in any list, so it never reaches this
        // branch.
        if (defaultList.isEmpty() && !enumList.containsAll(caseList)) {
            String defectMsg = getFixerInfo().getDescription();
            saveDefectInstance(s.getFileLocation().getStartingLineNumber(), defectMsg, generateContext(s, 4));
        }
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        List<FixInfo> fixInfos;
        Object fixInfosTmp = defectWarning.getContext()
                .getContextMap()
                .get(FIX_FLAG);
        // No entry means no fix was prepared for this defect.
        if (fixInfosTmp == null) {
            return;
        }
        else {
            // The context value is read as a list of FixInfo, and each one produces its own
            // insertion.
            fixInfos = (List<FixInfo>)fixInfosTmp;
        }
        ListIterator<FixInfo> iter = fixInfos.listIterator();
        FixInfo fixInfo;
        while (iter.hasNext()) {
            fixInfo = iter.next();
            // With an indent of 8 spaces this gives the lines "        default:" and "
            // break;", the break being four spaces deeper than the label.
            String fixedCode = fixInfo.indentOfLastSaveLevel + "default:" + getLineBreak()
                    + fixInfo.indentOfLastSaveLevel + "    break;";
            // The two lines go in before the line of the switch's closing brace.
            int mainFixedLineNumber = fixInfo.node.getFileLocation().getEndingLineNumber();
            CxxCodeUtils.insert(defectWarning, mainFixedLineNumber, 0, fixedCode + getLineBreak());
        }
    }

    /**
     * Pairs the switch node that needs a default with the indentation computed for its new label
     * by getIndentOfLastSameLevel.
     */
    class FixInfo {

        private IASTNode node;

        private String indentOfLastSaveLevel;

        public FixInfo(IASTNode node, String indentOfLastSaveLevel) {
            this.node = node;
            this.indentOfLastSaveLevel = indentOfLastSaveLevel;
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // create fills the inherited list of defects for the current file, which is then returned.
        create(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached; its description is the message for missing-default defects, while
        // a misplaced default is reported with its own text.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();

            info.type = DefectFixerType4C.C_RULE_ID_SWITCH_DEFAULT;
            info.description = "The switch statement must have a 'default' branch.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
