package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.DotEntity;
import com.huawei.snap.chat.model.DottingEntity;
import com.huawei.snap.chat.util.ChatHistoryPersistentState;
import com.huawei.snap.chat.util.EditorUtils;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.SvgToClipboard;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.DottingRequestInfo;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the IDE-side actions requested by chat messages and answers each one with a typed JSON
 * message sent through sendChatMessage.
 */
public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private Project myProject;

    private String myChatId;

    /**
     * These three flags are only read together. A history refresh needs init false, done true and
     * refreshing true.
     */
    private boolean done;
    private boolean init;
    private boolean refreshing;

    /**
     * show file select dialog
     *
     * @param project project
     */
    private void selectPicturesFeedback(@NotNull Project project) {
        // The chooser runs inside invokeLater, so the reply is sent after the dialog closes.
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = StringUtils.EMPTY;
            double fileSize = 0;
            String fileName = StringUtils.EMPTY;
            // The last constructor flag allows multiple selection, and the first allows files
            // only.
            FileChooserDescriptor descriptor = new FileChooserDescriptor(true,
                    false,
                    false,
                    false,
                    false,
                    true);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(file -> FileUtil.isFeedBackPictureType(file));
            descriptor.setForcedToUseIdeaFileChooser(true);
            VirtualFile[] selectedFiles = FileChooser.chooseFiles(
                    descriptor,
                    project,
                    null);
            // A cancelled dialog sends no reply at all.
            if (selectedFiles.length == 0) {
                return;
            }
            List<JSONObject> valueList = new ArrayList<>();
            for (VirtualFile file : selectedFiles) {
                if (file != null) {
                    absolutePath = file.getPath();

                    // Bytes are converted to kilobytes, so 2048 bytes gives 2.0.
                    fileSize = file.getLength() / 1024.0;
                    fileName = file.getName();

                    JSONObject value = new JSONObject();
                    value.put("absolutePath", absolutePath);
                    value.put("pictureSize", fileSize);
                    value.put("fileName", fileName);

                    valueList.add(value);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_FEED_BACK_SELECT_FILE.getType());
            // Here "value" is a JSON array of objects, while the single-picture reply nests its
            // value as a JSON string.
            jsonObject.put("value", valueList);
            getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    private void selectPicture(@NotNull Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = "";
            String relativePath = "";
            double fileSize = 0;
            // The same file-only descriptor is used, but with single selection.
            FileChooserDescriptor descriptor = new FileChooserDescriptor(true,
                    false,
                    false,
                    false,
                    false,
                    false);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(file -> FileUtil.isSupportPictureType(file));
            VirtualFile file = FileChooser.chooseFile(
                    descriptor,
                    project,
                    null);
            if (file != null) {
                absolutePath = file.getPath();
                relativePath = FileUtil.getRelativeFilePath(file, project);
                fileSize = file.getLength() / 1024.0;

                String content = "";
                // Builds a data URL such as "data:image/png;base64,...". If the read fails, base64
                // is left as "" and the reply is still sent.
                String fileExtension = file.getExtension().toLowerCase(Locale.ROOT);
                try {
                    final byte[] fileBytes = file.contentsToByteArray();
                    content = "data:image/" + fileExtension + ";base64," + Base64.getEncoder().encodeToString(fileBytes);
                } catch (IOException e) {
                    log.error("get picture base64 context error: {}", e.getMessage());
                }

                JSONObject value = new JSONObject();
                value.put("absolutePath", absolutePath);
                value.put("path", relativePath);
                value.put("pictureSize", fileSize);
                value.put("base64", content);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessagePostType.RETURN_PICTURE_INFO.getType());
                jsonObject.put("value", JSON.toJSONString(value));

                getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
            }
        });
    }

    private void previewPicture(@NotNull Project project, @NotNull String messageValue) {
        JSONObject value = JSON.parseObject(messageValue);
        String absolutePath = value.getString("absolutePath");
        String base64 = value.getString("base64");
        String title = value.getString("title");

        // A non-blank absolutePath takes precedence over base64. A path that no longer resolves
        // reports failure without trying base64.
        if (StringUtils.isNotBlank(absolutePath)) {
            VirtualFile file = LocalFileSystem.getInstance().findFileByPath(absolutePath);
            if (file != null) {
                // The file is opened on the event thread with focus.
                ApplicationManager.getApplication().invokeLater(() -> {
                    FileEditorManager.getInstance(project).openFile(file, true);
                });
            } else {
                previewPictureFailed(title);
            }
        } else if (StringUtils.isNotBlank(base64)) {
            boolean isPreViewSuccess = FileUtil.previewBase64AsVirtualFile(myProject, base64, title);
            if (!isPreViewSuccess) {
                previewPictureFailed(title);
            }
        } else {
            previewPictureFailed(title);
        }
    }

    private void previewPictureFailed(String fileName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_PICTURE_PREVIEW_INFO.getType());
        JSONObject valueObject = new JSONObject();
        valueObject.put("isPreviewSuccess", false);
        valueObject.put("title", fileName);
        jsonObject.put("value", JSON.toJSONString(valueObject));
        getInstance(myProject).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    private void getUserContact() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_USER_CONTACT.getType());
        jsonObject.put("value", CodeElfPersistentState.getInstance().FeedbackUserContact);
        getInstance(myProject).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }


    @NotNull
    private static DottingEntity updateDottingEntity(DotEntity collectionData, String line,
                                                     DottingRequestInfo dottingRequestInfo,
                                                     String content) {
        collectionData.setOutput(StringUtils.isNotBlank(content) ? content : "");
        collectionData.setOutputParameter(line);
        // Both durations count from startTime in milliseconds. For example, startTime 1000,
        // firstTokenTime 1500 and a current time of 4000 give "500" and "3000".
        collectionData.setFirstElapsedTime(String.valueOf(dottingRequestInfo.firstTokenTime - dottingRequestInfo.startTime));
        collectionData.setSumElapsedTime(String.valueOf(System.currentTimeMillis() - dottingRequestInfo.startTime));
        // The JSON round trip copies every property with a matching name from the DotEntity into a
        // new DottingEntity. The response start and end times are then set directly.
        DottingEntity dottingEntity = JSONObject.parseObject(JSONObject.toJSONString(collectionData), DottingEntity.class);
        dottingEntity.setRespEndTime(dottingRequestInfo.respEndTime);
        dottingEntity.setRespStartTime(dottingRequestInfo.respStartTime);
        return dottingEntity;
    }

    private String parseRealData(String message) {
        String response = "";
        try {
            // Only the first "data:" prefix is removed before parsing as a JSON array. The result
            // is the first non-null element as a string. Any parse failure is logged and yields
            // "".
            message = message.replaceFirst("data:", "");
            JSONArray array = JSONArray.parseArray(message);
            response = array.stream().filter(Objects::nonNull).findFirst().map(Objects::toString).orElse("");
        } catch (Exception e) {
            log.error("[sendMessage] RealEventSource parseRealData has error={}", e);
        }
        return response;
    }

    public void copyText(@NotNull JSONObject jsonObjectMessage) {
        String text = jsonObjectMessage.getString("value");
        String requestId = jsonObjectMessage.getString("requestId");
        JSONArray codeList = jsonObjectMessage.getJSONArray("codeList");
        // The copied text and request id are recorded before the clipboard is set. Code-block
        // acceptance is recorded after COPY_SUCCEED is sent.
        DevelopBehaviorService.getInstance(myProject).setCopiedContent(text);
        DevelopBehaviorService.getInstance(myProject).setCopiedRequestId(requestId);
        Transferable contents = new StringSelection(text);
        CopyPasteManager.getInstance().setContents(contents);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.COPY_SUCCEED.getType());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        addCodehubDotDateByCodeList(codeList);
    }

    private void shareContentDotting(JSONObject jsonObject) {
        JSONArray codeList = jsonObject.getJSONArray("codeList");
        JSONArray messageList = jsonObject.getJSONArray("messageList");
        addCodehubDotDateByCodeList(codeList);
        if (messageList != null && !messageList.isEmpty()) {
            // Each message is dotted in its own invokeLater task, tagged with the current chat id.
            messageList.forEach(
                    it -> ApplicationManager.getApplication().invokeLater(
                            () -> DottingService.getInstance(myProject).dottingAccept(JSON.toJSONString(it), myChatId)
                    )
            );
        }
    }

    private void addCodehubDotDateByCodeList(JSONArray codeList) {
        if (codeList == null) {
            return;
        }
        // Entries that are not JSON objects are skipped. A null list is ignored.
        for (Object o : codeList) {
            if (o instanceof JSONObject) {
                JSONObject codeInfo = (JSONObject) o;
                String language = codeInfo.getString("language");
                String codeRequestId = codeInfo.getString("requestId");
                String code = codeInfo.getString("codeValue");
                CodeHubTelemetryAcceptService.getInstance(myProject).addAcceptContent(codeRequestId, code, null, null, language);
            }
        }
    }

    public void copySvgToClipboard(String svgContent, String themeColor) {
        try {
            // svgContent must be a JSON array of integers. Any failure, whether while parsing or
            // while copying, is reported as COPY_FAIL instead of being thrown.
            List<Integer> svgDate = JSONArray.parseArray(svgContent, Integer.class);
            SvgToClipboard.copySvgToClipboard(svgDate, themeColor);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.COPY_SUCCEED.getType());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.COPY_FAIL.getType());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    private void returnRightClickPasteText(@NotNull Project project) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            // Only text content is returned. With no string flavor on the clipboard, nothing is
            // sent.
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                String clipboardContent = (String) clipboard.getData(DataFlavor.stringFlavor);
                JSONObject clipboardContentMessage = new JSONObject();
                clipboardContentMessage.put("type", ChatMessagePostType.RETURN_RIGHT_CLICK_PASTE_TEXT.getType());
                clipboardContentMessage.put("value", clipboardContent);
                getInstance(project).sendChatMessage(JSON.toJSONString(clipboardContentMessage), false, false);
            }
        } catch (UnsupportedFlavorException | IOException e) {
            log.error("[RightClickPaste] get clipboard content error :", e);
        }
    }

    private void saveAsImage(String imageContent, String title) {
        List<Integer> imageData = JSONArray.parseArray(imageContent, Integer.class);
        byte[] imageBytes = new byte[imageData.size()];
        for (int i = 0; i < imageData.size(); i++) {
            // byteValue keeps only the low 8 bits. A value of 255 becomes (byte) -1, which is the
            // byte 0xFF, and values above 255 wrap around.
            imageBytes[i] = imageData.get(i).byteValue();
        }
        FileUtils.saveToFile(imageBytes, title, "png", I18nBundle.message("conversation.image.export.succeed"), myProject);
    }

    private void insertCode(String text, String menuTaskType, String utFilePath, String requestId) {
        // Line count is newlines plus one, so "a\nb" counts 2 and an empty string counts 1. The
        // same count is passed in both the first and fourth positions.
        long insertedContentLength = StringUtils.countMatches(text, "\n") + 1;
        DevelopBehaviorService.getInstance(myProject).updateCodeLines(insertedContentLength, 0L, 0L, insertedContentLength, 0L, 0L);
        DevelopBehaviorService.getInstance(myProject).updateTotalModified(text);
        // UT task types that carry a target path go through the save dialog. Everything else is
        // inserted into the editor.
        if (menuTaskType != null && (menuTaskType.equals("ut-generate") || menuTaskType.equals("ut-QA-show")) && StringUtil.isNotEmpty(utFilePath)) {
            openNew(text, utFilePath, menuTaskType, requestId);
        } else {
            EditorUtils.insertAndFormatText(myProject, text, utFilePath, menuTaskType, requestId);
        }
    }

    private void openNewFile(@NotNull String text, @Nullable String utFilePath, @Nullable String menuTask, String requestId) {
        // Direct UT file creation happens only in IntelliJ or CLion. Every other case falls back
        // to the save dialog in openNew.
        if (StringUtil.isNotEmpty(utFilePath) && (CommonUtil.isInIntellij() || CommonUtil.isInClion()) && ("ut-generate".equals(menuTask)
            || "ut-QA-show".equals(menuTask))) {
            openNewUT(text, utFilePath);
        } else {
            openNew(text, utFilePath, menuTask, requestId);
        }
    }

    private void openNewUT(@NotNull String text, @NotNull String utFilePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            Optional<String> result = Optional.empty();
            // Only .java in IntelliJ and .cpp in CLion produce a path. Any other combination
            // leaves result empty, and nothing is opened.
            if (CommonUtil.isInIntellij() && utFilePath.endsWith(".java")) {
                result = com.huawei.utcore.java.utils.FileUtil.create(text, utFilePath, myProject);
            }
            if (CommonUtil.isInClion() && utFilePath.endsWith(".cpp")) {
                result = CppFileUtil.create(text, utFilePath, myProject);
            }
            result.ifPresent(path -> {
                VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
                if (virtualFile == null) {
                    log.error("[{}] virtualFile is null", path);
                    return;
                }
                // The file opens without taking focus. Open files are refreshed afterwards.
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
                refreshOpenFiles();
            });
        });
    }

    public void openNew(@NotNull String text, @Nullable String utFilePath, @Nullable String menuTask, String requestId) {
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFileWrapper virtualFileWrapper = null;
            String fileName = "";
            boolean success = false;
            // ask again for a file name until the file could be written
            while (!success) {
                Pair<VirtualFileWrapper, String> saveResult = createFileSaveDialog(utFilePath, menuTask);
                virtualFileWrapper = saveResult.first;
                fileName = saveResult.second;
                if (virtualFileWrapper == null) {
                    log.error("virtualFileWrapper is null");
                    return;
                }
                try {
                    com.intellij.openapi.util.io.FileUtil.writeToFile(virtualFileWrapper.getFile(), text);
                    success = true;
                } catch (FileNotFoundException e) {
                    log.error(e.getMessage());
                    NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("creat.file.failed.file.name.abnormal.message"), null);
                } catch (IOException e) {
                    log.error(e.getMessage());
                    NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("creat.file.failed.error.message"), null);
                    return;
                }
            }
            VirtualFile virtualFile = virtualFileWrapper.getVirtualFile();
            if (virtualFile == null) {
                log.error("[{}] virtualFile is null", fileName);
                return;
            }
            FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
            refreshOpenFiles();
            CodeHubTelemetryAcceptService.getInstance(myProject).addAcceptContent(requestId, text, virtualFile, null);
        });
    }

    private Pair<VirtualFileWrapper, String> createFileSaveDialog(@Nullable String utFilePath, @Nullable String menuTask) {
        FileSaverDescriptor descriptor = new FileSaverDescriptor(I18nBundle.message("chat.save.code"), "", new String[0]);
        FileSaverDialog dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, myProject);
        VirtualFileWrapper virtualFileWrapper = null;
        String fileName = "";
        // For UT tasks the dialog opens preset to the directory and file name of utFilePath.
        // Missing directories are created first. A creation failure is rethrown as a
        // RuntimeException from inside the invokeLater task.
        if (menuTask != null && (menuTask.equals("ut-generate") || menuTask.equals("ut-QA-show")) && StringUtil.isNotEmpty(utFilePath)) {
            Path path = Paths.get(utFilePath);
            fileName = path.getFileName().toString();
            Path basePath = path.getParent();
            if (basePath != null) {
                if (!Files.exists(basePath)) {
                    try {
                        Files.createDirectories(basePath);
                    } catch (IOException e) {
                        log.error("UT File Directory Create Failed!");
                        throw new RuntimeException(e);
                    }
                }
            }
            virtualFileWrapper = dialog.save(basePath, fileName);
        } else {
            // Other content gets a unique default name, for example "code_<random UUID>.txt".
            fileName = String.format("code_%s.txt", UUID.randomUUID());
            virtualFileWrapper = dialog.save(fileName);
        }
        return Pair.create(virtualFileWrapper, fileName);
    }

    public void saveMarkdown(@NotNull String text, String title) {
        // Each of < > : " / \ | ? * becomes "_", so "a/b:c" is saved as "a_b_c".
        String fileName = title.replaceAll("[<>:\"/\\\\|?*]", "_");
        FileUtils.saveToFile(text, fileName, "md", I18nBundle.message("conversation.export.succeed"), myProject);
    }

    private void postLocalHistoryFile() {
        // requireNonNull throws if the persistent state object is absent. A null stateValue
        // returns early, and then no RETURN_HISTORY_MAP reply is sent at all.
        String historyMapValue = Objects.requireNonNull(ChatHistoryPersistentState.getInstance().getState()).stateValue;
        if (historyMapValue == null) {
            return;
        }
        JSONObject historyMessage = JSONObject.parseObject(historyMapValue);
        Map<String, Object> newChatMap = new HashMap<>();
        // Each entry must be a map with a "timestamp" key. Entries that isExpired reports as
        // expired are left out of the reply only; the stored stateValue is not rewritten here.
        historyMessage.keySet().forEach(chatId -> {
            Object messageObject = historyMessage.get(chatId);
            Map entiy = (Map) messageObject;
            if (!isExpired(entiy.get("timestamp").toString())) {
                newChatMap.put(chatId, entiy);
            }
        });

        String updateHistoryMap = JSONObject.toJSONString(newChatMap);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_MAP.getType());
        chatMessage.setValue(updateHistoryMap);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private void updateLocalHistoryFile(String messageValue) {
        // The incoming map is stored exactly as received and then echoed back unchanged. Expired
        // entries are filtered later, in postLocalHistoryFile.
        ChatHistoryPersistentState.getInstance().stateValue = messageValue;
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_MAP.getType());
        chatMessage.setValue(messageValue);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        // The tool window is rebuilt only when all three flags agree: not init, done, and
        // refreshing. Any other combination just echoes the map back. The rebuild is posted
        // through invokeOnEdt.
        if (!init && done && refreshing) {
            // 代表本地历史会话点击刷新
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    private void getChatSessionHistory() {
        sendChatHistoryMessage();
        // This uses the same three-flag rule as updateLocalHistoryFile, applied after the history
        // has been sent.
        if (!init && done && refreshing) {
            // 代表本地历史会话点击刷新
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }
}
