package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.java.utils.BuildRunner;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles a Java test file with its module and collects the errors reported in it.
 */
public final class CompileUtil {
    /**
     * Maven: "[ERROR] /path/FooTest.java:[12,8] cannot find symbol".
     */
    private static final Pattern MAVEN_ERROR = Pattern.compile("^\\[ERROR\\]\\s+(.+?\\.java):\\[(\\d+),\\d+\\]\\s*(.*)$",
            Pattern.MULTILINE);

    /**
     * javac: "/path/FooTest.java:12: error: cannot find symbol".
     */
    private static final Pattern JAVAC_ERROR = Pattern.compile("^(.+?\\.java):(\\d+): error: (.*)$", Pattern.MULTILINE);

    private CompileUtil() {
    }

    /**
     * The compile errors in the file (saved first), each once (Maven prints each twice); empty when it compiles or
     * cannot be located.
     */
    public static List<UTErrorMsg> getErrors(PsiFile psiFile) {
        List<UTErrorMsg> errors = new ArrayList<>();
        if (psiFile == null || psiFile.getVirtualFile() == null) {
            return errors;
        }
        FileDocumentManager.getInstance().saveAllDocuments();
        File root = BuildRunner.moduleRoot(psiFile);
        File file = new File(psiFile.getVirtualFile().getPath());
        boolean maven = BuildRunner.isMavenModule(root);
        String output = maven ? BuildRunner.runMaven(root, List.of("-q", "test-compile"))
                : BuildRunner.runJavac(root, file);
        Matcher matcher = (maven ? MAVEN_ERROR : JAVAC_ERROR).matcher(output);
        Set<String> seen = new HashSet<>();
        while (matcher.find()) {
            if (new File(matcher.group(1)).getName().equals(file.getName()) && seen.add(matcher.group())) {
                errors.add(new UTErrorMsg(matcher.group(3).trim(), Integer.parseInt(matcher.group(2)), null));
            }
        }
        return errors;
    }
}
