package com.huawei.fixbot.clangtidy.compiledata.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One entry of a compile_commands.json. It is written back as JSON under the same keys, so the
 * field names are the compilation database's.
 */
@Data
public class CompileData {
    private String directory;
    private String file;
    private String command;
    private List<String> arguments;
    private String output;

    /**
     * Builds the entry from a map read by ClangtidyCompdbReader, which keeps string values and
     * string lists only; keys other than the database's are dropped.
     *
     * @param compdbItem entry read from compile_commands.json
     */
    @SuppressWarnings("unchecked")
    public CompileData(Map<String, Object> compdbItem) {
        this.directory = (String) compdbItem.get("directory");
        this.file = (String) compdbItem.get("file");
        this.command = (String) compdbItem.get("command");
        this.arguments = (List<String>) compdbItem.get("arguments");
        this.output = (String) compdbItem.get("output");
    }
}
