package com.huawei.codemate.localcore.cache;

import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.dotting.model.CacheItemWithDotting;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码补全的本地缓存（项目级服务）
 *
 * L2: accepted completions (all projects), keyed by trigger type and the recent words above the caret; a later
 * request with the same key and the same text after the caret gets the accepted code again without asking the model.
 * Recent cache: the completion last shown in the editor; when the user types along it (typed text is a prefix of the
 * shown code), the rest of it is offered at once as the inlay item (a "quick trigger") and is the follow state
 * (CodeGenerationDottingUtil's last inlay string) its telemetry compares with.
 */
public final class CacheService {
    private static final Logger log = LoggerFactory.getLogger(CacheService.class);

    private static final int L2_CACHE_MAX_SIZE = 200;

    private static final Map<String, CacheItem> L2_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    return size() > L2_CACHE_MAX_SIZE;
                }
            });

    private static volatile boolean duringQuickTrigger = false;

    private final Project project;

    private CacheItem lastShowItem;

    private List<CacheItem> inlayItem;

    public CacheService(Project project) {
        this.project = project;
    }

    public static CacheService getInstance(Project project) {
        return project.getService(CacheService.class);
    }

    /**
     * 采纳的补全放入L2缓存
     *
     * @param recentWords 光标前最近的词，见 {@link CacheTools#getRecentWords}
     * @param cacheItem 采纳的补全
     * @param triggerType 触发类型
     */
    public static void insertL2Cache(String recentWords, CacheItem cacheItem, String triggerType) {
        L2_CACHE.put(triggerType + "\n" + recentWords, cacheItem);
    }

    /**
     * 是否正在展示从最近缓存直接得到的补全（跟随输入）
     *
     * @return false: a typed-along hit is taken and shown within the same editorModified call (a hit a manual
     *     trigger leaves unused must not keep the shown inlays from being disposed)
     */
    public static boolean isDuringQuickTrigger() {
        return duringQuickTrigger;
    }

    /**
     * 查询L2缓存
     *
     * @return the accepted completion for these words and trigger when the text after the caret is the same, else null
     */
    @Nullable
    public CacheItem queryCache(String aboveText, String followingText, String triggerType) {
        CacheItem item = L2_CACHE.get(key(aboveText, triggerType));
        if (item == null || !Objects.equals(item.getFollowingText(), followingText)) {
            return null;
        }
        log.debug("[Code Generation] L2 cache hit, answerId={}", item.getAnswerId());
        return item;
    }

    public void deleteKey(String aboveText, String followingText, String triggerType) {
        L2_CACHE.remove(key(aboveText, triggerType));
    }

    private static String key(String aboveText, String triggerType) {
        return triggerType + "\n" + CacheTools.getRecentWords(aboveText);
    }

    /**
     * 跟随输入：光标前文本比最后展示时多出的部分是展示代码的前缀时，其余部分成为inlay项
     *
     * @param aboveText 光标前的全部文本
     */
    public synchronized void queryRecentCache(String aboveText) {
        inlayItem = null;
        CacheItem item = getLastShowItem();
        String rest = typedAlongRest(item, aboveText);
        if (!(item instanceof CacheItemWithDotting) || rest == null) {
            return;
        }
        CacheItemWithDotting shown = (CacheItemWithDotting) item;
        inlayItem = Collections.singletonList(new CacheItemWithDotting(shown.getAnswerId(), rest,
                shown.getLanguage(), shown.getChatSessionId(), aboveText, shown.getFollowingText(),
                shown.getExtensionId(), shown.getExtensionVersion(), shown.getRequestInfo()));
        CodeGenerationDottingUtil.setLastInlayString(rest);
    }

    /**
     * The part of the item's code not yet typed, when the text before the caret is the item's text plus a part of
     * its code typed along (or accepted word by word); else null.
     */
    @Nullable
    private static String typedAlongRest(CacheItem item, String aboveText) {
        if (item == null || aboveText == null || item.getAboveText() == null || item.getGeneratedSnippet() == null
                || !aboveText.startsWith(item.getAboveText())) {
            return null;
        }
        String typed = aboveText.substring(item.getAboveText().length());
        String snippet = item.getGeneratedSnippet();
        if (typed.isEmpty() || typed.length() >= snippet.length() || !snippet.startsWith(typed)) {
            return null;
        }
        return snippet.substring(typed.length());
    }

    @Nullable
    public synchronized List<CacheItem> getInlayItem() {
        return inlayItem;
    }

    public synchronized void cleanInlay() {
        inlayItem = null;
        duringQuickTrigger = false;
    }

    public synchronized void cleanRecentCache() {
        lastShowItem = null;
        CodeGenerationDottingUtil.setLastInlayString(null);
        cleanInlay();
    }

    /**
     * 最后展示的补全：所选编辑器当前展示的方案（跟随输入后是展示的其余代码）
     *
     * @return the item, or null when nothing was shown
     */
    @Nullable
    public synchronized CacheItem getLastShowItem() {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        ReformatCompletion shown = editor == null ? null : EditorStatusService.getInstance()
                .getLastRequestResult(editor).map(EditorRequestResult::getCurrentSolution).orElse(null);
        if (shown != null && (lastShowItem == null
                || !Objects.equals(lastShowItem.getAnswerId(), shown.getRequestId())
                || !Objects.equals(lastShowItem.getAboveText(), shown.getRequest().getAboveText()))) {
            setLastShowItem(shown);
        }
        // typed along the shown code: the rest not yet typed is what a follow is measured against,
        // until a follow report clears it (a typed piece is reported once)
        String rest = editor == null ? null : typedAlongRest(lastShowItem,
                editor.getDocument().getText().substring(0, editor.getCaretModel().getOffset()));
        if (rest != null && CodeGenerationDottingUtil.getLastInlayString() != null) {
            CodeGenerationDottingUtil.setLastInlayString(rest);
        }
        return lastShowItem;
    }

    public synchronized String getLastInlayString() {
        return CodeGenerationDottingUtil.getLastInlayString();
    }

    /**
     * 切换到另一个方案后，最后展示的补全指向它
     *
     * @param editor 编辑器
     * @param answerId 方案的回答id
     */
    public synchronized void updateLastCacheByAnswerId(@NotNull Editor editor, String answerId) {
        Optional<EditorRequestResult> result = EditorStatusService.getInstance().getRequestResult(editor);
        if (result.isEmpty() || result.get().getCompletions() == null) {
            return;
        }
        result.get().getCompletions().stream()
                .filter(completion -> Objects.equals(completion.getRequestId(), answerId))
                .findFirst()
                .ifPresent(this::setLastShowItem);
    }

    /**
     * 编辑器光标前的文本是否已不同于当前补全请求时的文本
     *
     * @param editor 编辑器
     * @return true when the text before the caret changed since the request of the shown result
     */
    public boolean hasModified(@NotNull Editor editor) {
        Optional<EditorRequestResult> result = EditorStatusService.getInstance().getRequestResult(editor);
        if (result.isEmpty()) {
            return true;
        }
        String text = editor.getDocument().getText();
        int offset = Math.min(editor.getCaretModel().getOffset(), text.length());
        return !text.substring(0, offset).equals(result.get().getRequest().getAboveText());
    }

    private void setLastShowItem(ReformatCompletion completion) {
        lastShowItem = new CacheItemWithDotting(completion.getRequestId(), completion.getContext(),
                completion.getLanguage(), completion.getChatSessionId(), completion.getRequest().getAboveText(),
                completion.getRequest().getFollowingText(), completion.getExtensionId(),
                completion.getExtensionVersion(), completion.getRequestInfo());
        CodeGenerationDottingUtil.setLastInlayString(completion.getContext());
    }
}
