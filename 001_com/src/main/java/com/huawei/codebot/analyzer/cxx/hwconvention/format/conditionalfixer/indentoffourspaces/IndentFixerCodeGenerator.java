/*
 * Runs the same four-space astyle pass as IndentFixer, but moves text as whole strings and
 * post-processes the result. doFix fences exclude regions with INDENT-OFF/ON markers in the temp
 * file and formats it through GenericThirdToolFixer.runFormat. It then writes the marker-free text
 * over the source and the original text back into the temp file, and runs OptimizeFixerWeakness on
 * the source. Every write goes through replaceContentTofile, which stages text in a sibling file
 * and moves it over the target. getTmpFilePath wipes and recreates a tempFiles folder each time it
 * names a temp file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.indentoffourspaces;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.OptimizeFixerWeakness;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.thirdtoolfixer.ThirdToolBaseFixer;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.GenericThirdToolFixer;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.PathUtil;
import com.contrastsecurity.sarif.Result;
import com.huawei.codebot.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class IndentFixerCodeGenerator extends ThirdToolBaseFixer {

    private static final Logger logger = LoggerFactory.getLogger(IndentConditionalFixer.class);
    /**
     * Absolute path of the formatter executable; it stays null until initParams runs.
     */
    private String formatBinaryPath;
    /**
     * astyle leaves lines between these comments unformatted. They exist only in the temp file and
     * are stripped before the source is written.
     */
    private static final String FIX_OFF = "// *INDENT-OFF*";
    private static final String FIX_ON = "// *INDENT-ON*";

    // 当前处理的fixer，用于获取文件内容和参数
    private CxxGenericDefectFixer conditionalFixer;

    // 不需要调用astyle的区域，范围左右都是闭区间
    private List<List<Integer>> excludeRegion;

    public IndentFixerCodeGenerator() {
    }

    public IndentFixerCodeGenerator(CxxGenericDefectFixer conditionalFixer, List<List<Integer>> excludeRegion) {
        // Unlike IndentFixer, neither constructor copies the fixer's arguments into the base
        // class.
        this.conditionalFixer = conditionalFixer;
        this.excludeRegion = excludeRegion;
    }

    public IndentFixerCodeGenerator(List<Range> fixedRegions, CxxGenericDefectFixer conditionalFixer) {
        this.conditionalFixer = conditionalFixer;
        this.excludeRegion = new ArrayList<>();
    }

    /**
     * 修复后的缺陷列表，此处始终为空
     * @return 空的缺陷列表
     */
    public List<DefectInstance> generateFixedDefectInstance() {
        return new ArrayList<DefectInstance>();
    }

    /**
     * 在临时文件中设置exclude region，调用三方工具修复，将结果写回源文件，然后优化结果
     * @param sourceFilePath 源文件路径
     * @param tempFilePath 临时的文件路径
     */
    @Override
    protected void doFix(String sourceFilePath, String tempFilePath) {
        String tmpFileForFix = tempFilePath;
        // Markers go into the temp file first, since formatting rewrites that file in place and
        // the markers are stripped only afterwards.
        setExcludeRegionToFile(tmpFileForFix);
        callIndentFormater(tmpFileForFix);
        try {
            repalceSourceFileContentWithFixedContent(sourceFilePath,tmpFileForFix);
        } catch (IOException e) {
            logger.error("Write error: " + e.getMessage());
        }
        // This runs after the source write, and also when that step threw and was logged, so it
        // sees whatever the source file then holds.
        optimizeWeakness(sourceFilePath);
    }

    // 优化修复结果内容
    private void optimizeWeakness(String filePathForFix) {
        OptimizeFixerWeakness optimizeFixerWeakness = new OptimizeFixerWeakness(this.conditionalFixer, filePathForFix);
        try {
            optimizeFixerWeakness.optimizeAfterIndentFixer();
        } catch (CodeBotRuntimeException e) {
            logger.error("CodeBotRuntimeException: " + e.getMessage());
        }
    }

    // 修复结果写入原文件，原文件内容写回临时文件
    private void repalceSourceFileContentWithFixedContent(String sourceFilePath, String tmpFileForFix) throws IOException {
        // Taken from the file model before anything is overwritten, so the original text can be
        // put back into the temp file.
        String sourceFileContent = conditionalFixer.getCurrentFileModel().getFileContent();
        String contentAfterFixedRmOnOff = getContentAfterFixedRmOnOff(tmpFileForFix);
        replaceContentTofile(contentAfterFixedRmOnOff, sourceFilePath);
        // Afterwards the source file holds the formatted text and the temp file holds the original
        // text.
        replaceContentTofile(sourceFileContent, tmpFileForFix);
    }

    // 获取替换后去掉ON/OFF控制语句的内容
    private String getContentAfterFixedRmOnOff(String tmpFileForFix) throws IOException {
        List<String> contentAfterFixedWithOnOff = FileUtils.getFileLines(tmpFileForFix);
        List<String> contentAfterFixedRmOnOff = contentAfterFixedWithOnOff.stream()
                .filter(codeLine-> !isAstyleDisableComment(codeLine))
                .collect(Collectors.toList());
        // Joining adds no break after the last line. For example, lines "a" and "b" become "a" +
        // lineBreak + "b" with no trailing break.
        return String.join(conditionalFixer.getCurrentFileModel().getLineBreak(), contentAfterFixedRmOnOff);
    }

    // 判断是否为AStyle工具的OFF/ON语句
    private boolean isAstyleDisableComment(String codeLine) {
        return codeLine.trim().equals(FIX_OFF) || codeLine.trim().equals(FIX_ON);
    }

    // 设置需要格式化的区域
    public List<String> setFixedRegionToFile(List<String> codeLists, List<Range> sortedDefectRangeList) {
        List<String> codeListsSetFixedRegion = new ArrayList<>();
        // The output opens with OFF and closes with ON. For example, three lines with range [2,2]
        // give OFF, l1, ON, l2, OFF, l3, ON.
        codeListsSetFixedRegion.add(FIX_OFF);
        for (int i = 0; i < codeLists.size(); i++) {
            // Same layout as IndentFixer: 1-based closed ranges, and a one-line range gets both
            // markers.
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
        // Endpoints must be Integer values for equals to match the boxed line number.
        return sortedDefectRangeList.stream().anyMatch(region -> region.upperEndpoint().equals(lineNo));
    }

    // 判断当前行是否为需要格式化区域的开始行
    private boolean isStatrOfFixedRegion(int lineNo, List<Range> sortedDefectRangeList) {
        return sortedDefectRangeList.stream().anyMatch(region -> region.lowerEndpoint().equals(lineNo));
    }

    // 设置排除格式化区域
    public void setExcludeRegionToFile(String filePathForFix) {
        // Read from the wrapped fixer, not from filePathForFix, so the temp file is fully rebuilt
        // from the current lines.
        List<String> codeLists = conditionalFixer.getCurrentFileLines();
        List<String> codeListsSetExclude = new ArrayList<>();
        for (int i = 0; i < codeLists.size(); i++) {
            // 0-based index against 1-based regions; a region with equal ends gets both
            // markers.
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
        // Joined with the file model's line break, so the temp file gets no break after its last
        // line.
        String contentWithOnOff = String.join(conditionalFixer.getCurrentFileModel().getLineBreak(), codeListsSetExclude);
        replaceContentTofile(contentWithOnOff, filePathForFix);
    }

    // 判断当前行是否为排除区域的开始行，代码行数从0开始
    private boolean isStatrOfExcludeRegion(int lineIndex) {
        // Each region holds 1-based inclusive bounds: index 0 is the first line and index 1 the
        // last.
        return excludeRegion.stream().anyMatch(region -> lineIndex + 1 == region.get(0));
    }

    // 判断当前行是否为排除区域的结束行，代码行数从0开始
    private boolean isEndOfExcludeRegion(int lineIndex) {
        return excludeRegion.stream().anyMatch(region -> lineIndex + 1 == region.get(1));
    }

    /**
     * 将传入的content写入targetFilePath，原文件如果存在则直接替换
     * @param content 替换后的内容
     * @param targetFilePath 替换内容的路径
     */
    public void replaceContentTofile(String content, String targetFilePath) {
        try {
            // The content goes to a staging file that then replaces the target, so a failed write
            // leaves the old content. FileWriter uses the platform default charset.
            String stagingFilePath = targetFilePath + ".writing";
            try (FileWriter writer = new FileWriter(stagingFilePath, false)) {
                writer.write(content);
            }
            // REPLACE_EXISTING lets the move overwrite the target. Write or move errors are only
            // logged, so callers are not told the content was not written.
            Files.move(Paths.get(stagingFilePath), Paths.get(targetFilePath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("Write error: " + e.getMessage());
        }
    }

    @Override
    public void initParams() {
        // 获取系统名称
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String binaryName;
        // The lowercased os.name contains "win" on Windows; other systems get the other spelling
        // of the binary name.
        if (os.contains("win")) {
            binaryName = "AStyle";
        } else {
            binaryName = "aStyle";
        }
        // Resolved under the fixbot directory from the wrapped fixer's arguments, so
        // conditionalFixer must be set.
        this.formatBinaryPath = PathUtil.initFormatBinaryPath(
                this.conditionalFixer.getArguments().getFixbotDir(),
                binaryName).toString();
    }

    @Override
    public void deleteTmpFiles(String tempFilePath, String filePathToFix) {
        try {
            Files.deleteIfExists(Paths.get(tempFilePath));
            // astyle keeps .orig backups beside files it changes, so backups of both the temp file
            // and the fixed file are removed.
            Files.deleteIfExists(Paths.get(tempFilePath + ".orig"));
            Files.deleteIfExists(Paths.get(filePathToFix + ".orig"));
        } catch (IOException e) {
            logger.error("Delete file error: " + e.getMessage());
        }
    }

    // 清空temp目录，临时文件名为系统时间，保证唯一性
    @Override
    public String getTmpFilePath(String sourceFilePath) {
        // 用时间戳和原文件名生成临时文件存储地址
        StringBuffer tempFileName = new StringBuffer(CxxCodeUtils.getTimeStamp());
        // Keeps the text after the last platform separator. For example, a/b/x.c gives
        // <timestamp>_x.c on a system whose separator is '/'.
        String fileName = sourceFilePath.substring(sourceFilePath.lastIndexOf(File.separator) + 1);
        tempFileName.append("_");
        tempFileName.append(fileName);

        String tempFileFolder = getTempFileFolder();
        // The whole folder is deleted on every call, so temp files named by earlier calls are
        // removed before the new name is returned.
        deleteFile(new File(tempFileFolder));

        // A false result from mkdirs is only logged, and the path is returned even if the folder
        // was not created.
        if(!new File(tempFileFolder).mkdirs())
        {
            logger.error("Not able to create temp folder: " + tempFileFolder);
        }

        String tmpFilePath = Paths.get(tempFileFolder, tempFileName.toString()).toString();

        return tmpFilePath;
    }

    // 获取临时文件存储路径
    private String getTempFileFolder() {
        // The tempFiles folder sits inside the user fixbot base directory resolved from the
        // wrapped fixer's fixbot directory.
        return Paths.get(PathUtil.getUserFixBotBaseDirectory(this.conditionalFixer.getArguments().getFixbotDir()), "tempFiles").toString();
    }

    // 递归删除文件或目录
    private void deleteFile(File file) {
        if(!file.exists()){
            return;
        }
        // Children are deleted first, depth first, because File.delete removes a directory only
        // when it is empty.
        if(!file.isFile()){
            String[] childFilePath = file.list();
            for (String path : childFilePath) {
                File childFile = new File(file.getAbsoluteFile() + File.separator + path);
                deleteFile(childFile);
            }
        }
        boolean delete = file.delete();//删除文件、空目录
        // A failed delete is logged without the path, and the walk carries on with the next entry.
        if (!delete) {
            logger.error("delete file failed.");
        }
    }

    /**
     * Same parsing as IndentFixer. After skipping the first line, each ON starts a fresh buffer
     * and each exact OFF adds it with trailing whitespace cut. A line that only ends in OFF stops
     * collecting without adding a snippet.
     */
    public List<String> getFixedSnippetList(List<String> fixedCodeLinesWithOnOff, String lineBreak) {
        List<String> fixedSnippetList = new ArrayList<>();
        StringBuffer currentFixedContent = new StringBuffer();
        boolean inDefectArea = false;
        for (int i = 1; i < fixedCodeLinesWithOnOff.size(); i++) {
            String line = fixedCodeLinesWithOnOff.get(i);
            if (line.trim().equals(FIX_ON)) {
                inDefectArea = true;
                currentFixedContent.setLength(0);
            } else if (line.trim().endsWith(FIX_OFF)) {
                inDefectArea = false;
                // 避免将OFF和OFF ON重叠的修复片段结果加入结果集
                if (line.trim().equals(FIX_OFF)) {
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
            // Same options as IndentFixer; the alignment options are added unless the config sets
            // align to something other than true.
            if (IndentConfig.isConfiguredAlign()) {
                cmd.add("--min-conditional-indent=0");
                cmd.add("--max-continuation-indent=120");
            }
            cmd.add("--attach-closing-while");
            cmd.add("--indent-after-parens");

            cmd.add(fileForFix);
            // runFormat takes the command as a String array, so the list is copied into one sized
            // to fit.
            String[] cmdArr = new String[cmd.size()];
            cmdArr = cmd.toArray(cmdArr);

            GenericThirdToolFixer.runFormat(cmdArr);
        } catch (CodeBotRuntimeException e) {
            logger.error("callIndentFormater failed: " + e.getMessage());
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
