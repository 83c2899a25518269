/*
 * Builds the code-completion settings form and keeps its controls in step with IDE-wide string
 * properties read and written through PropertiesComponent. The constructor first writes defaults
 * for keys that hold no value, then loads each control from storage, wires listeners that link
 * dependent controls, and lays out rows with FormBuilder, adding the RAG, post-processing and
 * language sections only on certain IDE products or builds. isModified compares the controls with
 * their stored strings, apply writes them back and then refreshes project status widgets and the
 * context cache service, and reset reloads them. Many controls are static, so every instance
 * shares them and each new instance re-initializes them.
 */
package com.huawei.snap.code.ui.settings;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.CodeGenerationConstants;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.codecore.preprocessing.xl.XlContextType;
import com.huawei.localcore.common.xl.XlCacheSwitch;
import com.huawei.snap.chat.statusbar.StatusWidget;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.ui.settings.panel.RagConfigurationPanel;
import com.huawei.snap.code.ui.settings.tree.CodeLanguageCheckTree;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.intellij.icons.AllIcons;
import com.intellij.ide.plugins.newui.ListPluginComponent;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TitledSeparator;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SettingsPanel
 */
public class SettingsPanel {
    /**
     * Used only by the language search listener, to log a failed document read.
     */
    private static final Logger log = LoggerFactory.getLogger(SettingsPanel.class);
    /**
     * Code prompt
     */
    public static final String CODE_PROMPT = "com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt";

    /**
     * Model name
     */
    public static final String MODEL = "com.huawei.code.spirit.ui.settings.SettingsPanel.bigmodel";

    /**
     * Newline trigger switch
     */
    public static final String NEWLINE = CommonBundle.message("settings.newline.key");

    /**
     * Property key for the auto-enter-block switch. initAutoEnterBlockCheckBox and reset read it
     * into autoEnterBlockCheckBox, and apply writes it back.
     */
    public static final String ENTER_BLOCK = "com.huawei.code.spirit.ui.settings.SettingsPanel.enterBlock";

    /**
     * Model Level Line
     */
    public static final String MODELLEVEL = "com.huawei.code.spirit.ui.settings.SettingsPanel.choosemodelline";

    /**
     * Model Level Function
     */
    public static final String MODELLEVELF = "com.huawei.code.spirit.ui.settings.SettingsPanel.choosemodelfunction";

    /**
     * Model Level
     */
    public static final String MODELLEVELATUO = CommonBundle.message("settings.modellevel.key");

    /**
     * Model Level Residence Time
     */
    public static final String RESIDENCETIME = "com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime";

    /**
     * Model Level Debounce Time Min
     */
    public static final String DEBOUNCETIMEMIN = "com.huawei.code.spirit.ui.settings.SettingsPanel.debouncetimemin";

    /**
     * Third Party API Search
     */
    public static final String THIRDPARTYAPISEARCH = "com.huawei.code.spirit.ui.settings.SettingsPanel.thirdpartyapisearch";

    // 本地项目检索开关
    public static final String LOCAL_PROJECT_RETRIEVAL = "com.huawei.code.spirit.ui.settings.SettingsPanel.localProjectRetrieval";

    // 开源检索开关
    public static final String OPEN_SOURCE_RETRIEVAL = "com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval";


    /**
     * 搜索改写开关
     */
    public static final String QUERYREFINEMENTKEY = "com.huawei.code.spirit.ui.settings.SettingsPanel.searchqueryrefinement";

    /**
     * The constructor seeds this key with EnablePromptEnhance.enable when no value is stored.
     */
    public static final String ENABLEPROMPTENHANCEMENT = "com.huawei.code.spirit.ui.settings.SettingsPanel.enablepromptenhancement";

    /**
     * Auto-fix key, seeded to disable. It is edited through codeFixCheckBox, which the form shows
     * only in IDEA.
     */
    public static final String ENABLEAUTOFIX = "com.huawei.code.spirit.ui.settings.SettingsPanel.enableautofix";

    /**
     * Reformat-before key, seeded to disable like the reformat-after key below. Each pairs with
     * its own checkbox, shown in the post-processing section.
     */
    public static final String ENABLEAUTOREFORMATBEFORE = "com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatbefore";

    public static final String ENABLEAUTOREFORMATAFTER = "com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatafter";

    /**
     * Shared prefix for the five context-source keys below. Each key is this prefix followed by an
     * XlContextType value, so changing the prefix renames all five stored properties at once, and
     * values stored under the old names are no longer found.
     */
    public static final String ENABLEXLCONTEXTPROPERTYPREFIX = "com.huawei.code.spirit.ui.settings.SettingsPanel.enable";

    public static final String ENABLECONTEXTINDEPENDENCY =
        ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINDEPENDENCY.value;

    public static final String ENABLECONTEXTINOTHERWINDOW =
        ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINOTHERWINDOW.value;

    public static final String ENABLECONTEXTINOPENED =
        ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINOPENED.value;

    public static final String ENABLECONTEXTINEDITED =
        ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINEDITED.value;

    public static final String ENABLECONTEXTINGITHISTORY =
        ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINGITHISTORY.value;

    /**
     * The five context-source keys, in declaration order. This is a public static ArrayList, so a
     * change made through it is seen by every reader.
     */
    public static final List<String> xlContextTypeKeys = new ArrayList<>(
        Arrays.asList(ENABLECONTEXTINDEPENDENCY, ENABLECONTEXTINOTHERWINDOW, ENABLECONTEXTINOPENED, ENABLECONTEXTINEDITED,
            ENABLECONTEXTINGITHISTORY));

    /**
     * Master do-not-disturb switch. initNoDisturbModel seeds it to enable when empty and ties it
     * to the three switches that follow.
     */
    public static final String DO_NOT_DISTURB_MODE = "com.huawei.code.spirit.ui.settings.SettingsPanel.noDisturbMode";

    public static final String ADD_TO_CHAT_OVERLAY =
        "com.huawei.code.spirit.ui.settings.SettingsPanel.addToChatOverlaySwitch";

    public static final String CODE_GEN_TOOLBAR =
        "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch";

    /**
     * Context cache key, seeded to enable when empty. apply stores the checkbox state under this
     * key and also passes it to XlCacheSwitch.
     */
    public static final String Xl_CACHE_ENABLE =
        "com.huawei.code.spirit.ui.settings.SettingsPanel.XlContextEnableSwitch";

    public static final String CODE_GEN_SHORTCUTS =
        "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenShortKeyTipsSwitch";

    /**
     * Code generation switch, seeded to disable. The constructor reads it through a literal string
     * equal to this value.
     */
    public static final String CODE_GEN_ENABLE = "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch";

    public static final String NEXT_EDIT_SUGGESTION_ENABLE =
        "com.huawei.code.spirit.ui.settings.SettingsPanel.nextEditSuggestionEnableSwitch";

    /**
     * Upper bound of the pause-trigger spinner, also quoted in its tooltip. It is 3000 in internal
     * builds and 1000 otherwise, and it is fixed when the class loads.
     */
    private static final int DEBOUNCE_SINGLE_MAX = VersionUtil.isInternal() ? 3000 : 1000;

    private static final int DEBOUNCE_SINGLE_MIN = 75;

    /**
     * Step of the pause-trigger spinner. From the default 75 the spinner moves to 100, then 125,
     * and so on.
     */
    private static final int DEBOUNCE_SINGLE_STEP = 25;

