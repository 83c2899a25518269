/*
 * Turns a gutter menu choice on a code element into a chat or test-generation request. The
 * constructor normalizes the element and runs the action at once. startUpAction matches the option
 * against localized labels and routes to explain, comment, debug, optimize, unit-test or DT flows.
 * Most flows build a TextDetail with line and column data, then go through sendPromptMessage,
 * which fills a ChatMessage and a server map and hands both to the project's ChatMessageManager on
 * the UI thread. Unit-test requests are further split by language into Java class, Java method,
 * Python, C++ and generic paths.
 */
package com.huawei.snap.chat.components.gutter;

import com.alibaba.fastjson.JSON;
import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.request.RequestId;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.codecore.preprocessing.xl.XlExtractorFactory;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.action.ut.JavaUTActionHandler;
import com.huawei.snap.chat.action.ut.UTActionHandler;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CodeDebugModel;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.ut.JavaClassUTGenerate;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.utcore.common.ui.LLMBasedUTGenerationDialog;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.huawei.utcore.go.plugin.ui.GoLLMBasedUTGenerationDialog;
import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.python.psi.PyFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Method or Class context menu actions
 */
public class GutterMenuActionManager {
    private static final Logger log = LoggerFactory.getLogger(GutterMenuActionManager.class);

    /**
     * The element every action works on: the grandparent of the marked element for ObjectiveC, the
     * marked element itself for C++, and its parent for every other language.
     */
    private final PsiElement psiElement;

    /** The marked element as given (a name leaf), for the unit-test branch's validity tests. */
    private final PsiElement markedElement;

    /**
     * Class or Method Menu model initialization method
     */
    public GutterMenuActionManager(String option, PsiElement psiElement) {
        this.markedElement = psiElement;
        // Language IDs are compared ignoring case. C++ keeps the marked element because its end
        // offset and line range are later extended to the next non-whitespace sibling.
        if (psiElement.getLanguage().getID().equalsIgnoreCase("ObjectiveC")) {
            this.psiElement = psiElement.getParent().getParent();
        } else if (psiElement.getLanguage().getID().equalsIgnoreCase("C++")) {
            this.psiElement = psiElement;
        } else {
            this.psiElement = psiElement.getParent();
        }
        // The action runs inside the constructor, so building an instance performs it. Both fields
        // must be assigned before this call.
        startUpAction(option);
    }

    private void startUpAction(String option) {
        Project project = psiElement.getProject();
        // When not logged in, only a tip is shown and no text, preview or message is computed.
        if (!LoginService.getInstance().isLogin()) {
            LoginStatusChangedHandler.showLoginTip(project);
            return;
        }
        // selectedText is used only by the debug branch. The preview text detail is set for every
        // option, including one that matches no label.
        String selectedText = getText(psiElement);
        Pair<Integer, Integer> range = getPsiElementLineRange(psiElement);
        int startLine = range.getFirst();
        int endLine = range.getSecond();
        TextDetail textDetail = getElementTextDetail(psiElement);
        ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
        // explain
        if (option.equals(I18nBundle.message("explain.code.action.text"))) {
            Map<String, Object> explainMessage = new HashMap<String, Object>() {{
                    put("taskParameters", ChatBaseAction.getTaskParametersWithCodebase(project, textDetail));
                }
            };
            // Mutates explainMessage in place, adding workspace_context only when the workspace
            // agent is active.
            extractWorkspaceContext(project, startLine, endLine, explainMessage);
            sendPromptMessage(psiElement, MenuTaskEnum.EXPLAIN, null, explainMessage);
            // addComment
        } else if (option.equals(I18nBundle.message("add.comment.action.text"))) {
            sendPromptMessage(psiElement, MenuTaskEnum.CODE_COMMENT, null, new HashMap<String, Object>() {{
                    put("taskParameters", ChatBaseAction.getTaskParameters(project, textDetail));
                }
            });
            // debugCode
        } else if (option.equals(I18nBundle.message("debug.code.action.text"))) {
            // getText returns null when the computed range is empty or out of the document, and
            // then the debug request is dropped.
            if (null == selectedText) {
                return;
            }
            String language = psiElement.getLanguage().getID();
            String absolutePath =  ChatAvaliableUtil.getSelectedFilePath(project);
            String filePath = FileUtil.getRelativeFilePath(absolutePath, project);
            // A true result means the text exceeds MAX_SENDMESSAGE_LENGTH, and the debug message
            // is not sent.
            boolean isTooLong = ChatMessageUtil.validateTextLength(project, selectedText,
                ConstantUtil.MAX_SENDMESSAGE_LENGTH);
            if (isTooLong) {
                return;
            }
            DebugCodeAction.sendDebugCodeMessage(project,
                new CodeDebugModel(selectedText, "", language, false, filePath, startLine + 1, endLine + 1,
                    absolutePath));
        } else if (option.equals(I18nBundle.message("generate.ut.action.text"))) {
            // Returns without action when checkLogin reports false for this project.
            if (!LoginService.getInstance().checkLogin(project)) {
                return;
            }
            processForClick(project, psiElement, textDetail);
        } else if (option.equals(I18nBundle.message("generate.dt.action.text"))) {
            if (!LoginService.getInstance().checkLogin(project)) {
                return;
            }
            // In agent mode DTAgentUtil takes over the whole request. Otherwise DT generation
            // follows the same path as unit-test generation.
            if (DTAgentUtil.isEnableAgentMode(psiElement)) {
                DTAgentUtil.generateDTAction(psiElement);
            } else {
                processForClick(project, psiElement, textDetail);
            }
            // optimizeCode
        } else if (option.equals(I18nBundle.message("optimize.code.action.text"))) {
            sendPromptMessage(psiElement, MenuTaskEnum.CODE_OPTIMIZE, null, new HashMap<String, Object>() {{
                    put("taskParameters", ChatBaseAction.getTaskParameters(project, textDetail));
                }
            });
        }
    }

