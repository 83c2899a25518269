/*
 * Debounces editor edits before asking for a code completion. Each trigger builds a worker that
 * records the start time, wait length, editor, trigger type and caret offset in static fields
 * shared by all instances. active() queues a background worker only when none is pending. The
 * background loop polls every 5 ms until the wait has passed since the latest recorded start time,
 * so later triggers push the deadline back. done() then checks that the editor is usable and the
 * caret has not moved, applies request filters, picks a language handler from the file's language,
 * and hands any resulting trigger point to CodePromptEditorManager.
 */
package com.huawei.snap.code.editor;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.code.spirit.language.GoLanguageSupport;
import com.huawei.code.spirit.language.JavaLanguageSupport;
import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codemate.codecore.preprocessing.debounce.Debounce;
import com.huawei.codemate.codecore.requestfilter.PoorRequestFilter;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.snap.code.completions.model.CodeModeEnum;
import com.huawei.snap.code.completions.model.CodeTriggerType;
import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.huawei.snap.code.ui.settings.ChooseModelFunction;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.dotting.DottingService;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SwingWorker whose doInBackground runs off the event thread and whose done runs on the event
 * dispatch thread; every field is static, so any instance reads the values set by the most recent
 * constructor.
 */
@SuppressWarnings("PMD")
public class TikTokCountNew extends SwingWorker<Void, Integer> {
    private static final Logger log = LoggerFactory.getLogger(TikTokCountNew.class);
    /**
     * Start of the current wait, compared against System.currentTimeMillis(); each new instance
     * overwrites it, restarting the wait of a worker that is already polling.
     */
    private static AtomicLong startTime = new AtomicLong();
    /**
     * True from execute() until doInBackground leaves its loop; keeps active() from queuing a
     * second worker.
     */
    private static final AtomicBoolean isInThreadPool = new AtomicBoolean(false);
    /**
     * Set by the polling step once the wait has elapsed, and reset before the worker ends so the
     * next worker waits again.
     */
    private static final AtomicBoolean isExceed = new AtomicBoolean(false);
    /**
     * Wait length in milliseconds, compared with the time elapsed since startTime.
     */
    private static int residenceTime;
    private static Editor editor;
    private static String triggerType;
    /**
     * Caret offset captured at trigger time; done() goes on only if the caret is still there.
     */
    private static int expectOffset = 0;
    public static final String ENTER_TRIGGER = CodeTriggerType.ENTER.name();
    public static final String START_STOP = CodeTriggerType.PAUSE.name();

    /**
     * get current caret offset
     * 
     * @param editor editor whose caret offset is recorded
     */
    public static void setExpectOffset(Editor editor) {
        // The caret is read later on the event dispatch thread, so expectOffset changes after this
        // method returns, not during it.
        ApplicationManager.getApplication().invokeLater(() -> {
            final int offset = editor.getCaretModel().getOffset();
            expectOffset = offset;
        });
    }

    public TikTokCountNew(long startTime, Editor editor, String triggerType) {
        TikTokCountNew.startTime.set(startTime);
        this.editor = editor;
        // Enter triggers take their wait from Debounce; other triggers read the saved setting,
        // falling back to 75 when none is stored.
        residenceTime = triggerType.equals(ENTER_TRIGGER) ? Debounce.getTimeAndProcess()
                                                          : PropertiesComponent.getInstance()
                        .getInt("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime", 75);
        this.triggerType = triggerType;
        // Records the offset that done() compares with the caret after the wait.
        setExpectOffset(editor);
    }

    /**
     * if thread not in threadpoll, execute
     */
    public void active() {
        // Only one worker is queued at a time. Later instances only update the static start time,
        // delay, editor, trigger type and expected offset that the running worker reads.
        synchronized (isInThreadPool) {
            if (!isInThreadPool.get()) {
                // add thread pool
                execute();
                // The check and this update share the lock, so concurrent active() calls queue at
                // most one worker.
                isInThreadPool.set(true);
            }
        }
    }

