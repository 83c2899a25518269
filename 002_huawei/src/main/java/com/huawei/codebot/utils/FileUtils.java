/*
 * Static helpers for reading, writing, copying and listing files, plus charset detection and
 * batching of file paths. Each public write method ends in writeResultsToFile, which creates the
 * file and any missing parent directories and then writes the lines joined by a separator, either
 * overwriting or appending. Reading works in one of two ways: getFileContent decodes a file with
 * the charset picked by detectCharset (strict UTF-8 tried first, then GBK), and the line readers
 * stream UTF-8 lines with optional trimming and removal of empty lines. listAllFiles and
 * isValidFile apply the same filters for ignore lists, version-control folders, extensions and
 * size. getArgsListBatchly uses getFileContent to drop unreadable or blank files before it groups
 * quoted paths into batches.
 */
package com.huawei.codebot.utils;

import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.framework.utils.PathUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * File Utilities
 *
 */
public class FileUtils {
    private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Writes content as a one-element list, so in overwrite mode nothing follows it in the file.
     */
    public static void writeNewFileSimpleUtf8(String filePath, String content) throws IOException {
        FileUtils.writeNewFileSimpleUtf8(filePath, Collections.singletonList(content));
    }

    /**
     * Save to file in UTF-8 coding
     *
     * @param fileName
     * @param resultList
     * @throws IOException
     */
    public static void writeNewFileSimpleUtf8(String fileName, List<String> resultList) throws IOException {
        FileUtils.writeResultsToNewFile(resultList, fileName, StandardCharsets.UTF_8);
    }

    public static void writeResultsToNewFile(String filePath, String content, Charset charset) throws IOException {
        FileUtils.writeResultsToNewFile(Collections.singletonList(content), filePath, charset);
    }

    /**
     * Overwrite mode: FileOutputStream truncates an existing file, and the lines are joined with
     * the platform line separator.
     */
    public static void writeResultsToNewFile(List<String> resultList, String fileName, Charset charset) throws IOException {
        FileUtils.writeResultsToFile(resultList, fileName, System.lineSeparator(), charset, false);
    }

    /**
     * The caller picks both the separator and the charset here, so lineBreak "\n" with GBK writes
     * GBK bytes joined by LF.
     */
    public static void writeNewFileSimpleUtf8(String fixedFilePath, List<String> fileLines,
                                              String lineBreak, Charset charset) throws IOException {
        writeResultsToFile(fileLines, fixedFilePath, lineBreak, charset, false);
    }

    public static void appendToFileSimpleUtf8(String filePath, String content) throws IOException {
        FileUtils.appendToFileSimpleUtf8(filePath, Collections.singletonList(content));
    }

    public static void appendToFileSimpleUtf8(String filePath, List<String> resultList) throws IOException {
        FileUtils.appendToFile(filePath, resultList, StandardCharsets.UTF_8);
    }

    /**
     * Append mode keeps existing content and writes the new lines straight after it, with no
     * separator put in front of them.
     */
    public static void appendToFile(String filePath, List<String> resultList, Charset charset) throws IOException {
        FileUtils.writeResultsToFile(resultList, filePath, System.lineSeparator(), charset, true);
    }

    public static void appendToFile(String filePath, String content, Charset charset) throws IOException {
        FileUtils.writeResultsToFile(Collections.singletonList(content), filePath, System.lineSeparator(), charset, true);
    }

