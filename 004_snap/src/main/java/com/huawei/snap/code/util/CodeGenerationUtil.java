/*
 * Helpers for code completion that call a canTrigger method on optional language-support services,
 * found by reflection, to get a trigger point. They also read completion settings from the IDE's
 * stored properties, announce the end of generation on the application message bus, and turn
 * failed generation results into warnings. The class and method found by reflection are cached in
 * static fields on first success, so later calls skip the lookup. Lookup or invocation failures
 * give an empty Optional instead of throwing. Edit suggestions depend on an internal build, the
 * policy center and a stored switch.
 */
package com.huawei.snap.code.util;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.code.completions.listener.CodeRegenerationListener;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码生成工具
 */
public class CodeGenerationUtil {
    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(CodeGenerationUtil.class);

    /**
     * Cached ArkTS support class, loaded by name on the first getArkTSTriggerPoint call; it stays
     * null until a load succeeds, so a failed load is tried again next time.
     */
    static Class<?> arkTSLanguageSupportClazz = null;

    /**
     * Cached canTrigger method of the ArkTS class, resolved once and reused by every later call.
     */
    static Method arkTsCanTriggerMethod = null;

    /**
     * Cached OhCpp support class, filled only by initOhCppLanguageSupportClass.
     */
    static Class<?> ohCppLanguageSupportClazz = null;

    /**
     * Cached OhCpp canTrigger method; while it is null, getOhCppTriggerPoint returns an empty
     * result.
     */
    static Method ohCppCanTriggerMethod = null;

    /**
     * Result code for which a localized tip about insufficient resources replaces the server's
     * message.
     */
    private static final String COMPUTING_RESOURCES_INSUFFICIENT_ERROR_CODE = "3";

    private CodeGenerationUtil() {}

    /**
     * 调用canTrigger反射方法
     *
     * @param editor      编辑器
     * @return TriggerPoint
     */
    public static Optional<TriggerPoint> getArkTSTriggerPoint(Editor editor, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger, String newlineSwitch) {
        try {
            if (null == arkTSLanguageSupportClazz) {
                arkTSLanguageSupportClazz = Class.forName("com.huawei.code.spirit.language.ArkTSLanguageSupport");
            }
            if (null == arkTsCanTriggerMethod) {
                arkTsCanTriggerMethod = arkTSLanguageSupportClazz
                        .getMethod("canTrigger", Editor.class, int.class, int.class, boolean.class, String.class);
            }
            // Calls canTrigger on the application-level service instance of the loaded class; the
            // cast is unchecked and relies on the reflected method returning an Optional of
            // TriggerPoint.
            return (Optional<TriggerPoint>) arkTsCanTriggerMethod
                    .invoke(ApplicationManager.getApplication().getService(arkTSLanguageSupportClazz),
                            editor, preLineEndOffset, newLineOffset, proactivelyTrigger, newlineSwitch);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // Any failure is logged and turned into an empty result, including a missing class or
            // method and an exception thrown inside canTrigger (wrapped as
            // InvocationTargetException).
            log.error("Failed to get canTrigger, e={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * 获取鸿蒙C++语言触发点
     */
    public static Optional<TriggerPoint> getOhCppTriggerPoint(
            Editor editor, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger, String newlineSwitch) {
        try {
            // Lazy lookup; if the class or method can't be found, the method field stays null and
            // the next check returns empty.
            initOhCppLanguageSupportClass();
            if (null == ohCppCanTriggerMethod) {
                return Optional.empty();
            }
            return (Optional<TriggerPoint>) ohCppCanTriggerMethod
                    .invoke(ApplicationManager.getApplication().getService(ohCppLanguageSupportClazz),
                            editor, preLineEndOffset, newLineOffset, proactivelyTrigger, newlineSwitch);
        } catch (InvocationTargetException | IllegalAccessException e) {
            // Exceptions raised inside canTrigger arrive wrapped here and are logged at warn
            // level, not error.
            log.warn("Failed to get canTrigger, e={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * 判断是否是完整补块或完整代码段
     *
     * @return true：完整补块或完整代码段 false：行级补全，触发不截断
     */
    public static boolean isCompleteBlockTruncate() {
        // A missing stored value is null, which never equals the disable value, so block
        // completion counts as on by default.
        String enterBlockValue = PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enterBlock");
        return !Objects.equals(enterBlockValue, CommonSwitchEnum.disable.value);
    }

    /**
     * Synchronized so concurrent callers don't run the lazy lookup at the same time; a failed
     * lookup only logs and leaves the fields null for a later retry.
     */
    public static synchronized void initOhCppLanguageSupportClass() {
        try {
            if (null == ohCppLanguageSupportClazz) {
                ohCppLanguageSupportClazz = Class.forName("com.huawei.code.spirit.language.OhCppLanguageSupport");
            }
            if (null == ohCppCanTriggerMethod) {
                ohCppCanTriggerMethod = ohCppLanguageSupportClazz
                        .getMethod("canTrigger", Editor.class, int.class, int.class, boolean.class, String.class);
            }
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            log.warn("Failed to initialize ohcpp language support class, e={}", e.getMessage());
        }
    }

    public static void publishCodeGenerationFinished() {
        MessageBus messageBus = ApplicationManager.getApplication().getMessageBus();
        // The sync publisher delivers generateFinished to every subscriber of the topic on the
        // calling thread before this method returns.
        CodeRegenerationListener codeRegenerationListener = messageBus.syncPublisher(CodeRegenerationListener.TOPIC);
        codeRegenerationListener.generateFinished();
    }

    /**
     * Chooses the message for a result code: success shows nothing, codes marked sensitive show
     * the server message, code 3 shows the localized tip, and other codes show the server message.
     * For example, code 3 with message x shows the tip and ignores x.
     */
    public static void showNotification(Project project, String errorCode, String errorMsg) {
        if (ErrorCode.SUCCESS.getCode().equals(errorCode)) {
            return;
        }
        String display;
        if (ErrorCode.isSensitive(errorCode)) {
            display = errorMsg;
        } else if (COMPUTING_RESOURCES_INSUFFICIENT_ERROR_CODE.equals(errorCode)) {
            display = I18nBundle.message("computing.resources.insufficient.tips");
        } else {
            // A blank server message becomes empty here, so the check below shows no notification.
            display = StringUtils.isNotBlank(errorMsg) ? errorMsg : StringUtils.EMPTY;
        }
        if (StringUtils.isNotBlank(display)) {
            NotificationUtil.warn(project, I18nBundle.message("code.generation.notification.title"), display, null);
        }
    }

    /**
     * 是否支持编辑建议插件
     *
     * @return boolean 是/否
     */
    public static boolean supportEditSuggestion() {
        return PolicyCenterService.supportEditSuggestion();
    }

    /**
     * 编辑建议是否开启（内网功能）
     */
    public static boolean isEditSuggestionEnabled() {
        // Outside internal builds, edit suggestions stay off whatever the stored switch says.
        if (VersionUtil.isInternal()) {
            String isEnabled = PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.nextEditSuggestionEnableSwitch");
            // A blank stored switch counts as enabled, so the feature is on by default once the
            // policy allows it; any value other than true, in any letter case, turns it off.
            return supportEditSuggestion() && (StringUtils.isBlank(isEnabled) || Boolean.parseBoolean(isEnabled));
        }
        return false;
    }

}
