/*
 * Concrete test runner: it sends every rule test case through AbstractUnitTest.entry, skips
 * per-case validation, and at the end merges all JSON results found in outputPath into a single
 * report file.
 */
package com.huawei.codebot.dispatcher.entry;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.huawei.codebot.dispatcher.report.entity.BaseInfo;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codecheck.uccp.api.bean.defect.DefectInfo;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeCheckUnitTest4Java extends AbstractUnitTest{
    private static final Logger LOGGER = LoggerFactory.getLogger(CodeCheckUnitTest4Java.class);

    public static void main(String[] args) throws IOException {
        CodeCheckUnitTest4Java main = new CodeCheckUnitTest4Java();
        main.entry();
    }

    @Override
    protected void validate(String rule, String fileName) {
        // No per-case check is made, so the merged report is the only result of a run.
        return;
    }

    @Override
    protected void postAnalysis() throws IOException {
        // building report
        Gson gson = new Gson();
        // The report is written as UTF-8 into outputPath, the same directory that buildReport
        // scans, and any earlier file with this name is overwritten.
        String reportPath = outputPath + "/" + "fixbotengine-report.json";
        try (Writer writer = Files.newBufferedWriter(Paths.get(reportPath), StandardCharsets.UTF_8)) {
            BaseInfo info = buildReport();
            gson.toJson(info, writer);
        }
    }

    private BaseInfo buildReport() {
        BaseInfo baseInfo = new BaseInfo();
        // Each file under outputPath is parsed as an array of DefectInfo. Only non-null, non-empty
        // arrays are added to the report.
        List<String> paths = FileUtils.listAllFilesInDirSimple(outputPath);
        for (String path : paths) {
            JsonReader reader = null;
            try {
                File file = new File(path);
                reader = new JsonReader(new FileReader(file));
                Gson gson = new Gson();
                DefectInfo[] infoArray = gson.fromJson(reader, DefectInfo[].class);
                if (infoArray != null && infoArray.length > 0) {
                    baseInfo.addError(infoArray);
                }
                reader.close();
            } catch (IOException | JsonSyntaxException e) {
                // Not a json file, ignored.
                LOGGER.error("Can not find file {}", path);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    LOGGER.error("关闭reader失败:" + e.getMessage());
                }
            }
        }
        return baseInfo;
    }
}
