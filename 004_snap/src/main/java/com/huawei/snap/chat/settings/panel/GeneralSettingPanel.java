/*
 * Builds the plugin's general settings form in Swing and keeps it in step with the persisted
 * CodeElfPersistentState singleton. The constructor fills one FormBuilder section by section,
 * skipping some sections when a version or platform check fails, and stores the result in a static
 * panel that getRootPanel returns. reset copies persisted values into the controls, isModified
 * compares the controls with those values, and apply writes them back. apply also sends JSON
 * messages to the chat front ends and can show a notification offering an IDE restart. Every
 * control is a static field, so all instances share one set of widgets and each new construction
 * replaces them.
 */
package com.huawei.snap.chat.settings.panel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.service.ToolkitService;
import com.huawei.codeelf.common.settings.ChatLangOptions;
import com.huawei.codeelf.common.settings.ChooseLangOptions;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.LogLevel;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.gutter.GutterMenuProvider;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.icons.AllIcons;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

/**
 * Implements Disposable so the panel can be the parent of the ComponentValidator that checks the
 * username field.
 */
public class GeneralSettingPanel implements Disposable {
    /**
     * Project used to look up the per-project services: ToolkitService for the file path,
     * ChatMessageManager for front-end messages, and the target of notifications.
     */
    private final Project myProject;
    /**
     * Static, so getRootPanel on any instance returns the form built by the most recent
     * constructor call.
     */
    private static JPanel rootPanel;
    public static final String SHOW_GUTTER_ICON = "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.showGutterIcon";
    public static final String CODE_EXPLAIN = "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain";

    public static final String GENERATE_COMMENT =
            "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment";

    public static final String CODE_DBUG = "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug";

    public static final String UT_GENERATE = "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration";

    public static final String CODE_OPTIMIZE =
            "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize";
    /**
     * Its selected index is stored directly as langSwitchFlag, while initLangOptionsComboBox reads
     * flag 1 as Chinese and 2 as English; the round trip only works while
     * ChooseLangOptions.values() keeps Chinese at index 1 and English at index 2.
     */
    private static ComboBox<ChooseLangOptions> langOptionsComboBox;
    // 对话语言选项框
    private static ComboBox<ChatLangOptions> chatLangOptionsComboBox;
    /**
     * Created only when VersionUtil.enableCodeInterpreter() is true, and otherwise left null;
     * every method that touches it checks the same flag first.
     */
    private static JCheckBox codeInterpreterCheckBox;
    private static JCheckBox reasoningProcessCheckBox;
    private static JCheckBox agentKeepContextCheckBox;
    /**
     * Created only when VersionUtil.isPoc() was true at construction; the user-info methods return
     * early while it is null.
     */
    private static JBTextField userNameText;

    // 会话窗口字体大小选项框
    private static ComboBox<Integer> fontSizeComboBox;
    /**
     * Created only when VersionUtil.isLogEnabled() is true; isLogLevelModified, applyLogLevel and
     * resetLogLevel guard on that same flag before using it.
     */
    private static ComboBox<LogLevel> logLevelOptionsComboBox;
    /**
     * Each JCEF checkbox mirrors one registry* switch in the persisted state, and its visible text
     * is the registry key itself rather than a translated label.
     */
    private static JCheckBox jcefCheckBox;
    private static JCheckBox jcefOsrCheckBox;
    private static JCheckBox jcefCodeMateOsrCheckBox;
    private static JCheckBox jcefGPUCheckBox;
    /**
     * Exists only when the major IDE version is above 223; isModified, applyJcefConfigAndRestart
     * and resetJcefConfig repeat that version check before touching it.
     */
    private static JCheckBox jcefSandBoxCheckBox;
    /**
     * The only sizes the font combo offers; the selected Integer is unboxed to int whenever it is
     * compared or saved.
     */
    private static final Integer[] FONT_SIZE_OPTIONS = new Integer[]{12, 13, 14, 15, 16};
    /**
     * Accepts 0 to 14 characters, each an ASCII letter, digit, underscore or hyphen. For example,
     * "dev_user-1" (10 characters) matches, "dev user" fails on the space, and any 15-character
     * name fails on length.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[\\w-]{0,14}$");
    /**
     * Returns null for valid input, meaning null, empty text or a pattern match, and otherwise an
     * error bound to the given component. applyUserinfo uses the same null result to decide
     * whether to save, so an empty name counts as valid and is saved.
     */
    private static BiFunction<Object, JComponent, ValidationInfo> validationInfoProducer = (value, component) -> {
        if (value == null
                || StringUtil.isEmpty(value.toString())
                || USERNAME_PATTERN.matcher(value.toString()).matches()) {
            return null;
        } else {
            return new ValidationInfo(I18nBundle.message("userinfo.username.invalid.info"), component);
        }
    };

    /**
     * Left null when GutterMenuProvider.isSupported() is false; the reset, apply and isModified
     * wrappers for gutter settings all check for null.
     */
    private static GutterIconConfigurationPanel gutterIconConfigurationPanel;
    /**
     * All four beta checkboxes are always created and loaded, even when initBetaSettingsUI leaves
     * one off the form, so apply and isModified always read every beta switch.
     */
    private static JCheckBox betaCodeDebugCheckBox;
    private static JCheckBox betaCodeOptimizeCheckBox;
    private static JCheckBox betaUtFixCheckBox;
    private static JCheckBox betaHarmonyCheckBox;
    /**
     * Created eagerly, unlike the other controls. The ToolkitService calls made under isHcs
     * therefore always get a field, even when isSupportSingleLogin was false and
     * initUserDefinePathSetting never added it to the form.
     */
    private static JBTextField filePathField = new JBTextField();

