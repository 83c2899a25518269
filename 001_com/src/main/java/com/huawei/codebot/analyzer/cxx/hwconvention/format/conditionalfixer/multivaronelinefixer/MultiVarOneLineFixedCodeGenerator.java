/*
 * Builds one-click fixes for lines with several definitions. For each defect it either rewrites
 * the line from its AST node or uses the snippet from the shared generator base class. The AST
 * route uses the line-to-node map and file model given to the three-argument constructor. It turns
 * the commas between declarators or expressions into semicolons and starts each later one on a new
 * line with the original indent, repeating the specifier text for declarations. The
 * single-argument constructor leaves the map empty and the model null, so any line sent down the
 * AST route comes back unchanged.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.multivaronelinefixer;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.CxxGenericFixedCodeGenerator;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;

@Deprecated
public class MultiVarOneLineFixedCodeGenerator extends CxxGenericFixedCodeGenerator {

    /**
     * Maps a start line to the AST node to rewrite; if it is null, generateFixedCode always takes
     * the snippet route.
     */
    private Map<Integer, IASTNode> lineNodeMap = new HashMap<>();

    private CxxFileModel fileModel = null;
    
    public MultiVarOneLineFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer, Map<Integer, IASTNode> lineNodeMap, CxxFileModel fileModel) {
        super(conditionalFixer);

        this.lineNodeMap = lineNodeMap;
        this.fileModel = fileModel;
    }
    
    public MultiVarOneLineFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer) {
        super(conditionalFixer);
    }
    
    @Override
    public List<DefectInstance> generateFixedDefectInstances() {
        return super.generateFixedDefectInstances();
    }

    @Override
    protected List<DefectInstance> generateFixedCode(List<String> fixedSnippetList, List<Range> sortedDefectRangeList,
                                                     Map<Integer, Range> defectLineToRangeMap) {
        // Snippets are matched to ranges by position; if the lengths differ, no fixes are
        // produced.
        if (sortedDefectRangeList.size() != fixedSnippetList.size()) {
            return new ArrayList<>();
        }

        List<Range> finishedRanges = new ArrayList<>();
        List<DefectInstance> fixedDefectInstances = new ArrayList<>();
        for (DefectInstance instance : conditionalFixer.getCurrentFileDefectInstances()) {
            int mainBuggyLine = instance.getMainBuggyLineNumber();
            Range defectRange = defectLineToRangeMap.get(mainBuggyLine);
            // Only the first defect in each range is fixed and returned.
            if (finishedRanges.contains(defectRange)) continue;
            finishedRanges.add(defectRange);
            // Position of the defect range in the sorted range list, which matches the fixed snippet list
            int defectSnippetOrder = sortedDefectRangeList.indexOf(defectRange);
            String fixedContent = fixedSnippetList.get(defectSnippetOrder);
            String defectLine = conditionalFixer.getCurrentFileModel().getFileLines().get(mainBuggyLine - 1);
            String indentOfDefectLine = CxxCodeUtils.getIndentStr(defectLine);

            // The AST rewrite is used when the snippet is a single line, or when it spans lines
            // but the defect line has fewer than two semicolons. A multi-line snippet for a line
            // like "a = 1; b = 2;" is re-indented and used instead.
            if (lineNodeMap != null && (!fixedContent.contains("\n") || (fixedContent.contains("\n") && !confirmMultiStmtInOneLineByRegex(defectLine)))) {
                String fixedCode = fixDefectLineWithAST(instance);
                CxxCodeUtils.updateLine(instance, mainBuggyLine, fixedCode);
            } else {
                // The snippet is trimmed and each line break, together with the whitespace around
                // it, is replaced so every line starts with the defect line's indent. Under a
                // four-space indent, "a = 1;\n  b = 2;" becomes "    a = 1;\n    b = 2;".
                fixedContent = indentOfDefectLine + fixedContent.trim();
                // Add correct indentation if necessary
                String lineBreak = conditionalFixer.getCurrentFileModel().getLineBreak();
                fixedContent = fixedContent.replaceAll("\\s*" + lineBreak + "\\s*", lineBreak + indentOfDefectLine);
                
                CxxCodeUtils.updateLine(instance, mainBuggyLine, fixedContent);
            }
            fixedDefectInstances.add(instance);
        }

        return fixedDefectInstances;

    }

    


    /**
     * Returns the defect line unchanged unless the map holds an expression list or a simple
     * declaration for that line. The line comes from the constructor's file model when one was
     * given, otherwise from the fixer's current model.
     */
    private String fixDefectLineWithAST(DefectInstance instance) {
        
    	int defectLineNum = instance.getMainBuggyLineNumber();
        String defectLine = fileModel != null
                ? fileModel.getFileLines().get(defectLineNum - 1)
                : conditionalFixer.getCurrentFileModel().getFileLines().get(defectLineNum - 1);
        
        // Fix varibale definition and assignment statements
        if (lineNodeMap.containsKey(defectLineNum)
         && lineNodeMap.get(defectLineNum) != null) {
            // Comments become spaces of the same length, so comma searches skip commas inside
            // comments while every index still matches the original line.
            String absCodeLine = CodeUtils.replaceCommentWithSameLengthSpace(defectLine);
            
            IASTNode node = lineNodeMap.get(defectLineNum);
            if (node instanceof IASTExpressionList
             || node instanceof IASTSimpleDeclaration)
                return fixExpressionListOrSimpleDeclaration(node, defectLine, absCodeLine);
            else
            	return defectLine;
        }

        return defectLine;

    }

    /**
     * Take "    int a = 1, b = 2;" starting at file offset 100, with the declaration at offset
     * 104. Then offsetOfDefectLine is 100, and child "a = 1" sits at line index 8. The comma found
     * from index 13 becomes a semicolon. Child "b = 2" at index 15 gets the insert, so the result
     * is "    int a = 1; " followed by a new line holding the indent, the specifier text and "b =
     * 2;".
     */
    private String fixExpressionListOrSimpleDeclaration(IASTNode node, String defectLine, String absCodeLine) {
        
    	String fixedCode = defectLine;
        String indent = CxxCodeUtils.getIndentStr(defectLine);
        String content = node.getRawSignature();
        
        if (!defectLine.contains(content)) {
        	// The node is not fully contained in this line, leave it unchanged
        	return defectLine;
        }
        
        // In case of comments in the code, use an absolute length of defect line
        // Records the offset of the defect line and the actual file
        int offsetOfDefectLine = node.getFileLocation().getNodeOffset() - defectLine.indexOf(content);
        // Find the locations for inserting the data type or line break
        List<Integer> locationsToInsertType = new ArrayList<>();
        // Counts the declarators and expressions seen so far
        int index = 0;
        for (IASTNode child : node.getChildren()) {
            // Collect the declarator position (variable names)
            if (CxxCodeUtils.isDeclarator(child)
             || child instanceof IASTBinaryExpression) {
                index++;
                String subVar = child.getRawSignature();
                int childLoc = child.getFileLocation().getNodeOffset() - offsetOfDefectLine;
                // Ignore the first child, adding data type only for splitted value
                if (index > 1) {
                    locationsToInsertType.add(childLoc);
                }
                // Find the comma after the child element and replace it with a semicolon
                int commaLoc = absCodeLine.indexOf(",", childLoc + subVar.length());
                // A comma is swapped for a semicolon of the same length, so positions found later
                // stay valid.
                if (commaLoc != -1) {
                    fixedCode = fixedCode.substring(0, commaLoc) + ";"
                            + fixedCode.substring(commaLoc + 1);
                }
            }
        }
        

        // Text inserted before each declarator or expression after the first: a line break and the
        // indent, plus, for declarations, the specifier's toString() text and a space.
        String addedStr = "";
        if (node instanceof IASTSimpleDeclaration) {
            String type = ((IASTSimpleDeclaration)node).getDeclSpecifier().toString();
            addedStr = fileModel.getLineBreak() + indent + type + " ";
        } else if (node instanceof IASTExpressionList) {
            addedStr = fileModel.getLineBreak() + indent;
        }
        
        // Positions were taken from the line before any insertion, so each insertion shifts the
        // later ones by the length of addedStr, which posOffset tracks.
        int posOffset = 0;
        for (Integer insertPos : locationsToInsertType) {
            fixedCode = fixedCode.substring(0, insertPos + posOffset)
                    + addedStr
                    + fixedCode.substring(insertPos + posOffset);
        // Add defect data type for splited values
            posOffset += addedStr.length();
        }
        return fixedCode;
    }

    /**
     * True when the line, with string literals and comments removed, has at least two semicolons.
     */
    private boolean confirmMultiStmtInOneLineByRegex(String line) {
        //去除";"，以及逗号存在于字符串中的情况
        String cleanLine = CodeUtils.removeStrLiteral(line);
        // 清除注释，防止只有注释存在的情况
        cleanLine = CodeUtils.changeComment(cleanLine, "");

        int countSemicolon = cleanLine.length()- cleanLine.replaceAll(";","").length();
        if (countSemicolon >=2){
        	return true;
        }

        return false;
    }

}
