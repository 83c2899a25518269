/*
 * Answers questions the chat and unit-test actions ask before they run, using the IntelliJ editor,
 * PSI trees and the loaded-plugin list. getAvailable turns the editor, selection and chat state
 * into a ChatActionAvailableEnum, checked in a fixed order. The Java and Python lookups find the
 * method the user clicked or fully selected, from the caret, the live editor selection or the chat
 * manager's preview selection. The remaining helpers map the event's file or directory to an
 * extension or language, and copy unit-test extension context into outgoing messages. Every Java
 * or Python lookup first checks that the matching plugin is loaded, so the PSI classes are only
 * touched when present.
 */
package com.huawei.snap.chat.util;

import com.google.gson.Gson;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.request.RequestId;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codemate.localcore.extension.ExtensionResponse;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.code.ui.settings.tree.UTLanguageCheckTree;
import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.python.utils.PythonPreProcessUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.psi.PyFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChatAvaliableUtil, 获取Action是否可用
 */
public class ChatAvaliableUtil {
    private static final Logger log = LoggerFactory.getLogger(ChatAvaliableUtil.class);

    /**
     * 获取目前Action点击状态是否有效, 无效则给出提示
     *
     * @param e             Action 触发事件
     * @return  状态
     */
    public static ChatActionAvailableEnum getAvailable(@NotNull AnActionEvent e) {
        // Event data is tried first; when there is none, the project's selected text editor is
        // used instead.
        Editor editor = e.getData(PlatformDataKeys.EDITOR);
        if (editor == null) {
            // 有可能从Project触发, 需要找一个默认的 Editor
            Project project = e.getProject();
            editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        }
        if (editor == null) {
            // 仍然找不到 Editor, 则当前有可能不在编辑状态
            return ChatActionAvailableEnum.NOT_SELECT_EDITOR;
        }

        // Checks run in a fixed order and the first failure wins, so a missing selection is
        // reported before any chat state is looked at.
        SelectionModel model = editor.getSelectionModel();
        String selectText = model.getSelectedText();

        // 判断目前是否选中代码
        if (selectText == null) {
            return ChatActionAvailableEnum.NOT_SELECT_TEXT;
        }

        // 判断目前是否选中空白字符
        if (StringUtil.isEmpty(selectText.trim())) {
            // A selection of only blanks, such as three spaces and a newline, trims to empty and
            // is rejected here rather than sent to chat.
            return ChatActionAvailableEnum.NOT_EMPTY_TEXT;
        }

        // 判断目前是否是可用状态
        boolean isChatWebviewInit = ChatMessageManager.getInstance(e.getProject()).isInit();
        if (!isChatWebviewInit) {
            return ChatActionAvailableEnum.WAIT_CHAT_INIT;
        }

        // 判断是否在生成中
        boolean isMessageDoned = ChatMessageManager.getInstance(e.getProject()).isDone();
        if (!isMessageDoned) {
            // While a message is still in progress, the status tells whether the inline chat or
            // the chat panel is generating, so the prompt can name the right one to wait for.
            return InlineChatService.getInstance(e.getProject()).isInlineChatGenerating()
                    ? ChatActionAvailableEnum.WAIT_INLINE_CHAT_END : ChatActionAvailableEnum.WAIT_CHAT_DONE;
        }

        // Returned only after an editor, a non-blank selection, an initialised chat view and a
        // finished message have all been confirmed.
        return ChatActionAvailableEnum.SUPPORTED;
    }

