/*
 * Formats only the defect lines of one C/C++ file. It wraps each sorted defect range in "//
 * clang-format on" and "// clang-format off" markers, with the whole file starting in the off
 * state. It writes that text to a timestamped temp file, runs the one-click format fixer on it and
 * reads the result back from the same path. It then cuts out one snippet per range, and the
 * subclass's generateFixedCode turns those snippets into defect instances, usually through
 * doCommonFixProcess. The shared conditionalFixer supplies the file model, the defect instances
 * and the arguments, so the ranges and the instances always describe the same file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.cxxoneclickformat.CxxOneClickFormatFixer;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.PathUtil;
import com.huawei.codebot.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CxxGenericFixedCodeGenerator {
    private static final Logger logger = LoggerFactory.getLogger(CxxGenericFixedCodeGenerator.class);

    private static final String CLANG_FORMAT_ON = "// clang-format on";

    private static final String CLANG_FORMAT_OFF = "// clang-format off";

    /**
     * Supplies the current file model, its defect instances and the run arguments; every step
     * reads the file and instances through it.
     */
    protected CxxGenericDefectFixer conditionalFixer;

    /**
     * CxxGenericFixedCodeGenerator Construction function.
     *
     * @param conditionalFixer conditionalFixer
     */
    public CxxGenericFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer) {
        this.conditionalFixer = conditionalFixer;
    }

    /**
     * Process multiple defects in one file.
     *
     * @return List of DefectInstances
     */
    public List<DefectInstance> generateFixedDefectInstances() {
        // By default each range covers exactly one line, the main buggy line of one defect
        // instance.
        List<Range> defectRangeList = generatorDefectRanges();

        // Returning early also keeps setClangFormatOnOffInCodeList from calling get(0) on an empty
        // list.
        if (defectRangeList.size() == 0) {
            return new ArrayList<>();
        }

        CxxFileModel fileModel = conditionalFixer.getCurrentFileModel();
        // Ranges are sorted by their first line because the formatter returns snippets in file
        // order, so snippet i must pair with sorted range i.
        List<Range> sortedDefectRangeList =
                defectRangeList.stream().sorted((r1, r2) -> r1.lowerEndpoint().compareTo(r2.lowerEndpoint())).collect(
                        Collectors.toList());
        Map<Integer, Range> defectLineToRangeMap = getDefectLineToRangeMap(sortedDefectRangeList);
        // Besides building a name, this call deletes and recreates the temp folder.
        String tempFilePath = getTempFilePath(fileModel.getFilePath());

        List<String> codeLists = fileModel.getFileLines();
        List<String> codeListsWithOnOff = setOnOffToCodeList(codeLists, sortedDefectRangeList);

        // The file's own line break is used, so line counts and endings match the original file.
        String contentWithOnOff = String.join(fileModel.getLineBreak(), codeListsWithOnOff);

        List<String> fixedCodeLinesWithOnOff = callThirdToolToFix(tempFilePath, contentWithOnOff);

        List<String> fixedSnippetList = parseFixedContent(fixedCodeLinesWithOnOff, fileModel.getLineBreak());

        List<DefectInstance> fixedDefectInstances =
                generateFixedCode(fixedSnippetList, sortedDefectRangeList, defectLineToRangeMap);

        return fixedDefectInstances;
    }

    /**
     * call third tools to fix code.
     *
     * @param tempFilePath a file to store temp file content.
     * @param contentWithOnOff code content with clang-format on and off.
     * @return code lines list.
     */
    protected List<String> callThirdToolToFix(String tempFilePath, String contentWithOnOff) {
        return callClangFormat(tempFilePath, contentWithOnOff);
    }

    /**
     * Put the code in the list.
     *
     * @param codeLists code lists.
     * @param sortedDefectRangeList sort defect range list.
     * @return list with clang-format on off.
     */
    protected List<String> setOnOffToCodeList(List<String> codeLists, List<Range> sortedDefectRangeList) {
        return setClangFormatOnOffInCodeList(codeLists, sortedDefectRangeList);
    }

    /**
     * Get defect range array.
     *
     * @return List of ranges.
     */
    protected List<Range> generatorDefectRanges() {
        List<Range> defectRanges = new ArrayList<>();

        // Duplicates are merged before the instances are read, so the ranges below come from the
        // merged list.
        conditionalFixer.mergeDuplicateFixedLines(conditionalFixer.getCurrentFileDefectInstances());
        for (DefectInstance defect : conditionalFixer.getCurrentFileDefectInstances()) {
            int defectLine = defect.getMainBuggyLineNumber();
            defectRanges.add(Range.closed(defectLine, defectLine));
        }

        return defectRanges;
    }

    private List<Range> sortRangeList(List<Range> defectRangeList) {
        List<Range> sortedRangeList = new ArrayList<>();
        Map<Integer, Range> lowerPointRangeMap = new HashMap<>();
        List<Integer> startLineList = new ArrayList<>();

        for (Range range : defectRangeList) {
            int start = (Integer) range.lowerEndpoint();
            lowerPointRangeMap.put(start, range);
            startLineList.add(start);
        }

        Collections.sort(startLineList);
        for (Integer integer : startLineList) {
            int startLint = integer;
            sortedRangeList.add(lowerPointRangeMap.get(startLint));
        }

        return sortedRangeList;
    }

    /**
     * convert the fixed content to fixed defect instances.
     *
     * @param fixedSnippetList fixed snippets parsed from the content with clang-format on off.
     * @param sortedDefectRangeList sort defect range list.
     * @param defectLineToRangeMap defect line to range map.
     * @return list of fixed defect instances.
     */
    protected abstract List<DefectInstance> generateFixedCode(List<String> fixedSnippetList,
            List<Range> sortedDefectRangeList, Map<Integer, Range> defectLineToRangeMap);

    /**
     * Update each defect instance with the fixed snippet of its range.
     *
     * @param fixedSnippetList fixedSnippetList.
     * @param sortedDefectRangeList sortedDefectRangeList.
     * @param defectLineToRangeMap defectLineToRangeMap.
     * @return fixed defect instance list.
     */
    protected List<DefectInstance> doCommonFixProcess(List<String> fixedSnippetList,
            List<Range> sortedDefectRangeList, Map<Integer, Range> defectLineToRangeMap) {
        // Each range should yield exactly one snippet. If the formatter failed and returned no
        // lines, the counts differ and no instance is fixed.
        if (sortedDefectRangeList.size() != fixedSnippetList.size()) {
            return new ArrayList<>();
        }

        List<DefectInstance> fixedDefectInstances = new ArrayList<>();
        List<Range> finishedRanges = new ArrayList<>();
        for (DefectInstance instance : conditionalFixer.getCurrentFileDefectInstances()) {
            int mainBuggyLine = instance.getMainBuggyLineNumber();
            Range defectRange = defectLineToRangeMap.get(mainBuggyLine);

            // Several instances can map to the same range; only the first one in instance order
            // gets the fix, and the others are not returned.
            if (finishedRanges.contains(defectRange)) {
                continue;
            } else {
                finishedRanges.add(defectRange);
            }
            // indexOf compares ranges by value, so an equal range found through the map gives the
            // right snippet position.
            int defectSnippetOrder = sortedDefectRangeList.indexOf(defectRange);
            String fixedContent = fixedSnippetList.get(defectSnippetOrder);
            CxxCodeUtils.updateLine(instance, mainBuggyLine, fixedContent);
            for (int i = (Integer) defectRange.lowerEndpoint() - 1; i <= (Integer) defectRange.upperEndpoint() - 1;
                    i++) {
                if (i == mainBuggyLine - 1) {
                    continue;
                }
                CxxCodeUtils.deleteLines(instance, i + 1, i + 1);
            }
            fixedDefectInstances.add(instance);
        }

        return fixedDefectInstances;
    }

    /**
     * Maps each instance's main buggy line to the first range that contains it. A line outside
     * every range gets no entry, so a later get returns null.
     */
    private Map<Integer, Range> getDefectLineToRangeMap(List<Range> defectRangeList) {
        Map<Integer, Range> defectLineToRangeMap = new HashMap<>();
        for (DefectInstance instance : conditionalFixer.getCurrentFileDefectInstances()) {
            int defectLine = instance.getMainBuggyLineNumber();
            for (Range range : defectRangeList) {
                if (range.contains(defectLine)) {
                    defectLineToRangeMap.put(defectLine, range);
                    break;
                }
            }
        }

        return defectLineToRangeMap;
    }

    /**
     * Put clang-format on off for each defect in code list.
     *
     * @param codeLists code content list.
     * @param sortedDefectRangeList defect range list.
     * @return the code lists with clang-format on off for each defect.
     */
    protected List<String> setClangFormatOnOffInCodeList(List<String> codeLists, List<Range> sortedDefectRangeList) {
        List<String> codeListsWithOnOff = new ArrayList<>();
        // The leading off marker keeps every line before the first range from being reformatted.
        codeListsWithOnOff.add(CLANG_FORMAT_OFF);

        int rangeIndex = 0;
        // Line numbers in ranges are 1-based while i is a 0-based index, which is why each
        // comparison subtracts one.
        int defectRangeStartLine = (Integer) sortedDefectRangeList.get(0).lowerEndpoint();
        int defectRangeEndLine = (Integer) sortedDefectRangeList.get(0).upperEndpoint();

        for (int i = 0; i < codeLists.size(); i++) {
            // A one-line range gets its on and off markers together. For example, with ranges
            // [3,3] and [5,7] the output is off, L1, L2, on, L3, off, L4, on, L5, L6, L7, off.
            if ((i == defectRangeStartLine - 1) && (i == defectRangeEndLine - 1)) {
                codeListsWithOnOff.add(CLANG_FORMAT_ON);
                codeListsWithOnOff.add(codeLists.get(i));
                codeListsWithOnOff.add(CLANG_FORMAT_OFF);

                rangeIndex++;
                // After the last range the bounds keep their old values; i has already passed
                // them, so no further line matches and the rest is copied unchanged.
                if (rangeIndex < sortedDefectRangeList.size()) {
                    defectRangeStartLine = (Integer) sortedDefectRangeList.get(rangeIndex).lowerEndpoint();
                    defectRangeEndLine = (Integer) sortedDefectRangeList.get(rangeIndex).upperEndpoint();
                }
                continue;
            } else if (i == defectRangeStartLine - 1) {
                codeListsWithOnOff.add(CLANG_FORMAT_ON);
                codeListsWithOnOff.add(codeLists.get(i));
                continue;
            } else if (i == defectRangeEndLine - 1) {
                codeListsWithOnOff.add(codeLists.get(i));
                codeListsWithOnOff.add(CLANG_FORMAT_OFF);

                rangeIndex++;
                if (rangeIndex < sortedDefectRangeList.size()) {
                    defectRangeStartLine = (Integer) sortedDefectRangeList.get(rangeIndex).lowerEndpoint();
                    defectRangeEndLine = (Integer) sortedDefectRangeList.get(rangeIndex).upperEndpoint();
                }
            } else {
                codeListsWithOnOff.add(codeLists.get(i));
            }
        }

        return codeListsWithOnOff;
    }

    /**
     * Call third tool to fix code.
     *
     * @param tmpFilePath a file to store temp file content.
     * @param contentWithOnOff code content with clang-format on and off.
     * @return code lines list.
     */
    public List<String> callClangFormat(String tmpFilePath, String contentWithOnOff) {
        List<String> fixedCodeLines = new ArrayList<>();
        // Passing false overwrites any existing file instead of appending to it.
        try (FileWriter fileWriter = new FileWriter(tmpFilePath, false)) {
            fileWriter.write(contentWithOnOff);
            // The writer is closed before the formatter runs so the content is flushed to disk;
            // the try-with-resources close that follows has no further effect.
            fileWriter.close();

            // The formatter is set up with the same arguments as the conditional fixer, and its
            // output is taken by reading the same temp path again.
            CxxOneClickFormatFixer oneClickFixer = new CxxOneClickFormatFixer();
            oneClickFixer.setArguments(conditionalFixer.getArguments());
            oneClickFixer.initParams();
            oneClickFixer.runExecutableFile(tmpFilePath);

            fixedCodeLines = FileUtils.getFileLines(tmpFilePath);
            boolean deleteTempFiles = Files.deleteIfExists(Paths.get(tmpFilePath));
            // This removes the whole temp folder, not just this file.
            deleteFile(new File(getTempFileFolder()));
            if (!deleteTempFiles) {
                File needDelete = new File(tmpFilePath);
                org.apache.commons.io.FileUtils.forceDelete(needDelete);
            }
        } catch (IOException | CodeBotRuntimeException e) {
            // On failure the method returns whatever lines were collected, possibly an empty list,
            // and doCommonFixProcess then finds a count mismatch.
            logger.error("Call clang format error: " + e.getMessage());
        }

        return fixedCodeLines;
    }

    /**
     * Parse fixed content from lines list.
     *
     * @param fixedCodeLinesWithOnOff lines with clang-format on and off.
     * @param lineBreak line break of the file.
     * @return a list of the fixed contents between clang-format on and off.
     */
    public List<String> parseFixedContent(List<String> fixedCodeLinesWithOnOff, String lineBreak) {
        // Get the repaired contents. If the result contains on or off. we should ignore
        // these tags.
        List<String> fixedSnippetList = new ArrayList<>();
        StringBuffer currentFixedContent = new StringBuffer();
        boolean inDefectArea = false;

        // Index 0 is skipped because it holds the leading off marker inserted before formatting.
        for (int i = 1; i < fixedCodeLinesWithOnOff.size(); i++) {
            String line = fixedCodeLinesWithOnOff.get(i);
            if (line.trim().equals(CLANG_FORMAT_ON)) {
                // clang-format on
                inDefectArea = true;
                // Clearing the buffer on each on marker starts a fresh snippet for the next range.
                currentFixedContent.setLength(0);
            } else if (line.trim().endsWith(CLANG_FORMAT_OFF)) {
                // clang-format off
                inDefectArea = false;
                if (line.trim().equals(CLANG_FORMAT_OFF)) {
                    // Stripping trailing whitespace removes the last appended line break, so a
                    // snippet has no trailing newline.
                    fixedSnippetList.add(currentFixedContent.toString().replaceAll("\\s*$", ""));
                } else {
                    currentFixedContent.append(line.substring(0, line.indexOf(CLANG_FORMAT_OFF)));
                    currentFixedContent.append("\\");
                    fixedSnippetList.add(currentFixedContent.toString().replaceAll("\\s*$", ""));
                }
            } else if (inDefectArea) {
                // Lines outside an on/off pair are ignored, because only defect ranges were open
                // to formatting.
                currentFixedContent.append(line).append(lineBreak);
            }
        }

        return fixedSnippetList;
    }

    private String getTempFileFolder() {
        // The folder is a fixed "tempFiles" directory under the user's fixbot base directory built
        // from the run arguments.
        String tempFileFolder = Paths.get(PathUtil.getUserFixBotBaseDirectory(conditionalFixer.getArguments()
                .getFixbotDir()), "tempFiles").toString();

        return tempFileFolder;
    }

    /**
     * get Temp File Path.
     * @param filePath filePath.
     * @return String
     */
    public String getTempFilePath(String filePath) {
        // The timestamp prefix plus the original base name keeps the temp file's extension, for
        // example "<stamp>_main.cpp".
        StringBuffer tempFileName = new StringBuffer(CxxCodeUtils.getTimeStamp());
        String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        tempFileName.append("_").append(fileName);

        String tempFileFolder = getTempFileFolder();
        // The folder is emptied and recreated on every call, so anything left in it from a
        // previous run is removed.
        deleteFile(new File(tempFileFolder));
        // A failed mkdirs is only logged; the later write then throws an IOException, which
        // callClangFormat catches.
        if (!new File(tempFileFolder).mkdirs()) {
            logger.error("Not able to create temp folder: " + tempFileFolder);
        }
        String tmpFilePath = Paths.get(tempFileFolder, tempFileName.toString()).toString();

        return tmpFilePath;
    }

    /**
     * Deletes recursively, removing children before their directory so the directory is empty when
     * it is deleted; a failure is logged and does not stop the process.
     */
    private void deleteFile(File file) {
        if (!file.exists()) {
            return;
        }
        if (!file.isFile()) {
            String[] childFilePath = file.list();
            for (String path : childFilePath) {
                File childFile = new File(file.getAbsoluteFile() + File.separator + path);
                deleteFile(childFile);
            }
        }
        boolean delete = file.delete();
        if (!delete) {
            logger.error("delete file error.");
        }
    }
}
