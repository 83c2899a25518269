/*
 * Loads per-project classpath lists (dismissed paths, and module owners keyed by path), gathers
 * .c/.cpp sources under each top-level subdirectory of a root, comments out
 * conditional-compilation lines of a source file, and builds a fresh temporary file path for a
 * fixer. getTmpFilePath finds its folder through getTempFileFolder and empties it with deleteFile
 * before recreating it, so each call discards what earlier calls left there. The resource readers
 * log an IOException and go on to the next project instead of throwing.
 */
package com.huawei.codebot.analyzer.cxx.utils;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.framework.utils.PathUtil;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CxxFileUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CxxFileUtils.class);

    /**
     * Returns one array per project, at the same index as in projects, holding the lines of
     * resources/autofix/<project>_dismissed_paths.txt. A missing resource or a read error gives an
     * empty array for that project, and an empty projects array gives null.
     */
    public static String[][] getDismissedPathsForProjects(String[] projects) {
        if (projects == null) {
            return null;
        }
        String[][] dismissedPaths = null;
        if (projects.length > 0) {
            dismissedPaths = new String[projects.length][];
        }

        BufferedReader br = null;
        for (int i = 0; i < projects.length; i++) {
            ArrayList<String> projectDismissedPaths = new ArrayList<>();
            try {
                URL resource = CxxFileUtils.class.getClassLoader()
                        .getResource("resources/autofix/" + projects[i] + "_dismissed_paths.txt");
                // The continue still runs the finally block, so a project with no resource gets an
                // empty array rather than a null slot.
                if (resource == null) {
                    continue;
                }
                br = new BufferedReader(new FileReader(resource.getPath()));
                String dismissedPath = br.readLine();
                // Reading stops at end of file or at the first empty line, so lines after a blank
                // line are ignored.
                while ((dismissedPath != null) && (!dismissedPath.equals(""))) {
                    // Only one trailing separator is stripped, e.g. "src/test/" is stored as
                    // "src/test" and "a//" as "a/".
                    if (dismissedPath.endsWith("\\") || dismissedPath.endsWith("/")) {
                        dismissedPath = dismissedPath.substring(0, dismissedPath.length() - 1);
                    }
                    projectDismissedPaths.add(dismissedPath);
                    dismissedPath = br.readLine();
                }
            } catch (IOException e) {
                LOG.error("getDismissedPathsForProjects failed: " + e.getMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        // ignore e
                    }
                }

                // This is filled in finally so every project index gets an array; after an
                // IOException it holds the lines read before the failure.
                dismissedPaths[i] = new String[projectDismissedPaths.size()];
                dismissedPaths[i] = projectDismissedPaths.toArray(dismissedPaths[i]);
            }
        }

        return dismissedPaths;
    }

    /**
     * 收集给定目录下的一级子目录，并按一级子目录名汇总其下（递归）所有.c和.cpp文件的路径
     *
     * @param rootFilePath       根目录路径
     * @param fileNamePath 以一级子目录名为key，其下所有.c/.cpp文件的规范路径列表为value的map
     * @param firstLevelFold 收集到的一级子目录名
     * @throws IOException 获取文件规范路径失败
     */
    public static void getSecureFunctionName(String rootFilePath, Map<String, List<String>> fileNamePath,
            List<String> firstLevelFold) throws IOException {

        File file = new File(rootFilePath);
        if (file.exists()) {
            LinkedList<File> list = new LinkedList<>();
            File[] files = file.listFiles();
            // Only directories directly under the root are collected; regular files at the root
            // level are neither listed nor scanned.
            for (File f : files) {
                if (f.isDirectory()) {
                    firstLevelFold.add(f.getName());
                    list.add(f);
                }
            }

            // Each top-level directory is walked breadth-first with its own queue, so its list
            // holds only sources below it, shallower files first.
            for (File filePath : list) {
                LinkedList<File> listfilePath = new LinkedList<>();
                listfilePath.add(filePath);
                List<String> filePathList = new ArrayList<>();
                while (!listfilePath.isEmpty()) {
                    File tempFile = listfilePath.removeFirst();
                    files = tempFile.listFiles();
                    for (File f : files) {
                        if (f.isDirectory()) {
                            listfilePath.add(f);
                        } else if (f.getCanonicalPath().endsWith(".c") || f.getCanonicalPath().endsWith(".cpp")) {
                            filePathList.add(f.getCanonicalPath());
                        }
                    }
                }
                // A directory with no sources still gets an entry with an empty list; a repeated
                // name overwrites the earlier entry.
                fileNamePath.put(filePath.getName(), filePathList);
            }
            list.clear();
        } else {
            System.out.println(rootFilePath + "not existed");
        }
    }

    /**
     * Maps each string in the "paths" arrays of resources/autofix/<project>_module_owners.json to
     * the JSON object that lists it. When a path appears more than once, in one project or across
     * projects, the object read last is kept.
     */
    public static HashMap<String, JSONObject> getModuleOwnersForProjects(String[] projects) {
        HashMap<String, JSONObject> owners = new HashMap<>();

        BufferedReader br = null;
        for (int i = 0; i < projects.length; i++) {
            try {
                URL resource = CxxFileUtils.class.getClassLoader()
                        .getResource("resources/autofix/" + projects[i] + "_module_owners.json");
                if (resource == null) {
                    continue;
                }
                br = new BufferedReader(new InputStreamReader(new FileInputStream(resource.getPath()),
                        "GBK"));
                String line = null;
                StringBuffer lines = new StringBuffer();
                line = br.readLine();
                while (line != null) {
                    lines.append(line);
                    line = br.readLine();
                }

                String content = lines.toString();
                // The content must be a JSON array of objects that each have a "paths" array.
                // Malformed content raises org.json's unchecked JSONException, which the
                // IOException handler does not catch.
                JSONArray jsonContent = new JSONArray(content);
                for (int j = 0; j < jsonContent.length(); j++) {
                    JSONObject jsonObj = jsonContent.getJSONObject(j);
                    JSONArray paths = jsonObj.getJSONArray("paths");
                    for (int k = 0; k < paths.length(); k++) {
                        owners.put(paths.getString(k), jsonObj);
                    }
                }
            } catch (IOException e) {
                LOG.error("getModuleOwnersForProjects failed: " + e.getMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        // ignore e
                    }
                }
            }

        }

        return owners;
    }

    /**
     * Comment preprocess conditional compilation code
     *
     * @param filePath file path
     * @return string formatted file content
     * @throws IOException file may be not exist
     */
    public static String preprocessFile(String filePath) throws IOException {
        StringBuilder updatedFileContent = new StringBuilder(1000);

        String fileContent = FileUtils.getFileContent(filePath);
        List<String> lines = StringUtil.getLines(fileContent);
        String lineBreak = StringUtil.getLineBreak(fileContent);
        // Already commented directives also match, so a line starting "//#if" becomes "////#if".
        String[] conditionalCompilationPrefixes = {"#if", "#endif", "#elif", "#else",
                "//#if", "//#endif", "//#elif", "//#else"};

        for (String lineContent : lines) {
            if (StringUtil.startsWith(lineContent, conditionalCompilationPrefixes)) {
                lineContent = "//" + lineContent;
            }

            updatedFileContent.append(lineContent).append(lineBreak);
        }

        // remove last line break
        if (updatedFileContent.length() > 1) {
            // Every line got one separator appended, so exactly one is cut: two characters for
            // CRLF, one otherwise. Example: lines "#if A" and "x" with "\n" build "//#if A\nx\n",
            // which is trimmed to "//#if A\nx".
            if (lineBreak.equals("\r\n")) {
                updatedFileContent.setLength(updatedFileContent.length() - 2);
            } else {
                updatedFileContent.setLength(updatedFileContent.length() - 1);
            }
        }

        return updatedFileContent.toString();
    }

    /**
     * 获取指定文件的临时文件路径（会先清空临时文件目录）
     *
     * @param sourceFilePath             文件路径
     * @param conditionalFixer 修复器
     * @return 临时文件路径
     */
    public static String getTmpFilePath(String sourceFilePath, CxxGenericDefectFixer conditionalFixer) {
        // The name is timestamp + "_" + the file name, e.g. "/src/a.c" gives "<timestamp>_a.c".
        // With no File.separator in the path, lastIndexOf returns -1 and the whole path is used.
        StringBuffer tempFileName = new StringBuffer(CxxCodeUtils.getTimeStamp());
        String fileName = sourceFilePath.substring(sourceFilePath.lastIndexOf(File.separator) + 1);
        tempFileName.append("_");
        tempFileName.append(fileName);
        String tempFileFolder = getTempFileFolder(conditionalFixer);
        // The folder is emptied and recreated on every call, so a path returned earlier no longer
        // names an existing file. A failed mkdirs is only logged, and the path is still returned.
        deleteFile(new File(tempFileFolder), conditionalFixer);
        if (!new File(tempFileFolder).mkdirs()) {
            LOG.error("Not able to create temp folder: " + tempFileFolder);
        }
        return Paths.get(tempFileFolder, tempFileName.toString()).toString();
    }

    /**
     * get temp File fold
     *
     * @param conditionalFixer fixer
     * @return path of the temp file folder
     */
    private static String getTempFileFolder(CxxGenericDefectFixer conditionalFixer) {
        // The folder is "tempFiles" under the base directory that PathUtil derives from the
        // fixer's getFixbotDir() argument.
        return Paths.get(PathUtil
                .getUserFixBotBaseDirectory(conditionalFixer.getArguments().getFixbotDir()), "tempFiles").toString();
    }

    /**
     * 删除文件
     *
     * @param file             文件
     * @param conditionalFixer 修复器
     */
    private static void deleteFile(File file, CxxGenericDefectFixer conditionalFixer) {
        if (!file.exists()) {
            return;
        }
        // Children are deleted first because File.delete fails on a non-empty directory. The fixer
        // argument is only passed along the recursion.
        if (!file.isFile()) {
            String[] childFilePath = file.list();
            for (String path : childFilePath) {
                File childFile = new File(file.getAbsoluteFile() + File.separator + path);
                deleteFile(childFile, conditionalFixer);
            }
        }
        boolean isDelete = file.delete();
        if (!isDelete) {
            LOG.error("Delete file failed.");
        }
    }
}