    /**
     * Start value and also the lowest value of the pause-trigger spinner. The constructor seeds
     * the key with it when empty, and reset passes it to getInt as the fallback.
     */
    public static final int DEBOUNCE_SINGLE_DEFAULT = 75;

    /**
     * Knowledge-only switch key, seeded to disable when empty.
     */
    public static final String QUERY_KNOWLEDGE_ONLY =
        "com.huawei.code.spirit.ui.settings.SettingsPanel.queryKnowledgeOnlySwitch";

    /**
     * Upper bound of the newline debounce spinner, taken from CodeGenerationConstants and also
     * formatted into the debounce tooltip.
     */
    private static final int DEBOUNCE_MAX = CodeGenerationConstants.DEBOUNCE_MAX;

    private static final int DEBOUNCE_MIN = 10;

    /**
     * Debounce step. With a minimum of 10 and a start of 75, stepping up gives 175 and then 275.
     * Stepping down from 75 would give -25, which is below the minimum, so SpinnerNumberModel
     * offers no previous value and the spinner stays at 75.
     */
    private static final int DEBOUNCE_STEP = 100;

    /**
     * Start value of the debounce spinner, and the value the constructor seeds when the key is
     * empty.
     */
    private static final int DEBOUNCE_DEFAULT = 75;

    /**
     * Form assembled once at the end of the constructor and returned by getRootPanel.
     */
    private JPanel rootPanel;

    /**
     * The static combo boxes are replaced on each construction, so every instance refers to those
     * built by the most recent one.
     */
    private static ComboBox<BigModel> modelBox;

    private static ComboBox<ChooseModelLine> modelComboBox;

    private static ComboBox<ChooseModelFunction> modelComboBoxF;

    /**
     * Pause-trigger delay spinner. It starts at 75, goes no lower than 75, rises to
     * DEBOUNCE_SINGLE_MAX in steps of 25, and is enabled only while singleLineCodeGenCheckBox is
     * selected.
     */
    private JSpinner modelResidenceTime = new JSpinner(
        new SpinnerNumberModel(DEBOUNCE_SINGLE_DEFAULT, DEBOUNCE_SINGLE_DEFAULT, DEBOUNCE_SINGLE_MAX, DEBOUNCE_SINGLE_STEP));

    /**
     * Newline debounce spinner, ranging from 10 to DEBOUNCE_MAX in steps of 100. It is enabled
     * only while fragmentCodeGenCheckBox is selected.
     */
    private JSpinner debounceTimeMin = new JSpinner(
        new SpinnerNumberModel(DEBOUNCE_DEFAULT, DEBOUNCE_MIN, DEBOUNCE_MAX, DEBOUNCE_STEP));

    /**
     * updateEnablePrompts enables or disables this box. Because the constructor assigns it, that
     * static method must not run before the assignment.
     */
    private static ComboBox<ChooseRetrievalOptions> retrievalOptionsComboBox;

    private static JLabel updatePromptLablePrefix = new JLabel();

    private static JLabel updatePromptLableSuffix = new JLabel();

    private static JTextField scenarioIDField = new JTextField();

    private static JButton updateButton = new JButton(I18nBundle.message("code.generation.updateButton"));

    /**
     * Row holding the prompt-update labels, the ID field, the button and the result label. The
     * constructor fills it, and updateEnablePrompts enables it together with the retrieval
     * controls.
     */
    private static JPanel group = new JPanel(new FlowLayout(FlowLayout.LEFT));

    private static JLabel fetchResult = new JLabel();

    /**
     * The help-icon labels receive their text, tooltip and indent in the constructor. Being
     * static, they get the same text again from each new instance.
     */
    private static JLabel promptEnhancementLabel = new JLabel(AllIcons.General.ContextHelp);

    private static JLabel devScenLabel = new JLabel(AllIcons.General.ContextHelp);

    private static JLabel promptTemplateLable = new JLabel();

    private static JLabel nullLabel = new JLabel();

    private static JLabel apiSearchLabel = new JLabel(AllIcons.General.ContextHelp);

    private static JLabel autoFixLabel = new JLabel(AllIcons.General.ContextHelp);

    private static JLabel autoReformatLabel = new JLabel(AllIcons.General.ContextHelp);

    private static JLabel xlContextSelectionLabel = new JLabel(AllIcons.General.ContextHelp);

    /**
     * The five context-source checkboxes are static and final, so every instance shares one set.
     * The constructor and reset load them from their keys, and updateEnablePrompts enables them
     * only while project or open-source retrieval is checked.
     */
    private static final JCheckBox enableContextInDependencyCheckBox = new JCheckBox(I18nBundle.message("code" +
        ".generation.xlContextInDependencyCheckBox"));

    private static final JCheckBox enableContextInOtherWindowCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.xlContextInOtherWindowCheckBox"));

    private static final JCheckBox enableContextInOpenedCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.xlContextInOpenedCheckBox"));

    private static final JCheckBox enableContextInEdited =
        new JCheckBox(I18nBundle.message("code.generation.xlContextInEditedCheckBox"));

    private static final JCheckBox enableContextInGitHistroy =
        new JCheckBox(I18nBundle.message("code.generation.xlContextInGitHistoryCheckBox"));

    /**
     * Newline trigger, stored under NEWLINE. Its listener enables the debounce spinner, recolors
     * its label and updates the auto-enter-block box.
     */
    private final JCheckBox fragmentCodeGenCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.enter.trigger"));

    /**
     * Depends on fragmentCodeGenCheckBox through initAutoEnterBlockCheckBox. It is usable only
     * while that box is selected, and it is cleared when that box is not selected.
     */
    private final JCheckBox autoEnterBlockCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.enter.block.trigger"));

    /**
     * Pause trigger, stored under MODELLEVELATUO. Its listener enables modelResidenceTime and
     * recolors the delay label.
     */
    private final JCheckBox singleLineCodeGenCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.pause.trigger"));

    /**
     * Selected at construction only when VersionUtil.enableRagOnly() holds and the stored value is
     * enable. The form shows it only in CLion, and only with that flag set.
     */
    private final JCheckBox queryKnowledgeOnlyCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.query.knowledge.only.title"));

    private final JCheckBox codeFixCheckBox = new JCheckBox(I18nBundle.message("code.generation.useCodeFixTextLabel"));

    private final JCheckBox autoReformatBeforeCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.enableAutoFormatBeforeLabel"));

    private final JCheckBox autoReformatAfterCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.enableAutoFormatAfterLabel"));

    private final JCheckBox codePromptCheckBox = new JCheckBox(I18nBundle.message("code.generation.label.text"));

    /**
     * Master of the add-to-chat, toolbar and shortcut switches. See initNoDisturbModel for how the
     * four are kept in step.
     */
    private final JCheckBox noDisturbModeCheckBox =
        new JCheckBox(I18nBundle.message("no.disturb.mode.label.text"));

    private final JCheckBox addToChatCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.addToChat.trigger"));

    private final JCheckBox codeGenShortKeyCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.short.key.tip"));

    private final JCheckBox codeGenToolbarCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.show.tip"));

    private final JCheckBox codeGenEnableCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.enable.tip"));

