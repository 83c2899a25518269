/*
 * Builds one shell command line that runs the clang-10 static analyzer from a tool directory on a
 * single source file, with checker plugins and that file's compiler arguments taken from a
 * compilation database. getCmd concatenates fragments in a fixed order: an optional core-dump
 * limit, a library-path export, the clang call with its output options, the model checker, plugins
 * and checkers, then the file's arguments. Each word is single-quoted by quote, and each fragment
 * ends with a blank, so the fragments join directly. All input comes from CheckTaskInfo, and the
 * class keeps no state.
 */
package com.huawei.fixbot.seca;

import com.huawei.fixbot.bean.CheckTaskInfo;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SecARunner Helper
 */
public class SecARunner {

    private static final Logger LOGGER = LogManager.getLogger(SecARunner.class);
    private static final String BLANK = " ";

    /**
     * get cmd
     * @return cmd
     */
    public static String getCmd(CheckTaskInfo checkTaskInfo) {
        StringBuilder stringBuilder = new StringBuilder();

        // On LINUX the soft core-file size limit is set to 0, so a crashing analyzer leaves no
        // core dump; other OS values skip this, but the rest of the line still uses sh syntax.
        if (checkTaskInfo.getOs().equals(CmdUtil.OS.LINUX)) {
            stringBuilder.append("ulimit -S -c 0 &&").append(BLANK);
        }

        String toolDir = checkTaskInfo.getToolDir();
        String clangLibPath =  toolDir + File.separator + "clang" + File.separator + "lib";
        String secLibPath = toolDir + File.separator + "lib";

        // Sets LD_LIBRARY_PATH to exactly the clang lib and tool lib directories for the commands
        // after &&, replacing any earlier value.
        stringBuilder.append("export LD_LIBRARY_PATH=")
                .append(quote(clangLibPath))
                .append(":")
                .append(quote(secLibPath))
                .append("&&").append(BLANK);

        stringBuilder.append(getCmdTemplate(checkTaskInfo));

        stringBuilder.append(getModelConfigCmd(checkTaskInfo));

        stringBuilder.append(getCheckerCmd(checkTaskInfo));

        stringBuilder.append(getCompileCommandsCmd(checkTaskInfo.getCompileDatabaseFilePath(),
                checkTaskInfo.getCheckFileUri()));

        return stringBuilder.toString();
    }

    private static String getCmdTemplate(CheckTaskInfo checkTaskInfo) {
        String toolDir = checkTaskInfo.getToolDir();
        String clangPath = toolDir + File.separator + "clang" + File.separator + "bin" + File.separator + "clang-10";
        String outputFilePath = checkTaskInfo.getOutputFilePath();

        // Analyzes only, writing hwxml results to outputFilePath; --analyzer-no-default-checks
        // leaves only the checkers enabled later in the line.
        String[] templateParameters = {
            clangPath,
            "-c",
            "--analyze",
            "--analyzer-no-default-checks",
            "--analyzer-output",
            "hwxml",
            "-o",
            outputFilePath
        };

        StringBuilder stringBuilder = new StringBuilder();
        Arrays.stream(templateParameters).forEach(arg ->
                stringBuilder.append(quote(arg))
                .append(BLANK));

        return stringBuilder.toString();
    }

    private static String getCheckerCmd(CheckTaskInfo checkTaskInfo) {
        StringBuilder stringBuilder = new StringBuilder();
        List<String> checkerLibs = findCheckerLibs(checkTaskInfo.getToolDir());
        // Each shared library found under the tool's lib directory is loaded as a plugin; none
        // found adds nothing.
        checkerLibs.forEach((checkerLib) ->
                stringBuilder.append(quote("-fplugin=" + checkerLib))
                        .append(BLANK));

        // Each checker needs its own -Xanalyzer: checker X gives -Xanalyzer '-analyzer-checker=X'.
        checkTaskInfo.getCheckers().forEach(checker ->
                stringBuilder.append("-Xanalyzer")
                        .append(BLANK)
                        .append(quote("-analyzer-checker=" + checker.checker))
                        .append(BLANK));
        return stringBuilder.toString();
    }

    private static String getModelConfigCmd(CheckTaskInfo checkTaskInfo) {
        // This checker is enabled on every run, whatever getCheckers holds.
        String[] modelParameters = new String[] {
            "-Xanalyzer",
            "-analyzer-checker=HWModelParseChecker"
        };
        StringBuilder stringBuilder = new StringBuilder();

        Arrays.stream(modelParameters).forEach(arg ->
                stringBuilder.append(quote(arg))
                        .append(BLANK));

        return stringBuilder.toString();
    }


    private static String getCompileCommandsCmd(String compileDatabaseFilePath, String checkFileUri) {
        StringBuilder command = new StringBuilder();

        try {
            // Expects a JSON array of objects, each with a "file" (against its "directory") and an
            // "arguments" array. Only the arguments of the checked file's entry join this one
            // invocation, less the entry's own -o, so the results still go to the output file
            // given before.
            String content = new String(Files.readAllBytes(Paths.get(compileDatabaseFilePath)));
            JSONArray jsonArray = new JSONArray(content);
            // The URI becomes a canonical path so it can be compared with each entry's "file"
            // resolved against its "directory"; an entry without a directory resolves against the
            // working directory.
            String checkFilePath = Paths.get(URI.create(checkFileUri)).toFile().getCanonicalPath();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                File entryFile = Paths.get(entry.optString("directory")).resolve(entry.getString("file")).toFile();
                if (!entryFile.getCanonicalPath().equals(checkFilePath)) {
                    continue;
                }
                JSONArray arguments = entry.getJSONArray("arguments");

                // skip the compiler itself at index 0
                for (int argument = 1; argument < arguments.length(); argument++) {
                    // Trace: arguments ["gcc","-Iinc","-o","a.o","a.c"] give '-Iinc' 'a.c'.
                    if ("-o".equals(arguments.getString(argument))) {
                        // skip the output option together with its file
                        argument++;
                        continue;
                    }
                    command.append(quote(arguments.getString(argument))).append(BLANK);
                }
                // Only the first matching entry is used; with no match the result is empty, and
                // the command names no source file.
                break;
            }
        } catch (Exception e) {
            LOGGER.error("get compileCommands error.", e);
            // Any read or parse failure discards arguments already appended, so the caller gets
            // "".
            command.setLength(0);
        }

        return command.toString();
    }

    /**
     * single-quote an argument so the shell takes it literally
     * @param arg argument
     * @return quoted argument
     */
    private static String quote(String arg) {
        // A quote inside becomes '\'': a'b gives 'a'\''b'; a null argument becomes the text null.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * recur find checker lib that named end with "Checkers.so" or "HWModelParseChecker.so"
     * @return checker lib list
     */
    private static List<String> findCheckerLibs(String secADir){
        List<String> soFiles = new ArrayList<>();

        // Looks in secADir/lib; the recursive call passes a subdirectory's path, so each deeper
        // level searches that subdirectory's own lib child.
        File libDir = new File(secADir + File.separator + "lib");
        if (libDir.isDirectory()){
            File[] files = libDir.listFiles();

            // listFiles returns null on an I/O error, which yields an empty list here.
            if (files == null) {
                return soFiles;
            }

            for (File file : files) {
                // 嵌套逻辑，递归算法
                if (file.isDirectory()) {
                    soFiles.addAll(findCheckerLibs(file.getPath()));
                } else if ((file.isFile() && file.getName().endsWith("Checkers.so")) || file.getName().equals("HWModelParseChecker.so")) {
                    soFiles.add(file.getAbsolutePath());
                }
            }
        }

        return soFiles;
    }

}