    private void extractWorkspaceContext(Project project, int startLine, int endLine, Map<String, Object> params) {
        // Workspace context is added only when the chat's current agent id equals the WORKSPACE
        // agent type.
        if (AgentType.WORKSPACE.getType().equals(ChatMessageManager.getInstance(project).getMyAgentId())) {
            PsiFile psiFile = psiElement.getContainingFile();
            if (psiFile != null) {
                String langIdentifier = LanguageMapUtil.getLanguage(psiFile);
                // startLine and endLine are the 0-based lines from getPsiElementLineRange. The
                // extractor is chosen by the language identifier mapped from the file, and its
                // JSON result is stored as a string.
                String definitionContextJson = XlExtractorFactory.getInstance().getExtractor(langIdentifier)
                    .getDefinitionContext(project, psiFile, startLine, endLine, false, true, false, false);
                params.put("workspace_context", definitionContextJson);
            }
        }
    }

    /**
     * text runs from the element's start offset to its end offset, while completeText starts at
     * the beginning of the element's first line. For a method indented four spaces at offset 120
     * on a line starting at 116, text starts at 120 and completeText at 116.
     */
    public static TextDetail getElementTextDetail(PsiElement psiElement) {
        String text = getCodeText(psiElement);
        String completeText = getText(psiElement);
        String language = psiElement.getLanguage().getID();
        return new TextDetail(text, completeText, getPsiElementTextPosition(psiElement), language);
    }

    private static TextPosition getPsiElementTextPosition(PsiElement psiElement) {
        VirtualFile file = psiElement.getContainingFile().getVirtualFile();
        Pair<Integer, Integer> range = getPsiElementLineRange(psiElement);
        int startLine = range.getFirst();
        int endLine = range.getSecond();
        PsiFile psiFile = psiElement.getContainingFile();
        Document document = PsiDocumentManager.getInstance(psiElement.getProject()).getDocument(psiFile);
        int startOffset = psiElement.getTextRange().getStartOffset();
        // For C++ this is the end of the following body element, not of the marked element.
        int endOffset = getEndOffset(psiElement);
        // Columns are offsets relative to their line start: a start offset of 120 on a line
        // beginning at 116 gives column 4.
        int startColumn = startOffset - document.getLineStartOffset(startLine);
        int endColumn = endOffset - document.getLineStartOffset(endLine);
        return new TextPosition(file, startLine, startColumn, endLine, endColumn, startOffset, endOffset);
    }

