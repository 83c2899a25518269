/*
 * File helpers for the checker. They map a URI to a Language by its extension, write source text
 * to temporary copies, and read file content with UTF-8 or GBK detection. They also copy files and
 * classpath resources, read single lines and delete directory trees. Readers detect the charset
 * first and then decode with it. Temp copies go to EnvConstants.CODE_CHECK_TEMP_DIR, except Go
 * sources, and their names gain a random segment that getRandomNumberFromUri and getOriginFileName
 * take out again. Most copy and delete helpers log failures instead of throwing.
 */
package com.huawei.fixbot.common.utils;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.constant.EnvConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil {
    private static final Logger LOGGER = LogManager.getLogger(FileUtil.class);
    /**
     * Lower-case C++ extensions, compared against the lower-cased URI. .h is not in the set;
     * isHeaderFile handles it, and both isCFile and isCppFile accept it.
     */
    private static final HashSet<String> CPP_EXTENSION_SET = new HashSet<>();

    static {
        CPP_EXTENSION_SET.add(".cc");
        CPP_EXTENSION_SET.add(".cxx");
        CPP_EXTENSION_SET.add(".cpp");
        CPP_EXTENSION_SET.add(".cp");
        CPP_EXTENSION_SET.add(".c++");
        // Header Files:
        CPP_EXTENSION_SET.add(".hpp");
        CPP_EXTENSION_SET.add(".h++");
    }

    /**
     * Throws so that even a reflective instantiation fails; every member is static.
     */
    private FileUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static boolean isPythonFile(String uri) {
        return uri.toLowerCase(Locale.ROOT).endsWith(".py");
    }

    public static boolean isJavaFile(String uri) {
        return uri.toLowerCase(Locale.ROOT).endsWith(".java");
    }

    /**
     * Lower-cases the URI once for each extension as the stream runs. For example, MAIN.CPP
     * matches .cpp, and a.h is also accepted through isHeaderFile.
     */
    public static boolean isCppFile(String uri) {
        return CPP_EXTENSION_SET.stream().anyMatch(extension -> uri.toLowerCase(Locale.ROOT).endsWith(extension))
                || isHeaderFile(uri);
    }

    /**
     * Matches only the .h ending; .hpp and .h++ are in the C++ set instead.
     */
    public static boolean isHeaderFile(String uri) {
        return uri.toLowerCase(Locale.ROOT).endsWith(".h");
    }

    public static boolean isCFile(String uri) {
        return uri.toLowerCase(Locale.ROOT).endsWith(".c") || isHeaderFile(uri);
    }

    public static boolean isGoFile(String uri) {
        return uri.toLowerCase(Locale.ROOT).endsWith(".go");
    }

    /**
     * Unlike getLanguage, this accepts a .h file for both C and CPP. OTHER and any other constant
     * give false.
     */
    public static boolean isFileTypeMatched(String uri, Language language) {
        switch (language) {
            case JAVA:
                return isJavaFile(uri);
            case C:
                return isCFile(uri);
            case CPP:
                return isCppFile(uri);
            case PYTHON:
                return isPythonFile(uri);
            case GO:
                return isGoFile(uri);
            default:
                return false;
        }
    }

    /**
     * The order of the tests matters. C is tested first, so .h files, which isCFile and isCppFile
     * both accept, come out as C and never as CPP.
     */
    public static Language getLanguage(String uri) {
        if (isCFile(uri)) {
            return Language.C;
        } else if (isCppFile(uri)) {
            return Language.CPP;
        } else if (isJavaFile(uri)) {
            return Language.JAVA;
        } else if (isPythonFile(uri)) {
            return Language.PYTHON;
        } else if (isGoFile(uri)) {
            return Language.GO;
        } else {
            return Language.OTHER;
        }
    }

    /**
     * Splits the file name on dots. The first part becomes the prefix, followed by a dot, and the
     * last part becomes the suffix; for example, Foo.test.java gives Foo and .java, and the middle
     * parts are dropped. File.createTempFile puts a random number between prefix and suffix.
     * Returns the new file's URI, or null when the target directory cannot be created. Write
     * errors are logged and thrown again.
     */
    public static String writeSourceCodeTempFile(String uri, String sourceCode) throws IOException {
        // URI.create throws IllegalArgumentException for a malformed URI; only the path part of
        // the URI is used.
        String path = URI.create(uri).getPath();
        File file = new File(path);

        // A name without a dot gives a single part, so that part is both the prefix and the
        // suffix; for example, Makefile gives the suffix .Makefile.
        String[] pathSep = file.getName().split("\\.");
        String tempName = pathSep[0];
        String tempPath = EnvConstants.CODE_CHECK_TEMP_DIR + File.separator + tempName + ".";

        File tempDir = new File(EnvConstants.CODE_CHECK_TEMP_DIR);
        // Go sources go beside the original rather than into the shared temp dir. Backslashes
        // become "/" so that lastIndexOf finds the parent, and the leading slash is dropped only
        // before a drive letter; for example, /C:/src/pkg/main.go gives C:/src/pkg.
        if (isGoFile(uri)) {
            path = path.replaceAll("\\\\", "/"); // 第一个斜杠为转义字符
            tempDir = new File(path.substring(path.matches("/[A-Za-z]:.*") ? 1 : 0, path.lastIndexOf("/")));
        }
        // Returns null only when the directory is missing and mkdirs also fails; an existing
        // directory is reused.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            return null;
        }
        String suffix = "." + pathSep[pathSep.length - 1];
        File tempFile = File.createTempFile(tempPath, suffix, tempDir);
        try (FileOutputStream fop = new FileOutputStream(tempFile)) {
            fop.write(sourceCode.getBytes(StandardCharsets.UTF_8));
            fop.flush();
        } catch (IOException e) {
            LOGGER.error("error occurred while writing to temp file, the uri is {}", uri);
            throw e;
        }
        return tempFile.toURI().toString();

    }

    /**
     * Removes the segment found by getRandomNumberFromUri together with the dot after it; for
     * example, Foo.123.java becomes Foo.java. A name without a dot is returned unchanged.
     */
    @Nonnull
    public static String getOriginFileName(@Nonnull String fileName) {
        String randomNumberFromUri = getRandomNumberFromUri(fileName);
        if (randomNumberFromUri.isEmpty()) {
            return fileName;
        }
        return fileName.replaceAll(randomNumberFromUri + ".", "");
    }

    /**
     * Returns the second-to-last part of the name split on dots, for example 123 for Foo.123.java.
     * A name without a dot gives an empty string.
     */
    @Nonnull
    public static String getRandomNumberFromUri(@Nonnull String fileName) {
        String[] pathSep = fileName.split("\\.");
        return pathSep.length - 2 >= 0 ? pathSep[pathSep.length - 2] : "";
    }

    public static void writeContentOverrideToFile(String fileContent, File file) throws IOException {


        // Null content leaves the file untouched. Otherwise existing content is truncated, and a
        // write failure is logged and thrown.
        if (fileContent == null) {
            return;
        }

        // createNewFile does not create missing parent directories; it throws IOException when the
        // parent does not exist.
        if (!file.exists()) {
            file.createNewFile();
        }

        try (FileOutputStream fop = new FileOutputStream(file)) {
            fop.write(fileContent.getBytes(StandardCharsets.UTF_8));
            fop.flush();
        } catch (IOException e) {
            LOGGER.error("error occurred while writing to  file {}", file);
            throw e;
        }

    }

    /**
     * Removes the shared temp directory with everything in it; failures are logged, not thrown.
     */
    public static void deleteTempDir() {
        File dir = new File(EnvConstants.CODE_CHECK_TEMP_DIR);
        deleteDir(dir);
    }

    public static void deleteOutputDir() {
        File dir = new File(EnvConstants.CODE_CHECK_OUTPUT_DIR);
        deleteDir(dir);
    }

    /**
     * If the directory is missing, Files.walk throws and the error is only logged. A path that
     * cannot be deleted is logged by deleteDirectoryStream, and the walk goes on with the other
     * paths.
     */
    private static void deleteDir(File dir) {
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // 删除文件夹里面的文件，需要用Comparator进行排序，否则使用Files.delete删除文件的时候会提示文件夹不为空.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(FileUtil::deleteDirectoryStream);
        } catch (IOException e) {
            LOGGER.error("error occurred while deleting directory: {}", dir);
        }
    }

    private static void deleteDirectoryStream(Path path) {
        try {
            Files.delete(path);
        } catch (IOException e) {
            LOGGER.error("error occurred while deleting temp file: {}", path);
        }
    }

    /**
     * Finds the charset first, UTF-8 or GBK, then reads the whole file with it.
     */
    public static String getFileContent(String path) throws IOException {

        Charset charSet = FileUtil.detectCharset(path);
        return FileUtil.getFileContent(path, charSet);

    }

    /**
     * The URI must be absolute, with a scheme Paths.get accepts, usually file:. A malformed URI
     * makes URI.create throw IllegalArgumentException. The URI is turned into a platform path
     * before the charset is detected.
     */
    public static String getUriFileContent(String uri) throws IOException {

        String path = Paths.get(URI.create(uri)).toFile().getPath();
        Charset charSet = FileUtil.detectCharset(path);
        return FileUtil.getFileContent(path, charSet);
    }

    /**
     * Files.readString throws when the bytes are not valid in the given charset. The byte order
     * mark U+FEFF is removed only for UTF-8, because the decoder keeps it as the first character.
     */
    public static String getFileContent(String path, Charset charSet) throws IOException {


        String content = Files.readString(Paths.get(new File(path).toURI()), charSet);
        if (charSet.equals(StandardCharsets.UTF_8)) {
            if (content.startsWith("\uFEFF")) {
                content = content.substring(1);
            }
        }
        return content;
    }

    /**
     * Returns UTF-8 when the file is missing or valid in neither charset; plain ASCII passes the
     * UTF-8 test first. Each test reads the whole file again. The method is synchronized, so
     * concurrent calls run one at a time.
     */
    public static synchronized Charset detectCharset(String filePath) {
        Charset defaultCharset = StandardCharsets.UTF_8;
        File file = new File(filePath);
        if (!file.exists()) {
            return defaultCharset;
        }
        // 首先判断是否是utf-8格式
        if (FileUtil.isOfCharset(filePath, StandardCharsets.UTF_8)) {
            return StandardCharsets.UTF_8;
        }

        // 然后判断是否为GBK类型
        return FileUtil.isOfCharset(filePath, Charset.forName("GBK")) ? Charset.forName("GBK") : defaultCharset;

    }

    /**
     * Any exception, an unreadable file included, counts as not matching the charset.
     */
    private static boolean isOfCharset(String filePath, Charset charset) {
        try {
            byte[] bytes = FileUtils.readFileToByteArray(new File(filePath));
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            CharsetDecoder decoder = charset.newDecoder();
            // A fresh decoder reports malformed input, so isError() means the bytes are invalid in
            // this charset. The buffer is sized from maxCharsPerByte, so the whole input is decoded.
            CharBuffer charBuffer = CharBuffer.allocate(
                    (int) Math.ceil((double) byteBuffer.limit() * decoder.maxCharsPerByte()));
            return !decoder.decode(byteBuffer, charBuffer, true).isError();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Returns without doing anything when the source is missing or is not a regular file.
     * Otherwise the target is created if absent, then truncated and filled with the source bytes.
     * Errors are logged, not thrown.
     */
    public static void copyFile(String srcFilePath, String targetFilePath) {
        File source = new File(srcFilePath);

        if (!source.exists() || !source.isFile()) {
            return;
        }

        File dest = new File(targetFilePath);
        if (!dest.exists()) {
            try {
                dest.createNewFile();
            } catch (IOException ioException) {
                LOGGER.error("error while copying file", ioException);
                return;
            }
        }

        copyFile(source, dest);
    }


    public static void copyFile(File source, File dest) {
        try (FileChannel inputChannel = new FileInputStream(source).getChannel();
             FileChannel outputChannel = new FileOutputStream(dest).getChannel()) {
            copyFile(inputChannel, outputChannel);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Copies with one transferFrom call starting at offset 0. Both channels are closed in finally,
     * and each error is logged.
     */
    public static void copyFile(FileChannel inputChannel, FileChannel outputChannel) {
        try {
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } catch (IOException ioException) {
            LOGGER.error(ioException.getMessage());
        } finally {
            try {
                inputChannel.close();
            } catch (IOException ioException) {
                LOGGER.error(ioException.getMessage());
            }
            try {
                outputChannel.close();
            } catch (IOException ioException) {
                LOGGER.error(ioException.getMessage());
            }
        }
    }

    /**
     * Creates the target directory if needed, then copies the resource under its own file name. A
     * resource with the file protocol is copied from disk by path. A resource inside a jar is read
     * as a stream. Any other protocol copies nothing.
     */
    public static void copyFileFromResource(String relatedResourcePath, String targetFileDir) {
        File dir = new File(targetFileDir);
        if (!dir.exists()) {
            // A failed mkdirs is not logged.
            if (dir.mkdirs()) {
                LOGGER.info("create dir:{}", dir.getAbsolutePath());
            }
        }

        File file = new File(relatedResourcePath);
        String targetFilePath = targetFileDir + File.separator + file.getName();

        URL classResourceURL = FileUtil.class.getClassLoader().getResource(relatedResourcePath);

        if (classResourceURL == null || classResourceURL.getProtocol() == null) {
            LOGGER.error("resource {} does not exist", relatedResourcePath);
            return;
        }
        String protocol = classResourceURL.getProtocol();
        if (protocol.equals("file")) {
            String resourcePath = FileUtils.toFile(FileUtil.class.getClassLoader().getResource(relatedResourcePath)).getPath();
            FileUtil.copyFile(resourcePath, targetFilePath);
        } else if (protocol.equals("jar")) {
            try (InputStream resourceAsStream = FileUtil.class.getClassLoader().getResourceAsStream(relatedResourcePath);
                 FileOutputStream fileOutputStream = getFileOutputStream(targetFilePath)) {
                if (resourceAsStream != null) {
                    // The whole resource is read into memory before it is written out.
                    byte[] buffer = resourceAsStream.readAllBytes();
                    fileOutputStream.write(buffer);
                }
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
    }

    /**
     * Reads the resource as UTF-8 lines and joins them with the platform line separator, leaving
     * out the final one, so line endings are normalized; for example, "a\r\nb\n" becomes "a", the
     * separator, then "b". An empty resource, a missing one and a read error all give an empty
     * Optional.
     */
    public static Optional<String> getFileFromResource(String relatedResourcePath) {
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = FileUtil.class.getClassLoader().getResourceAsStream(relatedResourcePath);

        if (inputStream == null) {
            LOGGER.error("could not find file {}", relatedResourcePath);
            return Optional.empty();
        }
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line = null;
            boolean isEmpty = true;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append(System.lineSeparator());
                isEmpty = false;
            }
            return isEmpty
                    ? Optional.empty()
                    : Optional.of(stringBuilder.substring(0,
                            stringBuilder.length() - System.lineSeparator().length()));
        } catch (IOException ioException) {
            LOGGER.error(ioException.getMessage());
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                inputStream.close();
            } catch (IOException ioException) {
                LOGGER.error("ioException", ioException);
            }
        }
        return Optional.empty();
    }

    /**
     * Empty when the resource does not exist; a read failure throws.
     */
    public static Optional<String> readFileContentFromResource(String relatedResourcePath) throws IOException {
        try (InputStream resourceAsStream = FileUtil.class.getClassLoader().getResourceAsStream(relatedResourcePath)) {
            return resourceAsStream == null
                    ? Optional.empty()
                    : Optional.of(new String(resourceAsStream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }


    /**
     * Creates the file if it is absent; the parent directory must already exist. The stream
     * truncates any existing content, and the caller must close it.
     */
    public static FileOutputStream getFileOutputStream(String targetFilePath) throws IOException {
        File dest = new File(targetFilePath);
        if (!dest.exists()) {
            dest.createNewFile();
        }

        return new FileOutputStream(dest);
    }

    /**
     * The column count is the line's length in chars without its line terminator. It is empty
     * whenever getLineContent finds no line.
     */
    public static OptionalInt getLineColumns(File file, int lineNum) {
        Optional<String> content = getLineContent(file, lineNum);
        if (content.isEmpty()) {
            return OptionalInt.empty();
        } else {
            return OptionalInt.of(content.get().length());
        }
    }

    /**
     * lineNum starts at 1 for the first line. Zero or a negative number gives an empty result, as
     * do a line past the end and a read error. FileReader decodes with the platform default
     * charset, not the charset from detectCharset.
     */
    public static Optional<String> getLineContent(File file, int lineNum) {
        if (file == null || lineNum <= 0) {
            return Optional.empty();
        }

        BufferedReader bufferedReader = null;
        String line = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            int count = 0;
            while ((line = bufferedReader.readLine()) != null) {
                if (++count == lineNum) {
                    return Optional.of(line);
                }
            }
        } catch (IOException e) {
            LOGGER.error(e.toString());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioException) {
                    LOGGER.error(ioException.toString());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Unlike the private deleteDir(File), this throws at the first path it cannot delete. Files
     * are deleted as they are visited and each directory after its contents, so a directory is
     * already empty when it is deleted.
     */
    public static void deleteDir(String dir) throws IOException {
        Path path = Paths.get(dir);

        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                LOGGER.info("delete file:{}", file.toString());
                return super.visitFile(file, attrs);
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                LOGGER.info("delete dir:{}", dir.toString());
                return super.postVisitDirectory(dir, exc);
            }
        });
    }

    /**
     * Deletes depth-first, children before the folder itself. Failures are not thrown; the result
     * for each path is logged.
     */
    public static void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFolder(file);
                }
            }
        }
        boolean isDeleted = folder.delete();
        LOGGER.info("file {} is deleted:{}", folder.getPath(), isDeleted);
    }

    public static String getFileNameFromUri(String uriString) {
        try {
            URI uri = new URI(uriString);
            return FilenameUtils.getName(uri.getPath());
        } catch (URISyntaxException e) {
            return "";
        }
    }

    public static boolean isSameFileUri(String uriString1, String uriString2) {
        if (uriString1 == null || uriString2 == null) {
            return false;
        }
        if (uriString1.equals(uriString2)) {
            return true;
        }
        try {
            URI uri1 = new URI(uriString1);
            URI uri2 = new URI(uriString2);
            return FilenameUtils.equalsNormalized(uri1.getPath(), uri2.getPath());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * A plain file gives a list with one entry. For a directory, the direct child files are
     * listed, and subdirectories are entered only when isRecursive is true. The order follows
     * listFiles, which guarantees none.
     */
    public static List<String> listFileUris(@Nonnull File file, boolean isRecursive) {
        if (file.isFile()) {
            return Collections.singletonList(UriUtil.getUri(file.getPath()));
        }

        List<String> uriList = new ArrayList<>();
        for (File childFile : file.listFiles()) {

            if (childFile.isFile()) {
                uriList.add(UriUtil.getUri(childFile.getPath()));
            } else if (isRecursive) {
                uriList.addAll(listFileUris(childFile, isRecursive));
            }
        }

        return uriList;
    }
}
