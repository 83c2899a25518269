package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.ReleasedFixerSet4Java;
import com.huawei.codebot.analyzer.java.utils.Constant;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.GenericDefectFixer;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.exception.CodeBotMissArgumentException;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;
import com.huawei.codebot.utils.FileUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java one-click format: runs every format rule on a file and, when fixing is asked for
 * (doAutoFix with doFix), writes the rules' fixes back into that file. Fixes that overlap an
 * earlier one wait for the next pass over the file.
 */
public class JavaOneClickFormatFixer extends JavaGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(JavaOneClickFormatFixer.class);

    private static final int MAX_PASSES = 10;

    private final List<String> formatRules;

    /**
     * The rule fixer that found each defect of the current file, so that its own fix is generated.
     */
    private final Map<DefectInstance, GenericDefectFixer> ruleFixers = new IdentityHashMap<>();

    public JavaOneClickFormatFixer() {
        this(Constant.FORMAT_CHECK_RULES);
    }

    public JavaOneClickFormatFixer(List<String> formatRules) {
        this.formatRules = formatRules;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        ruleFixers.clear();
        for (String rule : formatRules) {
            GenericDefectFixer fixer = ReleasedFixerSet4Java.createGenericDefectFixer(rule);
            if (!(fixer instanceof JavaGenericDefectFixer)) {
                continue;
            }
            fixer.setArguments(getArguments());
            fixer.setCharset(javaClass.getCharset());
            fixer.setLineBreak(javaClass.getLineBreak());
            fixer.setCurrentFilePath(javaClass.getFilePath());
            // One failing rule is logged and the other rules still run on the file.
            try {
                for (DefectInstance defect : ((JavaGenericDefectFixer) fixer)
                        .detectDefectsForSingleFile(javaClass.getFilePath(), javaClass)) {
                    ruleFixers.put(defect, fixer);
                    saveDefectInstance(defect);
                }
            } catch (CodeBotRuntimeException | RuntimeException e) {
                logger.error("format rule {} failed on {}", rule, javaClass.getFilePath(), e);
            }
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) throws CodeBotRuntimeException {
        GenericDefectFixer fixer = ruleFixers.get(defectInstance);
        if (fixer != null) {
            fixer.generateFixCode(defectInstance);
        }
    }

    /**
     * With doFix the fixes are written into the file. Fixes left out for overlapping are taken up
     * by another pass over the file as the previous pass left it, until a pass changes nothing.
     * The defects of the first pass stay the file's defects.
     */
    @Override
    public void doAutoFix(List<DefectInstance> defectWarnings, boolean doFix) throws CodeBotRuntimeException {
        super.doAutoFix(defectWarnings, doFix);
        if (!doFix || defectWarnings == null || defectWarnings.isEmpty()) {
            return;
        }
        String filePath = defectWarnings.get(0).getMainBuggyFilePath();
        if (getArguments() != null && getArguments().isCopyAndFixFlagforOneClick()) {
            filePath = copyToFixedFolder(filePath);
        }
        List<DefectInstance> firstPass = new ArrayList<>(getCurrentFileDefectInstances());
        List<DefectInstance> defects = defectWarnings;
        for (int pass = 1; writeFixes(filePath, defects) && pass < MAX_PASSES; pass++) {
            Optional<JavaClass> javaClass = JavaCodeAnalyzer.extractJavaClassInfo(filePath);
            if (!javaClass.isPresent()) {
                break;
            }
            defects = new ArrayList<>(detectDefectsForSingleFile(filePath, javaClass.get()));
            for (DefectInstance defect : defects) {
                generateFixCode(defect);
            }
        }
        getCurrentFileDefectInstances().clear();
        getCurrentFileDefectInstances().addAll(firstPass);
    }

    /**
     * Copies the file to where a copy-and-fix run fixes it, as the C/C++ one-click format does:
     * "{fixedfilepath}_{repoid}/{path relative to the repo path}", or only the
     * file name for a file outside the repo path.
     */
    private String copyToFixedFolder(String sourceFilePath) throws CodeBotRuntimeException {
        String fixedFilePath = getArguments().getFixedFilePath();
        if (fixedFilePath == null) {
            throw new CodeBotMissArgumentException("-fixedfilepath or -repo-path is needed to copy and fix " + sourceFilePath);
        }
        String repoPath = getArguments().getRepoPath();
        Path source = Paths.get(sourceFilePath);
        Path relative = repoPath != null && source.startsWith(repoPath)
                ? Paths.get(repoPath).relativize(source) : source.getFileName();
        Path target = Paths.get(fixedFilePath + "_" + getArguments().getRepoID()).resolve(relative);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CodeBotFileException("Fail to copy " + sourceFilePath + " to " + target, e);
        }
        return target.toString();
    }

    /**
     * Applies the first fix option of each defect to the file, skipping a defect whose edits
     * overlap edits already taken, and writes the file back in its charset if it changed.
     *
     * @return true if the file changed
     */
    protected boolean writeFixes(String filePath, List<DefectInstance> defects) throws CodeBotFileException {
        Charset charset = getCharset() == null ? StandardCharsets.UTF_8 : getCharset();
        try {
            String content = FileUtils.getFileContent(filePath, charset);
            List<int[]> lineSpans = lineSpans(content);
            // each edit: {start offset, end offset, index into texts}
            List<int[]> edits = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            for (DefectInstance defect : defects) {
                if (defect.getFixes() == null || defect.getFixes().isEmpty()) {
                    continue;
                }
                List<int[]> defectEdits = new ArrayList<>();
                for (FixAction action : defect.getFixes().get(0).getActions()) {
                    int[] span = toOffsets(action.getRange(), lineSpans);
                    if (span == null || overlaps(span, edits) || overlaps(span, defectEdits)) {
                        defectEdits = null;
                        break;
                    }
                    defectEdits.add(new int[] {span[0], span[1], texts.size()});
                    texts.add(action.getNewText() == null ? "" : action.getNewText());
                }
                if (defectEdits != null) {
                    edits.addAll(defectEdits);
                }
            }
            // Applied from the end of the file backwards, so earlier offsets stay valid.
            edits.sort(Comparator.<int[]>comparingInt(edit -> edit[0]).thenComparingInt(edit -> edit[1]).reversed());
            StringBuilder fixed = new StringBuilder(content);
            for (int[] edit : edits) {
                fixed.replace(edit[0], edit[1], texts.get(edit[2]));
            }
            if (!fixed.toString().equals(content)) {
                Files.write(Paths.get(filePath), fixed.toString().getBytes(charset));
                logger.info("{} fixes written to {}", edits.size(), filePath);
                return true;
            }
            return false;
        } catch (IOException e) {
            throw new CodeBotFileException("Fail to write the format fixes of " + filePath, e);
        }
    }

    /**
     * Start and end offset of each line's text, line breaks excluded; one more empty line follows
     * a final line break.
     */
    private static List<int[]> lineSpans(String content) {
        List<int[]> spans = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (ch == '\n' || ch == '\r') {
                spans.add(new int[] {start, i});
                if (ch == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
            }
        }
        spans.add(new int[] {start, content.length()});
        return spans;
    }

    /**
     * Lines are 1-based. Columns are 1-based too, 0 also meaning the line start; a null end
     * column is the end of the end line. Returns null for a range outside the file.
     */
    private static int[] toOffsets(FixRange range, List<int[]> lineSpans) {
        if (range == null || range.getStartLine() < 1 || range.getEndLine() > lineSpans.size()
                || range.getStartLine() > range.getEndLine()) {
            return null;
        }
        int[] startLine = lineSpans.get(range.getStartLine() - 1);
        int[] endLine = lineSpans.get(range.getEndLine() - 1);
        int start = Math.min(startLine[0] + Math.max(range.getStartColumn() - 1, 0), startLine[1]);
        int end = range.getEndColumn() == null ? endLine[1]
                : Math.min(endLine[0] + Math.max(range.getEndColumn() - 1, 0), endLine[1]);
        return end < start ? null : new int[] {start, end};
    }

    private static boolean overlaps(int[] span, List<int[]> edits) {
        return edits.stream().anyMatch(edit -> span[0] < edit[1] && edit[0] < span[1]
                || span[0] == edit[0] && (span[1] > span[0]) != (edit[1] > edit[0]));
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4Java.JAVA_ONECLICK_FORMAT;
            info.description = DefectFixerType4Java.JAVA_ONECLICK_FORMAT.getDescription();
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
