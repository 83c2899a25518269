package com.huawei.utcore.java.utils;

import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.regex.Pattern;

/**
 * Checks whether unit tests can be generated for a Java file, class, method or folder.
 */
public final class CheckUtil {
    private static final Pattern OTHER_MOCK_FRAMEWORK =
            Pattern.compile("import\\s+(static\\s+)?org\\.(powermock|easymock|jmock)\\.");

    private CheckUtil() {
    }

    /**
     * A Java source file outside the test sources holding a class.
     */
    public static AvailabilityEnum checkAvailability(PsiFile psiFile) {
        if (psiFile == null || !psiFile.getName().endsWith(".java")) {
            return AvailabilityEnum.NOT_JAVA_FILE;
        }
        if (FileUtil.isTestFile(psiFile)) {
            return AvailabilityEnum.TEST_FILE;
        }
        return PsiClassUtil.getMainClass(psiFile).map(CheckUtil::checkPsiClass).orElse(AvailabilityEnum.NO_CLASS);
    }

    /**
     * A class of a Java source file; interfaces and annotations have nothing to test.
     */
    public static AvailabilityEnum checkAvailability(PsiClass psiClass) {
        if (psiClass == null || psiClass.getContainingFile() == null
                || !psiClass.getContainingFile().getName().endsWith(".java")) {
            return AvailabilityEnum.NOT_JAVA_FILE;
        }
        if (FileUtil.isTestFile(psiClass.getContainingFile())) {
            return AvailabilityEnum.TEST_FILE;
        }
        return checkPsiClass(psiClass);
    }

    /**
     * A method with a body that is neither private nor a constructor, in a supported class.
     */
    public static AvailabilityEnum checkAvailability(PsiMethod psiMethod) {
        if (psiMethod == null) {
            return AvailabilityEnum.NO_METHOD;
        }
        AvailabilityEnum classAvailability = checkAvailability(psiMethod.getContainingClass());
        if (classAvailability != AvailabilityEnum.SUPPORTED) {
            return classAvailability;
        }
        String text = psiMethod.getText();
        if (psiMethod.getContainingClass() != null && psiMethod.getName().equals(psiMethod.getContainingClass().getName())) {
            return AvailabilityEnum.CONSTRUCTOR;
        }
        if (JavaCodeParts.hasModifier(text, "private")) {
            return AvailabilityEnum.PRIVATE_METHOD;
        }
        if (JavaCodeParts.hasModifier(text, "abstract") || !text.contains("{")) {
            return AvailabilityEnum.ABSTRACT_METHOD;
        }
        return AvailabilityEnum.SUPPORTED;
    }

    /**
     * The file or folder of an action: a folder is supported when it lies in Java sources (under
     * "src/main/java") or holds a Java file.
     */
    public static AvailabilityEnum checkAvailability(AnActionEvent event) {
        VirtualFile virtualFile = event.getData(CommonDataKeys.VIRTUAL_FILE);
        if (virtualFile == null) {
            return AvailabilityEnum.NOT_JAVA_FILE;
        }
        if (!virtualFile.isDirectory()) {
            PsiFile psiFile = event.getData(CommonDataKeys.PSI_FILE);
            return checkAvailability(psiFile);
        }
        if ((virtualFile.getPath() + "/").replace('\\', '/').contains("/src/main/java/")) {
            return AvailabilityEnum.SUPPORTED;
        }
        for (VirtualFile child : virtualFile.getChildren()) {
            if ("java".equals(child.getExtension())) {
                return AvailabilityEnum.SUPPORTED;
            }
        }
        return AvailabilityEnum.NOT_JAVA_FILE;
    }

    /**
     * A class (not an interface or annotation) with at least one method to test.
     */
    public static AvailabilityEnum checkPsiClass(PsiClass psiClass) {
        if (psiClass == null) {
            return AvailabilityEnum.NO_CLASS;
        }
        if (psiClass.isInterface() || psiClass.isAnnotationType()) {
            return AvailabilityEnum.INTERFACE_OR_ANNOTATION;
        }
        for (PsiMethod method : psiClass.getMethods()) {
            String text = method.getText();
            if (!JavaCodeParts.hasModifier(text, "private") && !JavaCodeParts.hasModifier(text, "abstract")
                    && text.contains("{") && !method.getName().equals(psiClass.getName())) {
                return AvailabilityEnum.SUPPORTED;
            }
        }
        return AvailabilityEnum.NO_METHOD;
    }

    /**
     * A test file written with PowerMock, EasyMock or JMock, which can be converted to Mockito.
     */
    public static boolean isConvertable(PsiFile psiFile) {
        return psiFile != null && OTHER_MOCK_FRAMEWORK.matcher(psiFile.getText()).find();
    }
}