    /**
     * Context cache switch. Besides storing its state, apply passes that state to
     * XlCacheSwitch.setServiceStatus.
     */
    private final JCheckBox xlContextCacheCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.enable.cache.button"));

    /**
     * Always read and written, but the form shows it only when
     * CodeGenerationUtil.supportEditSuggestion() holds.
     */
    private final JCheckBox nextEditSuggestionCheckBox =
        new JCheckBox(I18nBundle.message("code.generation.next.edit.suggestion"));

    /**
     * Holds the RAG node tree. Its node changes drive updateEnablePrompts, and its isModified,
     * apply and reset are chained into this panel's own.
     */
    private final RagConfigurationPanel ragConfigurationPanel = new RagConfigurationPanel();

    // 代码补全支持的语言部分
    private final SearchTextField SEARCH_LANGUAGE_FIELD = new SearchTextField(false);

    /**
     * Left-aligned row holding the language search field. The form includes it only in internal
     * builds.
     */
    private final JPanel SEARCH_PANEL = new JPanel(new FlowLayout(FlowLayout.LEFT));

    /**
     * Tree shared through CodeLanguageCheckTree.getInstance(), so every instance filters, applies
     * and resets the same tree.
     */
    private static final CodeLanguageCheckTree LANGUAGE_CHECK_TREE = CodeLanguageCheckTree.getInstance();