    /**
     * check if time exceeds trigger time threshold
     */
    private void isExceedOneSeconds() {
        // get current time
        long now = System.currentTimeMillis();
        // Reading startTime on every pass lets a newer trigger move the deadline while this loop
        // runs.
        long start = startTime.get();
        // subtract start time
        boolean isExceedZeroPointOne = now - start >= residenceTime;
        isExceed.set(isExceedZeroPointOne);
        // sleep 5ms before the next check
        try {
            // The sleep keeps the loop from spinning; an interrupt is only logged and polling
            // continues.
            Thread.sleep(5);
        } catch (InterruptedException ex) {
            log.error("wait time failed. {}", ex.getMessage());
        }
    }

    /**
     * thread do in background
     *
     * @return null
     */
    @Override
    protected Void doInBackground() {
        // check if time exceeds
        while (!isExceed.get()) {
            isExceedOneSeconds();
        }
        // Both flags are cleared here, before done() runs, so active() can queue a new worker as
        // soon as the wait ends.
        isExceed.set(false);
        isInThreadPool.set(false);
        return null;
    }

    /**
     * thread do in done
     * must apply for read/write lock to call editor.getDocument().getText()
     * otherwise: Read access is allowed from event dispatch thread or inside read-action only
     */
    @Override
    protected void done() {
        try {
            if (!CodePromptEditorManager.getInstance().isAvailable(editor)) {
                log.debug("[LocalCore][Debounce]" + "Editor not available");
                return;
            }
            // get caret offset
            int offset = ReadAction.compute(() -> editor.getCaretModel().getOffset());

            log.debug("[LocalCore][Debounce]" + "Debounce Time End, offset is {} {}", offset, expectOffset);
            // A caret that moved since the last trigger means editing went on, so no completion is
            // requested for this wait.
            if (offset != expectOffset) {
                return;
            }

            // Update above text on enter trigger
            if (triggerType.equals(ENTER_TRIGGER)) {
                // Only enter triggers hand Debounce the text before the caret; with the caret at
                // 10 this is characters 0 to 9.
                Debounce.setAboveText(editor.getDocument().getText().substring(0, offset));
            }

            // A pending manual trigger takes precedence over this automatic one.
            if (Debounce.getTrigger()) {
                log.debug("[LocalCore][Debounce]" + "Cancel generate because of manual trigger");
                return;
            }
            log.debug("[LocalCore][Debounce]" + "Start to generate, Type: {}", triggerType);

            PsiFile file = ReadAction.compute(() -> PsiDocumentManager.getInstance(editor.getProject())
                    .getPsiFile(editor.getDocument()));
            // Without a PSI file there is no language to choose a handler from.
            if (file == null) {
                return;
            }

            // dotting preprocess triggerTime
            DottingService.getInstance(editor.getProject()).setPreprocessStartTime(System.currentTimeMillis());

            // Passed as true to every handler; DefaultLanguageSupport, for one, appends a newline
            // to the text above only when this is false.
            boolean proactivelyTrigger = true;
            String language = findLanguage(file);
            Optional<TriggerPoint> triggerPoint = Optional.empty();

            // new line trigger, get switch
            String functionSwitch = triggerType.equals(ENTER_TRIGGER) ? getModelType() : CommonSwitchEnum.enable.value;
            PoorRequestFilter requestFilter = new PoorRequestFilter();
            // Pause and enter triggers each have their own filter, and either can drop the request
            // before any language work.
            if (triggerType.equals(START_STOP)
                    && ReadAction.compute(() -> requestFilter.isPoorRequestByPause(editor, file))) {
                return;
            }

            if (triggerType.equals(ENTER_TRIGGER)
                    && ReadAction.compute(() -> requestFilter.isPoorRequestByNewLine(editor, file))) {
                return;
            }

            // Both offsets sit one character before the caret: with the caret at 10 each is 9, and
            // DefaultLanguageSupport puts its trigger point at newLineOffset + 1, back at 10.
            int newLineOffset = offset - 1;
            int preLineEndOffset = newLineOffset;

            // choose the trigger point by the language of the file
            if (language.equals("python") && CommonUtil.hasEnablePythonPlugin()) {
                // Each language branch first checks that language's ignore list and stops when the
                // file matches it.
                if (requestFilter.isIgnored(file, "Python.gitignore")) {
                    return;
                }
                triggerPoint = PythonLanguageSupport.getInstance()
                        .canTrigger(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("java") && CommonUtil.hasEnableJavaPlugin()) {
                if (requestFilter.isIgnored(file, "Java.gitignore")) {
                    return;
                }
                triggerPoint = JavaLanguageSupport.getInstance()
                        .canTrigger(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("go") && CommonUtil.hasEnableGoPlugin()) {
                if (requestFilter.isIgnored(file, "Go.gitignore")) {
                    return;
                }
                triggerPoint = GoLanguageSupport.getInstance()
                        .canTrigger(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("c/c++") && PluginInfoUtils.supportOhos()) {
                if (requestFilter.isIgnored(file, "Cpp.gitignore")) {
                    return;
                }
                triggerPoint = CodeGenerationUtil.getOhCppTriggerPoint(editor, preLineEndOffset, newLineOffset,
                        proactivelyTrigger, functionSwitch);
            } else if (language.equals("c/c++") && CommonUtil.hasEnableCppPlugin()) {
                if (requestFilter.isIgnored(file, "Cpp.gitignore")) {
                    return;
                }
                triggerPoint = CppLanguageSupport.getInstance()
                        .canTrigger(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            } else if ((PluginInfoUtils.supportCodeGenie() || PluginInfoUtils.supportArkTS())
                    && (language.equals("arkts") || language.equals("typescript")
                    || language.equals("javascript"))) {
                // Files whose name contains .test. are skipped for these script languages.
                if (requestFilter.isIgnoredByFileName(file, new String[]{".test."})) {
                    return;
                }
                triggerPoint = CodeGenerationUtil.getArkTSTriggerPoint(editor, preLineEndOffset, newLineOffset,
                        proactivelyTrigger, functionSwitch);
            } else {
                // Any other language, or one whose plugin check fails, falls through to
                // DefaultLanguageSupport.
                triggerPoint = DefaultLanguageSupport.getInstance()
                        .canTrigger(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            }

            // mode => multiline 多行，singleline 单行
            String isLine = triggerType.equals(ENTER_TRIGGER) ? CodeModeEnum.MULTI_LINES.getType()
                                                              : CodeModeEnum.SINGLE_LINE.getType();
            // An empty Optional means the handler declined, so nothing is requested.
            triggerPoint.ifPresent(point -> processBigModel(editor, point, isLine));
        } catch (Exception e) {
            // Any exception in this chain is only logged; done() never rethrows.
            log.error("e->", e);
        }
    }

    /**
     * Returns the stored model choice for new-line completion, or the bundle's default value when
     * the setting is empty or missing.
     */
    private static String getModelType() {
        log.info("EditorDocumentListener getModelTypeLine");

        String modelType = PropertiesComponent.getInstance().getValue(SettingsPanel.NEWLINE);
        if (StringUtils.isEmpty(modelType)) {
            // default to the recommended model
            modelType = CommonBundle.message("settings.modellevel.value");
        }
        return modelType;
    }

    /**
     * The triggerType parameter here carries the line mode chosen in done(), not the trigger kind;
     * the edit is sent as not refreshing, not proactive and not accepted.
     */
    private void processBigModel(Editor editor, TriggerPoint triggerPoint, String triggerType) {
        boolean refresh = false;
        boolean proactivelyTrigger= false;
        boolean whetherAccept= false;
        CodePromptEditorManager.getInstance()
                .editorModified(editor, triggerPoint, false, refresh, proactivelyTrigger,
                        whetherAccept, triggerType);
    }

    /**
     * Locale.ROOT keeps the lower-cased name matching the literals in done() whatever the system
     * locale.
     */
    private static String findLanguage(PsiFile file) {
        return file.getLanguage().getDisplayName().toLowerCase(Locale.ROOT);
    }

    /**
     * get modelType function
     */
    private static String getModelTypeFunction() {
        // Falls back to ChooseModelFunction.on when the setting is empty or missing.
        String modelTypeFunction = PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.choosemodelfunction");
        if (StringUtils.isEmpty(modelTypeFunction)) {
            modelTypeFunction = ChooseModelFunction.on.value;
        }
        return modelTypeFunction;
    }

    public static boolean isEnterTrigger() {
        // Comparing from the constant side yields false, not an exception, while triggerType is
        // still null.
        return ENTER_TRIGGER.equals(triggerType);
    }

    public static String getTriggerType() {
        return triggerType;
    }
}
