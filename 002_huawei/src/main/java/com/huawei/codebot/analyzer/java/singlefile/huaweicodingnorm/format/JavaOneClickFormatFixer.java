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
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.parsing.java.JavaCodeAnalyzer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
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
        super.doAutoFix(defectWarnings, false);
        if (!doFix || defectWarnings == null || defectWarnings.isEmpty()) {
            return;
        }
        String filePath = defectWarnings.get(0).getMainBuggyFilePath();
        if (getArguments() != null && getArguments().isCopyAndFixFlagforOneClick()) {
            filePath = copyToFixedFolder(filePath);
        }
        List<DefectInstance> firstPass = new ArrayList<>(getCurrentFileDefectInstances());
        List<DefectInstance> defects = defectWarnings;
        for (int pass = 1; writeFixes(filePath, filePath, defects) && pass < MAX_PASSES; pass++) {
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
