/*
 * Runs once for each opened project as an IntelliJ startup activity that may run while indexing is
 * still in progress, and it wires up the chat plugin's global and per-project services.
 * runActivity drives everything in a fixed order: status bar listener, locale and debounce setup,
 * flags for shared libraries, action registration, then background jobs. Application-wide work is
 * guarded so that a second project does not repeat it: actions are checked by ID in ActionManager,
 * the checkin factory by class, and release notes by an atomic flag. Periodic jobs run on their
 * own schedulers or timers, and codebase index progress and branch switches are both forwarded to
 * the chat UI as status messages.
 */
package com.huawei.snap.chat.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.listener.EnvConfigUtil;
import com.huawei.codeelf.common.listener.MyPluginStateListener;
import com.huawei.codeelf.common.model.ActionIdEnum;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.util.CodeGenerationConstants;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.codecore.preprocessing.debounce.Debounce;
import com.huawei.codemate.codecore.preprocessing.xl.RecentChangeExtractor;
import com.huawei.codemate.localcore.extension.ExtensionPointService;
import com.huawei.codemate.localcore.extension.PromptMasterLocalService;
import com.huawei.localcore.common.xl.XlCacheSwitch;
import com.huawei.snap.chat.action.CodeReviewAction;
import com.huawei.snap.chat.action.DiffCodeReviewAction;
import com.huawei.snap.chat.action.GenerateHarmonyUTAction;
import com.huawei.snap.chat.action.HarmonyAddCommentAction;
import com.huawei.snap.chat.action.HarmonyExplainCodeAction;
import com.huawei.snap.chat.action.LocalRetrievalAction;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.statusbar.StatusWidget;
import com.huawei.snap.chat.ui.PopupUiManager;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.vcs.checkin.ReviewCheckinHandlerFactory;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.codebasecore.model.CodeBasePushTask;
import com.huawei.snap.codebasecore.service.CodeBaseIndexManager;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.intellij.ide.plugins.PluginStateManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarListener;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatStartupActivity implements StartupActivity.DumbAware {
    /**
     * Static logger shared by every project's run, including code running on pooled threads,
     * scheduler threads and timer threads.
     */
    private static final Logger log = LoggerFactory.getLogger(ChatStartupActivity.class);

    /**
     * Poll interval for branch detection in milliseconds: 60 * 1000 = 60000, so one minute, used
     * both as the first delay and as the period.
     */
    private static final long GIT_BRANCH_CHECK_PERIOD = 60 * 1000L;
    /**
     * Maps each project base path to the last branch name seen for it. It is shared by all
     * projects, created lazily, and read or written only under the ChatStartupActivity class lock.
     */
    private static JSONObject gitBranchInfo;

    /**
     * Set once by the first project that starts the release note job, so that job runs at most
     * once per loaded class and not once per project.
     */
    private static final AtomicBoolean RELEASE_NOTE_REFRESH_STARTED = new AtomicBoolean(false);

    static {
        // The static block runs once when the class is loaded, so the OS check and the plugin
        // state listener are set up once however many projects are opened.
        EnvConfigUtil.checkOSEnv();
        PluginStateManager.addStateListener(new MyPluginStateListener());
    }

    /**
     * Called for each opened project. The status bar listener goes in first so that later widget
     * changes are seen, and the git timer, codebase subscription and MCP loading come last because
     * they start background work.
     */
    @Override
    public void runActivity(@NotNull Project project) {

        addStatusBarListener(project);
        ChatMessageService.getInstance().setDefaultLocale(project);
        // The notification below is shown as an error for every project opened under a matching
        // plugin version.
        String fullVersion = PluginInfoUtils.getFullVersion();
        // 这里用startWith而不是equal，是因为版本号可能会有变化，如2025.2.3.4
        if (fullVersion.startsWith("2025.2.3")) {
            NotificationUtil.error(
                project,
                PluginInfoUtils.getPluginName(),
                I18nBundle.message("jcef.out.of.process.render.info"),
                null
            );
        }
        // Sets up the shared debounce with the maximum from CodeGenerationConstants and a second
        // value of 75.
        setDebounce();
        // Closing the editor popup touches Swing, so it is queued on the event dispatch thread
        // instead of running on the startup thread.
        UiUtils.invokeOnEdt(() -> PopupUiManager.getInstance(project).closeEditorPopupUi());
        if (VersionUtil.isInternal()) {
            PromptMasterLocalService.setEnable(true);
        }

        // Set up the extension services before the library flags and settings below are applied.
        ExtensionPointService.initExtensionService();

        // Turns the recent-change extractor off for the whole application through its static flag,
        // so no background task is started for it here.
        disableRecentChangeExtractor(project);
        // The utcore library keeps its own copies of the plugin properties and release type, so
        // they are pushed into it from VersionUtil at startup.
        com.huawei.utcore.common.utils.PluginInfoUtils.getPLUGIN_PROPERTIES().set(VersionUtil.getPROPERTIES());
        com.huawei.utcore.common.utils.PluginInfoUtils.setIntegrationEnv(VersionUtil.getReleaseType());
        // 设置公共包的标识
        com.huawei.localcore.common.util.PluginInfoUtils.setIntegrationEnv(
            VersionUtil.getReleaseType());
        // 设置公共包arkTS标识
        com.huawei.localcore.common.util.PluginInfoUtils.setSupportArkTs(
            PluginInfoUtils.supportArkTS());

        // 根据配置修改缓存开关
        String value = PropertiesComponent.getInstance()
            .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.XlContextEnableSwitch");

        ExtensionPointService.initExtensionService();

        // 私有包配置ExtensionService缓存
        if ("true".equals(value)) {
            // Only the exact stored string "true" turns the cache on; a missing setting (null) or
            // any other value turns it off.
            XlCacheSwitch.setServiceStatus(true);
        } else {
            XlCacheSwitch.setServiceStatus(false);
        }
        BatchUTDottingUtil.checkAndDotForBatchUT(project);

        registerActions();

        SettingsUtil.readLanguageExtensionConfig();

        // When the project has a status widget, its status is refreshed to match the current login
        // state; otherwise nothing happens.
        LoginStatusChangedHandler.getWidget(project).ifPresent(StatusWidget::setStatus);
        if (VersionUtil.isInternal()) {
            // Both refresh jobs run only in internal builds. The beta config job runs per project,
            // while the release note job runs once for the whole application.
            refreshBetaConfigs(project);
            refreshReleaseNoteDetail();
        }
        // 停止已有的分支检测定时器
        checkGitBranch(project);
        // 监控codebase变化
        codebaseProgressListening(project);
        // 加载mcp server
        loadServersAsync(project);
    }

    /**
     * MCP servers load on a pooled thread so that startup is not blocked. Any exception is logged
     * and not rethrown, so a failed load leaves the rest of startup untouched.
     */
    private void loadServersAsync(@NotNull Project project) {
        Application application = ApplicationManager.getApplication();
        application.executeOnPooledThread(() -> {
            try {
                McpProjectService.getInstance(project).loadServers(project);
                log.info("[loadServersAsync] load mcp servers succeed.");
            } catch (Exception e) {
                log.error("[loadServersAsync] failed to load mcp servers: ", e);
            }
        });
    }

    /**
     * Counterpart of disableRecentChangeExtractor: it turns the flag on and starts the extractor's
     * background task for the project.
     */
    private void enableRecentChangeExtractor(@NotNull Project project) {
        RecentChangeExtractor.setEnable(true);
        RecentChangeExtractor.getInstance(project).startBackGroundTask();
    }

    private void disableRecentChangeExtractor(@NotNull Project project) {
        RecentChangeExtractor.setEnable(false);
    }

    /**
     * 添加状态栏监听
     * 主要是为了监听插件状态栏 widget 的变化，比如创建完成、更新、移除
     */
    private static void addStatusBarListener(@NotNull Project project) {
        // getStatusBar can return null when the project frame has no status bar yet. In that case
        // no listener is added.
        WindowManager windowManager = WindowManager.getInstance();
        StatusBar bar = windowManager.getStatusBar(project);
        if (bar != null) {
            log.debug("[runActivity] StatusBar is loaded");
            // The isShowing check only logs; the listener is registered whether or not the bar is
            // visible.
            Component component = bar.getComponent();
            if (component.isShowing()) {
                log.debug("[runActivity] StatusBar is shown");
            }

            // Each callback first calls the default behaviour and then acts only for the plugin's
            // own widget ID, which is compared ignoring case.
            StatusBarListener listener = new StatusBarListener() {
                @Override
                public void widgetAdded(@NotNull StatusBarWidget widget, @NonNls @Nullable String anchor) {
                    StatusBarListener.super.widgetAdded(widget, anchor);
                    if ("com.huawei.codebot.codeelf.widget".equalsIgnoreCase(widget.ID())) {
                        log.debug("[StatusBarListener] widget added, widget: {}, anchor: {}", widget.ID(), anchor);
                        // When the plugin's widget is added, it is updated right away so that it
                        // draws its current state.
                        bar.updateWidget(widget.ID());
                    }
                }

                @Override
                public void widgetUpdated(@NonNls @NotNull String id) {
                    StatusBarListener.super.widgetUpdated(id);
                    if ("com.huawei.codebot.codeelf.widget".equalsIgnoreCase(id)) {
                        log.debug("[StatusBarListener] widget updated, id: {}", id);
                    }
                }

                @Override
                public void widgetRemoved(@NonNls @NotNull String id) {
                    StatusBarListener.super.widgetRemoved(id);
                    if ("com.huawei.codebot.codeelf.widget".equalsIgnoreCase(id)) {
                        log.debug("[StatusBarListener] widget removed, id: {}", id);
                    }
                }
            };
            // The bar is passed as the parent disposable, so the listener is removed when the bar
            // is disposed.
            bar.addListener(listener, bar);
        }
    }

    private void registerActions() {
        registerHarmonyAction();
    }

    /**
     * Actions are registered in the application-wide ActionManager, but this runs for every
     * project. Each block therefore checks that the ID is still unregistered, so a later project
     * does not register the same ID again or add it to the group twice.
     */
    private void registerHarmonyAction() {
        ActionManager actionManager = ActionManager.getInstance();
        // The group is looked up by ID and cast to DefaultActionGroup; each action registered
        // below is also added to this group.
        DefaultActionGroup harmonyDefaultActionGroup = (DefaultActionGroup) actionManager.getAction(ActionIdEnum.HARMONY_GROUP_ID.getType());

        // 解释代码
        if (VersionUtil.isHcs() && actionManager.getAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType()) == null) {
            HarmonyExplainCodeAction harmonyExplainCodeAction = new HarmonyExplainCodeAction();
            actionManager.registerAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType(), harmonyExplainCodeAction);
            harmonyDefaultActionGroup.add(harmonyExplainCodeAction);
        }
        // 添加注释
        if (VersionUtil.isHcs() && actionManager.getAction(ActionIdEnum.HARMONY_COMMENT_ID.getType()) == null) {
            HarmonyAddCommentAction harmonyAddCommentAction = new HarmonyAddCommentAction();
            actionManager.registerAction(ActionIdEnum.HARMONY_COMMENT_ID.getType(), harmonyAddCommentAction);
            harmonyDefaultActionGroup.add(harmonyAddCommentAction);
        }
        // In internal builds that support the Harmony features, the checkin handler factory and
        // the wider internal action set are added.
        if (VersionUtil.isInternal() && PluginInfoUtils.supportHarmony()) {
            // 注册代码审查callBack
            registerReviewCheckinHandlerFactory();
            // 注册普通action
            registerInternalHarmonyAction(harmonyDefaultActionGroup);
        }
        try {
            // DevEco
            if (VersionUtil.isInternal() && PluginInfoUtils.supportArkTS()) {
                // XTS
                if (actionManager.getAction(ActionIdEnum.GENERATE_XTS_ACTION_ID.getType()) == null) {
                    // Both actions are created by reflection from a class name. An action whose
                    // class cannot be loaded or built is caught below and logged.
                    Class<?> aClass = Class.forName("com.huawei.snap.chat.action.GenerateXTSAction");
                    AnAction generateXTSAction = (AnAction) aClass.getDeclaredConstructor().newInstance();
                    actionManager.registerAction(ActionIdEnum.GENERATE_XTS_ACTION_ID.getType(), generateXTSAction);
                    harmonyDefaultActionGroup.add(generateXTSAction);
                }
                // 生成用例
                if (actionManager.getAction(ActionIdEnum.GENERATE_UX_ACTION_ID.getType()) == null) {
                    // The ID string of GENERATE_UX_ACTION_ID serves both as the class name to load
                    // and as the action ID.
                    Class<?> aClass = Class.forName(ActionIdEnum.GENERATE_UX_ACTION_ID.getType());
                    AnAction generateCTSAction = (AnAction) aClass.getDeclaredConstructor().newInstance();
                    actionManager.registerAction(ActionIdEnum.GENERATE_UX_ACTION_ID.getType(), generateCTSAction);
                    harmonyDefaultActionGroup.add(generateCTSAction);
                }
            }
            // This call is inside the same try block, so a reflection failure above skips the HCS
            // registration for this run.
            if (VersionUtil.isHcs() && PluginInfoUtils.supportDevEco()) {
                // 注册hcs所支持的能力
                registerHcsDevEcoAction(harmonyDefaultActionGroup);
            }
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException |
                 ClassNotFoundException e) {
            log.error("Failed to register Action: ", e);
        }
    }

    /**
     * Registers the six internal actions, each only when its ID is still free. Explain and comment
     * are skipped when the HCS branch in registerHarmonyAction has already added them.
     */
    private static void registerInternalHarmonyAction(DefaultActionGroup harmonyDefaultActionGroup) {
        ActionManager actionManager = ActionManager.getInstance();
        if (actionManager.getAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType()) == null) {
            HarmonyExplainCodeAction alignCodeAction = new HarmonyExplainCodeAction();
            actionManager.registerAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType(), alignCodeAction);
            harmonyDefaultActionGroup.add(alignCodeAction);
        }
        if (actionManager.getAction(ActionIdEnum.HARMONY_COMMENT_ID.getType()) == null) {
            HarmonyAddCommentAction harmonyAddCommentAction = new HarmonyAddCommentAction();
            actionManager.registerAction(ActionIdEnum.HARMONY_COMMENT_ID.getType(), harmonyAddCommentAction);
            harmonyDefaultActionGroup.add(harmonyAddCommentAction);
        }
        if (actionManager.getAction(ActionIdEnum.CODE_REVIEW_ACTION_ID.getType()) == null) {
            CodeReviewAction codeReviewAction = new CodeReviewAction();
            actionManager.registerAction(ActionIdEnum.CODE_REVIEW_ACTION_ID.getType(), codeReviewAction);
            harmonyDefaultActionGroup.add(codeReviewAction);
        }
        if (actionManager.getAction(ActionIdEnum.INCREMENTAL_CODE_REVIEW_ACTION_ID.getType()) == null) {
            DiffCodeReviewAction diffCodeReviewAction = new DiffCodeReviewAction();
            actionManager.registerAction(ActionIdEnum.INCREMENTAL_CODE_REVIEW_ACTION_ID.getType(), diffCodeReviewAction);
            harmonyDefaultActionGroup.add(diffCodeReviewAction);
        }
        if (actionManager.getAction(ActionIdEnum.GENERATE_HARMONY_UT_ACTION.getType()) == null) {
            GenerateHarmonyUTAction generateHarmonyUTAction = new GenerateHarmonyUTAction();
            actionManager.registerAction(ActionIdEnum.GENERATE_HARMONY_UT_ACTION.getType(), generateHarmonyUTAction);
            harmonyDefaultActionGroup.add(generateHarmonyUTAction);
        }
        if (actionManager.getAction(ActionIdEnum.LOCAL_RETRIEVAL_ACTION.getType()) == null) {
            LocalRetrievalAction localRetrievalAction = new LocalRetrievalAction();
            actionManager.registerAction(ActionIdEnum.LOCAL_RETRIEVAL_ACTION.getType(), localRetrievalAction);
            harmonyDefaultActionGroup.add(localRetrievalAction);
        }
    }

    /**
     * Registers the three actions supported on HCS, each guarded by its ID in the same way as
     * registerInternalHarmonyAction.
     */
    private static void registerHcsDevEcoAction(DefaultActionGroup harmonyDefaultActionGroup) {
        ActionManager actionManager = ActionManager.getInstance();
        if (actionManager.getAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType()) == null) {
            HarmonyExplainCodeAction harmonyExplainCodeAction = new HarmonyExplainCodeAction();
            actionManager.registerAction(ActionIdEnum.HARMONY_EXPLAIN_ID.getType(), harmonyExplainCodeAction);
            harmonyDefaultActionGroup.add(harmonyExplainCodeAction);
        }
        if (actionManager.getAction(ActionIdEnum.HARMONY_COMMENT_ID.getType()) == null) {
            HarmonyAddCommentAction harmonyAddCommentAction = new HarmonyAddCommentAction();
            actionManager.registerAction(ActionIdEnum.HARMONY_COMMENT_ID.getType(), harmonyAddCommentAction);
            harmonyDefaultActionGroup.add(harmonyAddCommentAction);
        }
        if (actionManager.getAction(ActionIdEnum.GENERATE_HARMONY_UT_ACTION.getType()) == null) {
            GenerateHarmonyUTAction generateHarmonyUTAction = new GenerateHarmonyUTAction();
            actionManager.registerAction(ActionIdEnum.GENERATE_HARMONY_UT_ACTION.getType(), generateHarmonyUTAction);
            harmonyDefaultActionGroup.add(generateHarmonyUTAction);
        }
    }

    /**
     * 注册审查扩展，已注册过则跳过
     */
    private void registerReviewCheckinHandlerFactory() {
        // The factory is added to the application extension area, so one registration serves every
        // project.
        ExtensionPointName<CheckinHandlerFactory> name = ExtensionPointName.create("com.intellij.checkinHandlerFactory");
        Application application = ApplicationManager.getApplication();
        ExtensionPoint<CheckinHandlerFactory> projectExtensionPoint = application.getExtensionArea().getExtensionPoint(name);
        CheckinHandlerFactory[] factories = projectExtensionPoint.getExtensions();
        // Check if we've already registered our factory
        for (CheckinHandlerFactory factory : factories) {
            // Exact class equality is used, so only an instance of ReviewCheckinHandlerFactory
            // itself counts as already registered; subclasses do not.
            if (factory.getClass().equals(ReviewCheckinHandlerFactory.class)) {
                return;
            }
        }
        projectExtensionPoint.registerExtension(new ReviewCheckinHandlerFactory());
    }

    /**
     * The first request runs at once, and then again every N minutes, where N is parsed from the
     * bundle key beta.configs.saved.time. A value that is not an integer throws
     * NumberFormatException here.
     */
    private static void refreshBetaConfigs(@NotNull Project project) {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> requestPolicyBundle(project),
            0, Integer.parseInt(CommonBundle.message("beta.configs.saved.time")), TimeUnit.MINUTES);
        // The scheduler is tied to the project, so disposing the project stops all further
        // refreshes for it.
        Disposer.register(project, scheduler::shutdownNow);
    }

    private static void refreshReleaseNoteDetail() {
        // compareAndSet lets only the first caller go on; later projects return at once.
        if (!RELEASE_NOTE_REFRESH_STARTED.compareAndSet(false, true)) {
            return;
        }
        // Release notes are fetched at once and then every N minutes, where N is read from
        // release.notes.saved.time. This scheduler is not tied to any project.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> PolicyCenterService.getReleaseNoteDetail(false),
                0, Integer.parseInt(CommonBundle.message("release.notes.saved.time")), TimeUnit.MINUTES);
    }

    /**
     * One refresh cycle. A null response sends nothing and starts no retry, while an exception
     * starts a separate retry scheduler with three attempts.
     */
    private static void requestPolicyBundle(@NotNull Project project) {
        try {
            PolicyBundleResponse policyBundleResponse = PolicyCenterService.getPolicyBundle(project);
            if (policyBundleResponse != null) {
                // The beta configs are stored before the env message, the GPT list and the init
                // config info are sent to the chat view.
                TsBotServiceUtil.setBetaConfigs(policyBundleResponse.getBetaConfigs());
                // 触发侧边栏GPT列表刷新
                ChatMessageService.getInstance().sendEnvMessage(project);
                ChatMessageUtil.getAndReturnGPTs(project, "");
                ChatMessageManager.getInstance(project).sendInitConfigInfo(project);
            }
        } catch (Exception e) {
            log.error("Initial request failed, scheduling retry", e);
            // 首次调用失败时，启动定时重试机制
            retryRequestBundle(project, 3);
        }
    }

    /**
     * Retries on a new single-thread scheduler every retryRequestTime minutes, with the first
     * attempt after one interval. With maxRequestNum = 3 and an interval of 5, attempts run at 5,
     * 10 and 15 minutes. After the third failure the count reaches 3 and the scheduler shuts down.
     */
    private static void retryRequestBundle(@NotNull Project project, int maxRequestNum) {
        // Counts only failures, so every attempt before the first success sees the same attempt
        // number plus one.
        AtomicInteger retryCount = new AtomicInteger(0);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                // A guard in case the task runs once more after the limit was reached; it stops
                // the scheduler without making another request.
                if (retryCount.get() >= maxRequestNum) {
                    log.error("Max retry attempts ({}) reached. Giving up.", maxRequestNum);
                    scheduler.shutdown();
                    return;
                }

                try {
                    log.info("Retry attempt {}", retryCount.get() + 1);
                    PolicyBundleResponse policyBundleResponse = PolicyCenterService.getPolicyBundle(project);
                    // This is logged as soon as the call returns without an exception, even when
                    // the response is null and nothing is applied.
                    log.info("Retry succeeded on attempt {}", retryCount.get() + 1);
                    // 重试成功处理结果
                    if (policyBundleResponse != null) {
                        TsBotServiceUtil.setBetaConfigs(policyBundleResponse.getBetaConfigs());
                        // 触发侧边栏GPT列表刷新
                        ChatMessageService.getInstance().sendEnvMessage(project);
                        ChatMessageUtil.getAndReturnGPTs(project, "");
                        ChatMessageManager.getInstance(project).sendInitConfigInfo(project);
                    }
                    // Any attempt that does not throw ends the retries, whether or not a response
                    // came back.
                    scheduler.shutdown();
                } catch (Exception ex) {
                    retryCount.incrementAndGet();
                    log.error("Retry attempt {} failed", retryCount.get(), ex);
                    // 如果是最后一次重试，记录最终失败
                    if (retryCount.get() >= maxRequestNum) {
                        log.error("All retry attempts exhausted. Final failure.");
                        scheduler.shutdown();
                    }
                }
            }
        };

        // 按配置的间隔（分钟）重试
        int retryRequestTime = Integer.parseInt(CommonBundle.message("beta.configs.retry.request.time"));
        // The same value is used for the first delay and the period, so no attempt runs at once.
        scheduler.scheduleAtFixedRate(retryTask, retryRequestTime,
            retryRequestTime, TimeUnit.MINUTES);
    }

    private void setDebounce() {
        Debounce.initDebounce(CodeGenerationConstants.DEBOUNCE_MAX, 75);
    }

    /**
     * Stops the project's branch check timer, if any, and starts a new one that runs
     * checkGitBranchChange every GIT_BRANCH_CHECK_PERIOD milliseconds.
     */
    public static void checkGitBranch(Project project) {
        // Each project keeps one branch timer on its CodeBaseIndexManager; any existing one is
        // cancelled and purged before it is replaced, so a repeated call never leaves two timers
        // polling.
        if (CodeBaseIndexManager.getInstance(project).checkGitBranchTimer != null) {
            CodeBaseIndexManager.getInstance(project).checkGitBranchTimer.cancel();
            CodeBaseIndexManager.getInstance(project).checkGitBranchTimer.purge();
        }
        // The timer thread is a daemon, so it does not keep the JVM alive on exit.
        CodeBaseIndexManager.getInstance(project).checkGitBranchTimer = new Timer("check git branch", true);
        CodeBaseIndexManager.getInstance(project).checkGitBranchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skipping disposed projects stops the timer from touching project services after
                // the project is closed; the timer itself keeps running.
                if (!project.isDisposed()) {
                    checkGitBranchChange(project);
                }
            }
        }, GIT_BRANCH_CHECK_PERIOD, GIT_BRANCH_CHECK_PERIOD);
    }

    /**
     * Looks only at the first repository returned for the project. The first poll records the
     * branch for the base path and reports no change; a later poll that sees a different name
     * re-indexes the project.
     */
    private static void checkGitBranchChange(Project project) {
        // 获取repositories路径 并重新获取分支名
        List<GitInfo> gitInfoList = GitUtils.getGitInfoList(project);
        if (ObjectUtils.isEmpty(gitInfoList) || ObjectUtils.isEmpty(gitInfoList.get(0))) {
            return;
        }
        GitInfo gitInfo = gitInfoList.get(0);
        String branch = gitInfo.getCurrentBranchName();
        boolean branchChanged;
        synchronized (ChatStartupActivity.class) {
            // The lazy create, the seed and the compare share one lock, so two projects polling at
            // once cannot overwrite each other's entries in the shared map.
            if (ObjectUtils.isEmpty(gitBranchInfo)) {
                gitBranchInfo = new JSONObject();
            }
            // If the base path has no stored branch (null or empty), the current branch is stored,
            // so the compare below is false on that first poll.
            if (ObjectUtils.isEmpty(gitBranchInfo.getString(project.getBasePath()))) {
                gitBranchInfo.put(project.getBasePath(), branch);
            }
            // For example, with "main" stored and "dev" now checked out, branchChanged is true,
            // and "dev" is stored after re-indexing.
            branchChanged = !branch.equals(gitBranchInfo.getString(project.getBasePath()));
        }
        if (branchChanged) {
            // 分支改变 重新进行indexService
            log.info("start check out git branch for codebase");
            // The status of the current push task is sent first, and then the index management is
            // re-run for the new branch.
            sendCodebaseStatus(project, CodeBaseIndexManager.getInstance(project).codebasePushTask);
            CodeBaseIndexManager.getInstance(project).executeIndexManagement();
            synchronized (ChatStartupActivity.class) {
                // The new branch is recorded only after re-indexing has been started, under the
                // same lock used for reading.
                gitBranchInfo.put(project.getBasePath(), branch);
            }
            log.info("end check out git branch for codebase");
        }
    }

    private static void codebaseProgressListening(Project project) {
        // Every task published by the project's subject is forwarded to the chat view through
        // sendCodebaseStatus.
        CodeBaseIndexManager.getInstance(project).codebasePushTaskPublishSubject.subscribe(o -> {
            sendCodebaseStatus(project, o);
        });
    }

    private static void sendCodebaseStatus(Project project, CodeBasePushTask codeBasePushTask) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_REMOTE_VECTOR_STORE_STATUS.getType());
        // The task is serialized to a JSON string and stored as the message value, and the whole
        // message is then serialized again, so the receiver gets the task as a JSON string nested
        // inside a JSON message.
        chatMessage.setValue(JSONObject.toJSONString(codeBasePushTask));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }
}
