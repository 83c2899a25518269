/*
 * Provides the helpers a language server's code-action path needs: wrapping CodeAction lists as
 * LSP responses, building a placeholder action, loading a document's lines from a file URI, and
 * comparing ranges and positions. getFileLines turns a URI into a path, reads the raw bytes and
 * splits them into lines that keep their own terminators. getLine and getEndCol then index into
 * that list with one-based rows and zero-based columns. The range and position checks work only on
 * the lsp4j objects passed in and share no state with the file reading.
 */
package com.huawei.fixbot.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * lsp Util tools
 *
 */
public class LspUtil {
    private static final Logger LOGGER = LogManager.getLogger(LspUtil.class);

    /**
     * wrap each CodeAction as the right side of an Either
     *
     * @param codeActions CodeAction list
     * @return List<Either<Command, CodeAction>>
     */
    public static List<Either<Command, CodeAction>> toCodeActionResponse(List<CodeAction> codeActions) {
        // The input order is kept, and an empty input gives an empty list.
        List<Either<Command, CodeAction>> resultList = new ArrayList<>();
        for (CodeAction codeAction : codeActions) {
            resultList.add(Either.forRight(codeAction));
        }
        return resultList;
    }

    /**
     * Builds a placeholder action tied to the given diagnostics, with an empty kind string and a
     * WorkspaceEdit that holds no changes, so a client can show the title without any edit being
     * applied.
     */
    public static CodeAction getEmptyCodeAction(List<Diagnostic> diagnostics) {
        CodeAction codeAction = new CodeAction();
        codeAction.setDiagnostics(diagnostics);
        WorkspaceEdit workspaceEdit = new WorkspaceEdit();
        codeAction.setTitle("No fixes yet");
        codeAction.setKind("");
        codeAction.setEdit(workspaceEdit);
        return codeAction;
    }

    public static String formatOutput(String output) {
        return ">>>>  " + output;
    }

    /**
     * get line endPos
     *
     * @param data data bytes
     * @param lineStart beginning index of this line
     * @return int this line endPos
     */
    private static int getLineEndPos(byte[] data, int lineStart) {
        // Returns the index of the terminator's last byte so the caller's inclusive slice keeps
        // the terminator: for "a\r\nb" from 0 the result is 2, a lone '\r' or '\n' ends at itself,
        // and an unterminated last line ends at data.length - 1.
        for (int lineEnd = lineStart; lineEnd < data.length; lineEnd++) {
            byte currByte = data[lineEnd];
            if (currByte == '\r') {
                if (lineEnd >= data.length - 1) {
                    return lineEnd;
                }
                byte nextByte = data[lineEnd + 1];
                if (nextByte == '\n') {
                    return lineEnd + 1;
                } else {
                    return lineEnd;
                }
            } else if (currByte == '\n') {
                return lineEnd;
            }
        }
        return data.length - 1;
    }

    /**
     * get line content
     *
     * @param data data bytes
     * @param startPos line bytes beginning index
     * @param endPos line bytes end index
     * @return String
     */
    private static String getLineContent(byte[] data, int startPos, int endPos) {
        // endPos is inclusive, hence the + 1; a non-positive length yields null, which makes
        // bytesToLines drop every line.
        int len = endPos + 1 - startPos;
        if (len <= 0) {
            return null;
        }
        byte[] content = new byte[endPos + 1 - startPos];
        System.arraycopy(data, startPos, content, 0, endPos + 1 - startPos);
        // Splitting on '\r' and '\n' bytes before decoding never cuts a UTF-8 multi-byte sequence,
        // because such sequences only use bytes of 0x80 and above.
        return new String(content, StandardCharsets.UTF_8);
    }

    /**
     * convert bytes to String (line)
     *
     * @param data data bytes
     * @return List<String>
     */
    private static List<String> bytesToLines(byte[] data) {
        // Each line keeps its terminator bytes, so "x\ny" becomes "x\n" and "y"; an empty array
        // gives an empty list.
        List<String> lines = new ArrayList<>();
        int startPos = 0;
        while (startPos < data.length) {
            int endPos = getLineEndPos(data, startPos);
            if (endPos < 0) {
                break;
            }
            String line = getLineContent(data, startPos, endPos);
            if (line == null) {
                return new ArrayList<>();
            }
            lines.add(line);
            startPos = endPos + 1;
        }
        return lines;
    }

