/*
 * Reformats a C/C++ file with the astyle tool to four-space indentation while leaving given line
 * ranges untouched. doFix copies the wrapped fixer's current lines into a temp file and fences
 * each exclude region with INDENT-OFF/INDENT-ON marker comments. It then runs astyle on that file
 * in place, drops every marker line and writes the rest over the source with the fixer's line
 * break and charset. initParams must have set the binary path before astyle runs.
 * setFixedRegionToFile and getFixedSnippetList do the inverse: format only given ranges, then
 * collect the formatted pieces.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.indentoffourspaces;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.OptimizeFixerWeakness;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.thirdtoolfixer.ThirdToolBaseFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.PathUtil;
import com.contrastsecurity.sarif.Result;
import com.huawei.codebot.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndentFixer extends ThirdToolBaseFixer {

    private static final Logger logger = LoggerFactory.getLogger(IndentConditionalFixer.class);
    /**
     * Absolute path of the astyle executable; it stays null until initParams runs.
     */
    private String formatBinaryPath;
    /**
     * astyle skips formatting between these two comments. They only live in the temp file and are
     * removed before the source file is written.
     */
    private static final String FIX_OFF = "// *INDENT-OFF*";
    private static final String FIX_ON = "// *INDENT-ON*";

    // 当前处理的fixer，用于获取文件内容和参数
    private CxxGenericDefectFixer conditionalFixer;

    // 不需要调用astyle的区域，范围左右都是闭区间
    private List<List<Integer>> excludeRegion;

    public IndentFixer() {
    }

    /**
     * Copies the wrapped fixer's arguments into the base class so both work with the same
     * settings.
     */
    public IndentFixer(CxxGenericDefectFixer conditionalFixer, List<List<Integer>> excludeRegion) {
        this.conditionalFixer = conditionalFixer;
        this.excludeRegion = excludeRegion;
        this.setArguments(conditionalFixer.getArguments());
    }

    /**
     * fixedRegions is ignored and no region is excluded.
     */
    public IndentFixer(List<Range> fixedRegions, CxxGenericDefectFixer conditionalFixer) {
        // Unlike the constructor taking excludeRegion, this one does not copy the fixer's
        // arguments into the base class.
        this.conditionalFixer = conditionalFixer;
        this.excludeRegion = new ArrayList<>();
    }

    /**
     * 通过Indent fixer修复编码规范类问题后，重新执行detect，判断该问题是否被修复
     * @return 修复后检测出的缺陷列表
     */
    public List<DefectInstance> generateFixedDefectInstance() throws CodeBotRuntimeException {
        // Uses the path and content held by the wrapped fixer's file model at call time.
        return super.detectDefectsForSingleFile(conditionalFixer.getCurrentFileModel().getFilePath(),
                conditionalFixer.getCurrentFileModel().getFileContent());
    }


    /**
     * 在临时文件中设置exclude region，调用三方工具修复，然后将结果写回源文件
     * @param sourceFilePath 源文件路径
     * @param tempFilePath 临时的文件路径
     */
    @Override
    protected void doFix(String sourceFilePath, String tempFilePath) {
        String tmpFileForFix = tempFilePath;
        // The markers must be in the temp file before astyle runs, because astyle rewrites that
        // file in place and the markers are only stripped afterwards.
        setExcludeRegionToFile(tmpFileForFix);
        callIndentFormater(tmpFileForFix);
        try {
            repalceSourceFileContentWithFixedContent(sourceFilePath,tmpFileForFix);
        } catch (IOException e) {
            // A failed read or write is only logged and doFix returns normally, so callers are not
            // told the fix failed.
            logger.error("Fix error: " + e.getMessage());
        }
    }

    // 优化修复结果内容
    private void optimizeWeakness(String filePathForFix) {
        // Post-processes the given file with OptimizeFixerWeakness; its errors are logged rather
        // than thrown.
        OptimizeFixerWeakness optimizeFixerWeakness = new OptimizeFixerWeakness(this.conditionalFixer, filePathForFix);
        try {
            optimizeFixerWeakness.optimizeAfterIndentFixer();
        } catch (CodeBotRuntimeException e) {
            logger.error("CodeBotRuntimeException: " + e.getMessage());
        }
    }

    // 修复结果去掉ON/OFF控制语句后写入原文件
    private void repalceSourceFileContentWithFixedContent(String sourceFilePath, String tmpFileForFix) throws IOException {
        conditionalFixer.getCurrentFileModel().getFileContent();
        List<String> contentAfterFixedRmOnOff = getContentAfterFixedRmOnOff(tmpFileForFix);
        // The marker-free lines are written with the wrapped fixer's own line break and charset.
        FileUtils.writeNewFileSimpleUtf8(sourceFilePath, contentAfterFixedRmOnOff,conditionalFixer.getLineBreak(),conditionalFixer.getCharset());
    }

    // 获取替换后去掉ON/OFF控制语句的内容
    private List<String> getContentAfterFixedRmOnOff(String tmpFileForFix) throws IOException {
        List<String> contentAfterFixedWithOnOff = FileUtils.getFileLines(tmpFileForFix);
        // Matching is on the trimmed line, so a marker that astyle re-indented is still removed.
        return contentAfterFixedWithOnOff.stream()
                .filter(codeLine-> !isAstyleDisableComment(codeLine))
                .collect(Collectors.toList());
    }

    // 判断是否为AStyle工具的OFF/ON语句
    private boolean isAstyleDisableComment(String codeLine) {
        return codeLine.trim().equals(FIX_OFF) || codeLine.trim().equals(FIX_ON);
    }

    /**
     * 设置需要格式化的区域
     * @param codeLists 源文件内容
     * @param sortedDefectRangeList 排序后的需要格式化区域list
     * @return 修改后的fixed content
     */
    public List<String> setFixedRegionToFile(List<String> codeLists, List<Range> sortedDefectRangeList) {
        // The output opens with OFF and closes with ON, so only lines between an ON and the next
        // OFF are formatted. For example, lines l1..l6 with range [3,5] give OFF, l1, l2, ON, l3,
        // l4, l5, OFF, l6, ON.
        List<String> codeListsSetFixedRegion = new ArrayList<>();
        codeListsSetFixedRegion.add(FIX_OFF);
        for (int i = 0; i < codeLists.size(); i++) {
            // A one-line range [4,4] gets ON before line 4 and OFF after it.
            if (isStatrOfFixedRegion(i + 1, sortedDefectRangeList)) {
                codeListsSetFixedRegion.add(FIX_ON);
                codeListsSetFixedRegion.add(codeLists.get(i));
                if (isEndOfFixedRegion(i + 1, sortedDefectRangeList)) {
                    codeListsSetFixedRegion.add(FIX_OFF);
                }
            } else if (isEndOfFixedRegion(i + 1, sortedDefectRangeList)) {
                codeListsSetFixedRegion.add(codeLists.get(i));
                codeListsSetFixedRegion.add(FIX_OFF);
            } else {
                codeListsSetFixedRegion.add(codeLists.get(i));
            }
        }
        codeListsSetFixedRegion.add(FIX_ON);
        return codeListsSetFixedRegion;
    }

    // 判断当前行是否为需要格式化区域的结束行
    private boolean isEndOfFixedRegion(int lineNo, List<Range> sortedDefectRangeList) {
        // Endpoints are compared with equals against the boxed int line number, so they must be
        // Integer values to match.
        return sortedDefectRangeList.stream().anyMatch(region -> region.upperEndpoint().equals(lineNo));
    }

    // 判断当前行是否为需要格式化区域的开始行
    private boolean isStatrOfFixedRegion(int lineNo, List<Range> sortedDefectRangeList) {
        return sortedDefectRangeList.stream().anyMatch(region -> region.lowerEndpoint().equals(lineNo));
    }

    // 设置排除格式化区域
    public void setExcludeRegionToFile(String filePathForFix) {
        // Lines come from the wrapped fixer, not from filePathForFix, so the temp file is fully
        // rebuilt from the current lines.
        List<String> codeLists = conditionalFixer.getCurrentFileLines();
        List<String> codeListsSetExclude = new ArrayList<>();
        // i is 0-based and regions are 1-based. For example, region [10,12] puts OFF before index
        // 9 and ON after index 11. A region with equal ends gets OFF before and ON after its line.
        for (int i = 0; i < codeLists.size(); i++) {
            if (isStatrOfExcludeRegion(i)) {
                codeListsSetExclude.add(FIX_OFF);
                codeListsSetExclude.add(codeLists.get(i));
                if (isEndOfExcludeRegion(i)) {
                    codeListsSetExclude.add(FIX_ON);
                }
            } else if (isEndOfExcludeRegion(i)) {
                codeListsSetExclude.add(codeLists.get(i));
                codeListsSetExclude.add(FIX_ON);
            } else {
                codeListsSetExclude.add(codeLists.get(i));
            }
        }
        try {
            // A write failure is only logged, and doFix still runs astyle on the temp file
            // afterwards.
            FileUtils.writeNewFileSimpleUtf8(filePathForFix, codeListsSetExclude,
                                            conditionalFixer.getCurrentFileModel().getLineBreak(),
                                            conditionalFixer.getCharset());
        } catch (IOException e) {
            logger.error("Write exclude region to file error: " + e.getMessage());
        }
    }

    // 判断当前行是否为排除区域的开始行，代码行数从0开始
    private boolean isStatrOfExcludeRegion(int lineIndex) {
        // Each region is a two-element list of 1-based inclusive line numbers: index 0 is the
        // first line and index 1 the last.
        return excludeRegion.stream().anyMatch(region -> lineIndex + 1 == region.get(0));
    }

    // 判断当前行是否为排除区域的结束行，代码行数从0开始
    private boolean isEndOfExcludeRegion(int lineIndex) {
        return excludeRegion.stream().anyMatch(region -> lineIndex + 1 == region.get(1));
    }

    @Override
    public void initParams() {
        // 获取系统名称
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String binaryName;
        // The lowercased os.name contains "win" on Windows, where the capitalised binary name is
        // used.
        if (os.contains("win")) {
            binaryName = "AStyle";
        } else {
            binaryName = "astyle";
        }
        // The binary is resolved under the fixbot directory taken from the wrapped fixer's
        // arguments, so conditionalFixer must be set.
        this.formatBinaryPath = PathUtil.initFormatBinaryPath(
                this.conditionalFixer.getArguments().getFixbotDir(),
                binaryName).toString();
    }

    @Override
    public void deleteTmpFiles(String tempFilePath, String filePathToFix) {
        try {
            Files.deleteIfExists(Paths.get(tempFilePath));
            // astyle keeps a backup with an .orig suffix beside each file it changes, so both
            // possible backups are removed too.
            Files.deleteIfExists(Paths.get(tempFilePath + ".orig"));
            Files.deleteIfExists(Paths.get(filePathToFix + ".orig"));
        } catch (IOException e) {
            logger.error("Delete file error: " + e.getMessage());
        }
    }

    /**
     * Collects each formatted stretch between an ON line and the following exact OFF line. For
     * example, OFF, x, ON, a, b, OFF, y, ON yields one snippet, "a" + lineBreak + "b". Lines after
     * the last ON never form a snippet because no OFF follows them.
     */
    public List<String> getFixedSnippetList(List<String> fixedCodeLinesWithOnOff, String lineBreak) {
        List<String> fixedSnippetList = new ArrayList<>();
        StringBuffer currentFixedContent = new StringBuffer();
        boolean inDefectArea = false;
        // Starting at 1 skips the leading OFF that setFixedRegionToFile puts first.
        for (int i = 1; i < fixedCodeLinesWithOnOff.size(); i++) {
            String line = fixedCodeLinesWithOnOff.get(i);
            if (line.trim().equals(FIX_ON)) {
                inDefectArea = true;
                // A new ON discards anything collected since the previous ON that was not closed
                // by an exact OFF.
                currentFixedContent.setLength(0);
            } else if (line.trim().endsWith(FIX_OFF)) {
                inDefectArea = false;
                // 避免将OFF和OFF ON重叠的修复片段结果加入结果集
                if (line.trim().equals(FIX_OFF)) {
                    // Trailing whitespace is cut, which also removes the line break appended after
                    // the last line.
                    fixedSnippetList.add(currentFixedContent.toString().replaceAll("\\s*$", ""));
                }
            } else {
                if (inDefectArea) {
                    currentFixedContent.append(line);
                    currentFixedContent.append(lineBreak);
                }
            }
        }
        return fixedSnippetList;
    }
    
    public void callIndentFormater(String fileForFix) {
        try {
            List<String> cmd = new LinkedList<>();
            cmd.add(this.formatBinaryPath);
            cmd.add("--indent=spaces=4");
            cmd.add("--indent-switches");
            cmd.add("--keep-one-line-blocks");
            cmd.add("--keep-one-line-statements");
            cmd.add("--indent-preproc-define");
            cmd.add("--indent-preproc-block");
            // The two alignment options are added unless the config sets align to a value other
            // than true.
            if (IndentConfig.isConfiguredAlign()) {
                cmd.add("--min-conditional-indent=0");
                cmd.add("--max-continuation-indent=120");
            }
            cmd.add("--attach-closing-while");
            cmd.add("--indent-after-parens");

            // The file path goes last, after all options, and astyle rewrites that file in place.
            cmd.add(fileForFix);
            execCmd(cmd);
        } catch (CodeBotRuntimeException e) {
            logger.error("CodeBotRuntimeException: " + e.getMessage());
        } catch (Exception e) {
            logger.error("UnException: " + e.getMessage());
        }
    }

    @Override
    protected void writeSarifResultsToJsonWithEngineName(List<Result> sarifResults) {
    }

    @Override
    public FixerInfo getFixerInfo() {
        return null;
    }
}