    private static String getCodeText(PsiElement psiElement) {
        PsiFile psiFile = psiElement.getContainingFile();
        int startOffset = psiElement.getTextRange().getStartOffset();
        int endOffset = getEndOffset(psiElement);
        // Returns null when there is no containing file or the offsets are reversed or outside the
        // file text.
        if (psiFile == null || startOffset < 0 || endOffset > psiFile.getTextLength() || startOffset > endOffset) {
            return null;
        }
        TextRange textRange = TextRange.create(startOffset, endOffset);
        return psiFile.getText().substring(textRange.getStartOffset(), textRange.getEndOffset());
    }

    private static int getEndOffset(PsiElement psiElement) {
        String language = psiElement.getLanguage().getID();
        // For C++ the end comes from the next non-whitespace sibling, so the returned range covers
        // the body that follows the marked element.
        if (language.equalsIgnoreCase("C++")) {
            return findClosestNonWhitespace(psiElement).getTextRange().getEndOffset();
        } else {
            return psiElement.getTextRange().getEndOffset();
        }
    }

    private void sendPromptMessage(@NotNull PsiElement psiElement, MenuTaskEnum task,
        @Nullable ChatMessage chatMessage, @NotNull Map<String, Object> serverMessage) {
        // The text detail is rebuilt here. If validateSelectText rejects the complete text,
        // nothing is shown or sent.
        final TextDetail textDetail = getElementTextDetail(psiElement);
        Project project = psiElement.getProject();
        if (!ChatBaseAction.validateSelectText(textDetail.getCompleteText(), project)) {
            return;
        }
        // Every call in this class passes null, so a fresh ChatMessage is built each time.
        if (null == chatMessage) {
            chatMessage = new ChatMessage();
        }
        // UT requests get extension context merged into serverMessage now, before the deferred UI
        // work reads the map.
        if (MenuTaskEnum.UT == task) {
            setMasterBody(serverMessage, psiElement);
        }
        // chatMessage is reassigned above, so the lambda needs an effectively final copy.
        final ChatMessage finalMessage = chatMessage;
        final Map<String, Object> finalMap = serverMessage;
        // The language here comes from the file extension, unlike the PSI language IDs used in the
        // other flows.
        String language = LanguageMapUtil.getLanguageFromExt(psiElement.getContainingFile()
            .getVirtualFile().getExtension());
        String filePath = ChatAvaliableUtil.getSelectedFilePath(project);
        // Showing the tool window and filling both payloads happen later on the UI thread. The
        // maps are filled only when this runnable runs.
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageUtil.showChatToolWindow(psiElement.getProject());
            finalMessage.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
            finalMessage.setMenuTask(task.getType());
            finalMessage.setLanguage(language);
            finalMessage.setSlash(ChatMessageManager.getInstance(project).isSlash());
            TextPosition textPosition = textDetail.getPosition();
            finalMessage.setFilePath(FileUtil.getRelativeFilePath(textPosition.getFilePath(), project));
            finalMessage.setAbsolutePath(textPosition.getFilePathUrl());
            // Stored lines are 0-based, and the chat message carries 1-based lines.
            finalMessage.setStartLine(textPosition.getStartLine() + 1);
            finalMessage.setEndLine(textPosition.getEndLine() + 1);
            finalMessage.setValue(textDetail.getCompleteText());
            // putIfAbsent keeps a value a caller already set. The keys after it always overwrite.
            finalMap.putIfAbsent("value", textDetail.getCompleteText());
            finalMap.put("type", ChatMessageGetType.ADD_QUESTION.getType());
            finalMap.put("reAnswer", false);
            finalMap.put("menuTask", task.getType());
            finalMap.put("language", language);
            // Marks the request as a single-click unit test only when the task is UT.
            finalMap.put("utSingleClick", MenuTaskEnum.UT.equals(task));
            finalMap.put("is_confidential", ChatMessageUtil.kiaRepoCheck(project, filePath));
            // When the manager reports done, both JSON payloads are sent at once. Otherwise both
            // are handed to setMessages.
            if (ChatMessageManager.getInstance(project).isDone()) {
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(finalMessage), false, false);
                ChatMessageManager.getInstance(project).addQuestionByClick(JSON.toJSONString(finalMap));
            } else {
                ChatMessageManager.getInstance(project)
                    .setMessages(JSON.toJSONString(finalMessage), JSON.toJSONString(finalMap));
            }
            // The slash flag is cleared after each menu-driven send.
            ChatMessageManager.getInstance(project).setSlash(false);
        });
    }

    private void setMasterBody(Map<String, Object> message, @NotNull PsiElement psiElement) {
        UTContextAnalyzerImpl utContextAnalyzer = new UTContextAnalyzerImpl();
        // Each call takes a new request id from the shared counter.
        String requestId = String.valueOf(RequestId.incrementAndGet());
        Editor editor = FileEditorManager.getInstance(psiElement.getProject()).getSelectedTextEditor();
        String language = psiElement.getLanguage().getID();
        // Extension info is written into the message only when the analyzer returns a value.
        utContextAnalyzer.getExtensionContext(requestId, "", psiElement.getProject(), editor, language)
            .ifPresent(extensionResponse -> ChatAvaliableUtil.setUTExtensionInfo(message, extensionResponse));
    }

    private static Pair<Integer, Integer> getPsiElementLineRange(PsiElement psiElement) {
        // (-1, -1) marks an element, document or text range that is missing.
        if (null == psiElement) {
            return Pair.create(-1, -1);
        }
        Document document =
            PsiDocumentManager.getInstance(psiElement.getProject()).getDocument(psiElement.getContainingFile());
        if (null == document) {
            return Pair.create(-1, -1);
        }
        TextRange nodeTextRange = psiElement.getTextRange();
        if (null == nodeTextRange) {
            return Pair.create(-1, -1);
        }
        String language = psiElement.getLanguage().getID();
        // For C++ the end line is the line holding the end of the next non-whitespace sibling, so
        // it spans the body after the marked element.
        if (language.equalsIgnoreCase("C++")) {
            PsiElement codeBodyElement = findClosestNonWhitespace(psiElement);
            TextRange bodyTextRange = codeBodyElement.getTextRange();
            if (null == bodyTextRange) {
                return Pair.create(-1, -1);
            }
            return Pair.create(document.getLineNumber(nodeTextRange.getStartOffset()),
                document.getLineNumber(bodyTextRange.getStartOffset() + codeBodyElement.getTextLength()));
        } else {
            // The end is the exclusive end offset: an element at offset 100 with length 50 ends on
            // the line holding offset 150.
            return Pair.create(document.getLineNumber(nodeTextRange.getStartOffset()),
                document.getLineNumber(nodeTextRange.getStartOffset() + psiElement.getTextLength()));
        }
    }

    private static String getText(PsiElement psiElement) {
        Project project = psiElement.getProject();
        PsiFile psiFile = psiElement.getContainingFile();
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        if (null == document) {
            return null;
        }
        Pair<Integer, Integer> range = getPsiElementLineRange(psiElement);
        int startLine = range.getFirst();
        // The range starts at the beginning of the element's first line, so leading indentation is
        // included.
        int startOffset = document.getLineStartOffset(startLine);
        int endOffset = getEndOffset(psiElement);
        // Returns null for an empty or reversed range or one that runs past the document.
        if (startOffset < 0 || endOffset <= startOffset || endOffset > document.getTextLength()) {
            return null;
        }
        return document.getText(TextRange.create(startOffset, endOffset));
    }

    private static PsiElement findClosestNonWhitespace(PsiElement psiElement) {
        PsiElement currentPsiElement = psiElement;
        // Skips whitespace siblings. Returns the first other next sibling, or null when the
        // siblings run out.
        while (currentPsiElement != null) {
            currentPsiElement = currentPsiElement.getNextSibling();
            if (!(currentPsiElement instanceof PsiWhiteSpace)) {
                return currentPsiElement;
            }
        }
        return null; // no more
    }

    /**
     * 单测生成功能
     *
     * @param project project
     * @param psiElement psiElement
     * @param textDetail textDetail
     */
    private void processForClick(@NotNull Project project, @NotNull PsiElement psiElement, @NotNull TextDetail textDetail) {
        String language = psiElement.getLanguage().getID();
        // Checks the element's raw text against the unit-test length limit, warns, and stops if it
        // is too long.
        if (ChatMessageUtil.isInValidTextLength(psiElement.getText(), ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }
        // Java elements must pass the availability check first. The check's description is shown
        // as an info notice when they fail.
        if ("JAVA".equals(language)) {
            AvailabilityEnum reason = JavaUTActionHandler.checkPsiElementUTAvailability(psiElement);
            if (!AvailabilityEnum.SUPPORTED.equals(reason)) {
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(), reason.getDescription(), null);
                return;
            }
            if (psiElement instanceof PsiMethod) {
                PsiMethod psiMethod = (PsiMethod) psiElement;
                // Methods that pass the click-and-selected check use the Java method path. Others
                // fall back to the generic unit-test prompt.
                if (ChatAvaliableUtil.isValidJavaMethodClickAndSelected(psiMethod)) {
                    sendMessageForJavaMethod(psiElement);
                } else {
                    sendMessageForOthers(project, psiElement, textDetail);
                }
            } else {
                // Any Java element that is not a method is cast to PsiClass in
                // sendMessageForJavaClass.
                sendMessageForJavaClass(psiElement);
            }
        } else if (PyGutterMenuProvider.isValidPythonElement(markedElement) && psiElement instanceof PyFunction
            && CommonUtil.hasEnablePythonPlugin()) {
            sendMessageForPythonMethod(psiElement);
        } else if (CLionGutterMenuProvider.isValidCLionElement(markedElement) && CommonUtil.hasEnableCppPlugin()) {
            sendMessageForCppMethod(psiElement);
        } else {
            sendMessageForOthers(project, psiElement, textDetail);
        }
    }

    /**
     * Java测试会生成当前类全部方法放在一个测试文件的功能
     *
     * @param psiElement psiElement
     */
    private void sendMessageForJavaClass(@NotNull PsiElement psiElement) {
        Project project = psiElement.getProject();
        String text = getText(psiElement);
        PsiClass psiClass = (PsiClass) psiElement;
        // Whole-class generation uses its own limit of 1,000,000 instead of MAX_UT_MESSAGE_LENGTH.
        if (ChatMessageUtil.isInValidTextLength(text, 1000000)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("select.text.limit", 1000000), null);
            return;
        }

        AvailabilityEnum reason = CheckUtil.checkPsiClass(psiClass);
        if (!AvailabilityEnum.SUPPORTED.equals(reason)) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), reason.getDescription(), null);
            return;
        }

        // The LLM path is used only when the setting equals "enabled". Any other value selects the
        // path that also receives the class text.
        if ("enabled".equals(UTBotSettingsState.getInstance().getUseLLMEnhance())) {
            JavaClassUTGenerate.llmBasedJavaClassUT(project, psiClass);
        } else {
            JavaClassUTGenerate.saBasedJavaClassUT(project, text, psiClass);
        }
    }

    /**
     * Java测试会生成每个方法一个类的功能
     *
     * @param psiElement psiElement
     */
    private void sendMessageForJavaMethod(@NotNull PsiElement psiElement) {
        Project project = psiElement.getProject();
        PsiMethod psiMethod = (PsiMethod) psiElement;
        // Branch-depth generation needs the version flag, the user setting enabled, and no
        // installed Java extension.
        boolean useBranchGenerate = VersionUtil.enableUTBranchDepthCoverage()
            && "enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage())
            && !UTContextAnalyzerImpl.isInstalledExtension("java");
        // The computed result is written back, so an "enabled" setting becomes "disabled" for
        // later calls if the version flag is off or the extension is installed.
        UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(useBranchGenerate ? "enabled" : "disabled");
        // pair parameters
        Pair<Map<String, Object>, List<Map<String, Object>>> allTaskParameters = PreProcessUtil.parseAllTaskParameters(
            psiMethod);
        // A non-empty branch list selects per-branch generation. Otherwise the single parameter
        // map drives one method request.
        if (!allTaskParameters.getSecond().isEmpty()) {
            log.info("Start to generate method branch UT");
            JavaClassUTGenerate.methodBranchUT(project, psiMethod, allTaskParameters.getSecond());
        } else {
            log.info("Start to generate method UT");
            methodUT(project, psiElement, psiMethod, allTaskParameters.getFirst());
        }
    }

    private void methodUT(@NotNull Project project, @NotNull PsiElement psiElement, PsiMethod psiMethod, @NotNull Map<String, Object> taskParameters) {
        // An empty parameter map means nothing could be parsed, so no request is sent.
        if (taskParameters.isEmpty()) {
            log.warn("[Java UT][methodUT] taskParameters is null.");
            return;
        }
        JavaUTActionHandler.setPostProcessParams(project, psiMethod, taskParameters);
        // test_FilePath is added only when a test file is found for the method's class.
        com.huawei.utcore.java.utils.FileUtil.getTestFile(ChatAvaliableUtil.getClickPsiClass(psiMethod))
            .ifPresent(file -> taskParameters.put("test_FilePath", String.valueOf(file)));
        Map<String, Object> serverMessage = new HashMap<>();
        serverMessage.put("taskParameters", taskParameters);
        sendPromptMessage(psiElement, MenuTaskEnum.UT, null, serverMessage);
    }

    private void sendMessageForPythonMethod(@NotNull PsiElement psiElement) {
        Project project = psiElement.getProject();
        PyFunction pyFunction = (PyFunction) psiElement;
        Map<String, Object> serverMessage = ChatBaseAction.getServerMessage(project);
        ChatAvaliableUtil.setPythonMethodContext(serverMessage, project, pyFunction);
        sendPromptMessage(psiElement, MenuTaskEnum.UT, null, serverMessage);
    }

    private void sendMessageForCppMethod(@NotNull PsiElement psiElement) {
        // C++ generation turns branch-depth coverage off in the settings while it builds its
        // parameters, and puts the user's value back afterwards.
        String previousStatus = UTBotSettingsState.getInstance().getEnableBranchDepthCoverage();
        UTBotSettingsState.getInstance().setEnableBranchDepthCoverage("disabled");
        Pair<Map<String, Object>, List<Map<String, Object>>> allTaskParameters = CppLanguageSupport.getUTAllTaskParameter(psiElement, false);
        UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(previousStatus);
        // An empty parameter map ends the request. The setting has already been restored.
        if (allTaskParameters.getFirst().isEmpty()) {
            return;
        }
        log.info("Start to generate method UT");
        Project project = psiElement.getProject();
        Map<String, Object> serverMessage = ChatBaseAction.getServerMessage(project);
        Map<String, Object> taskParameters = allTaskParameters.getFirst();
        // test_FilePath is added only when a test path exists for the containing file.
        CppFileUtil.getTestFilePath(psiElement.getContainingFile())
            .ifPresent(path -> taskParameters.put("test_FilePath", path));
        serverMessage.put("taskParameters", taskParameters);
        sendPromptMessage(psiElement, MenuTaskEnum.UT, null, serverMessage);
    }

    private void sendMessageForGoMethod(@NotNull PsiElement psiElement) {
        // A cancelled dialog ends the request before any text is read.
        LLMBasedUTGenerationDialog dialog = new GoLLMBasedUTGenerationDialog(psiElement);
        if (!dialog.showAndGet()) {
            return;
        }

        String code = getText(psiElement);
        Map<String, Object> serverMessage = UTActionHandler.getServerMessage(psiElement.getProject(), code);
        // The mock framework chosen in the dialog goes to the server as mock_framework.
        String mockFramework = dialog.getMockFramework();
        serverMessage.put("mock_framework", mockFramework);
        sendPromptMessage(psiElement, MenuTaskEnum.UT, null, serverMessage);
    }

    /**
     * 其他场景单测功能
     *
     * @param project    project
     * @param psiElement psiElement
     * @param textDetail textDetail
     */
    private void sendMessageForOthers(@NotNull Project project, @NotNull PsiElement psiElement, @NotNull TextDetail textDetail) {
        // Generic unit-test requests send only task parameters built from the element's text
        // detail.
        sendPromptMessage(psiElement, MenuTaskEnum.UT, null, new HashMap<String, Object>() {{
                put("taskParameters", ChatBaseAction.getTaskParameters(project, textDetail));
            }
        });
    }
}