    /**
     * SettingsPanel
     */
    public SettingsPanel() {
        // 代码补全支持的语言部分
        SEARCH_LANGUAGE_FIELD.setPreferredSize(new Dimension(150, SEARCH_LANGUAGE_FIELD.getPreferredSize().height));
        // Shows the placeholder text in gray while the field is empty.
        SEARCH_LANGUAGE_FIELD.getTextEditor()
                             .getEmptyText()
                             .appendText(I18nBundle.message("complete.language.search.placeholder"),
                                 new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, ListPluginComponent.GRAY_COLOR));
        // Filters the language tree on every edit. The whole text is read and lowercased with
        // Locale.ROOT, so typing "JaVa" searches for "java" whatever the default locale is.
        SEARCH_LANGUAGE_FIELD.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent documentEvent) {
                try {
                    LANGUAGE_CHECK_TREE.showSearchNode(
                        documentEvent.getDocument().getText(0, documentEvent.getDocument().getLength())
                            .toLowerCase(Locale.ROOT));
                } catch (BadLocationException e) {
                    // A failed read is only logged. showSearchNode is then not called, so the tree
                    // keeps its previous filter.
                    log.error("Error occurred when search languages: {}", e.getMessage());
                }
            }
        });
        // 禁用输入框的回车功能
        SEARCH_LANGUAGE_FIELD.getTextEditor().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter is consumed so the keystroke goes no further. The filter already follows
                // each edit, so Enter has nothing to do here.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                }
            }
        });
        SEARCH_PANEL.add(SEARCH_LANGUAGE_FIELD);

        // Set default value
        if (StringUtils.isEmpty(
            PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch"))) {
            // The literal key above equals CODE_GEN_ENABLE. Like every block below, it writes a
            // default only when StringUtils.isEmpty holds, that is, when the value is null or "",
            // so a stored choice is kept.
            PropertiesComponent.getInstance()
                               .setValue(CODE_GEN_ENABLE, CommonSwitchEnum.disable.value);
        }
        if (StringUtils.isEmpty(
            PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.nextEditSuggestionEnableSwitch"))) {
            // The literal key matches NEXT_EDIT_SUGGESTION_ENABLE. This switch defaults to enable,
            // unlike code generation above.
            PropertiesComponent.getInstance()
                               .setValue(NEXT_EDIT_SUGGESTION_ENABLE, CommonSwitchEnum.enable.value);
        }
        if (StringUtils.isEmpty(
            PropertiesComponent.getInstance().getValue(QUERY_KNOWLEDGE_ONLY))) {
            PropertiesComponent.getInstance()
                               .setValue(QUERY_KNOWLEDGE_ONLY, CommonSwitchEnum.disable.value);
        }
        String codePrompt = PropertiesComponent.getInstance().getValue(CODE_PROMPT);
        if (StringUtils.isEmpty(codePrompt)) {
            PropertiesComponent.getInstance()
                               .setValue(CODE_PROMPT, CommonSwitchEnum.enable.value);
        }
        String modelId = PropertiesComponent.getInstance().getValue(MODEL);
        // An id that BigModel.from cannot resolve is treated like a missing one and is overwritten
        // with BigModel.off's value before the combo box is built.
        if (StringUtils.isEmpty(modelId) || BigModel.from(modelId).isEmpty()) {
            PropertiesComponent.getInstance().setValue(MODEL, BigModel.off.value);
        }
        String newline = PropertiesComponent.getInstance().getValue(NEWLINE);
        if (StringUtils.isEmpty(newline)) {
            PropertiesComponent.getInstance()
                               .setValue(NEWLINE, CommonBundle.message("settings.newline.value"));
        }
        String enterBlock = PropertiesComponent.getInstance().getValue(ENTER_BLOCK);
        if (StringUtils.isEmpty(enterBlock)) {
            PropertiesComponent.getInstance()
                               .setValue(ENTER_BLOCK, CommonSwitchEnum.enable.value);
        }
        String modelType = PropertiesComponent.getInstance().getValue(MODELLEVEL);
        // Line-level and function-level choices follow the same rule. An empty or unresolvable
        // value is overwritten with CommonSwitchEnum.enable's value.
        if (StringUtils.isEmpty(modelType) || ChooseModelLine.from(modelType).isEmpty()) {
            PropertiesComponent.getInstance().setValue(MODELLEVEL, CommonSwitchEnum.enable.value);
        }
        String modelTypeF = PropertiesComponent.getInstance().getValue(MODELLEVELF);
        if (StringUtils.isEmpty(modelTypeF) || ChooseModelFunction.from(modelTypeF).isEmpty()) {
            PropertiesComponent.getInstance().setValue(MODELLEVELF, CommonSwitchEnum.enable.value);
        }
        String modelTypeAuto = PropertiesComponent.getInstance().getValue(MODELLEVELATUO);
        if (StringUtils.isEmpty(modelTypeAuto)) {
            PropertiesComponent.getInstance()
                               .setValue(MODELLEVELATUO, CommonBundle.message("settings.modellevel.value"));
        }
        if (StringUtils.isEmpty(
            PropertiesComponent.getInstance().getValue(Xl_CACHE_ENABLE))) {
            PropertiesComponent.getInstance()
                               .setValue(Xl_CACHE_ENABLE, CommonSwitchEnum.enable.value);
        }
        // Both delays are stored as decimal strings, for example "75", because they are parsed
        // back with Integer.parseInt further down.
        String residenecTime = PropertiesComponent.getInstance().getValue(RESIDENCETIME);
        if (StringUtils.isEmpty(residenecTime)) {
            PropertiesComponent.getInstance()
                               .setValue(RESIDENCETIME, String.valueOf(DEBOUNCE_SINGLE_DEFAULT));
        }
        String debounceResidenceTimeMIn = PropertiesComponent.getInstance().getValue(DEBOUNCETIMEMIN);
        if (StringUtils.isEmpty(debounceResidenceTimeMIn)) {
            PropertiesComponent.getInstance()
                               .setValue(DEBOUNCETIMEMIN, String.valueOf(DEBOUNCE_DEFAULT));
        }
        // Defaults the retrieval option to ChooseRetrievalOptions.off, which the retrieval combo
        // box then preselects.
        String thirdPartyApiSearch = PropertiesComponent.getInstance().getValue(THIRDPARTYAPISEARCH);
        if (StringUtils.isEmpty(thirdPartyApiSearch)) {
            PropertiesComponent.getInstance()
                               .setValue(THIRDPARTYAPISEARCH, ChooseRetrievalOptions.off.value);
        }
        String localProjectRetrieval = PropertiesComponent.getInstance().getValue(LOCAL_PROJECT_RETRIEVAL);
        if (StringUtils.isEmpty(localProjectRetrieval)) {
            PropertiesComponent.getInstance()
                               .setValue(LOCAL_PROJECT_RETRIEVAL, CommonSwitchEnum.enable.value);
        }
        String openSourceRetrieval = PropertiesComponent.getInstance().getValue(OPEN_SOURCE_RETRIEVAL);
        if (StringUtils.isEmpty(openSourceRetrieval)) {
            PropertiesComponent.getInstance()
                               .setValue(OPEN_SOURCE_RETRIEVAL, CommonSwitchEnum.disable.value);
        }
        String enablePromptSelect = PropertiesComponent.getInstance().getValue(ENABLEPROMPTENHANCEMENT);
        if (StringUtils.isEmpty(enablePromptSelect)) {
            PropertiesComponent.getInstance()
                               .setValue(ENABLEPROMPTENHANCEMENT, EnablePromptEnhance.enable.value);
        }
        // Unlike the keys above, the five context-source keys are written on every construction
        // with no emptiness check, so any value stored earlier is replaced. Four become enable and
        // git history becomes disable.
        PropertiesComponent.getInstance().setValue(ENABLECONTEXTINDEPENDENCY, EnableXlContextEnum.enable.value);
        PropertiesComponent.getInstance().setValue(ENABLECONTEXTINOTHERWINDOW, EnableXlContextEnum.enable.value);
        PropertiesComponent.getInstance().setValue(ENABLECONTEXTINOPENED, EnableXlContextEnum.enable.value);
        PropertiesComponent.getInstance().setValue(ENABLECONTEXTINEDITED, EnableXlContextEnum.enable.value);
        PropertiesComponent.getInstance().setValue(ENABLECONTEXTINGITHISTORY, EnableXlContextEnum.disable.value);
        String useCodeFixString = PropertiesComponent.getInstance().getValue(ENABLEAUTOFIX);
        if (StringUtils.isEmpty(useCodeFixString)) {
            PropertiesComponent.getInstance()
                               .setValue(ENABLEAUTOFIX, CommonSwitchEnum.disable.value);
        }
        String useAutoReformatString = PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATBEFORE);
        if (StringUtils.isEmpty(useAutoReformatString)) {
            PropertiesComponent.getInstance()
                               .setValue(ENABLEAUTOREFORMATBEFORE, CommonSwitchEnum.disable.value);
        }
        String useAutoReformatAfterString = PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATAFTER);
        if (StringUtils.isEmpty(useAutoReformatAfterString)) {
            PropertiesComponent.getInstance()
                               .setValue(ENABLEAUTOREFORMATAFTER, CommonSwitchEnum.disable.value);
        }

        // Each combo box is rebuilt from its enum's values and preselects the stored entry. When
        // from returns an empty Optional, the box keeps the first item, which JComboBox selects by
        // default.
        modelBox = new ComboBox<>(BigModel.values());
        BigModel.from(PropertiesComponent.getInstance().getValue(MODEL))
            .ifPresent(model -> modelBox.setSelectedItem(model));
        modelComboBox = new ComboBox<>(ChooseModelLine.values());
        ChooseModelLine.from(PropertiesComponent.getInstance().getValue(MODELLEVEL))
            .ifPresent(modelLine -> modelComboBox.setSelectedItem(modelLine));
        modelComboBoxF = new ComboBox<>(ChooseModelFunction.values());
        ChooseModelFunction.from(PropertiesComponent.getInstance().getValue(MODELLEVELF))
            .ifPresent(modelFunction -> modelComboBoxF.setSelectedItem(modelFunction));
        // The seeding above makes both values non-empty. A stored string that is not a whole
        // number, such as "75ms", still makes Integer.parseInt throw NumberFormatException, and
        // the constructor then fails.
        Integer newValue = Integer.parseInt(PropertiesComponent.getInstance().getValue(RESIDENCETIME));
        modelResidenceTime.setValue(newValue);
        Integer debounceValue = Integer.parseInt(PropertiesComponent.getInstance().getValue(DEBOUNCETIMEMIN));
        debounceTimeMin.setValue(debounceValue);
        retrievalOptionsComboBox = new ComboBox<>(ChooseRetrievalOptions.values());
        ChooseRetrievalOptions.from(PropertiesComponent.getInstance().getValue(THIRDPARTYAPISEARCH))
            .ifPresent(retrievalOption -> retrievalOptionsComboBox.setSelectedItem(retrievalOption));
        // set initial context selections

        enableContextInDependencyCheckBox.setSelected(
            PropertiesComponent.getInstance().getValue(ENABLECONTEXTINDEPENDENCY).equals(EnableXlContextEnum.enable.value));
        // The stored strings are compared with EnableXlContextEnum.enable's value. After the
        // forced writes above, only the git-history box starts unchecked.
        enableContextInOtherWindowCheckBox.setSelected(
            PropertiesComponent.getInstance().getValue(ENABLECONTEXTINOTHERWINDOW).equals(EnableXlContextEnum.enable.value));
        enableContextInOpenedCheckBox.setSelected(
            PropertiesComponent.getInstance().getValue(ENABLECONTEXTINOPENED).equals(EnableXlContextEnum.enable.value));
        enableContextInEdited.setSelected(PropertiesComponent.getInstance().getValue(ENABLECONTEXTINEDITED).equals(EnableXlContextEnum.enable.value));
        enableContextInGitHistroy.setSelected(
            PropertiesComponent.getInstance().getValue(ENABLECONTEXTINGITHISTORY).equals(EnableXlContextEnum.enable.value));

        // get saved values
        fragmentCodeGenCheckBox.setSelected(
            PropertiesComponent.getInstance().getValue(NEWLINE).equals(CommonSwitchEnum.enable.value));
        singleLineCodeGenCheckBox.setSelected(
            PropertiesComponent.getInstance().getValue(MODELLEVELATUO).equals(CommonSwitchEnum.enable.value));
        // Each spinner starts enabled only when its trigger box is selected. The listeners added
        // below keep this in step on later toggles.
        modelResidenceTime.setEnabled(singleLineCodeGenCheckBox.isSelected());
        debounceTimeMin.setEnabled(fragmentCodeGenCheckBox.isSelected());
        // Must run after fragmentCodeGenCheckBox is loaded. With a null event it reads ENTER_BLOCK
        // from storage when the newline trigger is on; otherwise it disables and clears the box.
        initAutoEnterBlockCheckBox(null);
        // The box can start selected only in builds where VersionUtil.enableRagOnly() holds.
        // Putting the constant first in equals means a missing stored value just yields false.
        queryKnowledgeOnlyCheckBox.setSelected(
            VersionUtil.enableRagOnly() && CommonSwitchEnum.enable.value.equals(
                PropertiesComponent.getInstance().getValue(QUERY_KNOWLEDGE_ONLY)));
        codeFixCheckBox.setSelected(
            PropertiesComponent.getInstance().getValue(ENABLEAUTOFIX).equals(CommonSwitchEnum.enable.value));
        autoReformatBeforeCheckBox.setSelected(
            PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATBEFORE).equals(CommonSwitchEnum.enable.value));
        autoReformatAfterCheckBox.setSelected(
            PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATAFTER).equals(CommonSwitchEnum.enable.value));

        JLabel delayLabel = new JLabel();
        delayLabel.setBorder(JBUI.Borders.emptyLeft(25));
        delayLabel.setText(I18nBundle.message("code.generation.trigger.delay"));
        // The label color mirrors the spinner's enabled state: black when the trigger is on, gray
        // otherwise. The listener below repeats this on each toggle.
        delayLabel.setForeground(singleLineCodeGenCheckBox.isSelected() ? JBColor.BLACK : JBColor.GRAY);
        JLabel debounceTimeLabelMin = new JLabel();
        debounceTimeLabelMin.setBorder(JBUI.Borders.emptyLeft(25));
        debounceTimeLabelMin.setText(I18nBundle.message("code.generation.trigger.delay.debounce.min"));
        debounceTimeLabelMin.setForeground(fragmentCodeGenCheckBox.isSelected() ? JBColor.BLACK : JBColor.GRAY);
        JLabel fragmentCodeGenLabel =
            new JLabel(I18nBundle.message("code.generation.enter.trigger.tooltip"));
        fragmentCodeGenLabel.setForeground(JBColor.GRAY);
        fragmentCodeGenLabel.setBorder(JBUI.Borders.emptyLeft(25));
        // The tooltip is formatted with DEBOUNCE_MIN and DEBOUNCE_MAX, so changing the spinner
        // bounds also changes the range shown to the user.
        JLabel debounceLabel = new JLabel(I18nBundle.message("code" +
            ".generation.trigger.delay.debounce.tooltip", DEBOUNCE_MIN, DEBOUNCE_MAX));
        debounceLabel.setForeground(JBColor.GRAY);
        debounceLabel.setBorder(JBUI.Borders.emptyLeft(25));
        // Formatted with 75 and DEBOUNCE_SINGLE_MAX, which is 3000 in internal builds and 1000
        // otherwise, matching the pause-trigger spinner's range.
        JLabel singleLineCodeGenLabel =
            new JLabel(I18nBundle.message("code.generation.pause.trigger.tooltip",
                DEBOUNCE_SINGLE_DEFAULT, DEBOUNCE_SINGLE_MAX));
        singleLineCodeGenLabel.setForeground(JBColor.GRAY);
        singleLineCodeGenLabel.setBorder(JBUI.Borders.emptyLeft(25));
        JLabel codeGenToolbarTipLabel =
            new JLabel(I18nBundle.message("code.generation.show.tip.tooltip"));
        codeGenToolbarTipLabel.setForeground(JBColor.GRAY);
        // The two sub-switch tips are indented 45, against 20 for their checkboxes, so each tip
        // sits under its box.
        codeGenToolbarTipLabel.setBorder(JBUI.Borders.emptyLeft(45));
        JLabel codeGenShortcutsTipLabel =
            new JLabel(I18nBundle.message("code.generation.short.key.tooltip"));
        codeGenShortcutsTipLabel.setForeground(JBColor.GRAY);
        codeGenShortcutsTipLabel.setBorder(JBUI.Borders.emptyLeft(45));
        JLabel codeRagLabel = new JLabel(I18nBundle.message("code.generation.rag.knowledge.tooltip"));
        codeRagLabel.setForeground(JBColor.GRAY);
        codeRagLabel.setBorder(JBUI.Borders.emptyLeft(25));
        JLabel queryKnowledgeOnlyLabel = new JLabel(I18nBundle.message("code.generation.query.knowledge.only"));
        queryKnowledgeOnlyLabel.setForeground(JBColor.GRAY);
        queryKnowledgeOnlyLabel.setBorder(JBUI.Borders.emptyLeft(25));
        JLabel xlContextCacheTooltip = new JLabel(I18nBundle.message("code.generation.enable.cache.tip"));
        xlContextCacheTooltip.setForeground(JBColor.GRAY);
        xlContextCacheTooltip.setBorder(JBUI.Borders.emptyLeft(25));
        promptEnhancementLabel.setText(I18nBundle.message("code.generation.promptEnhancementLabel"));
        promptEnhancementLabel.setToolTipText(I18nBundle.message("code.generation.promptEnhancementLabel.tooltip"));
        devScenLabel.setText(I18nBundle.message("code.generation.devScenLabel"));
        devScenLabel.setToolTipText(I18nBundle.message("code.generation.devScenLabel.tooltip"));
        devScenLabel.setBorder(JBUI.Borders.emptyLeft(20));
        promptTemplateLable.setBorder(JBUI.Borders.emptyLeft(20));
        nullLabel.setBorder(JBUI.Borders.emptyLeft(20));
        updatePromptLablePrefix.setText(I18nBundle.message("code.generation.updateTemplatePrefix"));
        updatePromptLableSuffix.setText(I18nBundle.message("code.generation.updateTemplateSuffix"));
        scenarioIDField.setPreferredSize(new Dimension(100, 30));
        apiSearchLabel.setText(I18nBundle.message("code.generation.apiSearchLabel"));
        apiSearchLabel.setToolTipText(I18nBundle.message("code.generation.apiSearchLabel.tooltip"));
        apiSearchLabel.setBorder(JBUI.Borders.emptyLeft(20));
        autoFixLabel.setBorder(JBUI.Borders.emptyLeft(20));
        autoReformatLabel.setBorder(JBUI.Borders.emptyLeft(20));
        // Adds the row's parts in display order. group is static, so a later instance adds these
        // same static components to it again instead of creating copies, and the order stays the
        // same.
        group.add(updatePromptLablePrefix);
        group.add(scenarioIDField);
        group.add(updatePromptLableSuffix);
        group.add(updateButton);
        group.add(fetchResult);
        xlContextSelectionLabel.setText(I18nBundle.message("code.generation.xlContextSelectionLabel"));
        xlContextSelectionLabel.setToolTipText(I18nBundle.message("code.generation.xlContextSelectionLable.tooltip"));
        xlContextSelectionLabel.setBorder(JBUI.Borders.emptyLeft(20));
        // Runs only on user toggles, because setSelected fires no action listener. reset therefore
        // calls fireActionListeners to apply the same updates.
        singleLineCodeGenCheckBox.addActionListener(actionEvent -> {
            boolean isSelected = singleLineCodeGenCheckBox.isSelected();
            modelResidenceTime.setEnabled(isSelected);
            delayLabel.setForeground(isSelected ? JBColor.BLACK : JBColor.GRAY);
        });
        // Passing the real event tells initAutoEnterBlockCheckBox to keep the box's current
        // selection rather than reload it from storage.
        fragmentCodeGenCheckBox.addActionListener(actionEvent -> {
            boolean isSelected = fragmentCodeGenCheckBox.isSelected();
            debounceTimeMin.setEnabled(isSelected);
            debounceTimeLabelMin.setForeground(isSelected ? JBColor.BLACK : JBColor.GRAY);
            initAutoEnterBlockCheckBox(actionEvent);
        });

        // Computes the initial enabled state from the RAG tree root. It must come after the
        // assignment of retrievalOptionsComboBox above, which updateEnablePrompts dereferences.
        updateEnablePrompts(ragConfigurationPanel.getRoot());
        initNoDisturbModel();

        // update enabled state when RAG nodes change
        ragConfigurationPanel.addNodeStateChangedListener(SettingsPanel::updateEnablePrompts);
        // Called after the listener is registered, so if the reset reports node changes,
        // updateEnablePrompts already receives them.
        ragConfigurationPanel.reset();
        // Starts the language tree with an empty query, matching the empty search field.
        LANGUAGE_CHECK_TREE.showSearchNode("");

        // order items here
        FormBuilder fb = FormBuilder.createFormBuilder()
            .addComponent(wrapWithPanel(0, this.codePromptCheckBox))
            .addComponent(wrapWithPanel(0, this.noDisturbModeCheckBox))
            .addComponent(wrapWithPanel(20, this.addToChatCheckBox))
            .addComponent(wrapWithPanel(20, this.codeGenToolbarCheckBox)).addComponent(codeGenToolbarTipLabel)
            .addComponent(wrapWithPanel(20, this.codeGenShortKeyCheckBox)).addComponent(codeGenShortcutsTipLabel)
            .addComponent(wrapWithPanel(0, this.fragmentCodeGenCheckBox))
            .addComponent(fragmentCodeGenLabel)
            .addComponent(debounceLabel)
            .addComponent(wrapWithPanel(20, this.autoEnterBlockCheckBox))
            .addLabeledComponent(debounceTimeLabelMin, this.debounceTimeMin, 5, false)
            .addComponent(wrapWithPanel(0, this.singleLineCodeGenCheckBox))
            .addComponent(singleLineCodeGenLabel)
            .addLabeledComponent(delayLabel, this.modelResidenceTime, 5, false)
            .addComponent(wrapWithPanel(0, this.xlContextCacheCheckBox))
            .addComponent(xlContextCacheTooltip)
            .addComponent(wrapWithPanel(0, this.codeGenEnableCheckBox));
        // FormBuilder stacks rows in call order. The indent passed to wrapWithPanel nests a
        // dependent switch under its parent, for example 20 for the three do-not-disturb
        // sub-switches and for auto-enter-block.
        if (CodeGenerationUtil.supportEditSuggestion()) {
            fb.addComponent(wrapWithPanel(0, this.nextEditSuggestionCheckBox));
        }
        // RAG设置部分
        if (!VersionUtil.isHc() || RagConfigurationPanel.isRagSettingEnable()) {
            // The RAG section appears unless this is an HC build with RAG settings off. Within it,
            // IDEA, WebStorm and DevEco get the separator, label and tree, CLion gets the same
            // plus an optional switch, and other IDEs add nothing.
            TitledSeparator ragTitledSeparator =
                new TitledSeparator(I18nBundle.message("code.generation.enablePromptLabel"));
            if (PluginInfoUtils.isIDEAVersion() || PluginInfoUtils.isWebstormVersion() ||
                PluginInfoUtils.isDevEcoVersion()) {
                fb
                    .addComponent(ragTitledSeparator, 5)
                    .addComponent(codeRagLabel)
                    .addComponent(ragConfigurationPanel.getComponent());
            } else if (PluginInfoUtils.isCLionVersion()) {
                fb.addComponent(ragTitledSeparator, 5)
                    .addComponent(codeRagLabel)
                    .addComponent(ragConfigurationPanel.getComponent());
                // Only CLion shows the knowledge-only switch, and only when
                // VersionUtil.enableRagOnly() holds.
                if (VersionUtil.enableRagOnly()) {
                    fb.addComponent(wrapWithPanel(10, queryKnowledgeOnlyCheckBox))
                        .addComponent(queryKnowledgeOnlyLabel);
                }
            }
        }

        // post-processing
        if (PluginInfoUtils.isIDEAVersion()) {
            // The post-processing rows are shown only in IDEA, but isModified, apply and reset
            // handle these checkboxes on every IDE.
            fb.addComponent(new TitledSeparator(I18nBundle.message("code.generation.postProcessLabel")), 5)
                .addComponent(wrapWithPanel(10, this.codeFixCheckBox))
                .addComponent(wrapWithPanel(10, this.autoReformatBeforeCheckBox))
                .addComponent(wrapWithPanel(10, this.autoReformatAfterCheckBox));
        }

        // code complete language
        if (VersionUtil.isInternal()) {
            // The language section, with its search row and tree, appears only in internal builds.
            // The tree still takes part in isModified, apply and reset everywhere.
            fb.addComponent(new TitledSeparator(I18nBundle.message("enabled.complete.language.title")), 5)
                .addComponent(SEARCH_PANEL)
                .addComponent(LANGUAGE_CHECK_TREE.getScrollPane());
        }
        // 无论有没有panel都压入底部
        fb.addComponentFillVertically(new JPanel(), 0);
        // The filler added last takes the spare height, so the rows stay packed whichever optional
        // sections were added.
        rootPanel = fb.getPanel();
    }

    /**
     * Ties the auto-enter-block box to the newline trigger. A null event means the initial load,
     * so the stored ENTER_BLOCK value is applied. A real event comes from toggling the trigger,
     * and the box keeps its state. Example: stored enable, user unchecks newline, and the box is
     * disabled and cleared; rechecking newline enables the box but leaves it unchecked, and apply
     * would then store false.
     */
    private void initAutoEnterBlockCheckBox(ActionEvent actionEvent) {
        if (fragmentCodeGenCheckBox.isSelected()) {
            autoEnterBlockCheckBox.setEnabled(true);
            if (actionEvent == null) {
                autoEnterBlockCheckBox.setSelected(
                    CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENTER_BLOCK)));
            }
        } else {
            autoEnterBlockCheckBox.setEnabled(false);
            autoEnterBlockCheckBox.setSelected(false);
        }
    }

    /**
     * updateEnablePrompts
     *
     * @param node node
     */
    public static void updateEnablePrompts(final RagCheckTreeNode node) {
        // Looks only at the direct children of node, matching each child's text against the
        // localized names of in-project and open-source retrieval. The first checked match sets
        // isAble and ends the loop. For example, project unchecked and open source checked gives
        // true. With neither checked, or no children, all controls below are disabled. A child
        // that is not a RagCheckTreeNode makes the cast throw ClassCastException.
        boolean isAble = false;
        for (int i = 0; i < node.getChildCount(); i++) {
            RagCheckTreeNode child = (RagCheckTreeNode) node.getChildAt(i);
            String name = child.getUserObject().toString();
            if ((I18nBundle.message("code.generation.retrievalInProject").equals(name)
                || I18nBundle.message("code.generation.retrievalInOpenSource").equals(name))
                && child.isChecked()) {
                isAble = true;
                break;
            }
        }
        // These controls are static, so one call updates them for every instance.
        retrievalOptionsComboBox.setEnabled(isAble);
        scenarioIDField.setEnabled(isAble);
        updateButton.setEnabled(isAble);
        group.setEnabled(isAble);
        enableContextInDependencyCheckBox.setEnabled(isAble);
        enableContextInOtherWindowCheckBox.setEnabled(isAble);
        enableContextInOpenedCheckBox.setEnabled(isAble);
        enableContextInEdited.setEnabled(isAble);
        enableContextInGitHistroy.setEnabled(isAble);
    }

    /**
     * Returns the form assigned at the end of the constructor.
     */
    public JComponent getRootPanel() {
        return rootPanel;
    }

    /**
     * is modified
     *
     * @return boolean
     */
    public boolean isModified() {
        // Returns true as soon as one control differs from its stored string. Checkboxes are
        // compared as "true" or "false", and spinners through toString, so a spinner at 175
        // matches a stored "175". StringUtils.equals treats a null stored value as different from
        // any control text. The RAG panel and the language tree are asked last, and only when no
        // plain control differs, because || short-circuits.
        return !StringUtils.equals(String.valueOf(codePromptCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(CODE_PROMPT))
            || !StringUtils.equals(String.valueOf(fragmentCodeGenCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(NEWLINE))
            || !StringUtils.equals(String.valueOf(autoEnterBlockCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(ENTER_BLOCK))
            || !StringUtils.equals(String.valueOf(singleLineCodeGenCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(MODELLEVELATUO))
            || !StringUtils.equals(modelResidenceTime.getValue().toString(),
            PropertiesComponent.getInstance().getValue(RESIDENCETIME))
            || !StringUtils.equals(debounceTimeMin.getValue().toString(),
            PropertiesComponent.getInstance().getValue(DEBOUNCETIMEMIN))
            || !StringUtils.equals(String.valueOf(queryKnowledgeOnlyCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(QUERY_KNOWLEDGE_ONLY))
            || !StringUtils.equals(String.valueOf(codeFixCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(ENABLEAUTOFIX))
            || !StringUtils.equals(String.valueOf(autoReformatBeforeCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATBEFORE))
            || !StringUtils.equals(String.valueOf(autoReformatAfterCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATAFTER))
            || !StringUtils.equals(String.valueOf(enableContextInDependencyCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(ENABLECONTEXTINDEPENDENCY))
            || !StringUtils.equals(String.valueOf(enableContextInOtherWindowCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(ENABLECONTEXTINOTHERWINDOW))
            || !StringUtils.equals(String.valueOf(enableContextInOpenedCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(ENABLECONTEXTINOPENED))
            || !StringUtils.equals(String.valueOf(enableContextInEdited.isSelected()),
            PropertiesComponent.getInstance().getValue(ENABLECONTEXTINEDITED))
            || !StringUtils.equals(String.valueOf(enableContextInGitHistroy.isSelected()),
            PropertiesComponent.getInstance().getValue(ENABLECONTEXTINGITHISTORY))
            || !StringUtils.equals(String.valueOf(noDisturbModeCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(DO_NOT_DISTURB_MODE))
            || !StringUtils.equals(String.valueOf(addToChatCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(ADD_TO_CHAT_OVERLAY))
            || !StringUtils.equals(String.valueOf(codeGenToolbarCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(CODE_GEN_TOOLBAR))
            || !StringUtils.equals(String.valueOf(codeGenShortKeyCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(CODE_GEN_SHORTCUTS))
            || !StringUtils.equals(String.valueOf(codeGenEnableCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(CODE_GEN_ENABLE))
            || !StringUtils.equals(String.valueOf(xlContextCacheCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(Xl_CACHE_ENABLE))
            || !StringUtils.equals(String.valueOf(nextEditSuggestionCheckBox.isSelected()),
            PropertiesComponent.getInstance().getValue(NEXT_EDIT_SUGGESTION_ENABLE))
            || ragConfigurationPanel.isModified() || LANGUAGE_CHECK_TREE.isModified();
    }

    /**
     * apply
     */
    public void apply() {
        // Most switches are stored as String.valueOf(selected), that is "true" or "false", and
        // spinners as their toString. The five context-source keys are stored as
        // EnableXlContextEnum values instead.
        PropertiesComponent.getInstance().setValue(CODE_PROMPT, String.valueOf(codePromptCheckBox.isSelected()));
        PropertiesComponent.getInstance().setValue(NEWLINE, String.valueOf(fragmentCodeGenCheckBox.isSelected()));
        PropertiesComponent.getInstance().setValue(ENTER_BLOCK, String.valueOf(autoEnterBlockCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(MODELLEVELATUO, String.valueOf(singleLineCodeGenCheckBox.isSelected()));
        PropertiesComponent.getInstance().setValue(RESIDENCETIME, modelResidenceTime.getValue().toString());
        PropertiesComponent.getInstance().setValue(DEBOUNCETIMEMIN, debounceTimeMin.getValue().toString());
        PropertiesComponent.getInstance()
            .setValue(QUERY_KNOWLEDGE_ONLY, String.valueOf(queryKnowledgeOnlyCheckBox.isSelected()));
        PropertiesComponent.getInstance().setValue(ENABLEAUTOFIX, String.valueOf(codeFixCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(ENABLEAUTOREFORMATBEFORE, String.valueOf(autoReformatBeforeCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(ENABLEAUTOREFORMATAFTER, String.valueOf(autoReformatAfterCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(ENABLECONTEXTINDEPENDENCY,
                enableContextInDependencyCheckBox.isSelected() ? EnableXlContextEnum.enable.value
                    : EnableXlContextEnum.disable.value);
        PropertiesComponent.getInstance()
            .setValue(ENABLECONTEXTINOTHERWINDOW,
                enableContextInOtherWindowCheckBox.isSelected() ? EnableXlContextEnum.enable.value
                    : EnableXlContextEnum.disable.value);
        PropertiesComponent.getInstance()
            .setValue(ENABLECONTEXTINOPENED,
                enableContextInOpenedCheckBox.isSelected() ? EnableXlContextEnum.enable.value
                    : EnableXlContextEnum.disable.value);
        PropertiesComponent.getInstance()
            .setValue(ENABLECONTEXTINEDITED,
                enableContextInEdited.isSelected() ? EnableXlContextEnum.enable.value
                    : EnableXlContextEnum.disable.value);
        PropertiesComponent.getInstance()
            .setValue(ENABLECONTEXTINGITHISTORY,
                enableContextInGitHistroy.isSelected() ? EnableXlContextEnum.enable.value
                    : EnableXlContextEnum.disable.value);
        PropertiesComponent.getInstance()
            .setValue(DO_NOT_DISTURB_MODE, String.valueOf(noDisturbModeCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(ADD_TO_CHAT_OVERLAY, String.valueOf(addToChatCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(CODE_GEN_TOOLBAR, String.valueOf(codeGenToolbarCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(CODE_GEN_SHORTCUTS, String.valueOf(codeGenShortKeyCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(CODE_GEN_ENABLE, String.valueOf(codeGenEnableCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(Xl_CACHE_ENABLE, String.valueOf(xlContextCacheCheckBox.isSelected()));
        PropertiesComponent.getInstance()
            .setValue(NEXT_EDIT_SUGGESTION_ENABLE, String.valueOf(nextEditSuggestionCheckBox.isSelected()));
        // The nested settings are saved after the plain keys. Then setStatus is called on each
        // open project's status widget, and last the cache service receives the checkbox state.
        ragConfigurationPanel.apply();
        LANGUAGE_CHECK_TREE.apply();
        Project[] projects = ProjectManager.getInstance().getOpenProjects();

        // 刷新状态栏组件
        for (Project project : projects) {
            // getWidget returns an Optional, so a project with no widget is skipped.
            LoginStatusChangedHandler.getWidget(project).ifPresent(StatusWidget::setStatus);
        }
        // Passes the checkbox state directly instead of re-reading the property it just wrote.
        XlCacheSwitch.setServiceStatus(xlContextCacheCheckBox.isSelected());
    }

    /**
     * reset
     */
    public void reset() {
        // Only the controls listed here are reloaded. setSelected fires no action listeners, so
        // the two trigger boxes' listeners are run below to recompute the spinner enablement, the
        // label colors and the auto-enter-block enablement.
        fragmentCodeGenCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(NEWLINE)));
        // Loaded before the trigger's listener runs below. If the newline trigger is off, that
        // listener clears this box again.
        autoEnterBlockCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENTER_BLOCK)));
        singleLineCodeGenCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(MODELLEVELATUO)));
        // Both trigger boxes already hold their stored state here. That order matters, because
        // their listeners read isSelected to set the spinners, label colors and auto-enter-block
        // box.
        fireActionListeners(fragmentCodeGenCheckBox);
        fireActionListeners(singleLineCodeGenCheckBox);
        // getInt returns the given default when the key has no stored value.
        modelResidenceTime.setValue(PropertiesComponent.getInstance().getInt(RESIDENCETIME, DEBOUNCE_SINGLE_DEFAULT));
        debounceTimeMin.setValue(PropertiesComponent.getInstance().getInt(DEBOUNCETIMEMIN, DEBOUNCE_DEFAULT));
        queryKnowledgeOnlyCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(QUERY_KNOWLEDGE_ONLY)));
        codeFixCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENABLEAUTOFIX)));
        autoReformatBeforeCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATBEFORE)));
        autoReformatAfterCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATAFTER)));
        enableContextInDependencyCheckBox.setSelected(
            EnableXlContextEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENABLECONTEXTINDEPENDENCY)));
        enableContextInOtherWindowCheckBox.setSelected(
            EnableXlContextEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENABLECONTEXTINOTHERWINDOW)));
        enableContextInOpenedCheckBox.setSelected(
            EnableXlContextEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENABLECONTEXTINOPENED)));
        enableContextInEdited.setSelected(
            EnableXlContextEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENABLECONTEXTINEDITED)));
        enableContextInGitHistroy.setSelected(
            EnableXlContextEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ENABLECONTEXTINGITHISTORY)));
        // Each switch here is checked only when its stored string equals CommonSwitchEnum.enable's
        // value. Any other string, or no value, leaves it unchecked.
        codePromptCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(CODE_PROMPT)));
        noDisturbModeCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(DO_NOT_DISTURB_MODE)));
        addToChatCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ADD_TO_CHAT_OVERLAY)));
        codeGenToolbarCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(CODE_GEN_TOOLBAR)));
        codeGenShortKeyCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(CODE_GEN_SHORTCUTS)));
        codeGenEnableCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(CODE_GEN_ENABLE)));
        xlContextCacheCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(Xl_CACHE_ENABLE)));
        nextEditSuggestionCheckBox.setSelected(
            CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(NEXT_EDIT_SUGGESTION_ENABLE)));
        // 代码补全支持的语言部分
        LANGUAGE_CHECK_TREE.reset();
        // RAG设置部分
        if (ragConfigurationPanel != null) {
            // Reloads the RAG tree. If that reports node changes, the listener registered in the
            // constructor recomputes the enabled states.
            ragConfigurationPanel.reset();
        }
    }

    /**
     * Calls every registered action listener directly with a synthetic ACTION_PERFORMED event
     * carrying the box's action command, because setSelected notifies none of them. The listeners
     * run synchronously, in the order getActionListeners returns them. The event is non-null, so
     * the newline trigger's listener makes initAutoEnterBlockCheckBox keep the box's current state
     * instead of reloading it.
     */
    private static void fireActionListeners(JCheckBox checkBox) {
        ActionEvent event = new ActionEvent(checkBox, ActionEvent.ACTION_PERFORMED, checkBox.getActionCommand());
        for (ActionListener listener : checkBox.getActionListeners()) {
            listener.actionPerformed(event);
        }
    }

    /**
     * Makes the do-not-disturb box a master over the add-to-chat, toolbar and shortcut boxes. The
     * box and key arrays are matched by index, so both must list the same controls in the same
     * order. Each key is seeded to enable when empty and its box loaded from it. The master starts
     * from its own stored value, not from the state of the other three.
     */
    private void initNoDisturbModel() {
        JCheckBox[] noDisturbModeCheckBoxes = {
            this.noDisturbModeCheckBox, this.addToChatCheckBox, this.codeGenToolbarCheckBox, this.codeGenShortKeyCheckBox
        };
        String[] noDisturbModeKeys = {
            DO_NOT_DISTURB_MODE, ADD_TO_CHAT_OVERLAY, CODE_GEN_TOOLBAR, CODE_GEN_SHORTCUTS
        };
        // 数组长度需保持一致
        for (int i = 0; i < noDisturbModeKeys.length; i++) {
            String value = PropertiesComponent.getInstance().getValue(noDisturbModeKeys[i]);
            if (StringUtils.isEmpty(value)) {
                PropertiesComponent.getInstance().setValue(noDisturbModeKeys[i], CommonSwitchEnum.enable
                    .value);
            }
            noDisturbModeCheckBoxes[i].setSelected(
                CommonSwitchEnum.enable.value.equals(PropertiesComponent
                    .getInstance().getValue(noDisturbModeKeys[i])));
        }
        for (JCheckBox checkBox : noDisturbModeCheckBoxes) {
            if (checkBox != this.noDisturbModeCheckBox) {
                // A sub-switch toggle sets the master to the AND of the three. With all three on,
                // unchecking the toolbar unchecks the master; checking it again while the other
                // two are on checks the master.
                checkBox.addActionListener(event -> {
                    boolean allSwitchEnable = this.addToChatCheckBox.isSelected() && this.codeGenToolbarCheckBox
                        .isSelected() && this.codeGenShortKeyCheckBox.isSelected();
                    this.noDisturbModeCheckBox.setSelected(allSwitchEnable);
                });
            }
        }
        // Toggling the master copies its state to all four boxes, itself included. setSelected
        // fires no action listeners, so the sub-switch listeners do not run and no loop forms.
        this.noDisturbModeCheckBox.addActionListener(event -> {
            for (JCheckBox checkBox : noDisturbModeCheckBoxes) {
                checkBox.setSelected(this.noDisturbModeCheckBox.isSelected());
            }
        });
    }

    /**
     * wrapWithPanel
     *
     * @param left       int
     * @param components JComponent[]
     * @return JPanel
     */
    public static JPanel wrapWithPanel(final int left, final JComponent... components) {
        // Puts the components in one left-aligned row with no gaps, indented by an empty left
        // border of left pixels; 20, for example, nests a sub-option under its parent. Components
        // are added in argument order, and with none the result is an empty indented panel. A
        // component already in another container is moved into this panel by Swing's add.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(0, left, 0, 0));
        Stream.of(components).forEach(panel::add);
        return panel;
    }
}