    /**
     * A read failure is logged and reported as an empty list, which callers cannot tell apart from
     * an empty file.
     */
    private static List<String> readFileCode(String filePath) {
        Path path = new File(filePath).toPath();
        try {
            return bytesToLines(Files.readAllBytes(path));
        } catch (IOException e) {
            LOGGER.error("error happened while reading file content", e);
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<String> getFileLines(@Nonnull String uri) {
        String filePath = null;
        try {
            // Only the path part of the URI is used; a string that is not a valid URI is logged
            // and gives an empty immutable list.
            filePath = URI.create(uri).getPath();
        } catch (IllegalArgumentException illegalArgumentException) {
            LOGGER.error("error happened while reading file content", illegalArgumentException);
            return Collections.emptyList();
        }
        return readFileCode(filePath);
    }

    /**
     * Returns the exclusive end of the run of same-class characters (whitespace, Java identifier
     * characters, or anything else) that starts at startCol, or -1 when the row or column does not
     * exist.
     */
    public static int getEndCol(List<String> codeLines, int startRow, int startCol) {
        Optional<String> optional = getLine(codeLines, startRow);
        if (optional.isEmpty()) {
            return -1;
        }

        String line = optional.get();
        if (line.length() <= startCol) {
            return -1;
        }
        char firstChar = line.charAt(startCol);

        if (Character.isWhitespace(firstChar)) {
            for (int endCol = startCol + 1; endCol < line.length(); endCol++) {
                if (!Character.isWhitespace(line.charAt(endCol))) {
                    return endCol;
                }
            }
        } else if (Character.isJavaIdentifierPart(firstChar)) {
            // For "foo(bar)" with startCol 0, 'f' is an identifier character and the scan stops at
            // '(', giving 3; with lines from getFileLines the kept '\n' also ends an identifier at
            // a line's end.
            for (int endCol = startCol + 1; endCol < line.length(); endCol++) {
                if (!Character.isJavaIdentifierPart(line.charAt(endCol))) {
                    return endCol;
                }
            }
        } else {
            // 标点和括号：遇到空白或标识符字符即为结束位置
            for (int endCol = startCol + 1; endCol < line.length(); endCol++) {
                char ch = line.charAt(endCol);
                if (Character.isWhitespace(ch) || Character.isJavaIdentifierPart(ch)) {
                    return endCol;
                }
            }
        }
        return line.length();
    }

    public static Optional<String> getLine(List<String> codeLines, int lineNum) {
        // lineNum counts from 1; a null list, zero, a negative number or a number past the last
        // line is logged and gives an empty result instead of an exception.
        if (codeLines == null || codeLines.size() < lineNum || lineNum <= 0) {
            LOGGER.error("error happened while getting line content lineNum[{}]],", lineNum);
            return Optional.empty();
        }
        return Optional.of(codeLines.get(lineNum - 1));
    }

    public static Optional<String> getCodeFromDiagnostic(Diagnostic diagnostic) {
        if (diagnostic == null || diagnostic.getCode() == null) {
            return Optional.empty();
        }
        // An lsp4j diagnostic code is an Either of a string or a number; only the string form is
        // returned, so a numeric code gives an empty result.
        return Optional.ofNullable(diagnostic.getCode().getLeft());
    }

    public static boolean isIntersected(@Nonnull Range range, @Nonnull Range targetRange) {
        if (range.getStart().getLine() > targetRange.getEnd().getLine()) {
            return false;
        } else {
            // When the start line equals the target's end line, the characters are compared
            // before the second check.
            if (range.getStart().getLine() == targetRange.getEnd().getLine()
                    && range.getStart().getCharacter() > targetRange.getEnd().getCharacter()) {
                return false;
            }
        }

        if (range.getEnd().getLine() < targetRange.getStart().getLine()) {
            return false;
        } else {
            if (range.getEnd().getLine() == targetRange.getStart().getLine()) {
                return range.getEnd().getCharacter() >= targetRange.getStart().getCharacter();
            }
        }

        return true;
    }

    public static boolean isSub(@Nonnull Range range, @Nonnull Range targetRange) {
        return compareFixRangeIgnoreColumn(range.getStart(), targetRange.getStart()) >= 0
                && compareFixRangeIgnoreColumn(range.getEnd(), targetRange.getEnd()) <= 0;
    }

    public static int compareFixRangeIgnoreColumn(@Nonnull Position position, @Nonnull Position targetPosition) {
        // Only the sign matters: it is negative when position is on an earlier line and zero on
        // the same line, whatever the columns.
        return position.getLine() - targetPosition.getLine();
    }

    public static int compare(@Nonnull Position position, @Nonnull Position targetPosition) {
        // Different lines give exactly -1 or 1, but the same line gives the character difference,
        // so callers should test only the sign; (4,2) against (4,7) gives -5.
        if (position.getLine() < targetPosition.getLine()) {
            return -1;
        } else if (position.getLine() == targetPosition.getLine()) {
            // 同行，判断前后
            return position.getCharacter() - targetPosition.getCharacter();
        } else {
            return 1;
        }
    }
}