    /**
     * Adds sections top to bottom in call order, so reordering these calls reorders the form. The
     * code interpreter, reasoning process, username and file path controls start empty or
     * unselected here and get their persisted values only from reset.
     */
    public GeneralSettingPanel(Project myProject) {
        this.myProject = myProject;
        FormBuilder formBuilder = FormBuilder.createFormBuilder();
        // 设置会话窗口字体大小面板
        initChatFontSizePanel(formBuilder);
        // 代码解释器
        if (VersionUtil.enableCodeInterpreter()) {
            initCodeInterpreterSwitch(formBuilder);
        }

        // 推理过程
        initReasoningProcessSwitch(formBuilder);

        // 设置语言切换面板
        initLangSwitch(formBuilder);

        // 对话语言选择面板
        if (VersionUtil.enableChatPreferredLanguage()) {
            initChatLangSwitch(formBuilder);
        }
        // 初始化Gutter设置面板
        initGutterSettings(formBuilder);

        // 初始化Agent设置面板
        initAgentSettings(formBuilder);

        // 设置用户信息填写面板
        if (VersionUtil.isPoc()) {
            initUserinfoTextField(formBuilder);
        }

        // 日志设置面板
        initLogLevelSetting(formBuilder);

        // 启用OSR离屏渲染
        initOffScreenConfig(formBuilder);

        // Beta功能设置面板
        initBetaSettingsUI(formBuilder);

        // 文件路径设置面板
        if (isSupportSingleLogin()) {
            initUserDefinePathSetting(formBuilder);
        }

        // An empty panel that fills vertically takes up the spare height, which keeps the rows
        // above packed at the top.
        formBuilder.addComponentFillVertically(new JPanel(), 0);
        // Overwrites the static panel that all instances share.
        rootPanel = formBuilder.getPanel();
    }
    private boolean isSupportSingleLogin() {
        // Parses the window config JSON from VersionUtil and needs both VersionUtil.isHcs() and a
        // true isSupportSingleLogin key.
        String windowMateConfig = VersionUtil.getWindowMateConfig();
        JSONObject windowMate = JSON.parseObject(windowMateConfig);
        // getBoolean gives null for a missing key; the isNull check below turns that into false
        // instead of failing when the Boolean is unboxed.
        Boolean isSupportSingleLogin = windowMate.getBoolean("isSupportSingleLogin");
        return VersionUtil.isHcs() && !Objects.isNull(isSupportSingleLogin) && isSupportSingleLogin;
    }
    /**
     * Builds the off-screen rendering section. Each registry switch gets a checkbox preloaded from
     * the persisted state, plus a help icon whose tooltip carries the explanation. The sandbox row
     * is added only above major version 223, which matches the guards in isModified,
     * applyJcefConfigAndRestart and resetJcefConfig.
     */
    private void initOffScreenConfig(FormBuilder formBuilder) {
        // 启用OSR离屏渲染CheckBoX
        jcefCheckBox = initJcefCheckBox("ide.browser.jcef.enabled",
            CodeElfPersistentState.getInstance().registryJcefSwitch);
        JLabel jcefHelpLabel = initHelpTip(I18nBundle.message("ide.browser.jcef"));

        jcefOsrCheckBox = initJcefCheckBox("ide.browser.jcef.osr.enabled",
            CodeElfPersistentState.getInstance().registryJcefOsrSwitch);
        JLabel jcefOsrHelpLabel = initHelpTip(I18nBundle.message(
            "ide.browser.jcef.osr",RegistryUtils.getOsrKeyText()));

        // Both this checkbox's text and its help message take their key from
        // RegistryUtils.getOsrKeyText() instead of a fixed key string.
        jcefCodeMateOsrCheckBox = initJcefCheckBox(RegistryUtils.getOsrKeyText(),
            CodeElfPersistentState.getInstance().registryJcefCodeMateOsrSwitch);
        JLabel jcefCodeMateOsrHelpLabel = initHelpTip(I18nBundle.message(
            "ide.browser.jcef.osr", RegistryUtils.getOsrKeyText()));

        jcefGPUCheckBox = initJcefCheckBox("ide.browser.jcef.gpu.disable",
            CodeElfPersistentState.getInstance().registryJcefGPUSwitch);
        JLabel jcefGPUHelpLabel = initHelpTip(I18nBundle.message("ide.browser.jcef.gpu"));

        JLabel offScreenHelpLabel = new JLabel(I18nBundle.message("off.screen.rendering.help"));
        offScreenHelpLabel.setForeground(JBColor.GRAY);
        offScreenHelpLabel.setBorder(JBUI.Borders.emptyLeft(20));

        // The trailing 5 is FormBuilder's top inset for each row. Each checkbox is passed as the
        // row label and its help icon as the component, so the icon sits to the right of the
        // checkbox.
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("off.screen.rendering.title")),
                5).addComponent(offScreenHelpLabel)
            .addLabeledComponent(
                jcefCheckBox, jcefHelpLabel, 5)
            .addLabeledComponent(
                jcefOsrCheckBox, jcefOsrHelpLabel, 5)
            .addLabeledComponent(
                jcefCodeMateOsrCheckBox, jcefCodeMateOsrHelpLabel, 5)
            .addLabeledComponent(
                jcefGPUCheckBox, jcefGPUHelpLabel, 5);

        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223) {
            jcefSandBoxCheckBox = initJcefCheckBox("ide.browser.jcef.sandbox.enable",
                CodeElfPersistentState.getInstance().registryJcefSandBoxSwitch);
            JLabel jcefSandBoxHelpLabel = initHelpTip(I18nBundle.message("ide.browser.jcef.sandbox"));
            formBuilder.addLabeledComponent(
                    jcefSandBoxCheckBox, jcefSandBoxHelpLabel, 5);
        }

    }



    /**
     * Returns an icon-only label, so the explanation can be seen only as its tooltip.
     */
    @NotNull
    private static JLabel initHelpTip(String I18nText) {
        JLabel jcefHelpLabel = new JLabel(AllIcons.General.ContextHelp);
        jcefHelpLabel.setHorizontalAlignment(SwingConstants.LEFT);
        jcefHelpLabel.setToolTipText(I18nText);
        return jcefHelpLabel;
    }

    /**
     * The first argument becomes the visible checkbox text, which callers pass as a registry key
     * rather than a bundle key; the second argument only sets the starting selection.
     */
    private static JCheckBox initJcefCheckBox(String I18nKey, boolean registryJcefCodeMateOsrSwitch) {
        JCheckBox checkBox = new JCheckBox(I18nKey);
        checkBox.setBorder(JBUI.Borders.emptyLeft(20));
        checkBox.setSelected(registryJcefCodeMateOsrSwitch);
        return checkBox;
    }

    /**
     * 设置聊天窗口字体大小面板设置
     *
     * @param formBuilder formBuilder
     */
    private void initChatFontSizePanel(FormBuilder formBuilder) {
        // This section runs first and opens the chat settings separator. The code interpreter and
        // reasoning rows added next have no separator of their own, so they appear under this one.
        fontSizeComboBox = new ComboBox<Integer>(FONT_SIZE_OPTIONS);
        fontSizeComboBox.setPreferredSize(new Dimension(100, 30));
        JLabel label = new JLabel();
        label.setText(I18nBundle.message("chat.settings.font.size.title"));
        label.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(
                        new TitledSeparator(I18nBundle.message("chat.settings.title")),
                        5)
                .addLabeledComponent(label, fontSizeComboBox);
        // 从持久化数据恢复字体大小
        fontSizeComboBox.setSelectedItem(CodeElfPersistentState.getInstance().fontSize);
    }


    /**
     * 设置代码解释器设置面板
     */
    private void initCodeInterpreterSwitch(FormBuilder formBuilder) {
        // Not loaded here; initCodeInterpreter sets its selection during reset.
        codeInterpreterCheckBox = new JCheckBox(I18nBundle.message("chat.code.interpreter.label.text"));
        codeInterpreterCheckBox.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(codeInterpreterCheckBox, 5);
    }

    /**
     * 设置推理过程的setting
     */
    private void initReasoningProcessSwitch(FormBuilder formBuilder) {
        // Not loaded here; reset sets it from reasoningProcessSwitch.
        reasoningProcessCheckBox = new JCheckBox(I18nBundle.message("chat.reasoning.process.label.text"));
        reasoningProcessCheckBox.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(reasoningProcessCheckBox, 5);
    }

    /**
     * 设置语言切换面板设置
     *
     * @param formBuilder formBuilder
     */
    private void initLangSwitch(FormBuilder formBuilder) {
        // Items appear in enum declaration order, and that order is the index applyLangSwitch
        // saves as langSwitchFlag.
        langOptionsComboBox = new ComboBox<ChooseLangOptions>(ChooseLangOptions.values());
        langOptionsComboBox.setPreferredSize(new Dimension(100, 30));
        JLabel label = new JLabel();
        label.setText(I18nBundle.message("language.switch.title"));
        label.setBorder(JBUI.Borders.emptyLeft(20));

        JLabel descriptionLabel = new JLabel(I18nBundle.message("display.language.switch.description"));
        descriptionLabel.setForeground(JBColor.GRAY);
        descriptionLabel.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("language.switch.description")),
                        5)
                .addLabeledComponent(label, langOptionsComboBox)
                .addComponent(descriptionLabel);

        // 从持久化数据恢复语言选择
        initLangOptionsComboBox();
    }

    /**
     * 设置对话语言面板设置
     *
     * @param formBuilder formBuilder
     */
    private void initChatLangSwitch(FormBuilder formBuilder) {
        chatLangOptionsComboBox = new ComboBox<ChatLangOptions>(ChatLangOptions.getChatLangOptions());
        chatLangOptionsComboBox.setPreferredSize(new Dimension(100, 30));
        JLabel label = new JLabel();
        label.setText(I18nBundle.message("chat.language.switch.title"));
        label.setBorder(JBUI.Borders.emptyLeft(20));

        JLabel descriptionLabel = new JLabel(I18nBundle.message("chat.language.switch.description"));
        descriptionLabel.setForeground(JBColor.GRAY);
        descriptionLabel.setBorder(JBUI.Borders.emptyLeft(20));
        // No separator of its own: these rows sit under the language section that initLangSwitch
        // adds, and the constructor always calls that just before this method.
        formBuilder.addLabeledComponent(label, chatLangOptionsComboBox)
                .addComponent(descriptionLabel);

        // 从持久化数据恢复对话语言选择
        chatLangOptionsComboBox.setSelectedItem(
            ChatLangOptions.fromLocale(CodeElfPersistentState.getInstance().chatLangSwitchFlag));
    }

    /**
     * 设置gutter设置面板
     *
     * @param formBuilder formBuilder
     */
    private void initGutterSettings(FormBuilder formBuilder) {
        // When gutter menus are unsupported, nothing is added and the field stays null.
        if (!GutterMenuProvider.isSupported()) {
            return;
        }
        gutterIconConfigurationPanel = new GutterIconConfigurationPanel();
        formBuilder.addComponent(
                new TitledSeparator(I18nBundle.message("gutter.icon.settings")),
                5
        ).addComponent(gutterIconConfigurationPanel.getComponent());

    }

    /**
     * Builds the agent section and then loads keepContext into the checkbox at once; reset calls
     * the no-argument overload again to reload it.
     */
    private void initAgentSettings(FormBuilder formBuilder) {
        agentKeepContextCheckBox = new JCheckBox(I18nBundle.message("settings.agent.keep.context"));
        agentKeepContextCheckBox.setBorder(JBUI.Borders.emptyLeft(20));

        JLabel descriptionLabel = new JLabel(I18nBundle.message("settings.agent.keep.context.description"));
        descriptionLabel.setForeground(JBColor.GRAY);
        descriptionLabel.setBorder(JBUI.Borders.emptyLeft(20));

        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("settings.agent")),
                5)
            .addComponent(agentKeepContextCheckBox, 5)
            .addComponent(descriptionLabel);

        initAgentSettings();
    }

    /**
     * Shared by the construction path and reset, so both load the checkbox the same way.
     */
    private void initAgentSettings() {
        agentKeepContextCheckBox.setSelected(CodeElfPersistentState.getInstance().keepContext);
    }

    /**
     * 用户信息输入框
     *
     * @param formBuilder formBuilder
     */
    private void initUserinfoTextField(FormBuilder formBuilder) {
        // The text is not filled here; initUserinfo sets it during reset. The validator below uses
        // this panel as its Disposable parent, so it lasts as long as the panel. Its popup alone
        // does not block saving, which is why applyUserinfo runs the same producer again.
        userNameText = new JBTextField();
        userNameText.setColumns(36);

        JLabel usernameTooltipLabel = new JLabel(I18nBundle.message("userinfo.username.tooltip"));
        usernameTooltipLabel.setForeground(JBColor.GRAY);
        usernameTooltipLabel.setBorder(JBUI.Borders.emptyLeft(25));

        JBLabel usernameLabel = new JBLabel(I18nBundle.message("userinfo.username.title"));
        usernameLabel.setBorder(JBUI.Borders.emptyLeft(20));

        // The arguments 1 and false mean a top inset of 1 and the label placed beside the field
        // rather than above it.
        formBuilder.addComponent(
                        new TitledSeparator(I18nBundle.message("userinfo.separator.description")),
                        5)
                .addLabeledComponent(usernameLabel, userNameText, 1, false)
                .addComponent(usernameTooltipLabel);

        // ComponentValidator 主要用于输入验证工具提示弹出
        // withValidator() 添加校验逻辑：按需返回校验错误文本
        // installOn(userNameText) 关联校验器与 userNameText 文本框
        // andRegisterOnDocumentListener(userNameText) 针对文本框注册 Document 监听事件
        new ComponentValidator(this)
                .withValidator(() -> validationInfoProducer.apply(userNameText.getText(), userNameText))
                .installOn(userNameText)
                .andRegisterOnDocumentListener(userNameText);
    }

    /**
     * 设置日志级别面板
     *
     * @param formBuilder formBuilder
     */
    private void initLogLevelSetting(FormBuilder formBuilder) {
        // Without logging enabled, the combo is never created and the field stays null.
        if (!VersionUtil.isLogEnabled()) {
            return;
        }

        JLabel label = new JLabel();
        label.setText(I18nBundle.message("log.level.label"));
        label.setBorder(JBUI.Borders.emptyLeft(20));
        logLevelOptionsComboBox = new ComboBox<LogLevel>(LogLevel.values());
        logLevelOptionsComboBox.setPreferredSize(new Dimension(100, 30));
        // LogLevel.getByName maps the stored level string back to an enum item for selection.
        logLevelOptionsComboBox.setSelectedItem(LogLevel.getByName(
                CodeElfPersistentState.getInstance().logLevel));

        JLabel descriptionLabel = new JLabel(I18nBundle.message("log.level.tips"));
        descriptionLabel.setForeground(JBColor.GRAY);
        descriptionLabel.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("log.setting.title")),
                        5)
                .addLabeledComponent(label, logLevelOptionsComboBox)
                .addComponent(descriptionLabel);
    }

    /**
     * Adds only the label and the field; the field's content comes from
     * ToolkitService.initFilePath, which reset calls under isHcs.
     */
    private void initUserDefinePathSetting(FormBuilder formBuilder) {
        JLabel label = new JLabel();
        label.setText(I18nBundle.message("psbc.file.path"));
        label.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("psbs.setting.title")),
            5)
            .addLabeledComponent(label, filePathField);
    }

    private boolean isLogLevelModified() {
        if (!VersionUtil.isLogEnabled()) {
            return false;
        }
        // A null selection counts as unchanged. Otherwise the selected item's level string is
        // compared with the persisted logLevel string.
        LogLevel logLevel = (LogLevel)logLevelOptionsComboBox.getSelectedItem();
        return !Objects.isNull(logLevel)
                && !CodeElfPersistentState.getInstance().logLevel.equals(logLevel.getLevel());
    }

    private boolean isFilePathModified () {
        if (VersionUtil.isHcs()) {
            // The comparison is left to this project's ToolkitService; outside isHcs the method
            // reports no change.
            ToolkitService toolkitService = ToolkitService.getInstance(myProject);
            return toolkitService.isFilePathModified(filePathField);
        }
        return false;
    }

    /**
     * 保存日志格式
     */
    private void applyLogLevel() {
        // Saves the level, applies it to the logger through LogConfigUtil, and then tells this
        // project's chat front end whether debug logging is on.
        if (!VersionUtil.isLogEnabled()) {
            return;
        }
        if (Objects.isNull(logLevelOptionsComboBox.getSelectedItem())) {
            return;
        }
        LogLevel logLevel = (LogLevel) logLevelOptionsComboBox.getSelectedItem();
        CodeElfPersistentState.getInstance().logLevel = logLevel.getLevel();
        LogConfigUtil.setLoggerLevel(logLevel);

        // 发送日志开关状态到前端
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_LOGGER_STATUS.getType());
        // The value is the string "true" only when the chosen level equals DEBUG's level string.
        // For example, choosing DEBUG sends "true" and any other level sends "false".
        chatMessage.setValue(LogLevel.DEBUG.getLevel().equals(logLevel.getLevel())
                ? "true"
                : "false");
        // Sent only to this panel's project, whereas applyFontSize sends to every open project.
        ChatMessageManager.getInstance(myProject)
                .sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 重置日志格式
     */
    private void resetLogLevel() {
        // Does nothing when logging is disabled, because the combo was never built.
        if (!VersionUtil.isLogEnabled()) {
            return;
        }
        logLevelOptionsComboBox.setSelectedItem(LogLevel.getByName(
                CodeElfPersistentState.getInstance().logLevel));
    }

    /**
     * 从持久化数据恢复用户信息
     */
    private void initUserinfo() {
        // Stays silent when the POC user section was not built.
        if (userNameText == null) {
            return;
        }
        userNameText.setText(CodeElfPersistentState.getInstance().username);
    }

    /**
     * 保存用户信息
     */
    private void applyUserinfo() {
        if (userNameText == null) {
            return;
        }
        String userName = userNameText.getText();
        // Saves only when the producer returns null. An invalid name is dropped without an error,
        // so isUserinfoModified keeps reporting a change until the text is corrected or reset.
        if (validationInfoProducer.apply(userName, userNameText) == null) {
            CodeElfPersistentState.getInstance().username = userName;
            LoginService.getInstance().isLogin();
        }
    }

    /**
     * 用户信息是否被修改过
     */
    private boolean isUserinfoModified() {
        if (userNameText == null) {
            return false;
        }
        // Compares the text exactly, so even trailing spaces count as a change.
        return !CodeElfPersistentState.getInstance().username.equals(userNameText.getText());
    }

    private boolean isFontSizeModified() {
        // No selection counts as unchanged.
        if (Objects.isNull(fontSizeComboBox.getSelectedItem())) {
            return false;
        }
        // Unboxes the Integer selection so the comparison is by value and not by object identity.
        // For example, stored 14 against selected 16 reports a change.
        return CodeElfPersistentState.getInstance().fontSize != (int) fontSizeComboBox.getSelectedItem();
    }

    private boolean isChatLangSwitchModified() {
        // The combo is null when the chat language section was skipped; in that case, and when
        // nothing is selected, no change is reported.
        if (Objects.isNull(chatLangOptionsComboBox)) {
            return false;
        }
        if (Objects.isNull(chatLangOptionsComboBox.getSelectedItem())) {
            return false;
        }
        ChatLangOptions chatLangChoose = (ChatLangOptions) chatLangOptionsComboBox.getSelectedItem();
        // Compares the option's locale string with the stored chatLangSwitchFlag string.
        return !CodeElfPersistentState.getInstance().chatLangSwitchFlag.equals(chatLangChoose.getLocale());
    }
    /**
     * 从持久化数据恢复代码解释器设置信息
     */
    private static void initCodeInterpreter() {
        // The flag check keeps this static method away from a checkbox that was never created.
        if (!VersionUtil.enableCodeInterpreter()) {
            return;
        }
        codeInterpreterCheckBox.setSelected(CodeElfPersistentState.getInstance().codeInterpreterSwitch);
    }

    private void initFilePath() {
        // ToolkitService fills the field for this project; reset calls this only under isHcs.
        ToolkitService toolkitService = ToolkitService.getInstance(myProject);
        toolkitService.initFilePath(filePathField);
    }

    private void applyCodeInterpreter() {
        // Uses the same guard as the constructor, so it never reaches a null checkbox.
        if (!VersionUtil.enableCodeInterpreter()) {
            return;
        }
        CodeElfPersistentState.getInstance().codeInterpreterSwitch = codeInterpreterCheckBox.isSelected();
    }

    /**
     * 代码解释器是否被修改过
     */
    private boolean isCodeInterpreterModified() {
        if (!VersionUtil.enableCodeInterpreter()) {
            return false;
        }
        return CodeElfPersistentState.getInstance().codeInterpreterSwitch != codeInterpreterCheckBox.isSelected();
    }

    /**
     * 推理过程设置是否被修改过
     */
    private boolean isReasoningProcessModified() {
        // Needs no guard, because the reasoning checkbox is built in every configuration.
        return CodeElfPersistentState.getInstance().reasoningProcessSwitch != reasoningProcessCheckBox.isSelected();
    }


    public JComponent getRootPanel() {
        // Returns the static panel, which means the form of the most recently constructed
        // instance.
        return rootPanel;
    }


    public boolean isModified() {
        // The sandbox result is computed first because its checkbox exists only above version 223.
        Boolean isModified = false;
        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223) {
            isModified = CodeElfPersistentState.getInstance().registryJcefSandBoxSwitch != jcefSandBoxCheckBox.isSelected();
        }

        // ORs the checks of every section. Language is compared by selected index against
        // langSwitchFlag, the same value applyLangSwitch stores; the checks that follow handle
        // their own null or disabled controls.
        return isModified ||
                CodeElfPersistentState.getInstance().langSwitchFlag != langOptionsComboBox.getSelectedIndex()
                || isChatLangSwitchModified()
                || isUserinfoModified()
                || isGutterSettingsModified()
                || isFontSizeModified()
                || isCodeInterpreterModified()
                || isReasoningProcessModified()
                || isJcefModified()
                || isLogLevelModified()
                || isBetaSettingsModified()
                || isFilePathModified()
                || isAgentSettingsModified();
    }

    private boolean isJcefModified() {
        // Covers the four JCEF checkboxes that are always built; the sandbox checkbox is checked
        // in isModified.
        return CodeElfPersistentState.getInstance().registryJcefSwitch != jcefCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().registryJcefOsrSwitch != jcefOsrCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().registryJcefCodeMateOsrSwitch != jcefCodeMateOsrCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().registryJcefGPUSwitch != jcefGPUCheckBox.isSelected();
    }


    public void apply() {
        // Each apply helper decides for itself whether to write, so apply does not consult
        // isModified first. applyJcefConfigAndRestart compares against the old persisted JCEF
        // values and then stores the new ones itself, and the file path is handed to
        // ToolkitService only under isHcs.
        applyLangSwitch();
        applyChatLangSwitch();
        applyFontSize();
        applyUserinfo();
        applyLogLevel();
        applyGutterSettings();
        applyBetaSettings();
        applyCodeInterpreter();
        applyPluginConfigSetting();
        applyJcefConfigAndRestart();
        if (VersionUtil.isHcs()) {
            ToolkitService toolkitService = ToolkitService.getInstance(myProject);
            toolkitService.setHcsFilePath(filePathField);
        }
    }

    private void applyJcefConfigAndRestart() {
        // The notification is shown before the four setters run, because this comparison reads the
        // old persisted values. Clicking its action calls Application.restart().
        if (CodeElfPersistentState.getInstance().registryJcefSwitch != jcefCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().registryJcefOsrSwitch != jcefOsrCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().registryJcefCodeMateOsrSwitch != jcefCodeMateOsrCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().registryJcefGPUSwitch != jcefGPUCheckBox.isSelected()) {

            NotificationUtil.info(
                    myProject,
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("jcef.registry.change.info.restart"),
                    new NotificationAction(I18nBundle.message("notify.restart.title")) {
                        @Override
                        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                            ApplicationManager.getApplication().restart();
                        }
                    }
            );

            CodeElfPersistentState.getInstance().setRegistryJcefSwitch(jcefCheckBox.isSelected());
            CodeElfPersistentState.getInstance().setRegistryJcefOsrSwitch(jcefOsrCheckBox.isSelected());
            CodeElfPersistentState.getInstance().setRegistryJcefCodeMateOsrSwitch(jcefCodeMateOsrCheckBox.isSelected());
            CodeElfPersistentState.getInstance().setRegistryJcefGPUSwitch(jcefGPUCheckBox.isSelected());
        }

        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223) {

            // Compared before the setter below, so restartIde runs only on a real change, while
            // the setter runs either way.
            if (CodeElfPersistentState.getInstance().registryJcefSandBoxSwitch != jcefSandBoxCheckBox.isSelected()) {
                restartIde();
            }
            CodeElfPersistentState.getInstance().setRegistryJcefSandBoxSwitch(jcefSandBoxCheckBox.isSelected());
        }
    }

    /**
     * Shows the same restart notification as the JCEF block; the IDE restarts only if the user
     * clicks the action.
     */
    private void restartIde() {
        NotificationUtil.info(
                myProject,
                PluginInfoUtils.getPluginName(),
                I18nBundle.message("jcef.registry.change.info.restart"),
                new NotificationAction(I18nBundle.message("notify.restart.title")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        ApplicationManager.getApplication().restart();
                    }
                }
        );
    }

    public void reset() {
        // Copies persisted values back into every built control. The helpers guard the controls
        // that may be missing: user name, chat language, gutter, log level and code interpreter.
        // Font size and reasoning are set directly because those controls always exist.
        initLangOptionsComboBox();
        initUserinfo();
        initChatLangOptions();
        resetGutterSettings();
        initBetaSettings();
        fontSizeComboBox.setSelectedItem(CodeElfPersistentState.getInstance().fontSize);
        initCodeInterpreter();
        reasoningProcessCheckBox.setSelected(CodeElfPersistentState.getInstance().reasoningProcessSwitch);
        resetLogLevel();
        if (VersionUtil.isHcs()) {
            initFilePath();
        }
        resetJcefConfig();
        initAgentSettings();
    }

    private void resetJcefConfig() {
        // Reloads the four JCEF checkboxes that are always present; the sandbox checkbox is
        // reloaded only under the same version check that created it.
        jcefCheckBox.setSelected(CodeElfPersistentState.getInstance().registryJcefSwitch);
        jcefOsrCheckBox.setSelected(CodeElfPersistentState.getInstance().registryJcefOsrSwitch);
        jcefCodeMateOsrCheckBox.setSelected(CodeElfPersistentState.getInstance().registryJcefCodeMateOsrSwitch);
        jcefGPUCheckBox.setSelected(CodeElfPersistentState.getInstance().registryJcefGPUSwitch);
        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223) {
            jcefSandBoxCheckBox.setSelected(CodeElfPersistentState.getInstance().registryJcefSandBoxSwitch);
        }
    }

    @Override
    public void dispose() {

    }

    /**
     * 重置 gutter 设置
     */
    private void resetGutterSettings() {
        // Skipped when gutter settings were never built.
        if (gutterIconConfigurationPanel != null) {
            gutterIconConfigurationPanel.reset();
        }
    }

    /**
     * 初始化语言下拉框
     */
    private void initLangOptionsComboBox() {
        // A flag of 1 selects Chinese and 2 selects English; 0, negative values or any other value
        // fall back to Auto.
        int langSwitchFlag = CodeElfPersistentState.getInstance().langSwitchFlag;
        if (langSwitchFlag == 1) {
            langOptionsComboBox.setSelectedItem(ChooseLangOptions.Chinese);
        } else if (langSwitchFlag == 2) {
            langOptionsComboBox.setSelectedItem(ChooseLangOptions.English);
        } else {
            langOptionsComboBox.setSelectedItem(ChooseLangOptions.Auto);
        }
    }

    /**
     * 保存语言选择
     */
    private void applyLangSwitch() {
        // The notification appears only when the index differs from the stored flag. The combo
        // index itself is stored, so picking the item at index 2 saves 2, which
        // initLangOptionsComboBox later reads as English.
        if (CodeElfPersistentState.getInstance().langSwitchFlag != langOptionsComboBox.getSelectedIndex()) {
            CodeElfPersistentState.getInstance().langSwitchFlag = langOptionsComboBox.getSelectedIndex();
            // 弹出语言修改提示信息，并提供“重启”操作按钮
            NotificationUtil.info(
                    myProject,
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("language.change.info.restart"),
                    new NotificationAction(I18nBundle.message("notify.restart.title")) {
                        @Override
                        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                            ApplicationManager.getApplication().restart();
                        }
                    }
            );
        }
    }

    private void applyChatLangSwitch() {
        // Does nothing when the chat language section was skipped or nothing is selected.
        if (Objects.isNull(chatLangOptionsComboBox) || Objects.isNull(chatLangOptionsComboBox.getSelectedItem())) {
            return;
        }

        ChatLangOptions chatLangChoose = (ChatLangOptions) chatLangOptionsComboBox.getSelectedItem();
        // Stores the option's locale string, which initChatLangOptions turns back into an option
        // through ChatLangOptions.fromLocale.
        CodeElfPersistentState.getInstance().chatLangSwitchFlag = chatLangChoose.getLocale();
    }

    private void initChatLangOptions() {
        // Skipped when the chat language combo was never created.
        if (Objects.isNull(chatLangOptionsComboBox)) {
            return;
        }
        chatLangOptionsComboBox.setSelectedItem(ChatLangOptions.fromLocale(
            CodeElfPersistentState.getInstance().chatLangSwitchFlag));
    }

    private void applyFontSize() {
        // A missing selection skips the save and the messages.
        if (Objects.isNull(fontSizeComboBox.getSelectedItem())) {
            return;
        }
        int fontSize = (int) fontSizeComboBox.getSelectedItem();
        // 保存字体修改
        if (CodeElfPersistentState.getInstance().fontSize != fontSize) {
            CodeElfPersistentState.getInstance().fontSize = fontSize;
            // 当字体发生修改时， 发送字体大小修改的请求到 AI 模型的前端页面进行修改

            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.FONT_SIZE_CHANGE.getType());
            chatMessage.put("value", CodeElfPersistentState.getInstance().fontSize);
            String jsonMessage = JSON.toJSONString(chatMessage);
            // 发送全局信息 同时发送给主界面和Inline
            Project[] projects = ProjectManager.getInstance().getOpenProjects();
            for (Project project : projects) {
                ChatMessageManager.getInstance(project).sendChatMessage(jsonMessage,
                        false, false);
                // 向 inline 发送修改字体大小的消息
                InlineChatService.getInstance(project)
                        .getPanel()
                        .postRawMessage(jsonMessage);
            }
        }
    }

    /**
     * Builds the beta section. Each checkbox is added only when its platform check passes, but all
     * four are loaded regardless.
     */
    private void initBetaSettingsUI(FormBuilder formBuilder) {
        JLabel descriptionLabel = new JLabel(I18nBundle.message("beta.feature.settings.description"));
        descriptionLabel.setForeground(JBColor.GRAY);
        descriptionLabel.setBorder(JBUI.Borders.emptyLeft(20));

        betaCodeDebugCheckBox = new JCheckBox(I18nBundle.message("beta.code.debug.enable"));
        betaCodeDebugCheckBox.setBorder(JBUI.Borders.emptyLeft(20));

        betaCodeOptimizeCheckBox = new JCheckBox(I18nBundle.message("beta.code.optimize.enable"));
        betaCodeOptimizeCheckBox.setBorder(JBUI.Borders.emptyLeft(20));

        betaUtFixCheckBox = new JCheckBox(I18nBundle.message("beta.ut.fix.enable"));
        betaUtFixCheckBox.setBorder(JBUI.Borders.emptyLeft(20));

        betaHarmonyCheckBox = new JCheckBox(I18nBundle.message("beta.harmony.enable"));
        betaHarmonyCheckBox.setBorder(JBUI.Borders.emptyLeft(20));

        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("beta.feature.settings")),
                        5)
                .addComponent(descriptionLabel);
        if (DebugCodeAction.isSupport()) {
            formBuilder.addComponent(betaCodeDebugCheckBox, 5);
        }

        // This holds whenever isHc() is true, or when it is false and the IDE is not a DevEco
        // version; so only a DevEco IDE for which isHc() is false leaves this checkbox off the
        // form.
        if ((!VersionUtil.isHc() && !PluginInfoUtils.isDevEcoVersion())
                || VersionUtil.isHc()) {
            formBuilder.addComponent(betaCodeOptimizeCheckBox, 5);
        }

        if (PluginInfoUtils.isIDEAVersion()) {
            formBuilder.addComponent(betaUtFixCheckBox, 5);
        }

        if (PluginInfoUtils.supportHarmony()) {
            formBuilder.addComponent(betaHarmonyCheckBox, 5);
        }

        // Loads all four beta checkboxes, including any that were not added to the form.
        initBetaSettings();
    }

    /**
     * Shared by construction and reset; the four checkboxes always exist, so no null checks are
     * needed.
     */
    private void initBetaSettings() {
        betaCodeDebugCheckBox.setSelected(CodeElfPersistentState.getInstance().betaCodeDebugSwitch);
        betaCodeOptimizeCheckBox.setSelected(CodeElfPersistentState.getInstance().betaCodeOptimizeSwitch);
        betaUtFixCheckBox.setSelected(CodeElfPersistentState.getInstance().betaUtFixSwitch);
        betaHarmonyCheckBox.setSelected(CodeElfPersistentState.getInstance().betaHarmonySwitch);
    }

    private boolean isBetaSettingsModified() {
        // Hidden checkboxes keep the values loaded from the state, so they never report a change
        // by themselves.
        return betaCodeDebugCheckBox.isSelected() != CodeElfPersistentState.getInstance().betaCodeDebugSwitch
                || betaCodeOptimizeCheckBox.isSelected() != CodeElfPersistentState.getInstance().betaCodeOptimizeSwitch
                || betaUtFixCheckBox.isSelected() != CodeElfPersistentState.getInstance().betaUtFixSwitch
                || betaHarmonyCheckBox.isSelected() != CodeElfPersistentState.getInstance().betaHarmonySwitch;
    }

    private void applyBetaSettings() {
        // Writes all four switches whether or not their checkboxes are on the form; hidden ones
        // write back the value they were loaded with.
        CodeElfPersistentState.getInstance().betaCodeDebugSwitch = betaCodeDebugCheckBox.isSelected();
        CodeElfPersistentState.getInstance().betaCodeOptimizeSwitch = betaCodeOptimizeCheckBox.isSelected();
        CodeElfPersistentState.getInstance().betaUtFixSwitch = betaUtFixCheckBox.isSelected();
        CodeElfPersistentState.getInstance().betaHarmonySwitch = betaHarmonyCheckBox.isSelected();
    }

    private void applyGutterSettings() {
        // Skipped when gutter settings were never built.
        if (gutterIconConfigurationPanel != null) {
            gutterIconConfigurationPanel.apply();
        }
    }

    private void applyPluginConfigSetting() {
        // Saves both switches first and then sends a CHANGE_PLUGIN_CONFIG_STATUS message. Its
        // value is the JSON string of getPluginConfigChange(), so that JSON ends up encoded a
        // second time inside the outer message. The message goes to this project only and is sent
        // on every apply, whether anything changed or not.
        CodeElfPersistentState.getInstance().reasoningProcessSwitch = reasoningProcessCheckBox.isSelected();

        CodeElfPersistentState.getInstance().keepContext = agentKeepContextCheckBox.isSelected();

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.CHANGE_PLUGIN_CONFIG_STATUS.getType());
        chatMessage.setValue(JSON.toJSONString(
            ChatMessageManager.getInstance(myProject).getPluginConfigChange()));
        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage),
            false, false);
    }

    private boolean isAgentSettingsModified() {
        // Parses as (checkbox != null) && (selected != keepContext) because != binds tighter than
        // &&, so a missing checkbox counts as unchanged.
        return agentKeepContextCheckBox != null && agentKeepContextCheckBox.isSelected()
            != CodeElfPersistentState.getInstance().keepContext;

    }

    /**
     * 检查 gutter 设置是否被修改
     */
    private boolean isGutterSettingsModified() {
        // A null panel, meaning gutter menus are unsupported, reports no change.
        return gutterIconConfigurationPanel != null && gutterIconConfigurationPanel.isModified();
    }
}
