package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.PackageDeclaration;

public class FileHeaderCommentFixer extends JavaGenericDefectFixer {
    private static final String REGEX_PREFIX = ".*(Copyright \\(c\\)\\s|版权所有 \\(c\\)\\s)";

    /**
     * Captures the start and end years as groups 3 and 4 of the full pattern, each exactly four
     * digits joined by a hyphen, e.g. " 2019-2024".
     */
    private static final String REGEX_SUFFIX = "\\s([0-9]{4})-([0-9]{4}).*";

    /**
     * Read once when the class loads, so a long-running process keeps the year it started in, for
     * both checks and fixes.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * The three message strings below double as the case labels in generateFixCode, so a defect's
     * message decides which fix is applied.
     */
    private static final String MISSING_COPYRIGHT =
            "Missing file header comment at first line or file header comment not under the kia mark.";

    private static final String WRONG_YEAR = "Copyright start year should not be later than end year, "
            + "end year should not be later than current year.";

    private static final String MISSING_DESCRIPTION = "Missing copyright description in the file header comment.";

    private static final String COMPANY_NAME_HUAWEI = "Example Corp.";

    /**
     * Fix text with the current year as both start and end; generateFixCode swaps the default
     * company name for the configured one.
     */
    private static final String DEFAULT_FIX_CODE = "Copyright (c) Example Corp. " + YEAR + "-" + YEAR
            + ". All rights reserved.";

    /**
     * Company name from the rule options, falling back to the default; a blank value is also
     * replaced by the default wherever it is used.
     */
    private final String companyName = RuleOptions.getLocalOption("FileHeaderComment", "CompanyName",
            COMPANY_NAME_HUAWEI);

    private Pattern getCopyrightPattern() {
        String companyRegex = companyName.isBlank() ? COMPANY_NAME_HUAWEI : companyName;
        // The company name is quoted, so characters such as a dot match literally; the groups are
        // 1 the label, 2 the company, 3 and 4 the years.
        return Pattern.compile(REGEX_PREFIX + "(" + Pattern.quote(companyRegex) + ")" + REGEX_SUFFIX);
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        var compilationUnit = javaClass.getCompilationUnit();

        List<Comment> comments = compilationUnit.getCommentList();

        PackageDeclaration pkgDeclaration = compilationUnit.getPackage();
        int pkgLineNum = pkgDeclaration != null ? compilationUnit.getLineNumber(pkgDeclaration.getStartPosition()) : 0;

        OptionalInt optInt = obtainOptionalInt(comments, compilationUnit, pkgLineNum, javaClass);
        int kiaLineNum = optInt.isPresent() ? optInt.getAsInt() : 0;
        Optional<Comment> headComment = obtainHeadComment(comments, compilationUnit, pkgLineNum, kiaLineNum, javaClass);

        if (headComment.isEmpty()) {
            DefectInstance instance = createADummyDefectInstance(kiaLineNum + 1, 1, kiaLineNum + 1, 1);
            instance.setMessage(MISSING_COPYRIGHT);
            saveDefectInstance(instance);
        } else {
            checkFileHeader(javaClass, headComment.get());
        }

        return getCurrentFileDefectInstances();
    }

    private Optional<Comment> obtainHeadComment(List<Comment> comments, CompilationUnit compilationUnit, int pkgLineNum,
                                                int kiaLineNum, JavaClass javaClass) {
        return comments.stream().filter(comment -> {
            if (!(comment instanceof BlockComment)) {
                return false;
            }
            int lineNum = compilationUnit.getLineNumber(comment.getStartPosition());
            int actualStartLineNum = -1;
            if (compilationUnit.getPackage() != null) {
                actualStartLineNum = pkgLineNum;
            } else if (compilationUnit.types().isEmpty()) {
                // Without a package or type declaration, no line bounds the header from below.
                actualStartLineNum = Integer.MAX_VALUE;
            } else {
                // Without a package, the first type declaration bounds the header.
                actualStartLineNum = compilationUnit
                        .getLineNumber(
                                ((ASTNode) compilationUnit.types()
                                        .get(0)
                                ).getStartPosition());
            }
            String content = JavaCodeUtils.getRawSignature(javaClass, comment);
            // The comment must start strictly after the marker's last line and strictly before the
            // bounding line, and must not itself be a marker comment.
            return lineNum > kiaLineNum && lineNum < actualStartLineNum && !content.contains("$$$!!Warning:") &&
                    !content.contains("CODEMARK:");
        }).findFirst();
    }

    private OptionalInt obtainOptionalInt(List<Comment> comments, CompilationUnit compilationUnit, int pkgLineNum,
                                          JavaClass javaClass) {
        // Maps each comment to 0 unless it is a block marker comment ending on or before the
        // package line, in which case its end line is kept; max() then picks the marker that ends
        // last.
        return comments.stream().mapToInt((Comment comment) -> {
            if (comment instanceof BlockComment) {
                // The line of the offset just past the comment is the line of its closing mark.
                int endLineNum = compilationUnit.getLineNumber(comment.getStartPosition() + comment.getLength());
                if (endLineNum > pkgLineNum) {
                    return 0;
                }
                String content = JavaCodeUtils.getRawSignature(javaClass, comment);
                if (content.contains("$$$!!Warning:") || content.contains("CODEMARK:")) {
                    return endLineNum;
                }
            }
            return 0;
        }).max();
    }