    /**
     * Shared writer behind every public write overload. It writes the lines, logs any I/O failure
     * and passes it on.
     */
    @SuppressWarnings("PMD.AvoidThrowingRawExceptionTypes")
    private static void writeResultsToFile(List<String> resultList, String fileName,
                                           String newLineSymbol, Charset charset,
                                           boolean isAppendMode) throws IOException {
        // The boolean result is ignored, so a file that already exists (createFile returns false)
        // is still opened below and then truncated or appended to.
        FileUtils.createFile(fileName);

        try (BufferedWriter bufferedWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(fileName, isAppendMode), charset))) {

            // A separator goes only between lines, never after the last one. ["a","b","c"] becomes
            // a<sep>b<sep>c. An empty list writes nothing, which leaves the file empty in
            // overwrite mode.
            int size = resultList.size();
            for (int line = 0; line < size; line++) {
                bufferedWriter.write(resultList.get(line));
                if (line < size - 1) {
                    bufferedWriter.write(newLineSymbol);
                }
            }

            // Only a single-line append gets a trailing separator, so repeated appendToFile(path,
            // "x") calls produce one line each. A multi-line append such as ["a","b"] writes
            // a<sep>b, and the next append continues on the b line.
            if (isAppendMode && size == 1) {
                bufferedWriter.write(newLineSymbol);
            }

            bufferedWriter.flush();

        } catch (IOException ex) {
            // The exception is logged with the file name and rethrown unchanged to the caller.
            LOG.error("Not able to write results to file " + fileName, ex);
            throw ex;
        }
    }

    /**
     * read file content
     *
     * @param fileName file name
     * @return file content
     */
    public static List<String> readFileTrimLines(String fileName) {
        // Trims every line and drops lines that are empty after trimming. Case is left as it is.
        return readFileConfigurable(fileName, false, false, true);
    }

    /**
     * read file content
     *
     * @param fileName file name
     * @return file content
     */
    public static List<String> readFileSimple(String fileName) {
        // Returns the lines untouched, including empty ones.
        return readFileConfigurable(fileName, true, false, false);
    }

    /**
     * Lines are read as UTF-8 and go through lowercasing, then trimming, then the empty-line
     * filter, in that order. With trimming on and readEmptyLines false, a line of only spaces is
     * therefore dropped. Lowercasing uses Locale.ROOT, so the result does not depend on the
     * default locale.
     */
    private static List<String> readFileConfigurable(String fileName,
                                                     boolean readEmptyLines,
                                                     boolean toLowerCase,
                                                     boolean shouldTrimLines) {

        List<String> list = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(Paths.get(fileName))) {
            list = br.lines()
                    .map(line -> toLowerCase ? line.toLowerCase(Locale.ROOT) : line)
                    .map(line -> shouldTrimLines ? line.trim() : line)
                    .filter(line -> readEmptyLines || line.length() > 0)
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            LOG.error("Not able to read file: " + fileName);
        }
        // On IOException this is still the empty list created above, because list is replaced only
        // after the stream has been fully collected.
        return list;
    }

    /**
     * read file from resources folder
     *
     * @param className
     * @param resourceFileName
     * @return
     */
    public static List<String> readResourceFile(Class<?> className, String resourceFileName) {

        // The resource is looked up through the given class's class loader. A missing resource is
        // logged and reported as IllegalArgumentException, while a failure during reading returns
        // an empty list instead.
        URL fileURL = className.getClassLoader().getResource(resourceFileName);
        if (fileURL == null) {
            LOG.error("Not able to open file " + resourceFileName + " from the resources");
            throw new IllegalArgumentException();
        }

        // The lines are read from the resource found above, trimmed, with empty lines dropped.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(fileURL.openStream(), StandardCharsets.UTF_8))) {
            return br.lines()
                    .map(String::trim)
                    .filter(line -> line.length() > 0)
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            LOG.error("Not able to read file " + resourceFileName + " from the resources");
            return new ArrayList<>();
        }
    }


    /**
     * get file lines
     *
     * @param path
     * @return
     * @throws IOException
     */
    public static List<String> getFileLines(String path) throws IOException {
        // The charset is detected for each file before decoding, so a GBK file comes back as
        // readable text rather than UTF-8 replacement characters.
        String code = getFileContent(path);
        return StringUtil.getLines(code);
    }

    /**
     * get file content
     *
     * @param path
     * @return
     * @throws IOException
     */
    public static String getFileContent(String path) throws IOException {
        // detectCharset reads the whole file once for each charset it tries, and getFileContent
        // reads it again, so a file is read two or three times. For a missing file detection
        // returns UTF-8 without reading, and readAllBytes then throws NoSuchFileException.
        Charset charSet = detectCharset(path);
        return getFileContent(path, charSet);
    }

    public static String getFileContent(String path, Charset charSet) throws IOException {
        // new String replaces byte sequences that are invalid in charSet with replacement
        // characters instead of throwing. A leading U+FEFF is kept for any charset other than
        // UTF-8.
        String content = new String(Files.readAllBytes(Paths.get(path)), charSet);
        if (charSet.equals(StandardCharsets.UTF_8) && content.startsWith("\uFEFF")) {
            // if utf-8, remove BOM
            content = content.substring(1);
        }
        return content;
    }

    /**
     * copy files to a given directory
     *
     * @param fileNameList
     * @return
     */
    public static boolean copyFilesParallel(List<String> fileNameList, String dirName) {
        // mkdir creates only the last path element. When it fails, for example because dirName
        // already exists or its parent is missing, only a warning is logged and the copying is
        // still attempted.
        File dir = new File(dirName);
        if (!dir.mkdir()) {
            LOG.warn("Not able to create a new directory: " + dirName);
        }

        // need AtomicInteger to generate unique values in parallelStream
        AtomicInteger counter = new AtomicInteger(0);

        // AtomicBoolean is just a wrapper for boolean, which allows
        // to pass by reference
        AtomicBoolean success = new AtomicBoolean(true);
        // The HashSet removes duplicate names before copying. Each copy gets a counter prefix, so
        // two sources named A.java from different folders land as, for example, 1_A.java and
        // 2_A.java. Which file gets which number depends on thread scheduling.
        new HashSet<>(fileNameList).parallelStream().forEach(srcFileName -> {
            File srcFile = new File(srcFileName);
            try {
                Path destFile = Paths.get(dir.getCanonicalPath(), counter.incrementAndGet() + "_" + srcFile.getName());
                // Without REPLACE_EXISTING, Files.copy throws when the target already exists, for
                // example after an earlier run into the same directory. Such a failure only sets
                // success to false, and the remaining files are still copied.
                Files.copy(srcFile.toPath(), destFile);
            } catch (IOException e) {
                LOG.error("Not able to copy file " + srcFile, e);
                success.set(false);
            }
        });

        // True only if no copy failed. A failed directory creation does not by itself make this
        // false.
        return success.get();
    }


    /**
     * copy file
     *
     * @param source
     * @param target
     * @return
     */
    public static boolean copyFile(String source, String target) {
        Path targetPath = Paths.get(target);
        Path sourcePath = Paths.get(source);

        try {
            // A bare file name has no parent, so the directory step is skipped. An existing target
            // is replaced, and any IOException is logged and gives false.
            if (targetPath.getParent() != null) {
                Files.createDirectories(targetPath.getParent());
            }
            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.error("Failed to copy from " + sourcePath + " to " + targetPath);
            return false;
        }
        return true;
    }

    /**
     * Check whether the path ends with one of the given extensions
     *
     * @param path
     * @param extensionSet null or empty is not limited
     * @return
     */
    public static boolean isValidExtension(String path, Set<String> extensionSet) {
        if (extensionSet == null || extensionSet.isEmpty()) return true;

        // Extensions may be given with or without the dot, so both "java" and ".java" match
        // "src/A.java". Because a dot is added, "java" does not match "Ajava". Matching is
        // case-sensitive on the raw path string.
        return extensionSet
                .stream()
                .anyMatch(extension -> extension.startsWith(".") ? path.endsWith(extension) : path
                        .endsWith("." + extension));
    }

    /**
     * The test is strictly below the limit, so a file of exactly fileLengthLimit bytes fails. The
     * IOException is wrapped unchecked so the check can sit inside stream lambdas. Both callers
     * catch it and treat the path as rejected.
     */
    private static boolean isCorrectFileSize(Path file, long fileLengthLimit) {
        try {
            return Files.size(file) < fileLengthLimit;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Check if the path is an ignore directory
     *
     * @param filePath
     * @param ignoreDir null or empty is not limited
     * @return
     */
    private static boolean isNotIgnoredDir(String filePath, Set<String> ignoreDir) {
        if (ignoreDir == null || ignoreDir.isEmpty()) return true;
        // This is a plain string prefix match: an entry "src/gen" also rejects
        // "src/generated/A.java". Entries must use the same form (relative or absolute, same
        // separators) as the paths being checked.
        return ignoreDir.stream().noneMatch(filePath::startsWith);
    }


    /**
     * Determine if the path is a Subversion directory, including .svn .git
     *
     * @param path
     * @return true if path is not subversion directory
     */
    private static boolean notSubversionDir(String path) {
        // Only a path whose text ends in .svn or .git is rejected. A file below such a directory,
        // like .git/config, is judged by the other checks.
        return !isValidExtension(path, new HashSet<>(Arrays.asList(".svn", ".git")));
    }


    /**
     * Joins with commas and no spaces, so {"java","cpp"} gives "java,cpp" and an empty array gives
     * an empty string.
     */
    public static String getExtensionsToString(String[] focusedFileExtensions) {
        StringJoiner joiner = new StringJoiner(",");
        Arrays.asList(focusedFileExtensions).forEach(joiner::add);
        return joiner.toString();
    }

    /**
     * List all files under the directory that pass the given filters
     *
     * @param dirPathName        path name
     * @param extensions         The file extension, null or empty, is not restricted
     * @param ignoredDirs        ignore directory, null or empty, is not restricted
     * @param fileLengthLimit    file length limit
     * @return list of all files
     * @throws IOException if directory not exist or permission deny
     */
    @SuppressWarnings("PMD.CloseResource")
    public static List<String> listAllFiles(String dirPathName, Set<String> extensions,
                                            Set<String> ignoredDirs, Set<String> ignoredFiles,
                                            long fileLengthLimit) throws IOException {
        // Files.walk yields the root and every directory as well as the files, so the regular-file
        // test at the end is what drops directories. Paths are built from dirPathName exactly as
        // given, so ignoredFiles and ignoredDirs must use that same form to match.
        try (Stream<Path> paths = Files.walk(Paths.get(dirPathName))) {
            return paths.filter(path -> {
                String pathStr = path.toString();
                // ignoredFiles is an exact string match against the whole path.
                if (CollectionUtils.isNotEmpty(ignoredFiles) && ignoredFiles.contains(pathStr)) {
                    return false;
                }
                if (!isNotIgnoredDir(pathStr, ignoredDirs))
                    return false;
                if (!notSubversionDir(pathStr))
                    return false;
                if (!isValidExtension(pathStr, extensions))
                    return false;
                // Size is read before the regular-file test. An unreadable size is logged and only
                // that entry is skipped; the walk goes on.
                try {
                    return isCorrectFileSize(path, fileLengthLimit) && Files.isRegularFile(path);
                } catch (UncheckedIOException e) {
                    LOG.error("Cannot read file size: {}", pathStr, e);
                    return false;
                }
            }).map(Path::toString).collect(Collectors.toList());
        } catch (IOException e) {
            // Only a failure from Files.walk itself reaches here; it is logged and rethrown to the
            // caller.
            LOG.error("Cannot list files from this directory: {}", dirPathName, e);
            throw e;
        }
    }

    /**
     * Check the path to see if it is a valid file
     *
     * @param pathStr            path name
     * @param extensions         The file extension, null or empty, is not restricted
     * @param ignoredDirs        ignore directory, null or empty, is not restricted
     * @param fileLengthLimit    file length limit
     * @return true if valid
     */
    public static boolean isValidFile(String pathStr, HashSet<String> extensions,
                                      HashSet<String> ignoredDirs, HashSet<String> ignoredFiles,
                                      long fileLengthLimit) {
        try {
            final Path filePath = Paths.get(pathStr);
            // Size is checked first, so a path that does not exist makes Files.size throw, which
            // the catch turns into false. The remaining filters are the same as in listAllFiles:
            // an exact ignoredFiles match, an ignoredDirs prefix, the version-control suffix and
            // the extension.
            return isCorrectFileSize(filePath, fileLengthLimit) &&
                   Files.isRegularFile(filePath) &&
                   (ignoredFiles == null || ignoredFiles.isEmpty() || (!ignoredFiles.contains(pathStr))) &&
                   isNotIgnoredDir(pathStr, ignoredDirs) &&
                   notSubversionDir(pathStr) &&
                   isValidExtension(pathStr, extensions);
        } catch (UncheckedIOException e) {
            LOG.error("Cannot list files from this directory: " + pathStr, e);
            return false;
        }
    }

    /**
     * List all files in a directory recursively.
     *
     * @param directory path
     * @return list of all files
     */
    @SuppressWarnings("PMD.CloseResource")
    public static List<String> listAllFilesInDirSimple(String directory) {
        try (Stream<Path> paths = Files.walk(Paths.get(directory))) {
            // Unlike listAllFiles, nothing is filtered out except entries that are not regular
            // files. A failed walk gives an empty list instead of an exception.
            return paths.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList());
        } catch (IOException e) {
            LOG.error("Cannot list files from this directory: " + directory, e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns true when the directory exists after the call, whether it was just created or
     * already there. Returns false when creation fails or a non-directory already occupies the
     * path.
     */
    public static boolean mkdirs(String dirPath) {
        Path path = Paths.get(dirPath);
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                LOG.error("Fail to create directory: " + dirPath);
                return false;
            }
            return true;
        }
        if (Files.isDirectory(path)) {
            return true;
        }
        LOG.error("The path exists and is not a directory: " + dirPath);
        return false;
    }

    /**
     * Synchronized on the class, so concurrent callers detect one file at a time. A missing file,
     * or one that decodes as neither charset, is reported as UTF-8. Pure ASCII is valid UTF-8 and
     * is always reported as UTF-8. GBK is chosen only for content with byte sequences that are
     * invalid in UTF-8 but valid in GBK.
     */
    public synchronized static Charset detectCharset(String filePath) {
        Charset defaultCharset = StandardCharsets.UTF_8;
        File file = new File(filePath);
        if (!file.exists()) {
            return defaultCharset;
        }
        if (isOfCharset(filePath, StandardCharsets.UTF_8)) {
            return StandardCharsets.UTF_8;
        } else if (isOfCharset(filePath, Charset.forName("GBK"))) {
            return Charset.forName("GBK");
        } else {
            return defaultCharset;
        }
    }

    private static boolean isOfCharset(String filePath, Charset charset) {
        try {
            // The whole file is loaded into memory on every call.
            byte[] bytes = org.apache.commons.io.FileUtils.readFileToByteArray(new File(filePath));
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            // A decoder from newDecoder reports malformed and unmappable input by default, so an
            // invalid byte sequence gives an error result instead of being replaced.
            CharsetDecoder decoder = charset.newDecoder();
            // The buffer is sized at bytes times the decoder's maximum chars per byte. The answer
            // depends only on the decode result not being an error, and any exception counts as no
            // match.
            CharBuffer charBuffer = CharBuffer.allocate((int) (byteBuffer.limit() * decoder.maxCharsPerByte()));
            return !decoder.decode(byteBuffer, charBuffer, true).isError();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only InvalidPathException counts as invalid. Surrounding whitespace is trimmed off before
     * the check, and a null argument throws NullPointerException.
     */
    public static boolean isValidPath(String filePath) {
        try {
            Paths.get(filePath.trim());
        } catch (InvalidPathException ex) {
            return false;
        }
        return true;
    }

    public static String[] getFileNameAndDirectory(String filePath) {
        String fileName;
        String directory;
        // Normalizing first removes . and .. segments, so "a/b/../c.txt" gives {"c.txt", "a"}. A
        // bare name like "c.txt" has no parent and gives {"c.txt", ""}.
        Path path = Paths.get(filePath).normalize();
        fileName = path.getFileName().toString();
        directory = "";
        if (path.getParent() != null) {
            directory = path.getParent().normalize().toString();
        }
        return new String[]{fileName, directory};
    }

    public static String handleSpaceInDir(String fileName) {
        String val = fileName;
        // Removes exactly one pair of surrounding double quotes, so "\"my dir\"" becomes "my dir".
        // A value quoted on one side only is returned unchanged.
        if (val.startsWith("\"") && val.endsWith("\"")) {
            val = val.substring(1, val.length() - 1);
        }
        return val;
    }
    public static String getNormalizedPath(String path) {
        String fixedPath = path;
        String separator = File.separator;
        // Only a path that contains no native separator is rewritten. On a Unix-like system
        // a\b\..\c becomes a/b/../c and then a/c after normalizing. A path that already contains
        // the native separator is returned as is, without normalizing, even if it also holds the
        // other separator.
        if (!path.contains(separator)) {
            if (separator.equals("\\")) {
                String pathReplace = path.replace("/", "\\");
                Path pathOne = Paths.get(pathReplace).normalize();
                fixedPath = pathOne.toString();
            } else if (separator.equals("/")) {
                String pathReplace = path.replace("\\", "/");
                Path pathOne = Paths.get(pathReplace).normalize();
                fixedPath = pathOne.toString();
            }
        }
        return fixedPath;
    }

    /**
     * Returns true only when this call created the file. It returns false for an existing path, a
     * name ending in the platform separator, a parent directory that cannot be created, or an I/O
     * failure. Parent directories created before a later failure are left in place.
     */
    public static boolean createFile(String destFileName) {
        File file = new File(destFileName);
        if (file.exists()) {
            //return false if file exists
            return false;
        }
        if (destFileName.endsWith(File.separator)) {
            return false;
        }
        //create the parent directory if parent directory does not exist
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                return false;
            }
        }
        //Create target file
        try {
            if (file.createNewFile()) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * maxOneBatch must be positive: zero makes the division throw ArithmeticException, and null
     * throws NullPointerException on unboxing.
     */
    public static List<List<String>> getArgsListBatchly(List<String> allFileList, Integer maxOneBatch) {

        if (allFileList == null) {
            return new ArrayList<>();
        }
        List<List<String>> resultList = new ArrayList<List<String>>();
        // An empty list is returned as one empty batch. Any other list is read, filtered and
        // quoted below, also when it fits in one batch.
        if (allFileList.isEmpty()) {
            resultList.add(allFileList);
            return resultList;
        } else {
            // allFileList has at least one file.
            int times = allFileList.size() / maxOneBatch;
            // Ceiling division: 5 files with maxOneBatch 2 give times 2, and the remainder of 1
            // raises it to 3, covering indexes 0-1, 2-3 and 4.
            if (allFileList.size() % maxOneBatch > 0) {
                times++;
            }
            resultList = new ArrayList<>(times);
            for (int time = 0; time < times; time++) {
                List<String> args = new ArrayList<String>();
                // Each batch takes the slice from time*maxOneBatch up to (time+1)*maxOneBatch, cut
                // off at the list size. Unreadable or blank files are skipped, so a batch may hold
                // fewer than maxOneBatch paths.
                for (int index = time * maxOneBatch; index < (1 + time) * maxOneBatch
                        && index < allFileList.size(); index++) {

                    String filePath = allFileList.get(index);
                    String content = null;
                    try {
                        content = FileUtils.getFileContent(filePath);
                    } catch (IOException e) {
                        LOG.error("getFileContent failed " + filePath, e);
                        continue;
                    }
                    if (content != null && !content.trim().isEmpty()) {
                        args.add(PathUtil.addQuota(filePath));
                    } else {
                        LOG.error("Empty file! " + filePath);
                    }
                }
                // Batches left empty are dropped, so the result can hold fewer lists than times,
                // and none at all when every file was skipped. An empty input, by contrast, yields
                // one empty batch.
                if (args.size() > 0) {
                    resultList.add(args);
                }
            }
            return resultList;
        }
    }

    public static boolean isExclude(String filePath, String excludeRegStr, List<String> includePaths) {
        // Paths outside the given include paths are always excluded.
        if (CollectionUtils.isNotEmpty(includePaths)) {
            if (includePaths.stream().noneMatch(filePath::startsWith)) {
                return true;
            }
        }

        // The exclude pattern is applied with find, so it may match anywhere in the path: "test"
        // excludes "src/test/A.java". A null, empty or uncompilable pattern excludes nothing.
        if (validateRegStr(excludeRegStr)) {
            Pattern pattern = Pattern.compile(excludeRegStr);
            Matcher matcher = pattern.matcher(filePath);
            return matcher.find();
        }
        return false;
    }

    /**
     * Lets isExclude skip matching instead of throwing: a null or empty string, or a pattern that
     * fails to compile, gives false.
     */
    private static boolean validateRegStr(String regStr) {
        if (StringUtils.isEmpty(regStr)) {
            return false;
        }
        try {
            Pattern.compile(regStr);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