    /**
     * 获取当前点击的java method(鼠标选中)
     *
     * @param psiElement psi element
     * @return java method
     */
    public static Optional<PsiMethod> getJavaMethodClickAndSelected(PsiElement psiElement) {
        // Without the Java plugin, or with a null element, the answer is always empty, so
        // PsiMethod is never resolved.
        if (hasJavaPlugin() && psiElement != null) {
            // Only an identifier token counts; a caret on a keyword, brace or whitespace gives no
            // method.
            if (!(psiElement instanceof PsiIdentifier)) {
                return Optional.empty();
            }
            PsiElement parent = psiElement.getParent();
            // An identifier directly under a PsiMethod is that method's name, so this matches only
            // a click on the name and not on the body.
            return parent instanceof PsiMethod ? Optional.of((PsiMethod) parent) : Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * 判断当前点击的java method是否合理(鼠标选中)
     *
     * @param psiElement psiElement psi element
     * @return  boolean
     */
    public static boolean isValidJavaMethodClickAndSelected(PsiElement psiElement) {
        Optional<PsiMethod> psiMethodOptional = getJavaMethodClickAndSelected(psiElement);
        // A method is accepted only when it was found from the name and CheckUtil also reports it
        // as SUPPORTED.
        return psiMethodOptional.isPresent() && isValidJavaMethodClickAndSelected(psiMethodOptional.get());
    }

    /**
     * 判断当前点击的java method是否合理(鼠标选中)
     *
     * @param psiMethod psi method
     * @return  boolean
     */
    public static boolean isValidJavaMethodClickAndSelected(PsiMethod psiMethod) {
        AvailabilityEnum availability = CheckUtil.checkAvailability(psiMethod);
        return availability == AvailabilityEnum.SUPPORTED;
    }

    /**
     * 判断当前点击的java class是否合理(鼠标选中, 这是最简单的校验)
     *
     * @param psiElement psiElement psi element
     * @return  boolean
     */
    public static boolean isValidJavaClassClickAndSelected(PsiElement psiElement) {
        // Same pattern as the method lookup: an identifier whose parent is a PsiClass, that is,
        // the class name, then CheckUtil must report SUPPORTED.
        if (hasJavaPlugin() && psiElement != null) {
            if (!(psiElement instanceof PsiIdentifier)) {
                return false;
            }
            PsiElement parent = psiElement.getParent();
            if (parent instanceof PsiClass) {
                return CheckUtil.checkAvailability((PsiClass) parent) == AvailabilityEnum.SUPPORTED;
            }
        }
        return false;
    }

    /**
     * 判断是否是java文件夹
     *
     * @param event 事件
     * @return  String value 语言
     */
    public static String isJavaDirectory(@NotNull AnActionEvent event) {
        // 判断是否有Java插件
        if (!hasJavaPlugin()) {
            return "";
        }

        // For a directory, CheckUtil inspects the event itself; the string "java" is returned
        // rather than a boolean, so getExtByActionEvent can use the result as an extension.
        AvailabilityEnum isJavaDir = CheckUtil.checkAvailability(event);
        if (AvailabilityEnum.SUPPORTED.equals(isJavaDir)) {
            return "java";
        } else {
            return "";
        }
    }

    /**
     * 获取当前光标所指PsiElement, 不考虑选中多行
     *
     * @param e 事件
     * @return  PsiElement element
     */
    public static Optional<PsiElement> getClickPsiElement(@NotNull AnActionEvent e) {
        PsiElement element;
        Editor editor;
        // Each guard returns empty rather than throwing, so callers can try another way to find
        // the target.
        if (e.getProject() == null) {
            return Optional.empty();
        }
        try {
            // An AssertionError raised by getRequiredData when the event carries no editor is
            // treated the same as having no editor.
            editor = e.getRequiredData(CommonDataKeys.EDITOR);
        } catch (AssertionError assertionError) {
            return Optional.empty();
        }
        if (editor.getProject() == null) {
            return Optional.empty();
        }

        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject())
                .getPsiFile(editor.getDocument());
        if (Objects.isNull(psiFile)) {
            return Optional.empty();
        }

        // 获取当前编辑器内光标所选择的位置
        element = psiFile.findElementAt(editor.getCaretModel().getOffset());
        if (Objects.isNull(element)) {
            // At the very end of the file the caret offset has no element, so the character just
            // left of it is tried.
            element = psiFile.findElementAt(editor.getCaretModel().getOffset() - 1);
        }
        if (Objects.isNull(element)) {
            return Optional.empty();
        }
        // A caret right after a word and before a single space lands on the whitespace; the token
        // to its left, such as a keyword or name, is returned instead.
        if (element.getText().equals(" ")) {
            // 若选择到空格，取左侧的值(可能是关键字)
            PsiElement beforeElement = psiFile.findElementAt(editor.getCaretModel().getOffset() - 1);
            if (Objects.isNull(beforeElement)) {
                return Optional.empty();
            }
            return Optional.of(beforeElement);
        }
        return Optional.of(element);
    }

    /**
     * 判断当前点击所在的类
     *
     * @param psiElement psiElement psi element
     * @return  psi class
     */
    public static PsiClass getClickPsiClass(PsiElement psiElement) {
        if (psiElement == null) {
            return null;
        }
        // The lookup order is: the element itself, then its nearest enclosing class, then a class
        // chosen from the whole file.
        if (psiElement instanceof PsiClass) {
            return (PsiClass) psiElement;
        }
        // Reached with a null result only when the element sits outside every class, for example
        // on an import line.
        PsiClass psiClass = PsiTreeUtil.getParentOfType(psiElement, PsiClass.class);
        if (psiClass != null) {
            return psiClass;
        }
        PsiFile psiFile = psiElement.getContainingFile();
        Collection<PsiClass> classes = PsiTreeUtil.findChildrenOfType(psiFile, PsiClass.class);
        if (classes.isEmpty()) {
            return null;
        }
        // 根据文件名获取主类
        String fileName = psiFile.getName().split("\\.")[0];
        psiClass = classes.stream().filter(className -> fileName.equals(className.getName())).findFirst().orElse(null);
        if (psiClass == null) {
            // 查找不到同名的类则返回第一个类
            psiClass = classes.stream().findFirst().orElse(null);
        }
        return psiClass;
    }

    /**
     * 获取当前选中区域所有的PsiElement
     *
     * @param e event
     * @return  ArrayList 列表
     */
    public static Optional<ArrayList<PsiElement>> getSelectedPsiElement(@NotNull AnActionEvent e) {
        ArrayList<PsiElement> psiElementList;

        // 获取当前Project
        Project project = e.getProject();
        if (Objects.isNull(project)) {
            return Optional.empty();
        }

        // The selection comes from the chat manager's preview text detail, not from the live
        // editor, so it reflects the range last handed to chat.
        TextDetail textDetail = ChatMessageManager.getInstance(project).getPreviewTextDetail();
        if (Objects.isNull(textDetail)) {
            return Optional.empty();
        }

        // 获取当前文件路径
        TextPosition position = textDetail.getPosition();
        // The preview stores a path, so the file is resolved through the local file system and
        // then parsed to PSI; each missing step ends in empty.
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(position.getFilePath());
        if (Objects.isNull(virtualFile)) {
            return Optional.empty();
        }

        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        if (Objects.isNull(psiFile)) {
            return Optional.empty();
        }

        // 获取是否选中
        int end = position.getSelectionEnd() - 1;
        int start = position.getSelectionStart();
        PsiElement startElement = psiFile.findElementAt(start);
        PsiElement endElement = psiFile.findElementAt(end);
        psiElementList = new ArrayList<>();
        // The list always holds exactly two entries, the start element and then the end element,
        // and either may be null.
        psiElementList.add(startElement);
        psiElementList.add(endElement);
        return Optional.of(psiElementList);
    }

    /**
     * 获取当前选中的Java方法
     *
     * @param e event
     * @return  PsiMethod 方法, 不可用时为空
     */
    public static Optional<PsiMethod> getValidJavaMethod(@NotNull AnActionEvent e) {
        // The method is read from the preview selection and kept only when CheckUtil reports it as
        // SUPPORTED.
        if (!hasJavaPlugin()) {
            return Optional.empty();
        }
        Optional<PsiMethod> methodOptional = getSelectedMethod(e.getProject());
        if (methodOptional.isEmpty()) {
            return Optional.empty();
        }
        PsiMethod psiMethod = methodOptional.get();
        if (!isValidJavaMethodClickAndSelected(psiMethod)) {
            return Optional.empty();
        }
        return Optional.of(psiMethod);
    }

    /**
     * 获取选中区域的Java方法
     *
     * @param project project
     * @return  java method
     */
    public static Optional<PsiMethod> getSelectedMethod(Project project) {
        // 获取当前选中文件
        TextDetail textDetail = ChatMessageManager.getInstance(project).getPreviewTextDetail();
        if (Objects.isNull(textDetail)) {
            return Optional.empty();
        }
        TextPosition position = textDetail.getPosition();
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(position.getFilePath());
        if (Objects.isNull(virtualFile)) {
            return Optional.empty();
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        if (Objects.isNull(psiFile)) {
            return Optional.empty();
        }

        // 获取是否选中
        int start = position.getSelectionStart();
        int end = position.getSelectionEnd();

        // 从开始行向右获取该文件的最近的父函数
        PsiMethod startMethod = getStartMethod(start, end, psiFile);

        // 从结束行向左获取该文件的最近的父函数
        PsiMethod endMethod = getEndMethod(start, end, psiFile);

        // 是否选中了函数的全部
        if (!Objects.isNull(startMethod) && startMethod.equals(endMethod)) {
            PsiMethod method = startMethod;
            PsiModifierList modifierList = method.getModifierList();

            // 检查函数首部是否被选中
            if (modifierList.getLastChild() == null
                    && modifierList.getTextRange().getStartOffset() < start) {
                return Optional.empty();
            } else if (modifierList.getLastChild() != null
                    && modifierList.getLastChild().getTextRange().getStartOffset() < start) {
                return Optional.empty();
            }

            // 检查函数尾部是否被选中
            if (method.getBody() == null) {
                return Optional.empty();
            }
            PsiJavaToken rBrace = method.getBody().getRBrace();
            if (rBrace == null) {
                return Optional.empty();
            }
            // The closing brace must end at or before the selection end; a brace ending at 250
            // with a selection ending at 240 gives empty.
            if (rBrace.getTextRange().getEndOffset() > end) {
                return Optional.empty();
            }
            return Optional.of(method);
        }
        return Optional.empty();
    }

    /**
     * 根据触发异常行号, 获取触发异常的Java方法
     *
     * @param project             项目
     * @param file          虚拟文件
     * @param exceptionLineNumber 触发异常行
     * @return Optional<PsiMethod>
     */
    public static Optional<PsiMethod> getJavaErrorMethod(Project project, VirtualFile file, int exceptionLineNumber) {
        if (!hasJavaPlugin()) {
            return Optional.empty();
        }
        if (file == null) {
            return Optional.empty();
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        if (psiFile == null) {
            log.info("Fail to parse into PsiFile with file[{}]", file.getPath());
            return Optional.empty();
        }
        // Document lines are zero-based, so with ten lines, indices 0 to 9 pass and a line number
        // of 10 is rejected.
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        if (document.getLineCount() <= exceptionLineNumber) {
            log.info("Fail to parse file[{}], exceptionLineNumber[{}] bigger than Document line count[{}]",
                    file.getPath(), exceptionLineNumber, document.getLineCount());
            return Optional.empty();
        }
        // The search runs from the start of the given line to the end of the document, so it
        // returns the method enclosing that line or, failing that, the first method after it among
        // the siblings.
        PsiMethod method = getStartMethod(document.getLineStartOffset(exceptionLineNumber),
                document.getLineEndOffset(document.getLineCount() - 1),
                psiFile);
        if (method == null) {
            log.info("Fail to find method in file[{}]", file.getPath());
            return Optional.empty();
        }
        return Optional.of(method);
    }

    /**
     * Walks right through siblings from the element at start while each sibling begins at or
     * before end, and returns the first element that is, or sits inside, a method. Returns null
     * when nothing matches.
     */
    private static PsiMethod getStartMethod(int start, int end, PsiFile psiFile) {
        PsiElement element = psiFile.findElementAt(start);
        PsiMethod method = null;
        while (element != null && element.getTextOffset() <= end) {
            // 判断是否为函数
            method = getPsiMethodByElement(element);
            if (method != null) {
                break;
            }
            element = element.getNextSibling();
        }
        return method;
    }

    /**
     * The mirror of getStartMethod: walks left from the element at end while each sibling begins
     * at or after start.
     */
    private static PsiMethod getEndMethod(int start, int end, PsiFile psiFile) {
        PsiElement element = psiFile.findElementAt(end);
        PsiMethod method = null;
        while (element != null && element.getTextOffset() >= start) {
            method = getPsiMethodByElement(element);
            if (method != null) {
                break;
            }
            element = element.getPrevSibling();
        }
        return method;
    }

    /**
     * A method element returns itself; any other element returns its nearest enclosing method, or
     * null.
     */
    private static PsiMethod getPsiMethodByElement(PsiElement element) {
        if (element instanceof PsiMethod) {
            return (PsiMethod) element;
        }
        return PsiTreeUtil.getParentOfType(element, PsiMethod.class);
    }

    /**
     * 获取当前选中的Python方法
     *
     * @param e event
     * @return PyFunction
     */
    public static Optional<PyFunction> getValidPythonMethod(@NotNull AnActionEvent e) {
        if (!hasPythonPlugin()) {
            return Optional.empty();
        }
        // The Python PSI classes may still fail to load when the function lookup runs, so that
        // error is logged and handled as having no function.
        try {
            // 获取对象
            PyFunction method = getSelectedFunction(e.getProject());

            if (method != null) {
                return Optional.of(method);
            }
        } catch (NoClassDefFoundError error) {
            log.error("Plugin for Python not found.");
            return Optional.empty();
        }
        return Optional.empty();
    }

    private static PyFunction getSelectedFunction(Project project) {
        // Unlike the Java lookup, this reads the live selection of the selected text editor and
        // not the chat preview.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null) {
            return null;
        }
        SelectionModel selectionModel = editor.getSelectionModel();

        int start = selectionModel.getSelectionStart();
        int end = selectionModel.getSelectionEnd();

        Document document = editor.getDocument();
        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject())
                .getPsiFile(document);
        // 从选中区域中间位置获取PyFunction
        PsiElement element = psiFile.findElementAt((start + end) / 2);

        PyFunction function = null;
        // Moves right through siblings until a function, or an element inside one, is found,
        // stopping once past the selection end.
        while (element != null && element.getTextOffset() <= end) {
            if (element instanceof PyFunction) {
                function = (PyFunction) element;
                break;
            }
            // 获取选择的方法
            function = PsiTreeUtil.getParentOfType(element, PyFunction.class);
            if (function != null) {
                break;
            }
            element = element.getNextSibling();
        }
        if (function == null) {
            return null;
        }
        // 检查一致性
        String selectedText = selectionModel.getSelectedText();
        // The function counts only when its trimmed text equals the trimmed selection, so a
        // partial or wider selection gives null.
        if (selectedText == null || !function.getText().trim().equals(selectedText.trim())) {
            return null;
        }
        return function;
    }

    /**
     * 获取当前选中的语言
     *
     * @param event 触发事件
     * @return  String
     */
    public static String getLanguageByActionEvent(@NotNull AnActionEvent event) {
        // The extension, including the "java" a directory may yield, is mapped to a language name
        // through LanguageMapUtil.
        String ext = getExtByActionEvent(event);
        return LanguageMapUtil.getLanguageFromExt(ext);
    }

    /**
     * 获取当前选中的扩展名
     *
     * @param event 触发事件
     * @return  String
     */
    public static String getExtByActionEvent(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return "";
        }
        Editor editor;
        // 判断是否为选中一个文件
        VirtualFile file = event.getData(CommonDataKeys.VIRTUAL_FILE);
        if (file == null) {
            editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            // Editors that do not show a real file return an empty extension.
            if (!EditorUtil.isRealFileEditor(editor)) {
                return "";
            }
            file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        }
        if (file == null) {
            return "";
        }
        if (file.isDirectory()) {
            // A directory has no extension, so the Java directory check returns "java" or "".
            return isJavaDirectory(event);
        }
        return file.getExtension();
    }