    private void checkFileHeader(JavaClass javaClass, Comment comment) {
        var compilationUnit = javaClass.getCompilationUnit();
        int beginLineNum = compilationUnit.getLineNumber(comment.getStartPosition());
        int endLineNum = compilationUnit.getLineNumber(comment.getStartPosition() + comment.getLength());

        int lineNum = beginLineNum + 1;
        boolean hasCopyright = false;
        Pattern copyrightPattern = getCopyrightPattern();

        while (lineNum < endLineNum) {
            String line = getCurrentFileLines().get(lineNum - 1);
            Matcher matcher = copyrightPattern.matcher(line);
            // Only the first matching line is examined; the loop breaks after it whether or not
            // its years are valid.
            if (matcher.find()) {
                hasCopyright = true;
                int beginYear = Integer.parseInt(matcher.group(3));
                int endYear = Integer.parseInt(matcher.group(4));
                // With current year 2024, "2030-2020" fails because the start exceeds the end, and
                // "2019-2025" fails because the end exceeds the current year.
                if (beginYear > endYear || beginYear > YEAR || endYear > YEAR) {
                    // Columns are 1-based: the defect spans from the first digit of the start year
                    // to the last digit of the end year, both found by indexOf on the line.
                    int startColumn = line.indexOf("" + beginYear) + 1;
                    int endColumn = line.indexOf("" + endYear) + 4;
                    DefectInstance instance = createADummyDefectInstance(lineNum, startColumn, lineNum, endColumn);
                    instance.setMessage(WRONG_YEAR);
                    // The matcher is kept so generateFixCode can reuse its group offsets on this
                    // same line without matching again.
                    instance.getContext().add("matcher", matcher);
                    saveDefectInstance(instance);
                }
                break;
            } else {
                lineNum++;
            }
        }
        if (!hasCopyright) {
            // Reported at column 1 of the comment's first line; generateFixCode places the
            // description relative to that line.
            DefectInstance instance = createADummyDefectInstance(beginLineNum, 1, beginLineNum, 1);
            instance.setMessage(MISSING_DESCRIPTION);
            // Stored so generateFixCode can place the description inside a one-line comment.
            instance.getContext().add("endLine", endLineNum);
            instance.getContext().add("endColumn",
                    compilationUnit.getColumnNumber(comment.getStartPosition() + comment.getLength()));
            saveDefectInstance(instance);
        }
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        // The fix text uses the configured company name, or the default one when it is blank,
        // with the current year as both years.
        String fixCompany = companyName.isBlank() ? COMPANY_NAME_HUAWEI : companyName;
        String mainLine = " * " + DEFAULT_FIX_CODE.replace(COMPANY_NAME_HUAWEI, fixCompany);
        String message = defectWarning.getMessage();
        int bugLineNum = defectWarning.getMainBuggyLineNumber();
        switch (message) {
            case MISSING_COPYRIGHT: {
                // Builds a three-line block comment; with the extra line break added below, a
                // blank line separates it from the original line it is placed before.
                String fixCode = "/*"
                        + getLineBreak()
                        + mainLine
                        + getLineBreak()
                        + " */" + getLineBreak();
                String buggyLine = getCurrentFileLines().get(bugLineNum - 1);
                JavaCodeUtils.updateLine(defectWarning, bugLineNum, (fixCode + getLineBreak() + buggyLine));
                defectWarning.setFixDesc("Add copyright");
                break;
            }
            case MISSING_DESCRIPTION: {
                int endLine = (Integer) defectWarning.getContext().get("endLine").get(0);
                if (endLine == bugLineNum) {
                    // A one-line comment is split before its closing mark so the description is inside.
                    int endColumn = (Integer) defectWarning.getContext().get("endColumn").get(0);
                    String line = getCurrentFileLines().get(bugLineNum - 1);
                    JavaCodeUtils.updateLine(defectWarning, bugLineNum,
                            JavaCodeUtils.trimTrailingWhitespace(line.substring(0, endColumn - 2))
                            + getLineBreak() + mainLine + getLineBreak() + " */" + line.substring(endColumn));
                } else {
                    JavaCodeUtils.updateLine(defectWarning, bugLineNum + 1,
                            (mainLine + getLineBreak() + getCurrentFileLines().get(bugLineNum)));
                }
                defectWarning.setFixDesc("Add copyright description");
                break;
            }
            case WRONG_YEAR: {
                String line = getCurrentFileLines().get(bugLineNum - 1);
                Matcher matcher = (Matcher) defectWarning.getContext().get("matcher").get(0);
                int beginYear = Integer.parseInt(matcher.group(3));
                int endYear = Integer.parseInt(matcher.group(4));
                // Years are reordered and capped at the current year: with current year 2024,
                // "2030-2020" becomes "2020-2024" and "2019-2025" becomes "2019-2024".
                int fixBeginYear = Math.min(Math.min(beginYear, endYear), YEAR);
                int fixEndYear = Math.min(Math.max(beginYear, endYear), YEAR);
                // The line is rebuilt around the captured year offsets, so everything outside the
                // two years stays unchanged.
                String part1 = line.substring(0, matcher.start(3));
                String part2 = line.substring(matcher.end(3), matcher.start(4));
                String part3 = line.substring(matcher.end(4));
                String fixCode = part1 + fixBeginYear + part2 + fixEndYear + part3;
                JavaCodeUtils.updateLine(defectWarning, bugLineNum, fixCode);
                defectWarning.setFixDesc("Update copyright year");
                break;
            }
            default:
                // Unknown messages return before the defect is marked as fixed.
                return;
        }
        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field, so later calls return the
        // same instance.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FILE_HEADER_COMMENT;
            fixerInfo.description = DefectFixerType4Java.FILE_HEADER_COMMENT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
