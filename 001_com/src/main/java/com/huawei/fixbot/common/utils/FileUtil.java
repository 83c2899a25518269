/*
 * Groups static file helpers around code checking: extension tests that map a URI to a Language,
 * charset-aware reading, temp copies and overwrites, copying from disk or the classpath, line
 * lookup, URI comparison, listing and recursive deletion. Reading runs from getUriFileContent or
 * getFileContent through detectCharset, which tries UTF-8 and then GBK, and then strips a UTF-8
 * byte order mark. writeSourceCodeTempFile makes names shaped like base.<generated>.ext, the shape
 * getRandomNumberFromUri and getOriginFileName take apart. Several helpers log IO failures and
 * return quietly, while others propagate IOException.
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
import java.nio.charset.CoderResult;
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
     * Entries are lower case, and isCppFile lower-cases the URI before matching, so "A.CPP"
     * matches too; plain ".h" is left to isHeaderFile.
     */
    private static final HashSet<String> CPP_EXTENSION_SET = new HashSet<>();

    static {
        CPP_EXTENSION_SET.add(".cc");
        CPP_EXTENSION_SET.add(".cxx");
        CPP_EXTENSION_SET.add(".cpp");
        CPP_EXTENSION_SET.add(".cp");
        CPP_EXTENSION_SET.add(".c++");
        CPP_EXTENSION_SET.add(".hpp");
        CPP_EXTENSION_SET.add(".h++");
    }

    /**
     * Only static members exist; the constructor throws, so no instance is ever made.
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
     * A ".h" header counts as C++ here and as C in isCFile, so both tests are true for it.
     */
    public static boolean isCppFile(String uri) {
        return CPP_EXTENSION_SET.stream()
            .anyMatch(extension -> uri.toLowerCase(Locale.ROOT)
                .endsWith(extension)) || isHeaderFile(uri);
    }

    public static boolean isHeaderFile(String uri) {
        return uri.toLowerCase(Locale.ROOT).endsWith(".h");
    }

    public static boolean isCFile(String uri) {
        return uri.toLowerCase(Locale.ROOT).endsWith(".c") || isHeaderFile(uri);
    }

    public static boolean isJsFile(String uri) {
        String ext = uri.toLowerCase(Locale.ROOT);
        return ext.endsWith(".js");
    }

    public static boolean isTsFile(String uri) {
        String ext = uri.toLowerCase(Locale.ROOT);
        return ext.endsWith(".ts");
    }

    public static boolean isArktsFile(String uri) {
        String ext = uri.toLowerCase(Locale.ROOT);
        return ext.endsWith(".ets");
    }

    public static boolean isGoFile(String uri) {
        return uri.toLowerCase(Locale.ROOT).endsWith(".go");
    }

    /**
     * Languages without a case here, including ARKTS, JAVASCRIPT and TYPESCRIPT, always give
     * false.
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
     * Order matters for shared extensions: C is tested first, so "util.h", which isCFile and
     * isCppFile both accept, maps to C, while "util.hpp" falls through to CPP.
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
        } else if (isArktsFile(uri)) {
            return Language.ARKTS;
        } else if (isJsFile(uri)) {
            return Language.JAVASCRIPT;
        } else if (isTsFile(uri)) {
            return Language.TYPESCRIPT;
        } else {
            return Language.OTHER;
        }
    }

    /**
     * Writes content as UTF-8 to a new temp file and returns its file URI, or null when the target
     * directory is absent and cannot be created. The name keeps the text before the first dot and
     * after the last: "/src/archive.tar.gz" gives prefix "archive." and suffix ".gz", and
     * createTempFile puts its generated part between them. A name with no dot, such as "Makefile",
     * gets the suffix ".Makefile".
     */
    public static String writeSourceCodeTempFile(String uri, String content) throws IOException {
        String path = URI.create(uri).getPath();
        File file = new File(path);
        String[] pathSep = file.getName().split("\\.");
        String tempName = pathSep[0];
        String tempPath = EnvConstants.CODE_CHECK_TEMP_DIR + File.separator + tempName + ".";
        File tempDir = new File(EnvConstants.CODE_CHECK_TEMP_DIR);
        // Go sources get their temp copy in the source file's own directory instead of the shared
        // temp dir. The leading slash is dropped only before a drive letter, so a path such as
        // "/C:/proj/main.go" gives "C:/proj".
        if (isGoFile(uri)) {
            path = path.replaceAll("\\\\", "/");
            tempDir = new File(path.substring(path.matches("/[A-Za-z]:.*") ? 1 : 0, path.lastIndexOf("/")));
        }
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            return null;
        }
        String suffix = "." + pathSep[pathSep.length - 1];
        File tempFile = File.createTempFile(tempPath, suffix, tempDir);
        try (FileOutputStream fop = new FileOutputStream(tempFile)) {
            fop.write(content.getBytes(StandardCharsets.UTF_8));
            fop.flush();
        } catch (IOException e) {
            LOGGER.error("error occurred while writing to temp file, the uri is {}", uri);
            throw e;
        }
        return tempFile.toURI().toString();
    }

    @Nonnull
    public static String getOriginFileName(@Nonnull String fileName) {
        String randomNumberFromUri = getRandomNumberFromUri(fileName);
        return randomNumberFromUri.isEmpty() ? fileName : fileName.replaceAll(randomNumberFromUri + ".", "");
    }

    @Nonnull
    public static String getRandomNumberFromUri(@Nonnull String fileName) {
        String[] pathSep = fileName.split("\\.");
        return pathSep.length > 2 ? pathSep[pathSep.length - 2] : "";
    }

    /**
     * Replaces the file's whole content, because FileOutputStream opens in truncating mode. Null
     * content returns early and creates no file.
     */
    public static void writeContentOverrideToFile(String content, File file) throws IOException {
        if (content == null) {
            return;
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        try (FileOutputStream fop = new FileOutputStream(file)) {
            fop.write(content.getBytes(StandardCharsets.UTF_8));
            fop.flush();
        } catch (IOException e) {
            LOGGER.error("error occurred while writing to  file {}", file);
            throw e;
        }
    }

    /**
     * Removes CODE_CHECK_TEMP_DIR, where writeSourceCodeTempFile puts non-Go copies; Go copies
     * written beside their sources are not touched.
     */
    public static void deleteTempDir() {
        deleteDir(new File(EnvConstants.CODE_CHECK_TEMP_DIR));
    }

    public static void deleteOutputDir() {
        deleteDir(new File(EnvConstants.CODE_CHECK_OUTPUT_DIR));
    }

    /**
     * Deletes bottom-up. In reverse path order a child such as "a/b" comes before its parent "a",
     * so each directory is already empty when Files.delete reaches it. A failed delete is logged
     * and the rest go on. A walk that cannot start, as with a missing root, is logged and deletes
     * nothing.
     */
    private static void deleteDir(File dir) {
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(FileUtil::deleteDirectoryStream);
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
     * Detects the charset from the file's bytes before reading.
     */
    public static String getFileContent(String path) throws IOException {
        Charset charSet = detectCharset(path);
        return getFileContent(path, charSet);
    }

    /**
     * Turns the file URI into a local path first. Text that is not a usable file URI fails with an
     * unchecked exception from URI.create or Paths.get, not an IOException.
     */
    public static String getUriFileContent(String uri) throws IOException {
        String path = Paths.get(URI.create(uri)).toFile().getPath();
        Charset charSet = detectCharset(path);
        return getFileContent(path, charSet);
    }

    /**
     * Reads the whole file in the given charset. For UTF-8 only, a leading U+FEFF byte order mark
     * is dropped so the text starts at its first real character.
     */
    public static String getFileContent(String path, Charset charSet) throws IOException {
        String content = Files.readString(Paths.get(new File(path).toURI()), charSet);
        if (charSet.equals(StandardCharsets.UTF_8) && content.startsWith("\uFEFF")) {
            content = content.substring(1);
        }
        return content;
    }

    /**
     * A missing file, or bytes valid in neither charset, give UTF-8. Valid UTF-8 wins over GBK, so
     * plain ASCII is reported as UTF-8. Each probe reads the whole file again, so a file that is
     * not UTF-8 is read twice. Synchronized on the class, so concurrent detections run one at a
     * time.
     */
    public static synchronized Charset detectCharset(String filePath) {
        Charset defaultCharset = StandardCharsets.UTF_8;
        File file = new File(filePath);
        if (!file.exists()) {
            return defaultCharset;
        }
        if (isOfCharset(filePath, StandardCharsets.UTF_8)) {
            return StandardCharsets.UTF_8;
        }
        return isOfCharset(filePath, Charset.forName("GBK")) ? Charset.forName("GBK") : defaultCharset;
    }

    /**
     * Decodes the full byte array in one call with endOfInput set to true, so an incomplete
     * sequence at the end also counts as malformed.
     */
    private static boolean isOfCharset(String filePath, Charset charset) {
        try {
            byte[] bytes = FileUtils.readFileToByteArray(new File(filePath));
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            CharsetDecoder decoder = charset.newDecoder();
            // The buffer is sized from the decoder's maximum ratio. Only a malformed or unmappable
            // result counts as a mismatch, and any read or decode exception also yields false.
            CharBuffer charBuffer = CharBuffer.allocate(
                (int) Math.ceil((double) byteBuffer.limit() * decoder.maxCharsPerByte()));
            CoderResult result = decoder.decode(byteBuffer, charBuffer, true);
            return !result.isError();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Copies only an existing regular file; a missing source or a directory returns silently. The
     * target is created first if absent, and a creation failure is logged and ends the copy.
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

    /**
     * The channel overload also closes both channels, and closing an already closed channel has no
     * effect. The output stream truncates dest, so the copy replaces its old content. Errors are
     * logged, not thrown.
     */
    public static void copyFile(File source, File dest) {
        try (FileChannel inputChannel = new FileInputStream(source).getChannel(); FileChannel outputChannel =
                new FileOutputStream(dest).getChannel()) {
            copyFile(inputChannel, outputChannel);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Transfers inputChannel.size() bytes into the output from position 0, then closes both
     * channels in every case. Each close failure is logged on its own, so one failing close does
     * not skip the other, and neither channel can be used afterwards.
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
     * Copies a classpath resource into targetFileDir under the resource's own file name, creating
     * the directory if needed. A "file" URL is copied by path, and a "jar" URL is streamed out
     * byte for byte. Other protocols do nothing, and a missing resource is only logged. Example:
     * "rules/a.xml" with "/tmp/out" yields "/tmp/out/a.xml".
     */
    public static void copyFileFromResource(String relatedResourcePath, String targetFileDir) {
        File dir = new File(targetFileDir);
        if (!dir.exists() && dir.mkdirs()) {
            LOGGER.info("create dir:{}", dir.getAbsolutePath());
        }
        File file = new File(relatedResourcePath);
        String targetFilePath = targetFileDir + File.separator + file.getName();
        URL classResourceURL = FileUtil.class.getClassLoader()
            .getResource(relatedResourcePath);
        if (classResourceURL != null && classResourceURL.getProtocol() != null) {
            String protocol = classResourceURL.getProtocol();
            if (protocol.equals("file")) {
                String sourceFilePath = FileUtils.toFile(FileUtil.class.getClassLoader()
                    .getResource(relatedResourcePath))
                    .getPath();
                copyFile(sourceFilePath, targetFilePath);
            } else if (protocol.equals("jar")) {
                try (InputStream resourceAsStream = FileUtil.class.getClassLoader()
                    .getResourceAsStream(relatedResourcePath);
                     FileOutputStream fileOutputStream = getFileOutputStream(targetFilePath)) {
                    if (resourceAsStream != null) {
                        fileOutputStream.write(resourceAsStream.readAllBytes());
                    }
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        } else {
            LOGGER.error("resource {} does not exist", relatedResourcePath);
        }
    }

    /**
     * Reads a UTF-8 resource line by line and rejoins the lines with the platform separator, so
     * "\r\n" or "\n" endings come back as System.lineSeparator() and a final line break is lost. A
     * missing resource, a read error or a resource with no lines gives an empty Optional. A
     * resource holding just one line break gives an empty string.
     */
    public static Optional<String> getFileFromResource(String relatedResourcePath) {
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = FileUtil.class.getClassLoader()
            .getResourceAsStream(relatedResourcePath);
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
                stringBuilder.append(line)
                    .append(System.lineSeparator());
                isEmpty = false;
            }
            if (isEmpty) {
                return Optional.empty();
            }
            // drop the trailing line separator
            return Optional.of(stringBuilder.substring(0, stringBuilder.length() - System.lineSeparator().length()));
        } catch (IOException ioException) {
            LOGGER.error(ioException.getMessage());
            return Optional.empty();
        } finally {
            // Closing the reader also closes the wrapped stream, and a second close of a closed
            // stream has no effect.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                inputStream.close();
            } catch (IOException ioException) {
                LOGGER.error("ioException", ioException);
            }
        }
    }

    /**
     * Unlike getFileFromResource, keeps the bytes as they are: line endings stay, an empty
     * resource gives Optional.of(""), and read errors propagate as IOException.
     */
    public static Optional<String> readFileContentFromResource(String relatedResourcePath) throws IOException {
        try (InputStream resourceAsStream = FileUtil.class.getClassLoader()
            .getResourceAsStream(relatedResourcePath)) {
            return resourceAsStream == null
                ? Optional.empty()
                : Optional.of(new String(resourceAsStream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Creates the file if absent and opens it truncated. The caller owns the returned stream and
     * must close it.
     */
    public static FileOutputStream getFileOutputStream(String targetFilePath) throws IOException {
        File dest = new File(targetFilePath);
        if (!dest.exists()) {
            dest.createNewFile();
        }
        return new FileOutputStream(dest);
    }

    /**
     * Gives the character count of the given 1-based line, for example 4 for "x++;", or empty when
     * that line does not exist.
     */
    public static OptionalInt getLineColumns(File file, int lineNum) {
        Optional<String> content = getLineContent(file, lineNum);
        return content.isEmpty() ? OptionalInt.empty() : OptionalInt.of(content.get()
            .length());
    }

    /**
     * Lines count from 1. A null file, zero, a negative number, a line past the end or a read
     * error all give empty. FileReader decodes with the platform default charset, not the one
     * detectCharset would pick.
     */
    public static Optional<String> getLineContent(File file, int lineNum) {
        if (file != null && lineNum > 0) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(file));
                String line = null;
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
        }
        return Optional.empty();
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        deleteFile(file);
    }

    /**
     * Deletes regular files only. Directories and missing paths are skipped without logging, and a
     * failed delete is only logged with status false.
     */
    public static void deleteFile(File file) {
        if (file.exists() && file.isFile()) {
            boolean isDeleted = file.delete();
            LOGGER.info("delete file {} status:{}", file.getAbsoluteFile(), isDeleted);
        }
    }

    /**
     * Deletes each file as it is visited and each directory after its contents. Unlike
     * deleteDir(File), the first failure, including a missing start path, stops the walk with an
     * IOException and can leave part of the tree behind.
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
     * Deletes children first, then the folder itself, and works on a plain file too. Failures are
     * only logged, so a directory whose children could not be removed stays in place.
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
     * A plain file gives a one-element list of its own URI. For a directory, files directly inside
     * are listed, and subdirectories are entered only when isRecursive is true; directories are
     * never listed themselves.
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