    /**
     * 获取当前编辑器中打开文件的路径
     *
     * @param project Intellij Idea Project
     * @return  path
     */
    public static String getSelectedFilePath(Project project) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        // Editors that do not show a real file give an empty path, the same as when no file can be
        // found.
        if (!EditorUtil.isRealFileEditor(editor)) {
            return "";
        }
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (file == null) {
            return "";
        }
        return file.getCanonicalPath();
    }

    /**
     * 是否含有Java插件
     *
     * @return  boolean
     */
    public static boolean hasJavaPlugin() {
        return hasPlugin("com.intellij.java");
    }

    /**
     * 判断当前是否含有Python插件
     *
     * @return  boolean
     */
    public static boolean hasPythonPlugin() {
        // Either of the two Python plugin IDs counts as support.
        return hasPlugin("PythonCore") || hasPlugin("Pythonid");
    }

    /**
     * 是否支持某插件
     *
     * @param pluginId 插件名
     * @return  true / false
     */
    public static boolean hasPlugin(String pluginId) {
        // The match is a linear search over every loaded plugin for an exact ID string.
        Optional<? extends IdeaPluginDescriptor> pluginOptional = PluginManagerCore.getLoadedPlugins().stream()
                .filter(plugin -> plugin.getPluginId().getIdString().equals(pluginId))
                .findFirst();
        if (pluginOptional.isPresent()) {
            return true;
        }
        return false;
    }

    /**
     * UTBot是否使能
     *
     * @param ext ext
     * @return  true / false
     */
    public static boolean isUTBotEnable(String ext) {
        return SettingsUtil.checkLanguageEnable(ext, UTLanguageCheckTree.getInstance().getStoreKey());
    }

    /**
     * 在UT使用场景下添加其他插件使用的参数.
     * 对于UnitTest扩展自己配置的参数, 需要从这里增加扩展参数
     *
     * @param message Message
     * @param event 触发事件
     */
    public static void setMasterBody(Map<String, Object> message, @NotNull AnActionEvent event) {
        // Each call takes a fresh request ID from RequestId, so repeated calls are never mistaken
        // for one another.
        UTContextAnalyzerImpl utContextAnalyzer = new UTContextAnalyzerImpl();
        String requestId = String.valueOf(RequestId.incrementAndGet());
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        String language = ChatAvaliableUtil.getLanguageByActionEvent(event);
        // The map changes only when the analyzer returns a context; otherwise the message is left
        // as it was.
        utContextAnalyzer.getExtensionContext(requestId, "", event.getProject(), editor, language)
                .ifPresent(extensionResponse -> ChatAvaliableUtil.setUTExtensionInfo(message, extensionResponse));
    }

    /**
     * 过程中处理增加不同的参数
     *
     * @param message           Message
     * @param extensionResponse Extension Response
     */
    public static void setUTExtensionInfo(Map<String, Object> message, ExtensionResponse extensionResponse) {
        String templateValues = extensionResponse.getTemplateValues();
        log.info("extension templateValues: {}", templateValues);
        Gson gson = new Gson();
        // The JSON template values are parsed into a generic map with Gson, whose default mapping
        // turns JSON numbers into Double values.
        Map<String, Object> masterBody = gson.fromJson(templateValues, Map.class);
        // The field names written here are the keys the receiver reads, so renaming one changes
        // what is sent.
        message.put("masterBody", masterBody);
        message.put("extension_id", extensionResponse.getExtensionId());
        message.put("extension_version", extensionResponse.getExtensionVersion());
        message.put("is_developer_mode", extensionResponse.isDeveloperMode());
        message.put("prompt", extensionResponse.getPrompt());
        message.put("pre_params", extensionResponse.getPreParams());
    }

    /**
     * 过程中处理增加不同的参数
     *
     * @param message           Message
     * @param extensionResponse Extension Response
     */
    public static void setUTExtensionInfo(ChatMessage message, ExtensionResponse extensionResponse) {
        String templateValues = extensionResponse.getTemplateValues();
        log.info("extension templateValues: {}", templateValues);
        Gson gson = new Gson();
        Map<String, Object> masterBody = gson.fromJson(templateValues, Map.class);
        // Sets the same six values as the map version, but through ChatMessage setters instead of
        // map keys.
        message.setMasterBody(masterBody);
        message.setExtensionId(extensionResponse.getExtensionId());
        message.setExtensionVersion(extensionResponse.getExtensionVersion());
        message.setDeveloperMode(extensionResponse.isDeveloperMode());
        message.setPrompt(extensionResponse.getPrompt());
        message.setPreParams(extensionResponse.getPreParams());
    }

    /**
     * 在PythonUT场景下添加其他插件使用的参数.
     * 对于UnitTest扩展自己配置的参数, 需要从这里增加扩展参数
     *
     * @param message Message
     * @param project 触发事件的项目
     * @param pyFunction 选择的函数
     */
    public static void setPythonMethodContext(Map<String, Object> message,
                                              @NotNull Project project,
                                              @Nullable PyFunction pyFunction) {
        // When no function is given, the function fully selected in the live editor is used; if
        // there is none, the message is left unchanged.
        if (pyFunction == null) {
            PyFunction function = getSelectedFunction(project);
            if (function == null) {
                return;
            }
            pyFunction = function;
        }
        // 解析任务
        Map<String, Object> taskParameters = PythonPreProcessUtil.parseTaskParameters(pyFunction);
        // An empty parse adds no taskParameters key, so the key appears only when there is
        // something to send.
        if (taskParameters.isEmpty()) {
            return;
        }
        message.put("taskParameters", taskParameters);
    }
}
