/*
 * Reads Java source files, parses them into JDT compilation units, and reformats either whole
 * files or line ranges with one shared Eclipse code formatter. extractJavaClassInfo detects the
 * file's charset, reads non-blank content and parses it, then packs the content, lines, line
 * break, charset and AST into a JavaClass; any failure along the way yields an empty Optional. The
 * reformat paths parse the content only to turn line numbers into character offsets with
 * CompilationUnit.getPosition, and then pass an offset and a length to reformatWithJDT. That
 * method applies the formatter's TextEdit to a jface Document. Parsing uses Java 17 compiler
 * options, while the formatter is set up for Java 1.8.
 */
package com.huawei.codebot.parsing.java;

import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.text.edits.TextEdit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaCodeAnalyzer {

    private static final Logger logger = LoggerFactory.getLogger(JavaCodeAnalyzer.class);

    /**
     * One formatter instance is built once in the static block and used by every reformat call,
     * which is why reformatWithJDT is synchronized.
     */
    private static final CodeFormatter FORMATTER;

    static {
        // Settings: Java 1.8 source rules, lines split at 120 columns, spaces instead of tabs, one
        // blank line around the package, imports and methods, no space before case/default colons,
        // and Javadoc comments formatted without joining comment lines.
        Map<String, String> param = new HashMap<>();
        param.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_8);
        param.put(JavaCore.COMPILER_COMPLIANCE, JavaCore.VERSION_1_8);
        param.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, JavaCore.VERSION_1_8);
        param.put(DefaultCodeFormatterConstants.FORMATTER_LINE_SPLIT, "120");
        param.put(DefaultCodeFormatterConstants.FORMATTER_TAB_CHAR, "space");
        param.put(DefaultCodeFormatterConstants.FORMATTER_BLANK_LINES_BETWEEN_IMPORT_GROUPS, "1");
        param.put(DefaultCodeFormatterConstants.FORMATTER_BLANK_LINES_BEFORE_PACKAGE, "1");
        param.put(DefaultCodeFormatterConstants.FORMATTER_BLANK_LINES_AFTER_PACKAGE, "1");
        param.put(DefaultCodeFormatterConstants.FORMATTER_BLANK_LINES_BEFORE_IMPORTS, "1");
        param.put(DefaultCodeFormatterConstants.FORMATTER_BLANK_LINES_AFTER_IMPORTS, "1");
        param.put(DefaultCodeFormatterConstants.FORMATTER_COMMENT_CLEAR_BLANK_LINES_IN_JAVADOC_COMMENT, "true");
        param.put(DefaultCodeFormatterConstants.FORMATTER_JOIN_LINES_IN_COMMENTS, "false");
        param.put(DefaultCodeFormatterConstants.FORMATTER_COMMENT_FORMAT_JAVADOC_COMMENT, "true");
        param.put(DefaultCodeFormatterConstants.FORMATTER_COMMENT_INSERT_NEW_LINE_FOR_PARAMETER, JavaCore.DO_NOT_INSERT);
        param.put(DefaultCodeFormatterConstants.FORMATTER_COMMENT_PRESERVE_WHITE_SPACE_BETWEEN_CODE_AND_LINE_COMMENT, "false");
        param.put(DefaultCodeFormatterConstants.FORMATTER_BLANK_LINES_BEFORE_METHOD, "1");
        param.put(DefaultCodeFormatterConstants.FORMATTER_INSERT_SPACE_BEFORE_COLON_IN_CASE,
                JavaCore.DO_NOT_INSERT);
        param.put(DefaultCodeFormatterConstants.FORMATTER_INSERT_SPACE_BEFORE_COLON_IN_DEFAULT,
                JavaCore.DO_NOT_INSERT);
        // Enum constants are force-split (first argument true) with compact wrapping, and chained
        // method calls wrap one selector per line.
        param.put(DefaultCodeFormatterConstants.FORMATTER_ALIGNMENT_FOR_ENUM_CONSTANTS,
                DefaultCodeFormatterConstants.createAlignmentValue(true, DefaultCodeFormatterConstants.WRAP_COMPACT, 0));
        param.put(DefaultCodeFormatterConstants.FORMATTER_ALIGNMENT_FOR_SUPERCLASS_IN_TYPE_DECLARATION,
                DefaultCodeFormatterConstants.createAlignmentValue(false, DefaultCodeFormatterConstants.WRAP_COMPACT, 0));
        param.put(DefaultCodeFormatterConstants.FORMATTER_ALIGNMENT_FOR_SUPERINTERFACES_IN_TYPE_DECLARATION,
                DefaultCodeFormatterConstants.createAlignmentValue(false, DefaultCodeFormatterConstants.WRAP_COMPACT, 0));
        param.put(DefaultCodeFormatterConstants.FORMATTER_ALIGNMENT_FOR_SELECTOR_IN_METHOD_INVOCATION,
                DefaultCodeFormatterConstants.createAlignmentValue(false, DefaultCodeFormatterConstants.WRAP_NEXT_PER_LINE, 0));
        FORMATTER = ToolFactory.createCodeFormatter(param, ToolFactory.M_FORMAT_EXISTING);
    }

    public static Optional<JavaClass> extractJavaClassInfo(String filePath) {
        if (!Files.exists(Paths.get(filePath))) {
            logger.error("can not find file: {}", filePath);
            return Optional.empty();
        }

        // The detected charset is used for reading here and is stored on the JavaClass, so later
        // writes can use the same encoding.
        Charset charset = FileUtils.detectCharset(filePath);
        Optional<String> optional = getFileContentWithCharset(filePath, charset);
        if (!optional.isPresent()) {
            return Optional.empty();
        }
        String codeContent = optional.get();
        // Comes back empty only when the parser's result is not a CompilationUnit.
        Optional<CompilationUnit> optionalCU = parseJavaContent(codeContent);

        if (!optionalCU.isPresent()) {
            logger.info("get compilation unit failed: {}", filePath);
            return Optional.empty();
        }

        JavaClass javaClass = new JavaClass();
        javaClass.setLineBreak(StringUtil.getLineBreak(codeContent));
        javaClass.setCharset(charset);
        javaClass.setFileLines(StringUtil.getLines(codeContent));
        javaClass.setFileContent(codeContent);
        javaClass.setCompilationUnit(optionalCU.get());
        javaClass.setFilePath(filePath);

        return Optional.of(javaClass);
    }

    /**
     * Returns empty both on an IOException and when the content is blank or whitespace-only, so an
     * empty file is handled like an unreadable one.
     */
    private static Optional<String> getFileContentWithCharset(String filePath, Charset charset) {
        try {
            String content = FileUtils.getFileContent(filePath, charset);
            if (StringUtils.isNotBlank(content)) {
                return Optional.of(content);
            }
        } catch (IOException e) {
            logger.error("FileUtils getFileContent IOException");
        }
        return Optional.empty();
    }

    /**
     * Rewrites the file in place using its detected charset. A null or empty codeRange formats the
     * whole file; otherwise only the first [from, to] pair is used. Nothing is written if the
     * content can't be read or is blank.
     */
    public static void rewriteReformat(String filePath, List<List<Integer>> codeRange) {
        Charset charset = FileUtils.detectCharset(filePath);
        getFileContentWithCharset(filePath, charset).ifPresent(content -> {
            String newCode = content;
            if (CollectionUtils.isEmpty(codeRange)) {
                newCode = reformatWithJDT(content);
            } else {
                // Lines are 1-based, as CompilationUnit.getPosition expects, and the column is 0,
                // so the range runs from the start of line from up to the start of line to+1.
                int from = codeRange.get(0).get(0);
                int to = codeRange.get(0).get(1);
                Optional<CompilationUnit> optional = parseJavaContent(content);
                if (optional.isPresent()) {
                    int position1 = optional.get().getPosition(from, 0);
                    int position2 = optional.get().getPosition(to + 1, 0);
                    if (position2 < 0) {
                        position2 = content.length();
                    }
                    // If parsing fails, newCode keeps the original content, and the file is still
                    // written back unchanged.
                    newCode = reformatWithJDT(content, position1, position2 - position1);
                }
            }
            try {
                org.apache.commons.io.FileUtils.write(new File(filePath), newCode, charset);
            } catch (IOException e) {
                logger.error("FileUtils write error", e);
            }
        });
    }

    /**
     * Unlike the other entry points, this one throws a RuntimeException when the content can't be
     * read or is blank, instead of returning quietly.
     */
    public static String reformat(File file, int startLine, int endLine) {
        String filePath = file.getPath();
        Charset charset = FileUtils.detectCharset(filePath);
        Optional<String> opt = getFileContentWithCharset(filePath, charset);
        if (opt.isEmpty()) {
            throw new RuntimeException("Unable to read file content using charset" + charset.name());
        }
        return reformat(opt.get(), startLine, endLine);
    }

    /**
     * Uses the same line-to-offset mapping as rewriteReformat. It returns the content unchanged
     * when parsing fails, and also when formatting produces no edit or throws.
     */
    public static String reformat(String content, int startLine, int endLine) {
        Optional<CompilationUnit> optional = parseJavaContent(content);
        if (optional.isPresent()) {
            int position1 = optional.get().getPosition(startLine, 0);
            int position2 = optional.get().getPosition(endLine + 1, 0);
            if (position2 < 0) {
                position2 = content.length();
            }
            return reformatWithJDT(content, position1, position2 - position1);
        }
        return content;
    }

    /**
     * The line delimiter is taken from the content and falls back to the platform separator, so
     * the output keeps the file's line endings. Comments are formatted too, at indentation level
     * 0. A null edit means the formatter produced no change set, and the original text is
     * returned. Any exception is logged and the original text is returned.
     */
    private static synchronized String reformatWithJDT(String content, int offset, int length) {
        try {
            String lineSeparator = TextUtilities.determineLineDelimiter(content, System.lineSeparator());
            TextEdit edit = FORMATTER.format(CodeFormatter.F_INCLUDE_COMMENTS, content, offset, length, 0,
                    lineSeparator);
            if (edit == null) {
                return content;
            }
            // The edit holds offsets into the original text, so it is applied to a Document seeded
            // with that text.
            IDocument doc = new Document();
            doc.set(content);
            edit.apply(doc);
            return doc.get();
        } catch (Exception e) {
            logger.error("reformatWithJDT error", e);
        }
        return content;
    }

    /**
     * Formats the whole content, from offset 0 for its full length.
     */
    private static synchronized String reformatWithJDT(String content) {
        return reformatWithJDT(content, 0, content.length());
    }

    /**
     * Reads with the single-argument getFileContent rather than a detected charset, and does not
     * reject blank content. An IOException yields an empty Optional.
     */
    public static Optional<CompilationUnit> parseJavaFile(String filepath) {
        try {
            return parseJavaContent(FileUtils.getFileContent(filepath));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * A new parser is created on each call, using the latest JLS level. Doc-comment support is
     * enabled so that Javadoc is parsed into the AST. No binding resolution is requested, and no
     * progress monitor is passed.
     */
    private static Optional<CompilationUnit> parseJavaContent(String codeContent) {
        CompilationUnit compilationUnit = null;
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setSource(codeContent.toCharArray());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        Map<String, String> options = JavaCore.getOptions();
        options.put(JavaCore.COMPILER_COMPLIANCE, JavaCore.VERSION_17);
        options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, JavaCore.VERSION_17);
        options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_17);
        options.put(JavaCore.COMPILER_DOC_COMMENT_SUPPORT, JavaCore.ENABLED);
        parser.setCompilerOptions(options);
        ASTNode node = parser.createAST(null);
        if (node instanceof CompilationUnit) {
            compilationUnit = (CompilationUnit) node;
        }

        return Optional.ofNullable(compilationUnit);
    }

}
