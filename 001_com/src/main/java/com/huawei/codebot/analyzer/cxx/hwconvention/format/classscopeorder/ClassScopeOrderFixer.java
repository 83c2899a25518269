/*
 * Detects C++ classes whose access-control blocks are out of the order public, protected, private,
 * and reports one defect holding the rewritten lines. detectDefectsForFileModel puts #define lines
 * that map configured label aliases onto the three keywords in front of the preprocessed file,
 * parses that copy, and lets checkNode group every visibility label by nesting level and owning
 * class. checkInvalideBlock then uses the line ranges and levels from getBlockInfo to rewrite
 * classes from the deepest level outward, re-indenting each label to its class line.
 * getDefectInstance packs the rewritten span. generateFixCode writes it back using lineOffset,
 * which detection must have set on the same instance.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.classscopeorder;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.analyzer.cxx.utils.CxxFileUtils;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.codeparsing.cxx.PreprocessedFile;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.CommonUtil;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTVisibilityLabel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 修复修饰符顺序不正确的
 *
 */
@Deprecated
public class ClassScopeOrderFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(ClassScopeOrderFixer.class);
    /**
     * Alias lists keyed by "public", "protected" and "private", loaded when the fixer is built;
     * both #define generation and level lookup read all three keys.
     */
    private Map<String, List<String>> labelAliasMap;
    private Integer lineOffset;

    public ClassScopeOrderFixer() throws CodeBotRuntimeException {
        labelAliasMap = ClassVisibilityLabelConfig.get().getLabelAlias();
    }

    /**
     * 检测缺陷并生成缺陷实例
     *
     * @param fileModel
     * @return
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // 加入宏定义之后的新文件相比原始文件多出加入宏定义的行数
        // 对原始文件行号修复处理的时候，需要在原始行号的基础上加上这个offset
        lineOffset = 0;
        // 1. 增加宏定义；将非标准的标识符替换成标准的
        List<String> linesAdded = getLinesToAdd();
        // 2. 忽略的宏的个数是需要在修复时加入补偿量的
        lineOffset = linesAdded.size();
        String filePath = fileModel.filePath;
        CxxFileModel newFileModel = new CxxFileModel();
        // Everything below works on this copy, so all line numbers are copy line numbers with the
        // macro lines on top.
        newFileModel = creatNewFileModel(filePath, true, linesAdded);
        IASTNode rootNode = newFileModel.getAstTranlationUnit();
        // When the copy could not be written or parsed there is no AST, and no defect is reported.
        if (rootNode == null || newFileModel.getFileLines() == null) {
            return new ArrayList<>();
        }
        // 用于存放所有类声明块不同级别CPPASTVisibilityLabel行号对应的节点，每一级按照【行号， 修饰符节点】存储
        Map<Integer, Map<String, Map<Integer, IASTNode>>> allVisibilityLabelLineMap = new HashMap<>();
        // 类声明块的最顶层的定义，级别为0
        int initLevel = 0;
        // Fills level, then owning-class key, then label line, then label node; labels of
        // top-level classes land at level 1 because the level only rises at a node with a label
        // child.
        checkNode(rootNode, allVisibilityLabelLineMap, initLevel);
        // 从最内层类开始，到最外层
        List<DefectInstance> defectInstances = checkInvalideBlock(allVisibilityLabelLineMap, newFileModel);

        return defectInstances;
    }

    /**
     * 获取需要加入宏定义的拼装后的list
     *
     * @return 拼装好的加入文件中的行
     */
    private List<String> getLinesToAdd() {
        List<String> publicAlias = labelAliasMap.get("public");
        List<String> protectedAlias = labelAliasMap.get("protected");
        List<String> privateAlias = labelAliasMap.get("private");
        List<String> linesToAdd = new ArrayList<>();
        // Each alias that differs from its keyword becomes "#define alias keyword", e.g.
        // ["public", "PUB_API"] yields only "#define PUB_API public"; output lists public, then
        // protected, then private aliases.
        for (String alias : publicAlias) {
            if (!alias.equals("public")) {
                linesToAdd.add("#define " + alias + " public");
            }
        }
        for (String alias : protectedAlias) {
            if (!alias.equals("protected")) {
                linesToAdd.add("#define " + alias + " protected");
            }
        }
        for (String alias : privateAlias) {
            if (!alias.equals("private")) {
                linesToAdd.add("#define " + alias + " private");
            }
        }
        return linesToAdd;
    }

    /**
     * 将额外的行list 生成一个CXX 文件model
     *
     * @param filePath        原始文件
     * @param needPreprocess  是否需要预处理，即生成新文件
     * @param linesToAddMacro 额外加入的行
     * @return 生成包含新文件的CxxFileModel
     */
    private CxxFileModel creatNewFileModel(String filePath, boolean needPreprocess, List<String> linesToAddMacro) {
        CxxFileModel newCxxFileModel = new CxxFileModel();
        // 文件名称
        String fileName = CommonUtil.getFileName(filePath);
        newCxxFileModel.setFileName(fileName);
        newCxxFileModel.setFilePath(filePath);


        PreprocessedFile preprocessedFile = null;
        String fileContent = "";
        if (needPreprocess) {
            try {
                // 文件内容（预处理之后的文件）
                // 首先对原始文件进行预处理

                fileContent = CxxFileUtils.preprocessFile(filePath);

                String preContent = fileContent;
                // Without macros the preprocessed text is parsed as it is; otherwise the defines
                // are joined with the file's own line break and put first, which is what
                // lineOffset counts.
                if (linesToAddMacro.size() > 0) {
                    //当存在需要加入的宏定义
                    String lineBreak = StringUtil.getLineBreak(fileContent);
                    preContent = StringUtils.join(linesToAddMacro, lineBreak) + lineBreak + fileContent;
                }
                // 使用原始文件的编码写回到新文件
                Charset charset = FileUtils.detectCharset(filePath);
                String suffix = FilenameUtils.getExtension(filePath);
                // The copy sits beside the original with the extension repeated, e.g. a.cpp
                // becomes a.cpp.cpp, and is written in the original's detected charset.
                String newPath = filePath + "." + suffix;
                FileUtils.writeResultsToNewFile(newPath, preContent, charset);
                preprocessedFile = new PreprocessedFile(preContent);
                preprocessedFile.setOriginalFilePath(filePath);
                preprocessedFile.setModifiedFilePath(newPath);
                preprocessedFile.setPreprocessed(true);
            } catch (IOException e) {
                logger.error("Fail to add external macro definition ");
                // The model returned here has only name and path, so the caller sees a null AST
                // and stops.
                return newCxxFileModel;
            }
        }
        IASTTranslationUnit tu = CxxCodeAnalyzer.getTranslationUnit(preprocessedFile);

        if (null != preprocessedFile) {
            // Content, line break and lines come from the text that was parsed, so list indexes
            // match AST line numbers minus one.
            newCxxFileModel.setFileContent(preprocessedFile.getFileContent());
            // 换行符
            String lineBreaks = StringUtil.getLineBreak(newCxxFileModel.getFileContent());
            newCxxFileModel.setLineBreak(lineBreaks);
            // 内容行
            newCxxFileModel.setFileLines(StringUtil.getLines(newCxxFileModel.getFileContent()));
        }

        if (null != tu) {
            newCxxFileModel.setAstTranlationUnit(tu);
        }
        return newCxxFileModel;
    }

    /**
     * 剔除非缺陷的CPPASTVisibilityLabel节点，并保证需要修复的CPPASTVisibilityLabel节点没有被剔除，并生成缺陷实例
     *
     * @param allVisibilityLabelLineMap 所有访问控制修饰符组成的Map
     * @param fileModel                 文件models
     * @return 缺陷实例
     */
    private List<DefectInstance> checkInvalideBlock(Map<Integer, Map<String, Map<Integer, IASTNode>>> allVisibilityLabelLineMap, CxxFileModel fileModel) {
        List<DefectInstance> defectInstances = new ArrayList<>();
        Map<Integer, Integer> blockVisibilityLevel = new HashMap<>();
        // 用于保存每个CPPASTVisibilityLabel的起始行[行，该行下属block的结束行]
        Map<Integer, Integer> blockRegion = new HashMap<>();
        // blockRegion maps each label line to the last line of its block; blockVisibilityLevel
        // maps it to 1, 2, 3 or 0.
        getBlockInfo(allVisibilityLabelLineMap, blockRegion, blockVisibilityLevel);
        // 用于存放需要修复的代码块
        List<String> prevLineContents = fileModel.getFileLines();
        List<String> newLineContents = new ArrayList<>(prevLineContents);
        TreeSet<Integer> classDeclareLevels = new TreeSet<>(allVisibilityLabelLineMap.keySet());
        // Deepest levels come first, so a nested class is rewritten before the enclosing class
        // copies its lines as whole blocks.
        classDeclareLevels = (TreeSet<Integer>) classDeclareLevels.descendingSet();
        // 从内层级别向外修复方式，上一级的修复是基于上上一级的修复结果的
        for (Integer classDeclareLevel : classDeclareLevels) {
            for (Map<Integer, IASTNode> classLineNodeMap : allVisibilityLabelLineMap.get(classDeclareLevel).values()) {
                // A class is left untouched when any of its blocks holds unbalanced
                // conditional-compilation lines.
                if (checkInConditionalCompilation(classLineNodeMap, blockRegion, fileModel)) {
                    continue;
                }
                TreeSet<Integer> visibilityLines = new TreeSet<>(classLineNodeMap.keySet());
                // 判断是否是缺陷节点（一个类中）
                if (!isDefectClass(blockVisibilityLevel, visibilityLines)) {
                    // 即使类的访问修饰符没有问题，仍然需要判断修饰符前面是不是多余的空格，如果多了需要去掉
                    for (Integer lineNum : visibilityLines) {
                        // A class already in order still gets each label line set to the
                        // indentation of the line where its class or struct starts.
                        String lineContent = prevLineContents.get(lineNum - 1);
                        CPPASTVisibilityLabel node = (CPPASTVisibilityLabel) classLineNodeMap.get(lineNum);
                        String indentOfClass = getIndent(prevLineContents.get(parentClassLineNumer(node) - 1));
                        if (!getIndent(lineContent).equals(indentOfClass)) {
                            // 将修饰符前的缩进置为类所在行的缩进
                            newLineContents.set(lineNum - 1, indentOfClass + lineContent.trim());
                        }
                    }
                    continue;
                }

                // Each entry is [label line, level].
                List<List<Integer>> blocksInOrder = new ArrayList<>();
                for (Integer visibilityLine : visibilityLines) {
                    List<Integer> lineLevel = new ArrayList<>();
                    lineLevel.add(visibilityLine);
                    lineLevel.add(blockVisibilityLevel.get(visibilityLine));
                    blocksInOrder.add(lineLevel);
                }

                // 按访问级别排序为正确的顺序
                blocksInOrder.sort(new Comparator<List<Integer>>() {
                    @Override
                    public int compare(List<Integer> pair1, List<Integer> pair2) {
                        return pair1.get(1).compareTo(pair2.get(1));
                    }
                });
                // 假设修饰符内部的行起始为零，作为新插入内容的行，因为访问修饰符的行也可能需要修复前缀，所以可以从（visibilityLines.first() - 1）的修饰符行的上面一行开始，替换
                int replaceLineIndex = visibilityLines.first() - 1;
                for (List<Integer> blockInfo : blocksInOrder) {
                    int startLineNum = blockInfo.get(0);
                    int endLineNum = blockRegion.get(startLineNum);
                    for (int i = startLineNum - 1; i < endLineNum; i++) {
                        String lineContent = prevLineContents.get(i);
                        // Only label lines are re-indented; member lines are copied unchanged.
                        if (visibilityLines.contains(i + 1)) {
                            // 对于同一级别的访问修饰符，需要对修饰符的位置进行缩进处理
                            // The indent is that of the line where the class or struct starts.
                            String prevIndent = getIndent(prevLineContents.get(parentClassLineNumer(classLineNodeMap.get(i + 1)) - 1));
                            lineContent = prevIndent + lineContent.trim();
                        }
                        newLineContents.set(replaceLineIndex, lineContent);
                        replaceLineIndex++;
                    }
                }
            }
            // The next, outer level reads the lines as rewritten so far.
            prevLineContents = new ArrayList<>(newLineContents);
        }

        // At most one defect per file, and only when some line changed.
        if (!newLineContents.equals(fileModel.getFileLines())) {
            defectInstances.add(getDefectInstance(fileModel, blockRegion, newLineContents));
        }
        return defectInstances;
    }

    /**
     * @param fileModel    fileModel
     * @param blockRegion  blockRegion
     * @param newLineLists newLineLists
     * @return DefectInstance
     */
    private DefectInstance getDefectInstance(CxxFileModel fileModel, Map<Integer, Integer> blockRegion, List<String> newLineLists) {
        DefectInstance defect = new DefectInstance();
        // 遍历blockList 找到缺陷行的最小值
        int minStartLine = Collections.min(blockRegion.keySet());
        defect.setMessage(getFixerInfo().description);
        defect.setDefectType(getFixerInfo().type.toString());
        defect.setMainBuggyFilePath(fileModel.filePath);
        // Copy numbering is mapped back to the original through lineOffset.
        defect.setMainBuggyLineNumber(minStartLine - lineOffset);
        // 找到所有block结束行中的最大值
        int maxEndLine = Collections.max(blockRegion.values());
        defect.setMainBuggyLineNumber(minStartLine - lineOffset);

        // maxEndLine is the line before a closing line, so adding one points at the closing line
        // of the class that ends last.
        defect.setMainBuggyEndLineNumber(maxEndLine + 1 - lineOffset);
        // Copy lines minStartLine through maxEndLine, counted from 1 and inclusive; startLineNum
        // stays in copy numbering and generateFixCode subtracts the offset.
        defect.getContext().add("fixedLines", newLineLists.subList(minStartLine - 1, maxEndLine));
        defect.getContext().add("startLineNum", minStartLine);

        return defect;
    }

    /**
     * @param blockVisibilityLevel blockVisibilityLevel
     * @param visibilityLines      visibilityLines
     * @return isDefectClass
     */
    private boolean isDefectClass(Map<Integer, Integer> blockVisibilityLevel, TreeSet<Integer> visibilityLines) {
        boolean isDefectClass = false;
        // 判断是否是缺陷节点（一个类中）
        int blockIndex = 0;
        // Each label is compared with every later label in line order; the class is a defect once
        // one ranks higher than a later one, e.g. private (3) before protected (2); equal levels
        // pass.
        for (Integer line : visibilityLines) {
            blockIndex++;
            int blockLoc = 0;
            for (Integer linej : visibilityLines) {
                // 跳过当前修饰符及其之前的修饰符，只与其后的修饰符比较
                if (blockLoc < blockIndex) {
                    blockLoc++;
                    continue;
                }
                if (blockVisibilityLevel.get(line) > blockVisibilityLevel.get(linej)) {
                    isDefectClass = true;
                    break;
                }
            }
            if (isDefectClass) {
                break;
            }
        }
        return isDefectClass;

    }

    /**
     * Scans each label's block for lines starting "//#if", "//#elif", "//#else" or "//#endif" and
     * returns true when any block is unbalanced: an if left open, an elif or else at depth zero,
     * or an endif with no if in the block. Example: a block with "//#if X" and no "//#endif" ends
     * with countIf 1.
     */
    private boolean checkInConditionalCompilation(Map<Integer, IASTNode> classLineNodeMap, Map<Integer, Integer> blockRegion, CxxFileModel fileModel) {
        TreeSet<Integer> visibilityLines = new TreeSet<>(classLineNodeMap.keySet());
        boolean isInConditionalCompilation = false;
        // 判断修饰符所在block中的条件编译是否不完整
        for (Integer line : visibilityLines) {
            int blockEndLine = blockRegion.get(line);
            List<String> blockContents = fileModel.getFileLines().subList(line - 1, blockEndLine);
            int countIf = 0, countElse = 0, countEndIf = 0;
            for (String lineContent : blockContents) {
                if (lineContent.startsWith("//#if")) {
                    countIf++;
                } else if (countIf == 0 && (lineContent.startsWith("//#elif") || lineContent.startsWith("//#else"))) {
                    countElse++;
                } else if (lineContent.startsWith("//#endif")) {
                    if (countIf > 0) {
                        countIf--;
                    } else if (countIf == 0) {
                        countEndIf++;
                    }
                }
            }
            if (countIf != 0 || countElse != 0 || countEndIf != 0) {
                isInConditionalCompilation = true;
                break;
            }
        }
        return isInConditionalCompilation;
    }

    /**
     * 获取每个访问修饰符对应的block的位置，并根据访问修饰符的行号，将该行父block的结束位置保存在blockRegion中
     *
     * @param allVisibilityLabelLineMap 所有访问控制标识符
     * @param blockRegion               [修饰符行号， 所在block的结束行]
     * @param blockVisibilityLevel      [修饰符行号， 修饰符的访问级别]
     */
    private void getBlockInfo(Map<Integer, Map<String, Map<Integer, IASTNode>>> allVisibilityLabelLineMap, Map<Integer, Integer> blockRegion, Map<Integer, Integer> blockVisibilityLevel) {
        Set<Map.Entry<Integer, Map<String, Map<Integer, IASTNode>>>> classDeclareLevels = allVisibilityLabelLineMap.entrySet();
        for (Map.Entry<Integer, Map<String, Map<Integer, IASTNode>>> classDeclareLevel : classDeclareLevels) {
            Collection<Map<Integer, IASTNode>> lineLevelCollection = classDeclareLevel.getValue().values();
            for (Map<Integer, IASTNode> lineNodeMap : lineLevelCollection) {
                TreeSet<Integer> visibilityLines = new TreeSet<>(lineNodeMap.keySet());
                int blockIndex = 0;
                int prevBlockStartLine = 0;
                // A block ends on the line before the next label; the last block ends on the line
                // before the parent's ending line. Labels 5, 9 and 14 in a parent ending on 20
                // give 5→8, 9→13 and 14→19.
                for (Integer visibilityLine : visibilityLines) {
                    blockVisibilityLevel.put(visibilityLine, getVisibilityLevel(lineNodeMap.get(visibilityLine).getRawSignature()));
                    blockIndex++;
                    if (blockIndex > 1) {
                        int prevBlockEndLine = visibilityLine - 1;
                        blockRegion.put(prevBlockStartLine, prevBlockEndLine);
                    }
                    if (blockIndex == visibilityLines.size()) {
                        IASTNode visibilityNode = lineNodeMap.get(visibilityLine);
                        int blockEndLine = visibilityNode.getParent().getFileLocation().getEndingLineNumber() - 1;
                        blockRegion.put(visibilityLine, blockEndLine);
                    }
                    prevBlockStartLine = visibilityLine;
                }
            }
        }
    }

    /**
     * @param node 当前节点
     * @param allVisibilityLabelLineMap 所有访问标识符
     * @param initLevel 访问标识符层级
     */
    private void checkNode(IASTNode node, Map<Integer, Map<String, Map<Integer, IASTNode>>> allVisibilityLabelLineMap, int initLevel) {
        int curLevel = initLevel;
        if (node instanceof CPPASTVisibilityLabel) {
            Integer startLine = node.getFileLocation().getStartingLineNumber();
            if (!allVisibilityLabelLineMap.containsKey(curLevel)) {
                allVisibilityLabelLineMap.put(curLevel, new HashMap<String, Map<Integer, IASTNode>>());
            }
            // Labels are grouped per owning class by the string form of their parent node.
            if (!allVisibilityLabelLineMap.get(curLevel).containsKey(node.getParent().toString())) {
                allVisibilityLabelLineMap.get(curLevel).put(node.getParent().toString(), new HashMap<Integer, IASTNode>());
            }
            allVisibilityLabelLineMap.get(curLevel).get(node.getParent().toString()).put(startLine, node);
            return;
        } else {
            IASTNode[] children = node.getChildren();
            for (IASTNode child : children) {
                // The level rises once per node that has at least one label child, so a class
                // nested in a top-level class records its labels at level 2.
                if (child instanceof CPPASTVisibilityLabel) {
                    curLevel++;
                    // 判断到它有修饰符的儿子了，就需要加1，只加1即跳出不用再次循环
                    break;
                }
            }
            for (IASTNode child : children) {
                checkNode(child, allVisibilityLabelLineMap, curLevel);
            }
        }

    }

    /**
     * @param node 当前节点
     * @return 所在类声明的起始行号
     */
    private Integer parentClassLineNumer(IASTNode node) {
        // Walks up the parents until one whose trimmed raw text starts with "class" or "struct",
        // in any case, and returns that ancestor's start line.
        IASTNode pNode = node.getParent();
        String rawSign = pNode.getRawSignature();
        if (StringUtils.isNotBlank(rawSign) && (rawSign.trim().toLowerCase(Locale.ROOT).startsWith("class") || rawSign.trim().toLowerCase(Locale.ROOT).startsWith("struct"))) {
            return node.getParent().getFileLocation().getStartingLineNumber();
        }
        return parentClassLineNumer(pNode);
    }

    /**
     * @param codeLine 文件某行代码
     * @return 缩进
     */
    private String getIndent(String codeLine) {
        // Each leading whitespace character, tab included, becomes one space, e.g. "\t  public:"
        // gives three spaces, so re-indented labels use spaces only.
        char[] lineChar = codeLine.toCharArray();
        String indent = "";
        for (int i = 0; i < lineChar.length; i++) {
            if (!Character.isWhitespace(lineChar[i])) {
                break;
            }
            indent += " ";
        }
        return indent;
    }

    /**
     * @param visibilityContent 可见性内容
     * @return visibilityLevel 可见行级别
     */
    private int getVisibilityLevel(String visibilityContent) {
        List<String> publicAlias = labelAliasMap.get("public");
        List<String> protectedAlias = labelAliasMap.get("protected");
        List<String> privateAlias = labelAliasMap.get("private");
        // The keyword is found as a case-insensitive substring of the label text, tried public,
        // protected, private in turn; an alias matches only when it equals the whole text.
        if (visibilityContent.toLowerCase(Locale.ROOT).contains("public") || (publicAlias.size() > 0 && publicAlias.contains(visibilityContent))) {
            return 1;
        } else if (visibilityContent.toLowerCase(Locale.ROOT).contains("protected") || (protectedAlias.size() > 0 && protectedAlias.contains(visibilityContent))) {
            return 2;
        } else if (visibilityContent.toLowerCase(Locale.ROOT).contains("private") || (privateAlias.size() > 0 && privateAlias.contains(visibilityContent))) {
            return 3;
        } else {
            // Anything unrecognised gets 0, which sorts before public.
            return 0;
        }
    }

    /**
     * 修复方式 按public、protected、private的顺序重排类访问控制块，并修正修饰符的缩进
     *
     * @param defectInstance DefectInstance实例
     */
    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
        defectInstance.setMainFixedFilePath(defectInstance.getMainBuggyFilePath());
        // Each context key holds a list, and the value stored by getDefectInstance is its first
        // element.
        List<String> fixedLines = (List<String>) defectInstance.getContext().get("fixedLines").get(0);
        Integer startLineNum = (Integer) defectInstance.getContext().get("startLineNum").get(0);

        // A copy line minus lineOffset gives the original line.
        int fixLineNum = startLineNum - lineOffset;
        // 这样是基于原始文件的行
        defectInstance.setMainFixedLineNumber(fixLineNum);

        // Lines starting with these prefixes lose their first two characters before writing, e.g.
        // "////#if X" becomes "//#if X" and "//#endif" becomes "#endif".
        String[] conditionalCompilationPrefixes = {"//#if", "//#endif", "//#elif", "//#else", "////#if", "////#endif", "////#elif", "////#else"};
        for (String lineContent : fixedLines) {
            if (StringUtil.startsWith(lineContent, conditionalCompilationPrefixes)) {
                lineContent = lineContent.substring(2);
            }
            // Each fixed line replaces the next original line in turn.
            CxxCodeUtils.updateLine(defectInstance, fixLineNum, lineContent);
            fixLineNum++;
        }
    }

    /**
     * 获取缺陷信息
     *
     * @return 缺陷信息
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built on first call and kept in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CLASS_SCOPE_ORDER;
            info.description = "通用编程规范C++规则3.15.1: 类访问控制块的声明依次序是 public:, protected:, private:"
                    + "，前面不缩进";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
