// Stand-in for the IntelliJ Platform's com.intellij.execution.filters.ExceptionWorker: parses stack frame lines of console output.
package com.intellij.execution.filters;

import com.intellij.openapi.util.TextRange;

public class ExceptionWorker {
    private static final java.util.regex.Pattern FRAME = java.util.regex.Pattern.compile(
        "\\s*at\\s+(?:[\\w.$/@]+/)?((?:[\\w$]+\\.)*[\\w$]+)\\.([\\w$<>]+)\\(([^:()]*)(?::(\\d+))?\\)\\s*");

    private ExceptionWorker() {
    }

    /** A frame "at pkg.Class.method(File.java:12)": class range, method range, file name and line. */
    public static ParsedLine parseExceptionLine(String line) {
        java.util.regex.Matcher matcher = FRAME.matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        String file = matcher.group(3);
        int lineNumber = matcher.group(4) == null ? -1 : Integer.parseInt(matcher.group(4));
        return new ParsedLine(new TextRange(matcher.start(1), matcher.end(1)), new TextRange(matcher.start(2), matcher.end(2)),
            new TextRange(matcher.start(3), matcher.end(matcher.group(4) == null ? 3 : 4)),
            file.isEmpty() || "Unknown Source".equals(file) || "Native Method".equals(file) ? null : file, lineNumber);
    }

    /** One parsed stack frame line. */
    public static class ParsedLine {
        public final TextRange classFqnRange;
        public final TextRange methodNameRange;
        public final TextRange fileLineRange;
        public final String fileName;
        public final int lineNumber;

        ParsedLine(TextRange classFqnRange, TextRange methodNameRange, TextRange fileLineRange, String fileName, int lineNumber) {
            this.classFqnRange = classFqnRange;
            this.methodNameRange = methodNameRange;
            this.fileLineRange = fileLineRange;
            this.fileName = fileName;
            this.lineNumber = lineNumber;
        }
    }
}
