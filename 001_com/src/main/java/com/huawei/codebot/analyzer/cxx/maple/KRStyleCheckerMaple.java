/*
 * Reports opening braces that do not follow K&R style, that is braces placed on their own line or
 * not preceded by whitespace. analyzeCompounds walks the AST recursively. Blocks go to dealParent,
 * which picks a test by the kind of statement that owns the block. Class, struct, union and enum
 * specifiers go to dealComEnum, and initializer lists are checked in place. dealParent and
 * dealComEnum call analyzeCompounds on the node's children, so the walk continues below each
 * checked construct. Brace lines come from the AST or from counting newlines in the parent's raw
 * text.
 */
package com.huawei.codebot.analyzer.cxx.maple;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maple check K&R style.
 */
public class KRStyleCheckerMaple extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(KRStyleCheckerMaple.class);

    /** 检测“{”前的字符，如果不是空白字符则报错. */
    private static final Pattern LEFT_BRACE_PATTERN = Pattern.compile("\\s+\\{");

    /** 赋值匹配字符. */
    private static final Pattern ASSIGN_LEFT_BRACE_PATTERN = Pattern.compile("=\\s*\n\\s*\\{");

    /** 换行字符. */
    private static final Pattern LINE_BREAK_PATTEN = Pattern.compile("\n");

    /** 左大括号前的为行终止符的匹配字符. */
    private static final Pattern BREAK_BRACE_PATTERN = Pattern.compile("\n\\s*\\{");

    /**
     * True when the line starts with '{' after optional whitespace, or contains no '{' preceded by
     * whitespace. For example, 'if (x){' and '  {' fail while 'if (x) {' passes.
     */
    private boolean invalidKRStyle(String code) {
        return Pattern.matches("^\\s*\\{.*", code) || !LEFT_BRACE_PATTERN.matcher(code).find();
    }

    private void analyzeCompounds(List<String> codeList, IASTNode node) {
        if (node instanceof IASTCompoundStatement) {
            IASTNode parent = node.getParent();
            int compoundLine = node.getFileLocation().getStartingLineNumber();
            int parentLine = parent.getFileLocation().getStartingLineNumber();
            // A block whose raw text equals its parent's is not checked. Returning here, as in the
            // single-line case below, also skips every statement nested in the block.
            if (node.getRawSignature().equals(parent.getRawSignature())) {
                return;
            }
            // Single-line blocks such as '{ return; }' are not checked.
            if (node.getFileLocation().getStartingLineNumber() == node.getFileLocation().getEndingLineNumber()) {
                return;
            }
            dealParent(parent, parentLine, compoundLine, codeList, node);
        } else if (node instanceof IASTCompositeTypeSpecifier || node instanceof IASTEnumerationSpecifier) {
            dealComEnum(node, codeList);
        } else if (node instanceof IASTInitializerList) {// 判断赋值形式的大括号
            IASTNode parent = node.getParent();
            String signature = parent.getRawSignature();
            if (node.getRawSignature().equals(signature)) {
                return;
            }
            // Only an '=' followed by a line break and then '{' is reported, as when 'int a[] ='
            // has its '{' on the next line.
            Matcher krmt = ASSIGN_LEFT_BRACE_PATTERN.matcher(signature);
            if (krmt.find()) {
                Integer ind = signature.indexOf("{");
                String decStr = signature.substring(0, ind + 1);
                Integer enterNum = 0;
                Matcher enterMt = LINE_BREAK_PATTEN.matcher(decStr);
                while (enterMt.find()) {
                    enterNum++;
                }
                Integer bracketLine = parent.getFileLocation().getStartingLineNumber() + enterNum;
                String defectMsg = getFixerInfo().getDescription();
                saveDefectInstance(bracketLine, defectMsg);
            }
        } else {
            // Other nodes are only containers; the walk descends into their children.
            IASTNode[] childs = node.getChildren();
            for (IASTNode child : childs) {
                analyzeCompounds(codeList, child);
            }
        }
    }

    private void dealComEnum(IASTNode node, List<String> codeList) {
        String specName;
        if (node instanceof IASTCompositeTypeSpecifier) {
            IASTCompositeTypeSpecifier specifier = (IASTCompositeTypeSpecifier) node;
            // The specifier name is matched as text against the parent's raw signature below.
            specName = specifier.getName().toString();
        } else {
            IASTEnumerationSpecifier enumSpecifier = (IASTEnumerationSpecifier) node;
            specName = enumSpecifier.getName().toString();
        }
        IASTNode parent = node.getParent();
        String signature = parent.getRawSignature();
        // If the parent's text does not contain the name, neither the brace nor the members are
        // checked.
        if (signature.indexOf(specName) == -1) {
            return;
        }
        int ind = signature.indexOf("{");
        String decStr = ind != -1 ? signature.substring(0, ind + 1) : signature;
        // A line break, optional whitespace and then '{' within the text up to the first brace
        // means the brace starts a new line.
        Matcher krmt = BREAK_BRACE_PATTERN.matcher(decStr);
        if (krmt.find()) {
            // A match implies that a '{' exists, so ind is non-negative here.
            decStr = signature.substring(0, ind + 1);

            Integer enterNum = 0;
            Matcher enterMt = LINE_BREAK_PATTEN.matcher(decStr);
            while (enterMt.find()) {
                enterNum++;
            }
            // The brace line is the parent's start line plus the newlines before the brace, as for
            // initializer lists.
            Integer bracketLine = parent.getFileLocation().getStartingLineNumber() + enterNum;
            String defectMsg = getFixerInfo().getDescription();
            saveDefectInstance(bracketLine, defectMsg);
        }
        // Members are walked so that nested blocks and types are checked too.
        IASTNode[] childs = node.getChildren();
        for (IASTNode child : childs) {
            analyzeCompounds(codeList, child);
        }
    }

    private void dealParent(IASTNode parent, int parentLine, int compoundLine, List<String> codeList, IASTNode node) {
        // The brace is taken to be on the block's first line, which is 1-based.
        String code = codeList.get(compoundLine - 1);
        String defectMsg = getFixerInfo().getDescription();
        if (parent instanceof IASTFunctionDefinition) {
            // 取函数签名（声明符）的最后一行而不是函数定义的起始行
            int parentLineTmp = parent.getChildren()[1].getFileLocation().getEndingLineNumber();
            if (compoundLine != parentLineTmp && invalidKRStyle(code)) {
                saveDefectInstance(compoundLine, defectMsg);
            }
        } else if (parent instanceof IASTDoStatement) {
            // For do, any brace that is not on the line of the 'do' is reported, whatever the
            // whitespace.
            if (compoundLine != parentLine) {
                saveDefectInstance(compoundLine, defectMsg);
            }
        } else if (parent instanceof IASTIfStatement) {
            // For if, for, while and switch only the brace line's text is tested, not whether it
            // matches the header's line.
            if (invalidKRStyle(code)) {
                saveDefectInstance(compoundLine, defectMsg);
            }
        } else if (parent instanceof IASTForStatement) {
            if (invalidKRStyle(code)) {
                saveDefectInstance(compoundLine, defectMsg);
            }
        } else if (parent instanceof IASTWhileStatement) {
            if (invalidKRStyle(code)) {
                saveDefectInstance(compoundLine, defectMsg);
            }
        } else if (parent instanceof IASTSwitchStatement) {
            if (invalidKRStyle(code)) {
                saveDefectInstance(compoundLine, defectMsg);
            }
        } else if (parent instanceof IASTCompoundStatement) {
            // 父节点是IASTCompoundStatement时不检查，也不再向下分析
            return;
        } else if (compoundLine != parentLine && invalidKRStyle(code)) {
            // Any other owner is reported only when the brace is off the owner's start line and
            // the line fails invalidKRStyle.
            saveDefectInstance(compoundLine, defectMsg);
        }
        // Children are walked after the check so that nested blocks get their own test.
        IASTNode[] childs = node.getChildren();
        for (IASTNode child : childs) {
            analyzeCompounds(codeList, child);
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Raw file lines feed the per-line brace tests while the AST drives the walk.
        analyzeCompounds(fileModel.getFileLines(), fileModel.getAstTranlationUnit());
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_KR_STYLE_MAPLE;
            info.description = "The left brace use K&R style, Do not start a new line.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
